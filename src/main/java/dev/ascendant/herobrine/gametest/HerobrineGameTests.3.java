package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.server.CommandDefiance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3f;

/**
 * Game tests for player lifecycle resets, combat timing, duel outcomes and pose geometry.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    /**
     * Outcome of one scripted exchange; playerHealth is the baseline compared with the player's
     * health afterwards to detect damage.
     */
    private record Duel(AscendantHerobrine boss, TestPlayer player, float playerHealth, boolean bossDeflected) {}

    /**
     * A real server player driven by the test script, reported as a fake player.
     */
    private static final class TestPlayer extends ServerPlayer {

        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        /**
         * Taking the UUID lets a respawned or reloaded player keep the old player's identity,
         * which the weapon reservation is keyed on.
         */
        private TestPlayer(ServerLevel level, UUID uuid) {
            super(level.getServer(), level,
                new GameProfile(uuid, "ha-core-test"), ClientInformation.createDefault());
            // Borrow a fake player's connection so this player can live in the level without a client.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        /**
         * Always true, so any check on isFakePlayer treats this full ServerPlayer as a fake one.
         */
        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    /**
     * A player cloned on death and respawned must start with fresh combat state and no
     * weapon reservation left over under its UUID, so its weapon is usable at once.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void death_clone_releases_uuid_weapon_reservation(GameTestHelper helper) {
        TestPlayer old = player(helper, new Vec3(12, 2, 8), 0);
        seedLifecycle(old);
        UUID uuid = old.getUUID();

        old.setHealth(0.0F);
        TestPlayer respawned = new TestPlayer(helper.getLevel(), uuid);
        // With false, restoreFrom copies as a death clone rather than a return from the End;
        // health 0 above marks the old player as dead.
        respawned.restoreFrom(old, false);
        // The respawned player never goes through the server's respawn path, so the event is
        // posted by hand; the assertion then covers both the clone and the event.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
        assertFreshLifecycle(helper, respawned, "death clone and respawn event");

        // Discard the old player before adding the respawned one, because the level will not hold
        // two entities with the same UUID.
        old.discard();
        respawned.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Put the respawned player into the level and swing right away.
        respawned.setPos(helper.absoluteVec(new Vec3(12, 2, 8)));
        // Keep the player still and grounded at the placed position while it swings.
        respawned.setNoGravity(true);
        respawned.setOnGround(true);
        helper.getLevel().addNewPlayer(respawned);
        CombatEngine.playerSwing(respawned);
        helper.assertTrue(CombatEngine.get(respawned).move == Moves.SWORD_1,
            "Respawned player's weapon is usable immediately");
        finish(helper, null, respawned);
    }

    /**
     * Combat state is session state: a player saved mid-fight and loaded again must come
     * back with fresh combat state.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void active_combat_attachment_is_not_saved_to_player_nbt(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        seedLifecycle(player);
        // Save while the seeded combat state is active, so any of it that leaks into NBT comes
        // back on load.
        CompoundTag saved = player.saveWithoutId(new CompoundTag());
        // The reservation is held under the UUID rather than in the player, so a reload cannot
        // clear it; release it here so the check below reflects only what NBT carried.
        CombatRegistry.releaseWeapon(player);

        UUID uuid = player.getUUID();
        // The reloaded player reuses this UUID, so the old entity must leave the level before the
        // new one is added.
        player.discard();
        TestPlayer reloaded = new TestPlayer(helper.getLevel(), uuid);
        reloaded.load(saved);
        helper.getLevel().addNewPlayer(reloaded);
        // Checked right after load, before any login handling could reset the state.
        assertFreshLifecycle(helper, reloaded, "NBT load before any login reset");
        finish(helper, null, reloaded);
    }

    /**
     * Sets every field assertFreshLifecycle checks to a value different from its fresh one; add a
     * field to both when the lifecycle grows.
     */
    private static void seedLifecycle(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The swing gives the player an active move, so the fresh check also proves the move is
        // cleared.
        CombatEngine.playerSwing(player);
        var c = CombatEngine.get(player);
        c.buffered = true;
        c.bufferedStep = 1;
        c.swordLock = 1;
        c.stepCooldown = 20;
        c.comboExpire = 8;
        c.posture = 80;
        c.shieldStability = 20;
        c.riposteUntil = player.level().getGameTime() + 20L;
        c.riposteTarget = 123;
        CombatRegistry.reserveWeapon(player, 60);
    }

    /**
     * Fresh values: no move, bufferedStep -1, shieldStability 100, riposteUntil Long.MIN_VALUE and
     * riposteTarget -1.
     */
    private static void assertFreshLifecycle(GameTestHelper helper, TestPlayer player, String boundary) {
        var c = CombatEngine.get(player);
        helper.assertTrue(c.move == null && !c.buffered && c.bufferedStep == -1
                && c.swordLock == 0 && c.stepCooldown == 0 && c.comboExpire == 0 && c.lastAttack == null,
            boundary + " must clear action, pending inputs and cooldowns");
        helper.assertTrue(c.posture == 0 && c.shieldStability == 100
                && c.riposteUntil == Long.MIN_VALUE && c.riposteTarget == -1,
            boundary + " must restore transient defenses and revoke riposte");
        helper.assertTrue(!CombatRegistry.hasReservation(player.getUUID()),
            boundary + " must release UUID weapon reservation");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void hitstop_pauses_one_action_not_world_or_other_combatants(GameTestHelper helper) {
        Zombie frozen = zombie(helper, new Vec3(12, 2, 8));
        Zombie moving = zombie(helper, new Vec3(16, 2, 8));
        CombatEngine.start(frozen, Moves.MOB_STAGGER, 0);
        CombatEngine.start(moving, Moves.MOB_STAGGER, 0);
        // Both zombies start the same move on the same tick, so hitstop is the only difference;
        // the check runs after 2 ticks, well inside the 6-tick hitstop.
        CombatEngine.get(frozen).hitstop = 6;
        long start = helper.getLevel().getGameTime();
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(helper.getLevel().getGameTime() >= start + 2,
                "Server time must keep advancing during hitstop");
            helper.assertTrue(CombatEngine.get(frozen).tick == 0,
                "Only the frozen actor holds its action clock");
            helper.assertTrue(CombatEngine.get(moving).tick >= 2,
                "An unrelated actor must keep progressing");
            finish(helper, null, null, frozen, moving);
        });
    }

    /**
     * Every neutral guard on every build must stand nearly straight-legged, with both soles
     * on the floor.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void neutral_guards_stand_upright_with_both_soles_on_the_ground(GameTestHelper helper) {
        Pose[] guards = {PoseLib.easyGuard(), PoseLib.swordGuard(), PoseLib.herobrineSwordGuard()};
        Rig.Build[] builds = {Rig.HEROBRINE, Rig.PLAYER, Rig.PLAYER_SLIM};
        for (int g = 0; g < guards.length; g++) {
            for (int b = 0; b < builds.length; b++) {
                Vector3f[] j = Rig.skeleton(guards[g], builds[b], 0, 1.25F);
                for (int leg = 0; leg < 2; leg++) {
                    // Joints 9, 10 and 11 are hip, knee and heel of the first leg; the second
                    // leg's hip, knee and heel sit three slots later, at 12 to 14.
                    Vector3f hip = j[9 + leg * 3];
                    Vector3f knee = j[10 + leg * 3];
                    Vector3f heel = j[11 + leg * 3];
                    Vector3f upper = new Vector3f(knee).sub(hip);
                    Vector3f shin = new Vector3f(heel).sub(knee);
                    // Clamp before acos because float rounding can push the dot product of two
                    // unit vectors just past ±1, where acos returns NaN. The bend is the angle
                    // between thigh and shin, so 0 degrees is a straight leg; a dot of about 0.906
                    // gives the 25 degree limit.
                    double bend = Math.toDegrees(Math.acos(
                        Mth.clamp(upper.normalize().dot(shin.normalize()), -1.0F, 1.0F)));
                    String where = "neutral guard=" + g + " build=" + b + " leg=" + leg;
                    helper.assertTrue(Double.isFinite(bend) && bend <= 25.0,
                        where + " crouches instead of standing: " + bend + " degrees");
                    helper.assertTrue(Float.isFinite(heel.y) && Math.abs(heel.y) <= 0.01F,
                        where + " must plant its sole within 0.01 blocks of the floor: y=" + heel.y);
                }
            }
        }
        helper.succeed();
    }

    /**
     * Every attack's striker must reach in front of the body within plausible limits
     * around its hit window.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void every_attack_strikes_through_the_front(GameTestHelper helper) {
        // Failures are collected rather than asserted one by one, so a single run names every move
        // out of range.
        List<String> invalidReach = new ArrayList<>();
        for (Move m : Moves.all()) {
            if (m.kind != Move.Kind.ATTACK || m.stance()) {
                continue;
            }
            var build = m.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            // Start values lie outside any plausible reach, so the first qualifying sample
            // replaces them; if none qualify, bestForward stays -9 and the move is reported as
            // never reaching.
            float bestForward = -9;
            float bestSide = 9;
            // Sample from one tick before the hit window to its last tick in quarter ticks;
            // hitFrom 5 and hitTo 7 give 4.0 to 7.0, thirteen samples.
            for (float t = m.hitFrom - 1; t <= m.hitTo; t += 0.25F) {
                var s = Rig.striker(m.sample(t), build, m.striker, m.rightSide, 0, m.reach);
                for (var p : new Vector3f[]{s.root(), s.tip()}) {
                    helper.assertTrue(Float.isFinite(p.x) && Float.isFinite(p.y) && Float.isFinite(p.z),
                        m.id + " produced a non-finite striker");
                }
                // A tip below the floor or above head height does not count as a forward reach.
                var tip = s.tip();
                // Low moves may reach down to -0.1 blocks; all others must be above 0.25 and below
                // 2.2 to count, and positive z is forward.
                if (tip.y > (m.low ? -0.1F : 0.25F) && tip.y < 2.2F && tip.z > bestForward) {
                    bestForward = tip.z;
                    bestSide = Math.abs(tip.x);
                }
            }
            // Weapon strikes must reach at least 0.9 blocks forward and at most 3.2; unarmed
            // strikes 0.45 and 1.8.
            float needed = m.striker == Striker.WEAPON ? 0.9F : 0.45F;
            if (bestForward < needed) {
                invalidReach.add(m.id + " never reaches in front: " + bestForward);
            }
            if (bestForward > (m.striker == Striker.WEAPON ? 3.2F : 1.8F)) {
                invalidReach.add(m.id + " reaches implausibly far: " + bestForward);
            }
        }
        helper.assertTrue(invalidReach.isEmpty(),
            "Every attack must keep its original front/reach limits: " + invalidReach);
        helper.succeed();
    }

    /**
     * Registry lookups must round-trip, stances without an art must have defend and perfect
     * windows, and attack windows must be ordered inside the move.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void move_ids_are_unique_and_windows_are_ordered(GameTestHelper helper) {
        for (var m : Moves.all()) {
            helper.assertTrue(Moves.byNet(m.netId()) == m && Moves.byId(m.id) == m,
                "Registry lookup mismatch for " + m.id);
            if (m.stance()) {
                // A stance with an art is exempt from the window check below.
                if (Arts.of(m) == null) {
                    helper.assertTrue(m.defendFrom >= 0 && m.perfectFrom >= 0,
                        m.id + " is a stance that turns nothing");
                }
                continue;
            }
            if (m.kind == Move.Kind.ATTACK) {
                // hitFrom of at least 1 leaves a tick before contact, and hitTo must fall inside
                // the move's length.
                helper.assertTrue(m.hitFrom >= 1 && m.hitFrom <= m.hitTo && m.hitTo < m.length,
                    m.id + " hit window out of range");
                helper.assertTrue(m.cancelFrom > m.hitTo, m.id + " may cancel before its blow ends");
                if (m.perfectFrom >= 0) {
                    helper.assertTrue(m.perfectFrom >= m.defendFrom && m.perfectTo <= m.defendTo,
                        m.id + " perfect outside defend");
                }
            }
        }
        helper.succeed();
    }

    /**
     * A left-hand weapon attack must use the off-hand weapon for its contact reach: with a
     * trident in the off hand it must connect at more distances than with a sword there.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void left_draw_uses_the_offhand_weapon_for_actual_contact_reach(GameTestHelper helper) {
        for (String moveId : new String[]{"hb_rift_draw", "hb_three_cross_left"}) {
            var draw = Moves.byId(moveId);
            helper.assertTrue(draw != null && draw.striker == Striker.WEAPON && !draw.rightSide,
                moveId + " must be an authored left-hand weapon attack");
            // Slot 0 counts hits with the trident in the off hand and the sword in the main hand;
            // slot 1 counts hits with the two swapped.
            int[] contacts = new int[2];
            for (int longHand = 0; longHand < 2; longHand++) {
                for (int sample = 0; sample <= 16; sample++) {
                    // Seventeen samples from 0.90 to 3.30 blocks in steps of 0.15, with the boss
                    // placed straight along +z from the player.
                    double distance = 0.90D + sample * 0.15D;
                    // A fresh player and boss for every sample, so damage or combat state from one
                    // distance never carries into the next.
                    var player = player(helper, new Vec3(12, 2, 10), 0);
                    var boss = boss(helper, new Vec3(12, 2, 10 + distance));
                    boss.forcePhase(2);
                    boss.setItemSlot(EquipmentSlot.MAINHAND,
                        new ItemStack(longHand == 0 ? Items.IRON_SWORD : Items.TRIDENT));
                    boss.setItemSlot(EquipmentSlot.OFFHAND,
                        new ItemStack(longHand == 0 ? Items.TRIDENT : Items.IRON_SWORD));
                    float health = player.getHealth();
                    CombatEngine.start(boss, draw, 0);
                    // Stop at the first health drop; only whether the move connects at this
                    // distance is counted, not how often.
                    for (int tick = 0; tick < draw.length && player.getHealth() == health; tick++) {
                        CombatEngine.tick(boss);
                    }
                    if (player.getHealth() < health) {
                        contacts[longHand]++;
                    }
                    CommandDefiance.logout(player.getUUID());
                    player.discard();
                    boss.dismiss();
                }
            }
            // The off-hand sword must connect at some distance, and the off-hand trident
            // must connect at more distances than the main-hand trident.
            helper.assertTrue(contacts[1] > 0 && contacts[0] > contacts[1],
                moveId + ": the ordinary left sword must hit, and a left trident must extend actual contact"
                    + " farther than a right trident: left=" + contacts[0] + " right=" + contacts[1]);
        }
        helper.succeed();
    }

    /**
     * Every move's pose and skeleton must stay finite at every quarter tick of the whole
     * move, not only inside its hit window.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void whole_move_geometry_remains_finite_outside_the_contact_window(GameTestHelper helper) {
        for (Move move : Moves.all()) {
            var build = move.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            // The bound is inclusive, so the final frame at exactly move.length is checked too.
            for (float tick = 0; tick <= move.length; tick += 0.25F) {
                Pose pose = move.sample(tick);
                for (float channel : pose.pack()) {
                    helper.assertTrue(Float.isFinite(channel), move.id + " has a non-finite pose at " + tick);
                }
                var bones = Rig.skeleton(pose, build, 0, move.reach);
                for (int bone = 0; bone < bones.length; bone++) {
                    var at = bones[bone];
                    helper.assertTrue(Float.isFinite(at.x) && Float.isFinite(at.y) && Float.isFinite(at.z),
                        move.id + " has a non-finite " + Rig.BONES[bone] + " at " + tick);
                }
            }
        }
        helper.succeed();
    }

    /** In front, inside reach: cut. Behind: untouched. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void player_swing_cuts_what_is_in_front_only(GameTestHelper helper) {
        var player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // Both zombies stand 1.7 blocks from the player, one on each side along z, so only
        // direction differs.
        var front = zombie(helper, new Vec3(12, 2, 9.7));
        var behind = zombie(helper, new Vec3(12, 2, 6.3));
        float frontHp = front.getHealth();
        float backHp = behind.getHealth();

        CombatEngine.playerSwing(player);
        run(20, player);

        helper.assertTrue(front.getHealth() < frontHp, "The swing must cut the zombie in front");
        helper.assertTrue(behind.getHealth() == backHp, "The swing must not reach behind");
        finish(helper, null, player, front, behind);
    }

    /** A click during the first cut is buffered and chains the next cut at the cancel window. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void buffered_clicks_chain_the_sword_combo(GameTestHelper helper) {
        var player = player(helper, new Vec3(12, 2, 8), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var c = CombatEngine.get(player);

        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == Moves.SWORD_1, "First click opens the chain");
        // Three ticks in, the first cut is still running, so the second click must be buffered.
        run(3, player);
        CombatEngine.playerSwing(player);
        helper.assertTrue(c.move == Moves.SWORD_1 && c.buffered, "An early click is buffered, not dropped");

        // Together with the three ticks above, this brings the elapsed time to exactly cancelFrom;
        // with cancelFrom 10, 3 + 7 = 10.
        run(Moves.SWORD_1.cancelFrom - 3, player);
        helper.assertTrue(c.move == Moves.SWORD_2, "The buffered click continues at the cancel window");
        finish(helper, null, player);
    }

    /** A swing three ticks before contact deflects his cut. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void well_timed_swing_deflects_herobrine(GameTestHelper helper) {
        // Three ticks before contact is the perfect beat; one tick before, in the next test, is
        // only a clash.
        var duel = duel(helper, HerobrineMoves.CUT_1, contactTick(helper, HerobrineMoves.CUT_1) - 3);
        helper.assertTrue(duel.bossDeflected, "His blade must be thrown aside");
        helper.assertTrue(duel.boss.getPosture() > 0, "A perfect deflection must break his posture");
        helper.assertTrue(duel.player.getHealth() == duel.playerHealth, "A deflected cut deals no damage");
        helper.assertTrue(duel.boss.getHealth() < duel.boss.getMaxHealth(), "The same swing carries on into him");
        finish(helper, duel.boss, duel.player);
    }

    /** A swing one tick before contact still meets the blade — a clash, not a parry. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void slightly_late_swing_only_clashes(GameTestHelper helper) {
        var duel = duel(helper, HerobrineMoves.CUT_1, contactTick(helper, HerobrineMoves.CUT_1) - 1);
        var pc = CombatEngine.get(duel.player);
        var bc = CombatEngine.get(duel.boss);
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH
                && bc.lastOutcome == Combatant.Outcome.CLASH,
            "Blades meeting off the perfect beat must clash: " + pc.lastOutcome + "/" + bc.lastOutcome);
        helper.assertTrue(duel.player.getHealth() == duel.playerHealth, "A clash deals no damage");
        finish(helper, duel.boss, duel.player);
    }

    /** No answer at all: the cut lands. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void no_swing_takes_the_cut_and_flinches(GameTestHelper helper) {
        var duel = duel(helper, HerobrineMoves.CUT_1, -1);
        helper.assertTrue(duel.player.getHealth() < duel.playerHealth, "An unanswered cut must land");
        helper.assertTrue(CombatEngine.get(duel.player).lastOutcome == Combatant.Outcome.HIT,
            "The player must register the hit");
        finish(helper, duel.boss, duel.player);
    }

    /** Off the beat, a light counter against the heavy cut has its guard crushed. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void committed_heavy_cut_crushes_an_ordinary_counter(GameTestHelper helper) {
        var duel = duel(helper, HerobrineMoves.CUT_3, contactTick(helper, HerobrineMoves.CUT_3) - 1);
        helper.assertTrue(CombatEngine.get(duel.player).lastOutcome == Combatant.Outcome.GUARD_CRUSHED,
            "A light counter off the beat is driven through: "
                + CombatEngine.get(duel.player).lastOutcome);
        finish(helper, duel.boss, duel.player);
    }

    /** Stepping just before the hit window lets the cut pass through. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void step_through_the_cut_is_a_dodge(GameTestHelper helper) {
        var player = player(helper, new Vec3(12, 2, 10), 0);
        var boss = boss(helper, new Vec3(12, 2, 12));
        float hp = player.getHealth();

        CombatEngine.start(boss, HerobrineMoves.CUT_1, 0);
        for (int i = 0; i < HerobrineMoves.CUT_1.length; i++) {
            // The step starts two ticks before the hit window so its frames cover the start of
            // contact.
            if (i == HerobrineMoves.CUT_1.hitFrom - 2) {
                CombatEngine.playerStep(player, 1);
            }
            // The boss ticks before the player in each iteration.
            CombatEngine.tick(boss);
            CombatEngine.tick(player);
        }
        helper.assertTrue(player.getHealth() == hp, "Invulnerable step frames must avoid the blade");
        helper.assertTrue(CombatEngine.get(player).lastOutcome == Combatant.Outcome.DODGED,
            "The step must register as a dodge");
        finish(helper, boss, player);
    }

    /** A raised shield blocks the tap at the cost of stability; the kick breaks it. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void shield_holds_the_taps_but_the_kick_breaks_it(GameTestHelper helper) {
        // The player stands 1.2 blocks in front of the boss.
        var player = player(helper, new Vec3(12, 2, 10.8), 0);
        var boss = boss(helper, new Vec3(12, 2, 12));
        raiseShield(player);
        float hp = player.getHealth();

        CombatEngine.start(boss, HerobrineMoves.TAP, 0);
        run(HerobrineMoves.TAP.length, boss);
        var pc = CombatEngine.get(player);
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.BLOCKED,
            "The raised shield takes the tap: " + pc.lastOutcome);
        helper.assertTrue(player.getHealth() == hp && pc.shieldStability < 100,
            "Blocked: no damage, stability spent");

        // Raise the shield again for the kick, since the tap spent some of its stability.
        raiseShield(player);
        CombatEngine.start(boss, HerobrineMoves.KICK, 0);
        run(HerobrineMoves.KICK.length, boss);
        helper.assertTrue(pc.lastOutcome == Combatant.Outcome.SHIELD_BROKEN,
            "The kick breaks the guard: " + pc.lastOutcome);
        helper.assertTrue(player.getCooldowns().isOnCooldown(Items.SHIELD),
            "The shield is disabled for a moment");
        finish(helper, boss, player);
    }

}
