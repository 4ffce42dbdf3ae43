package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as given ("empty") without the class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            this(level, java.util.UUID.randomUUID());
        }
        private TestPlayer(ServerLevel level, java.util.UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // The player needs a connection even without a client, so it borrows the one a
            // NeoForge FakePlayer builds. That FakePlayer only supplies the connection and is
            // never added to the level.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }
        @Override public boolean isFakePlayer() { return true; }
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 180,
            batch = "world_unanswered_rebound"
    )
    public static void deflected_blows_mid_string_rebound_and_the_last_opens_him(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // One-element arrays give the per-tick lambda mutable state, since captured locals must be
        // effectively final.
        AscendantHerobrine[] box = {null};
        float[] hpMid = {0}; Move[] answered = {null}; Move[] prevNow = {null}; boolean[] bounced = {false}, resumed = {false}, riposted = {false};
        StringBuilder trace = new StringBuilder();
        helper.onEachTick(() -> {
            if (box[0] == null) {
                player.doTick();
                // Wait for the player to land before spawning him, so the exchange runs on real
                // ground contact. Fifteen ticks is the limit for falling.
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15, "The defender must physically land before the string");
                    return;
                }
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
                b.setNoGravity(false);
                b.forcePhase(2);
                box[0] = b;
                hpMid[0] = b.getHealth();
                helper.assertTrue(b.beginString(player, HerobrineMoves.CUT_1, HerobrineMoves.CUT_2), "The string begins");
                return;
            }
            AscendantHerobrine b = box[0];
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            face(player, yawToward(player, b));
            Move m = bc.move;
            // answered[] keeps this to one swing per attack move. Swinging two ticks before
            // hitFrom gives the player's swing time to be active when his blade arrives.
            if (m != null && m.kind == Move.Kind.ATTACK && !m.stance() && m != answered[0] && bc.tick >= m.hitFrom - 2) {
                answered[0] = m;
                CombatEngine.playerSwing(player);
            }
            // These flags are latches: once set, they stay true for the rest of the test.
            bounced[0] |= bc.move == Moves.BOUNCE;
            resumed[0] |= bounced[0] && bc.move == HerobrineMoves.CUT_2;
            riposted[0] |= bc.move == Moves.DEFLECTED;
            // Log only when his move changes, keeping the trace short enough for a failure
            // message.
            if (bc.move != prevNow[0]) {
                trace.append(helper.getTick()).append(':')
                        .append(bc.move == null ? "-" : bc.move.id + "@" + bc.tick)
                        .append('/')
                        .append(pc.move == null ? "-" : pc.move.id + "@" + pc.tick).append('/').append(pc.lastOutcome)
                        .append(' ');
            }
            prevNow[0] = bc.move;
            player.doTick();
            // Look for the deflection again after the player's tick, since it may
            // begin and end within that tick.
            riposted[0] |= bc.move == Moves.DEFLECTED;
            if (riposted[0] && bc.lastOutcome == Combatant.Outcome.RIPOSTE) {
                helper.assertTrue(bounced[0] && resumed[0],
                        "The original string must resume after an unanswered rebound: " + trace);
                helper.assertTrue(b.getCounterParryCount() == 0,
                        "Waiting out the counter invitation must not count as a counter-parry");
                helper.assertTrue(b.getPosture() > 30, "Two deflections in one string build posture: " + b.getPosture());
                helper.assertTrue(b.getHealth() < hpMid[0], "The last deflection carries on into a real riposte");
                finish(helper, b, player);
            } else if (helper.getTick() >= 160) {
                helper.assertTrue(false, "The original string did not resume and open on its last deflection: "
                        + trace + " posture=" + b.getPosture() + " outcome=" + bc.lastOutcome);
            }
        });
    }

    // --- striking into his guard: the blow is turned, then his answer can be parried ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 150,
            batch = "world_answer"
    )
    public static void striking_into_his_guard_is_turned_and_answered_fairly(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = physicalPlayer(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        float hp0 = player.getHealth();
        AscendantHerobrine[] box = {null};
        boolean[] swung = {false}, denied = {false}, parried = {false}; long[] t0 = {-1};
        helper.onEachTick(() -> {
            if (box[0] == null) {
                player.doTick();
                if (!player.onGround()) {
                    helper.assertTrue(helper.getTick() < 15, "The defender must settle on the physical arena floor");
                    return;
                }
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
                b.forcePhase(1);
                b.setNoGravity(false);
                box[0] = b; t0[0] = helper.getLevel().getGameTime();
                // He raises his guard
                helper.assertTrue(b.beginMove(HerobrineMoves.GUARD, player), "He raises his guard");
                return;
            }
            AscendantHerobrine b = box[0];
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            face(player, yawToward(player, b));
            if (!swung[0] && bc.move == HerobrineMoves.GUARD && bc.tick >= 1) {
                swung[0] = true;
                CombatEngine.playerSwing(player);
            }
            // He catches it on his raised blade and answers in kind
            if (pc.move == Moves.REBUFFED || pc.lastOutcome == Combatant.Outcome.DEFLECTED) denied[0] = true;
            if (denied[0] && !parried[0]
                    && bc.move != null && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()
                    && bc.tick >= bc.move.hitFrom - 2) {
                // Answer just before his blade reaches contact.
                CombatEngine.playerSwing(player);
                parried[0] = true;
                // Checked right after the swing: it must have been accepted as a fresh attack once
                // the rebuff recovery ended.
                helper.assertTrue(pc.move != null && pc.move.kind == Move.Kind.ATTACK,
                        "The recovered player must be able to start a fresh answer: action="
                                + (pc.move == null ? "idle" : pc.move.id + "@" + pc.tick));
            }
            player.doTick();
            if (parried[0] && pc.lastOutcome == Combatant.Outcome.PARRIED) {
                helper.assertTrue(denied[0], "The exchange must begin with his actual deflection");
                helper.assertTrue(player.getHealth() == hp0, "The fresh answer must actually parry his blade without damage");
                // More than ten game ticks must have passed, proving the exchange ran on the level
                // clock and not through direct CombatEngine stepping.
                helper.assertTrue(helper.getLevel().getGameTime() > t0[0] + 10,
                        "The exchange must advance the real world clock");
                finish(helper, b, player);
            } else if (helper.getTick() >= 130) {
                helper.assertTrue(false, "His answer was never parried on contact: rebuffed=" + denied[0]
                        + " answered=" + parried[0] + " player=" + pc.lastOutcome + " hp=" + player.getHealth()
                        + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " distance=" + b.distanceTo(player));
            }
        });
    }

    // --- stance break: the first blow on a broken stance is a deathblow ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void the_first_blow_on_a_broken_stance_is_a_deathblow(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.addPosture(100);
        helper.assertTrue(b.isStaggered(), "Full posture must stagger him");
        float hp0 = b.getHealth();
        b.hurt(b.damageSources().playerAttack(player), 2f);
        float first = hp0 - b.getHealth();
        // The deathblow must take at least 15% of max health. For example, with 300 max health
        // that is 45. The 0.001 slack absorbs float rounding in the boss's damage math.
        helper.assertTrue(first >= b.getMaxHealth() * 0.15f - 0.001f, "The deathblow is a heavy, certain wound: " + first);
        // The very next blow is an ordinary one.
        float hp1 = b.getHealth();
        // Clear the damage-immunity window left by the first hit. Otherwise vanilla
        // invulnerability frames would swallow or shrink the second blow, and the check below
        // would pass for the wrong reason.
        b.invulnerableTime = 0;
        b.hurt(b.damageSources().playerAttack(player), 2f);
        helper.assertTrue(hp1 - b.getHealth() < b.getMaxHealth() * 0.15f - 0.001f, "Only the first blow is a deathblow");
        finish(helper, b, player);
    }

    // --- riposte must be earned and consumed ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void riposte_rewards_only_its_target_and_is_spent_once(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The bystander stands nearer the player than the target, so one swing sweeps through both
        // bodies.
        Zombie bystander = zombie(helper, new Vec3(12, 2, 9.7));
        Zombie target = zombie(helper, new Vec3(12, 2, 11.2));
        Combatant pc = CombatEngine.get(player);
        Combatant bystanderState = CombatEngine.get(bystander);
        Combatant targetState = CombatEngine.get(target);
        float bystanderHealth = bystander.getHealth();
        float targetHealth = target.getHealth();
        // The riposte is queued for 14 game ticks and bound to the target's entity id, not to
        // whoever the swing touches first.
        pc.riposteUntil = helper.getLevel().getGameTime() + 14L;
        pc.riposteTarget = target.getId();

        CombatEngine.playerSwing(player);
        // Eight extra ticks past the swing's length let every contact resolve.
        run(Moves.SWORD_1.length + 8, player);

        helper.assertTrue(bystander.getHealth() < bystanderHealth
                        && bystanderState.lastOutcome == Combatant.Outcome.HIT,
                "A different body in the swing gets an ordinary hit, never the earned target's riposte");
        helper.assertTrue(target.getHealth() < targetHealth
                        && targetState.lastOutcome == Combatant.Outcome.RIPOSTE,
                "The opening is still delivered to the opponent whose blade was turned");
        // Long.MIN_VALUE and -1 are the cleared values for the riposte window and target id.
        helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE
                        && pc.riposteTarget == -1,
                "A landed riposte consumes both the current privilege and the queued entitlement");

        float after = target.getHealth();
        // Starting at hitTo - 1 means the single tick below lands inside the contact window. If
        // the stale target were still sought, it would be hit now.
        CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);
        CombatEngine.tick(player);
        helper.assertTrue(target.getHealth() == after, "A later swing must not seek the old target again");
        finish(helper, null, player, bystander, target);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void riposte_does_not_seek_a_dead_or_removed_target(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        for (boolean removed : new boolean[] {false, true}) {
            Zombie target = zombie(helper, new Vec3(12, 2, 11.2));
            Combatant pc = CombatEngine.get(player);
            pc.riposteUntil = helper.getLevel().getGameTime() + 14L;
            pc.riposteTarget = target.getId();
            CombatEngine.start(player, Moves.SWORD_1, Moves.SWORD_1.hitTo - 1);
            // The target is killed or removed after the swing has started but before its contact
            // tick. This tests lookup at contact time, not at swing start.
            if (removed) target.discard(); else target.setHealth(0);
            float before = target.getHealth();
            CombatEngine.tick(player);
            // An empty hitIds entry for the target shows that no contact was recorded, not only
            // that no damage landed.
            helper.assertTrue(target.getHealth() == before && !pc.hitIds.contains(target.getId()),
                    "No fallback contact may be created after the target is " + (removed ? "removed" : "dead"));
            CombatEngine.stop(player);
            target.discard();
        }
        finish(helper, null, player);
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void opposite_cuts_throw_clashing_blades_in_opposite_directions(GameTestHelper helper) {
        float[] reactions = new float[2];
        Move[] blows = {HerobrineMoves.CUT_1, HerobrineMoves.CUT_2};
        for (int k = 0; k < blows.length; k++) {
            Move attack = blows[k];
            // The player answers one tick before his blade would make contact.
            int answerTick = contactTick(helper, attack) - 1;
            TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
            Combatant pc = CombatEngine.get(player), bc = CombatEngine.get(boss);
            float hp0 = player.getHealth();

            // Swing one tick before his contact and step both combatants until the blades clash.
            CombatEngine.start(boss, attack, 0);
            // Step until both sides clash, but never past the attack's length.
            for (int tick = 0; tick < attack.length && pc.lastOutcome != Combatant.Outcome.CLASH; tick++) {
                if (tick == answerTick) CombatEngine.playerSwing(player);
                CombatEngine.tick(boss);
                CombatEngine.tick(player);
            }
            helper.assertTrue(pc.lastOutcome == Combatant.Outcome.CLASH
                            && bc.lastOutcome == Combatant.Outcome.CLASH,
                    "The directional fixture must resolve a real blade clash for " + attack.id);
            reactions[k] = pc.reactionSide;
            helper.assertTrue(Float.isFinite(pc.reactionSide) && Float.isFinite(bc.reactionSide)
                            && Math.abs(pc.reactionSide) <= 1.0F && Math.abs(bc.reactionSide) <= 1.0F,
                    "The authoritative reaction direction must be finite and bounded");
            helper.assertTrue(player.getHealth() == hp0,
                    "Directional presentation must not add clash damage");
            // Each pass spawns a fresh player and boss in the same spots, so the previous pair is
            // logged out and removed first.
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
        // The product is negative only when the two sides have opposite signs. A zero reaction on
        // either cut also fails.
        helper.assertTrue(reactions[0] * reactions[1] < 0,
                "Descending and returning cuts must move the receiver in opposite directions: "
                        + reactions[0] + "/" + reactions[1]);
        helper.succeed();
    }

    // --- parrying the final dance's finishing cut earns a riposte ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty",
            timeoutTicks = 100,
            batch = "world_counter"
    )
    public static void final_dance_parry_pays_out_on_real_world_ticks(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.forcePhase(2);
        b.setTarget(player);
        b.beginString(player, HerobrineMoves.DANCE_FINISH);
        float bossHp0 = b.getHealth(), playerHp0 = player.getHealth();
        long t0 = helper.getLevel().getGameTime();
        boolean[] swung = {false}, parried = {false};
        helper.onEachTick(() -> {
            Combatant bc = CombatEngine.get(b), pc = CombatEngine.get(player);
            if (!swung[0] && bc.move == HerobrineMoves.DANCE_FINISH && bc.tick >= bc.move.hitFrom - 2) {
                swung[0] = true;
                CombatEngine.playerSwing(player);
            }
            player.doTick();
            // A parry shows on either side: the player's PARRIED outcome or his DEFLECTED move.
            parried[0] |= pc.lastOutcome == Combatant.Outcome.PARRIED || bc.move == Moves.DEFLECTED;
            if (bc.lastOutcome == Combatant.Outcome.RIPOSTE && b.getHealth() < bossHp0) {
                helper.assertTrue(parried[0], "The reward must be earned by actually turning the finishing blade");
                helper.assertTrue(helper.getLevel().getGameTime() > t0 + 10,
                        "This exchange must advance real world time");
                helper.assertTrue(player.getHealth() == playerHp0,
                        "A perfectly turned finishing blow deals no damage");
                helper.assertTrue(!pc.riposte && pc.riposteUntil == Long.MIN_VALUE
                                && pc.riposteTarget == -1,
                        "The actual landed reward is consumed once");
                finish(helper, b, player);
            } else if (helper.getTick() >= 70) {
                helper.assertTrue(false, "No real-time riposte: swung=" + swung[0] + " parried=" + parried[0]
                        + " player=" + pc.lastOutcome + "@" + pc.tick + " boss=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick)
                        + " outcome=" + bc.lastOutcome);
            }
        });
    }

    // --- the Sword Dance: four cuts in order, then a full recovery opening ---

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sword_dance_announces_then_leaves_a_complete_finishing_opening(GameTestHelper helper) {
        arenaFloor(helper);
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0f);
        // Full armor keeps the observer alive through the whole dance.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        // One tick lets the equipped armor's attributes apply before the value is read. Full
        // netherite gives 3 + 8 + 6 + 3 = 20 armor points.
        player.doTick();
        helper.assertTrue(player.getArmorValue() == 20,
                "The survival observer's armor must actually be applied");
        AscendantHerobrine b = boss(helper, new Vec3(12, 2, 12));
        b.forcePhase(2);
        Move[] dance = {HerobrineMoves.DANCE_OPEN, HerobrineMoves.DANCE_RISE,
                HerobrineMoves.DANCE_CROSS, HerobrineMoves.DANCE_FINISH};
        b.beginString(player, dance);
        Combatant bc = CombatEngine.get(b);
        int cut = 0; int stayed = 0; int beats = -1;
        float openingHealth = player.getHealth();
        Move prevAttack = null;
        // The loop is bounded by 240 ticks so a stalled dance fails the assertion below instead of
        // running forever.
        for (int i = 0; i < 240 && beats < 20; i++) {
            b.tick();
            CombatEngine.tick(player);
            // Reset the player's position every tick so knockback from each cut cannot carry the
            // observer out of reach and skip later contacts.
            player.setPos(helper.absoluteVec(new Vec3(12, 2, 10)));
            helper.assertTrue(player.isAlive(),
                    "An armored observer must survive to inspect the entire dance: cuts="
                            + cut + " action=" + (bc.move == null ? "idle" : bc.move.id + "@" + bc.tick));
            // A cut is counted only on the transition into a new attack move, so a move lasting
            // several ticks counts once.
            if (bc.move != prevAttack && bc.move != null && bc.move.kind == Move.Kind.ATTACK) {
                helper.assertTrue(cut < dance.length && bc.move == dance[cut],
                        "The four authored cuts must play in order before another attack starts");
                cut++;
            }
            prevAttack = bc.move;
            // No damage during the opener's first ticks.
            if (cut == 1 && stayed++ < 11)
                helper.assertTrue(player.getHealth() == openingHealth,
                        "The opener must give twelve ticks before contact");
            // Count recovery once the finishing cut is past its last contact tick.
            if (bc.move == HerobrineMoves.DANCE_FINISH && bc.tick > bc.move.hitTo && beats < 0) beats = 0;
            if (beats >= 0) {
                // Throughout the twenty recovery beats he may only finish the last cut or stand
                // idle. Any new move ends the opening early.
                helper.assertTrue(bc.move == null || bc.move == HerobrineMoves.DANCE_FINISH,
                        "After the last contact he must leave the twenty-tick opening intact");
                beats++;
            }
        }
        helper.assertTrue(cut == 4 && beats >= 20,
                "The complete dance and its recovery must finish: cuts=" + cut + " recovery=" + beats);
        finish(helper, b, player);
    }

}
