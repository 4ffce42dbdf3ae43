package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Kata;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;
import dev.ascendant.herobrine.server.CommandDefiance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Game tests that run inside the server: pose checks over the move library, and fights driven
 * tick by tick against real entities, each heavy fight tagged into its own batch.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    /** Progress log for the long-running fights. */
    private static final Logger TIMELINE = LogUtils.getLogger();

    /** A server player that borrows a fake player's connection and reports itself as fake. */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            // A fresh random id per player keeps several test players apart, for example the
            // six-strong crowd whose ids are later passed to CommandDefiance.logout one by one.
            this(level, UUID.randomUUID());
        }

        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // A directly constructed ServerPlayer has no connection of its own, so this one
            // borrows the fake player's connection to give packet sends somewhere to go.
            this.connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    /** Linked moves keep the whole body pose and the blade continuous across each link. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sword_dance_links_preserve_the_whole_body_pose(GameTestHelper helper) {
        Move[][] phrases = {
                {HerobrineMoves.HOOK, HerobrineMoves.PICK_RETURN},
                {HerobrineMoves.CUT_1, HerobrineMoves.CUT_2, HerobrineMoves.CUT_3},
                {HerobrineMoves.CUT_2, HerobrineMoves.PEARL_RECOVER},
                {HerobrineMoves.DANCE_OPEN, HerobrineMoves.DANCE_RISE, HerobrineMoves.DANCE_CROSS, HerobrineMoves.DANCE_FINISH},
                {Moves.byId("hb_rift_heavy_1"), Moves.byId("hb_rift_heavy_2"), Moves.byId("hb_rift_throw"),
                        Moves.byId("hb_rift_draw"), Moves.byId("hb_rift_mark"), Moves.byId("hb_rift_catch"),
                        Moves.byId("hb_rift_iai"), Moves.byId("hb_rift_recover")},
                {Moves.byId("hb_blade_release"), Moves.byId("hb_blade_command"), Moves.byId("hb_blade_reap")},
                {Moves.byId("hb_anime_iai_load"), Moves.byId("hb_anime_iai_pass"),
                        Moves.byId("hb_anime_iai_return"), Moves.byId("hb_anime_iai_recover")},
                {Moves.byId("hb_anime_water_coil"), Moves.byId("hb_anime_water_flow"),
                        Moves.byId("hb_anime_water_settle")},
                {Moves.byId("hb_three_windmill"), Moves.byId("hb_three_cross_right"),
                        Moves.byId("hb_three_cross_left"), Moves.byId("hb_three_finish")},
                HerobrineBattouMoves.phrase().toArray(Move[]::new)
        };
        for (Move[] phrase : phrases)
            for (int i = 1; i < phrase.length; i++) {
                // The previous move is sampled at cancelFrom, the earliest tick the next move may
                // take over, and compared with the next move's first frame. Every packed channel
                // must agree within 0.01. The loop starts at 1, so a phrase of a single move
                // checks nothing.
                float[] from = phrase[i - 1].sample(phrase[i - 1].cancelFrom).pack();
                float[] to = phrase[i].sample(0).pack();
                for (int channel = 0; channel < from.length; channel++)
                    helper.assertTrue(Float.isFinite(to[channel]) && Math.abs(from[channel] - to[channel]) < 0.01f,
                            "The torso, feet and blade must not snap back at " + phrase[i].id
                                    + " channel " + channel + ": " + from[channel] + " -> " + to[channel]);
            }
        helper.succeed();
    }

    /** The receive enters its own counter without resetting the blade or the support foot. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void receiving_sword_enters_its_counter_without_a_blade_or_support_foot_reset(GameTestHelper helper) {
        Move guard = HerobrineMoves.S_GUARD;
        Move counter = HerobrineMoves.S_COUNTER;
        for (float yaw : new float[]{0f, 45f, 90f}) {
            // The guard pose at tick 13 must match the counter's first frame bone by bone within
            // 0.001. Repeating the check at yaws 0, 45 and 90 shows the match still holds after
            // the skeleton is rotated.
            Vector3f[] receiving = Rig.skeleton(guard.sample(13f), Rig.HEROBRINE, yaw, 1f);
            Vector3f[] returned = Rig.skeleton(counter.sample(0f), Rig.HEROBRINE, yaw, 1f);
            for (int bone = 0; bone < receiving.length; bone++)
                helper.assertTrue(receiving[bone].distance(returned[bone]) < 0.001f,
                        "Interrupting the received blade must preserve " + Rig.BONES[bone] + " at yaw " + yaw);
        }
        for (Move move : new Move[]{guard, counter})
            for (float tick = 0f; tick <= move.length; tick += 0.125f) {
                Vector3f[] skeleton = Rig.skeleton(move.sample(tick), Rig.HEROBRINE, 0f, 1f);
                // Bones 11 and 14 are the two soles checked for ground contact.
                float lowestFoot = Math.min(skeleton[11].y, skeleton[14].y);
                // One sole may lift, but the lower of the two must stay between -0.01 and 0.011 of
                // ground level at every sample.
                helper.assertTrue(lowestFoot >= -0.01f && lowestFoot <= 0.011f,
                        "The non-leaping receive/return needs a real grounded support foot throughout " + move.id
                                + " at " + tick + ": " + skeleton[11].y + ", "
                                + skeleton[14].y);
            }
        helper.succeed();
    }

    /** The server refuses a step to a player who is airborne, flying or riding, and ignores invalid directions. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void server_rejects_steps_while_airborne_flying_or_riding(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 8), 0);
        Combatant playerCombat = CombatEngine.get(player);

        player.setOnGround(false);
        // Each refusal is checked as "no move and no step cooldown", so a rejected request must
        // leave the combat state exactly as it was.
        CombatEngine.playerStep(player, 0);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "An airborne packet cannot grant step invulnerability");

        player.setOnGround(true);
        player.getAbilities().flying = true;
        CombatEngine.playerStep(player, 1);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Flying cannot be combined with a step");
        player.getAbilities().flying = false;

        Zombie mount = zombie(helper, new Vec3(12, 2, 8));
        // Without this assertion the riding case could pass without the player ever being mounted.
        helper.assertTrue(player.startRiding(mount, true), "The fixture must really be mounted");
        CombatEngine.playerStep(player, 2);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Riding cannot be combined with a step");
        player.stopRiding();

        // The grounded state is set again so that only the direction differs in the next requests.
        // Directions -1 and 4 fall outside 0..3 and must be ignored, while 3 still starts
        // Moves.STEP_R.
        player.setOnGround(true);
        CombatEngine.playerStep(player, -1);
        CombatEngine.playerStep(player, 4);
        helper.assertTrue(playerCombat.move == null && playerCombat.stepCooldown == 0,
                "Invalid directions cannot mutate the combat clock");
        CombatEngine.playerStep(player, 3);
        helper.assertTrue(playerCombat.move == Moves.STEP_R,
                "A legitimate grounded request still starts immediately");
        finish(helper, null, player, mount);
    }

    /** Stagger ends after real world ticks, even while pressure keeps landing on the broken posture. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 100, batch = "world_stagger")
    public static void repeated_posture_pressure_cannot_restart_a_broken_stance_forever(GameTestHelper helper) {
        arenaFloor(helper);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.forcePhase(2);
        boss.addPosture(100f);
        helper.assertTrue(boss.isStaggered(), "The initial pressure must actually break his stance");
        long started = helper.getLevel().getGameTime();

        // Pressure lands on every tick, before and after the recovery point, so recovery must not
        // be re-armed by it. From tick 60 on, both the helper's tick count and the level's game
        // time must have advanced at least 60.
        helper.onEachTick(() -> {
            boss.addPosture(100f);
            if (helper.getTick() >= 60L) {
                helper.assertTrue(helper.getLevel().getGameTime() >= started + 60L,
                        "The recovery is measured in real world ticks");
                helper.assertFalse(boss.isStaggered(), "Repeated pressure must not renew the same stagger indefinitely");
                finish(helper, boss, null);
            }
        });
    }

    /** A crowd of thirty is cut down by the weapon master: the fight runs until its time is up or the crowd is gone. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2600, batch = "world_crowd_30")
    public static void crowd_of_thirty_is_cut_down_by_the_weapon_master(GameTestHelper helper) {
        // The arguments are 30 challengers, 2400 ticks of fighting, at least 80% killed (24 of
        // 30), and rings from radius 5 to 8. The 2600-tick timeout leaves 200 ticks of margin past
        // the fight's end.
        crowdFight(helper, 30, 2400, 0.80f, 5, 8);
    }

    /** Ninety stand against him and do not finish him, while he still cuts a share of them down. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2600, batch = "world_crowd_90")
    public static void crowd_of_ninety_cannot_bring_him_down(GameTestHelper helper) {
        // 25% of 90 means at least 23 challengers must fall, while the boss must stay alive on
        // every tick.
        crowdFight(helper, 90, 2400, 0.25f, 5, 10);
    }

    private static void crowdFight(GameTestHelper helper, int count, int ticks,
                                    float minDeadFraction, int wave1Ring, int outerRing) {
        // A 24 by 24 stone floor at y 1 gives everything spawned at y 2 something to stand on.
        for (int x = 0; x < 24; x++)
            for (int z = 0; z < 24; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        // He starts 0.05 above the floor with gravity on and is marked as not grounded, so he
        // settles onto the stone through normal movement.
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2.05, 12));
        boss.setWeaponMaster(true);
        boss.setNoGravity(false);
        boss.setOnGround(false);
        // Seeding by count replays the same boss randomness for each crowd size. The crowd's
        // equipment draws from the level's random, which this seed does not fix.
        boss.getRandom().setSeed(77123L + count);
        List<Challenger> crowd = new ArrayList<>();
        // Rings grow by 1.4 from wave1Ring. Each ring holds max(6, floor(2π·r/1.3)) challengers,
        // about 1.3 blocks apart along the circle. Ring 5 holds 24 and ring 6.4 holds 30, so the
        // crowd of 30 is 24 plus 6, and 90 is reached on ring 7.8. The outerRing + 6 bound stops
        // the loop even if count is never met, in which case the kill share is judged against the
        // smaller crowd.
        for (double ring = wave1Ring; crowd.size() < count && ring <= outerRing + 6; ring += 1.4)
            for (int i = 0, around = Math.max(6, (int) (Math.PI * 2 * ring / 1.3)); i < around && crowd.size() < count; i++) {
                // The ring * 0.37 offset turns each ring so its challengers do not line up with
                // the ring inside.
                double angle = Math.PI * 2 * i / around + ring * 0.37;
                Challenger c = HerobrineAscendant.CHALLENGER.get().create(helper.getLevel());
                // Positions are relative to the test structure and scaled by 0.92, so ring 5
                // stands 4.6 blocks from the centre.
                Vec3 at = helper.absoluteVec(new Vec3(12 + Math.cos(angle) * ring * 0.92, 2, 12 + Math.sin(angle) * ring * 0.92));
                c.moveTo(at.x, at.y, at.z, 0, 0);
                c.equip(helper.getLevel().getRandom());
                c.setTarget(boss);
                helper.getLevel().addFreshEntity(c);
                crowd.add(c);
            }
        // The lowest health is kept in a one-element array because the tick lambda can only
        // capture effectively final locals.
        float[] lowest = {boss.getHealth()};
        helper.onEachTick(() -> {
            long alive = crowd.stream().filter(c -> c.isAlive() && !c.isRemoved()).count();
            lowest[0] = Math.min(lowest[0], boss.getHealth());
            if (helper.getTick() % 200 == 0)
                TIMELINE.info(String.format("[crowd %d] t=%d alive=%d boss=%.1f %s",
                        count, helper.getTick(), alive, boss.getHealth(), boss.masterStatus()));
            // This check runs on every tick, so a death at any moment fails the test, not just at
            // the end.
            helper.assertTrue(boss.isAlive(), "He is not brought down by " + count
                    + " challengers (t=" + helper.getTick() + ", alive " + alive + ")");
            if (helper.getTick() >= ticks || alive == 0) {
                // Any challenger that is dead or removed counts as killed.
                long killed = crowd.size() - alive;
                TIMELINE.info(String.format("[crowd %d] END t=%d killed=%d/%d boss=%.1f lowest=%.1f %s",
                        count, helper.getTick(), killed, crowd.size(), boss.getHealth(), lowest[0], boss.masterStatus()));
                helper.assertTrue(killed >= crowd.size() * minDeadFraction,
                        "He must be cutting the crowd down: " + killed + "/" + crowd.size());
                // The crowd and the boss are cleared before succeeding so they do not linger into
                // later batches.
                crowd.forEach(Entity::discard);
                boss.dismiss();
                helper.succeed();
            }
        });
    }

    /** Outside a fight the sovereign refuses every way of erasing him, and the ward flares to show it. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_refuses_every_way_of_erasing_him_outside_a_fight(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        float full = boss.getHealth();
        int wardBefore = boss.getWardTick();

        // The names are matched to the attempts by index, so both arrays must keep the same length
        // and order.
        String[] names = {"kill()", "setHealth(0)", "infinite damage", "half-life damage",
                "generic kill damage", "die()", "discard()", "remove(KILLED)", "max-health modifier",
                "max-health base"};
        Runnable[] attempts = {
                boss::kill,
                () -> boss.setHealth(0),
                () -> boss.hurt(boss.damageSources().magic(), Float.POSITIVE_INFINITY),
                () -> boss.hurt(boss.damageSources().magic(), full * 0.6f),
                () -> boss.hurt(boss.damageSources().genericKill(), 5f),
                () -> boss.die(boss.damageSources().genericKill()),
                boss::discard,
                () -> boss.remove(Entity.RemovalReason.KILLED),
                () -> boss.getAttribute(Attributes.MAX_HEALTH).addPermanentModifier(
                        new AttributeModifier(HerobrineAscendant.id("test_cut"), -350,
                                AttributeModifier.Operation.ADD_VALUE)),
                () -> boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1)
        };
        for (int i = 0; i < attempts.length; i++) {
            attempts[i].run();
            // Twelve ticks after each attempt give delayed death or removal a chance to show
            // before the checks.
            for (int t = 0; t < 12; t++) boss.tick();
            helper.assertTrue(boss.isAlive() && !boss.isRemoved(), "He survives " + names[i]);
            // Both current and maximum health must still equal the starting value, which also
            // covers the two max-health attempts.
            helper.assertTrue(Math.abs(boss.getHealth() - full) < 0.01f
                            && Math.abs(boss.getMaxHealth() - full) < 0.01f,
                    "His health and maximum are untouched by " + names[i] + ": "
                            + boss.getHealth() + "/" + boss.getMaxHealth());
        }
        // This only shows the ward changed at some point across all attempts, not once per
        // attempt.
        helper.assertTrue(boss.getWardTick() != wardBefore, "The ward flares to show the refusal");

        boss.dismiss();
        helper.assertTrue(boss.isRemoved(), "An administrator's dismissal still removes him");
        helper.succeed();
    }

    /** The sovereign cannot be erased, but player blows through his damage path still bring him down. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_still_falls_to_a_fight(GameTestHelper helper) {
        TestPlayer player = player(helper, new Vec3(12, 2, 10), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        // Clearing invulnerableTime before each blow stops the hurt cooldown from swallowing it.
        // At most 400 blows of 40 are offered, and the loop stops once he dies.
        for (int i = 0; i < 400 && boss.isAlive(); i++) {
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(player), 40.0f);
        }
        helper.assertTrue(boss.isDeadOrDying(),
                "Blows that pass through his own damage path can still bring him down: "
                        + boss.getHealth());
        finish(helper, null, player);
    }

    /** Within reach he parries an instant-kill blow, rebuffs the attacker and puts the weapon on cooldown. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void sovereign_parries_an_instant_kill_swung_within_reach(GameTestHelper helper) {
        // The attacker stands 1.4 blocks from the boss, which puts the swing within reach.
        // Float.MAX_VALUE serves as the instant kill.
        TestPlayer player = player(helper, new Vec3(12, 2, 10.6), 0);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        boss.setSovereign(true);
        float full = boss.getHealth();
        boss.hurt(boss.damageSources().playerAttack(player), Float.MAX_VALUE);
        helper.assertTrue(boss.getHealth() == full, "The instant kill does nothing");
        helper.assertTrue(CombatEngine.get(boss).move == Arts.SOVEREIGN_PARRY,
                "He answers with the parry");
        helper.assertTrue(CombatEngine.get(player).move == Moves.REBUFFED,
                "The attacker's blow is thrown aside");
        helper.assertTrue(player.getCooldowns().isOnCooldown(Items.NETHERITE_SWORD),
                "The weapon that tried it is spent for a while");
        finish(helper, boss, player);
    }

    /** A crowd's blows are shared out: with six attackers each blow lands far lighter than a lone fighter's. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void a_crowd_shares_out_its_damage(GameTestHelper helper) {
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        TestPlayer[] crowd = new TestPlayer[6];
        for (int i = 0; i < crowd.length; i++) crowd[i] = player(helper, new Vec3(10 + i * 0.8, 2, 10), 0);
        float before = boss.getHealth();
        boss.invulnerableTime = 0;
        // The first blow lands before the other five have struck. After they join, crowd[0]
        // strikes again, and that blow must do under 40% of the first.
        boss.hurt(boss.damageSources().playerAttack(crowd[0]), 20f);
        float first = before - boss.getHealth();
        for (int i = 1; i < crowd.length; i++) {
            boss.invulnerableTime = 0;
            boss.hurt(boss.damageSources().playerAttack(crowd[i]), 20f);
        }
        before = boss.getHealth();
        boss.invulnerableTime = 0;
        boss.hurt(boss.damageSources().playerAttack(crowd[0]), 20f);
        float shared = before - boss.getHealth();
        helper.assertTrue(first > 0f && shared < first * 0.4f,
                "Six attackers each land well under half a lone fighter's blow: "
                        + first + " -> " + shared);
        for (TestPlayer p : crowd) {
            UUID id = p.getUUID();
            CommandDefiance.logout(id);
            p.discard();
        }
        boss.dismiss();
        helper.succeed();
    }

    /**
     * Every art strikes or looses, its moves hand over only at their end and share their boundary
     * pose, and every cue names a registered sound at a tick inside its move.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void arts_hand_over_seamlessly_and_cue_only_registered_sounds(GameTestHelper helper) {
        // The list of looses names events that count as striking for an art with no hitFrom; any
        // event kind starting with "wave" counts as well. Arts with both STYLE and STATIONARY are
        // exempt as gestures.
        for (String id : Arts.ids()) {
            Arts.Art art = Arts.get(id);
            List<Move> moves = art.moves();
            // An art may carry no hitFrom and strike through one of these events instead.
            Set<String> looses = Set.of("shoot", "throw_trident", "slam", "beam", "gate_fire",
                    "rocket", "sky_open", "release");
            boolean gesture = art.has(Arts.Trait.STYLE) && art.has(Arts.Trait.STATIONARY);
            helper.assertTrue(gesture || moves.stream().anyMatch(m -> m.hitFrom >= 0
                            || Kata.events(m).stream().anyMatch(e -> looses.contains(e.kind())
                                    || e.kind().startsWith("wave"))),
                    "Every art strikes or looses: " + id);
            for (int i = 1; i < moves.size(); i++) {
                Move a = moves.get(i - 1);
                Move b = moves.get(i);
                // Inside an art a move plays out fully before it hands over.
                helper.assertTrue(a.cancelFrom == a.length,
                        "Inside an art a blow hands over only at its end: " + a.id);
                // And they must meet: anything else snaps between blows.
                float[] end = a.sample(a.length).pack();
                // The boundary tolerance here is 1e-3, ten times tighter than in the phrase test.
                // The end is sampled at length, which the assertion above requires to equal
                // cancelFrom.
                float[] start = b.sample(0f).pack();
                for (int channel = 0; channel < end.length; channel++)
                    helper.assertTrue(Math.abs(end[channel] - start[channel]) < 1e-3f,
                            "Consecutive moves of an art share their boundary pose: "
                                    + a.id + " -> " + b.id + " channel " + channel);
            }
            for (Move m : moves) for (Kata.Cue cue : Kata.cues(m)) {
                helper.assertTrue(ArtSounds.byKey(cue.sound()) != null,
                        "Art cues must name registered sounds: " + m.id + " " + cue.sound());
                // A cue may sit on tick 0 or on the move's last tick, since both ends are
                // included.
                helper.assertTrue(cue.tick() >= 0 && cue.tick() <= m.length,
                        "A cue falls inside its move: " + m.id + " " + cue.tick());
            }
        }
        helper.succeed();
    }

    /**
     * Each art fight has its own batch so the world fights do not share a level. The timeout grows
     * to 220 for kaiten and 240 for the whirlpool.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_kesa")
    public static void art_kesa_gaeshi_lands_every_cut(GameTestHelper helper) {
        artLands(helper, "kenjutsu-kesa");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_shomen")
    public static void art_shomen_lands(GameTestHelper helper) {
        artLands(helper, "kenjutsu-shomen");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_nukitsuke")
    public static void art_nukitsuke_lands_the_draw_and_the_cut(GameTestHelper helper) {
        artLands(helper, "kenjutsu-nukitsuke");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_water")
    public static void art_water_surface_slash_lands_from_its_lunge(GameTestHelper helper) {
        artLands(helper, "kny-water-1");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 200, batch = "world_art_thunder")
    public static void art_thunderclap_cuts_as_it_passes(GameTestHelper helper) {
        artLands(helper, "kny-thunder-1");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 220, batch = "world_art_kaiten")
    public static void art_kaiten_turns_through_a_full_circle_and_cuts(GameTestHelper helper) {
        artLands(helper, "kenjutsu-kaiten");
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 240, batch = "world_art_water6")
    public static void art_water_whirlpool_cuts_on_both_turns(GameTestHelper helper) {
        artLands(helper, "kny-water-6");
    }
}
