package dev.ascendant.herobrine.gametest;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * With prefixing off, the template "empty" is looked up as is in the herobrine_ascendant
 * namespace, not under a class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {
    private static final Logger TIMELINE = LogUtils.getLogger();

    /** Drives all authored anime phrases in one GameTest. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 5000,
            batch = "world_anime_phrases")
    public static void authored_anime_phrases_land_every_cut_and_restore_the_original_hands(GameTestHelper helper) {
        String[] styles = allAnimeStyles();
        // These are single-element arrays because the tick lambda can only capture effectively
        // final locals, and this state must survive across ticks.
        int[] style = {0}, lastIndex = {-1};
        AnimeFixture[] current = {new AnimeFixture(helper)};
        Set<String> damagedBy = new HashSet<>();
        long[] previousContactAt = {-1L};
        FootObservation[] previousFeet = {null};
        int[] worldFootSamples = {0};
        WorldFeetAudit interpolation = new WorldFeetAudit();
        List<String> contactFailures = new ArrayList<>();
        List<String> contactFailureIds = new ArrayList<>();
        float[] previousHealth = {current[0].player.getHealth()};
        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            f.player.doTick();
            // Nothing is checked until the fixture has grounded and started the phrase.
            if (!f.startWhenGrounded(helper, styles[style[0]])) return;
            String[] phrase = animePhrase(styles[style[0]]);
            Combatant c = CombatEngine.get(f.boss);
            if (HerobrineSwordPhrases.contains(styles[style[0]]) && c.move != null && c.footwork != null) {
                previousFeet[0] = observeWorldFeet(helper, f.boss, c, previousFeet[0], interpolation);
                worldFootSamples[0]++;
            }
            String move = c.move == null ? "idle" : c.move.id;
            if ((styles[style[0]].equals("battou") || HerobrineSwordPhrases.contains(styles[style[0]]))
                    && f.boss.brain().isAnimeAssaultActive()) {
                helper.assertTrue(f.boss.getMainHandItem() == f.main && f.main.is(Items.DIAMOND_SWORD)
                                && f.boss.getOffhandItem().isEmpty(),
                        "The entire extended phrase must keep its original vanilla sword visible with an empty supporting hand");
            }
            if (styles[style[0]].equals("battou") && c.move != null
                    && ((c.move == HerobrineBattouMoves.PASS && c.tick > c.move.hitTo)
                            || c.move == HerobrineBattouMoves.TURN)) {
                double horizontalClearance = f.boss.position().subtract(f.player.position()).horizontalDistance();
                helper.assertTrue(horizontalClearance >= 0.70D,
                        "The passing cut and turn must stay outside the player's body rather than drive the camera inside the boss: "
                                + move + "@" + c.tick + " horizontal clearance=" + horizontalClearance);
            }
            // A move usually lasts several ticks, so only a change to a different phrase index is
            // counted. Each new index must be exactly the previous one plus one, so a skipped or
            // repeated action fails at once.
            for (int i = 0; i < phrase.length; i++) if (phrase[i].equals(move) && i != lastIndex[0]) {
                helper.assertTrue(i == lastIndex[0] + 1, styles[style[0]] + " must execute each authored action once in order: " + lastIndex[0] + " -> " + move);
                lastIndex[0] = i;
                TIMELINE.info("[anime {}] t={} move={} hp={} distance={}", styles[style[0]],
                        helper.getLevel().getGameTime() - f.startedAt, move,
                        f.player.getHealth(), f.boss.distanceTo(f.player));
            }
            if (f.player.getHealth() < previousHealth[0]) {
                DamageSource source = f.player.getLastDamageSource();
                // Damage counts only if the boss is both the direct and the causing entity, the
                // current move is an ATTACK, and the player's id is in that move's hit set.
                helper.assertTrue(source != null && source.getDirectEntity() == f.boss
                                && source.getEntity() == f.boss && c.move != null
                                && c.move.kind == Move.Kind.ATTACK
                                && c.hitIds.contains(f.player.getId()),
                        "Phrase damage must come from an actual ordinary weapon contact: " + move);
                damagedBy.add(move);
                if (HerobrineSwordPhrases.contains(styles[style[0]])) {
                    long at = helper.getLevel().getGameTime();
                    // The first contact of a phrase has no earlier timestamp, so it sets the
                    // reference and is not checked for a gap.
                    if (previousContactAt[0] >= 0L) {
                        long gap = at - previousContactAt[0];
                        // The allowed gap is 2, 3 or 4 ticks inclusive. Failures are collected
                        // instead of asserted so every style still runs and the final summary
                        // lists all of them.
                        if (gap < 2L || gap > 4L) {
                            contactFailures.add("Clean rapid contacts must remain 2-4 actual server ticks apart: " + move + " gap=" + gap);
                            contactFailureIds.add(move + ":gap=" + gap);
                        }
                    }
                    previousContactAt[0] = at;
                }
                if (move.equals("hb_three_cross_left")) helper.assertTrue(c.move.striker
                        == Striker.WEAPON && !c.move.rightSide
                        && f.boss.getOffhandItem().is(Items.IRON_SWORD) && f.boss.getMainHandItem() == f.main,
                        "The crossing left hit must use a real offhand sword while preserving the original main sword");
                if (move.startsWith("hb_battou_") || HerobrineSwordPhrases.contains(styles[style[0]])) {
                    helper.assertTrue(c.move.striker == Striker.WEAPON
                                    && c.move.rightSide && f.boss.getOffhandItem().isEmpty()
                                    && f.boss.getMainHandItem() == f.main && f.main.is(Items.DIAMOND_SWORD),
                            "Battou and Kimetsu cuts must use the visible original vanilla main-hand sword and no offhand prop");
                }
                TIMELINE.info("[anime {}] contact={} hp={}->{}", styles[style[0]], move, previousHealth[0], f.player.getHealth());
            }
            // Previous health is updated every tick, so each health drop is tied to the move
            // active on that tick.
            previousHealth[0] = f.player.getHealth();
            // Nothing heals the player, so the whole phrase must be survivable on the initial
            // armour.
            helper.assertTrue(f.player.isAlive(), "The initially armored observer must survive without health restoration");
            long age = helper.getLevel().getGameTime() - f.startedAt;
            // The lifetime is the sum of each move's cancelFrom plus 96 ticks of slack. For
            // example, cancelFrom values 10, 12 and 14 give 36 + 96 = 132 ticks. Other styles get
            // a fixed 150.
            int lifetime = HerobrineSwordPhrases.contains(styles[style[0]])
                    ? HerobrineSwordPhrases.phrase(styles[style[0]]).stream()
                            .mapToInt(m -> m.cancelFrom).sum() + 96
                    : styles[style[0]].equals("battou")
                    ? HerobrineBattouMoves.phrase().stream().mapToInt(m -> m.cancelFrom).sum() + 96 : 150;
            helper.assertTrue(age <= lifetime, styles[style[0]]
                    + " must finish within its finite lifetime: " + move);
            if (!f.boss.brain().isAnimeAssaultActive()) {
                if (HerobrineSwordPhrases.contains(styles[style[0]])) {
                    // At least one foot sample is needed per phrase tick, up to a tolerance of 2.
                    // For cancelFrom values totalling 40, 38 samples are required.
                    helper.assertTrue(worldFootSamples[0] >= HerobrineSwordPhrases.phrase(
                                        styles[style[0]]).stream().mapToInt(m -> m.cancelFrom).sum() - 2,
                            "Every Kimetsu phrase must exercise tick-owned world foot contacts: " + styles[style[0]]);
                    helper.assertTrue(c.footwork == null,
                            "Completed phrases must release their world foot anchors");
                    interpolation.finishPhrase(styles[style[0]]);
                }
                // A phrase of n actions has n-1 transitions, so the last index and the transition
                // count must both equal phrase.length - 1.
                helper.assertTrue(lastIndex[0] == phrase.length - 1
                        && f.boss.brain().getAnimeTransitions() == phrase.length - 1,
                        styles[style[0]] + " must reach its final recovery before leaving the controller");
                // Only actions with a non-negative hitFrom have a hit window, and each of those
                // must have damaged the player at least once.
                for (String id : phrase) if (Moves.byId(id).hitFrom >= 0
                        && !damagedBy.contains(id)) {
                    contactFailures.add(styles[style[0]]
                            + " must land every distinct authored blade contact, including its final return: missing=" + id + " observed=" + damagedBy);
                    contactFailureIds.add(id + ":missing");
                }
                f.assertOriginalEquipment(helper);
                f.cleanup();
                if (++style[0] == styles.length) {
                    for (String failure : contactFailures) TIMELINE.error("[anime contact failure] {}", failure);
                    String failureSummary = String.join(", ", contactFailureIds);
                    // The joined id list is cut to 780 characters plus "..." so the assertion
                    // message stays bounded.
                    if (failureSummary.length() > 780) failureSummary = failureSummary.substring(0, 780) + "...";
                    helper.assertTrue(contactFailures.isEmpty(), "Sword contacts failed (" + contactFailures.size() + "): " + failureSummary);
                    interpolation.assertAll(helper);
                    helper.succeed();
                    return;
                }
                current[0] = new AnimeFixture(helper);
                if (HerobrineSwordPhrases.contains(styles[style[0]]))
                    current[0].boss.setPos(helper.absoluteVec(new Vec3(12.0D, 2.05D, 12.5D)));
                // Every per-phrase counter is reset to match the fresh fixture. A stale
                // previousFeet would compare against the old boss's foot state.
                lastIndex[0] = -1;
                damagedBy.clear();
                previousHealth[0] = current[0].player.getHealth();
                previousContactAt[0] = -1L;
                previousFeet[0] = null;
                worldFootSamples[0] = 0;
            }
        });
    }

    /** Foot state seen on one tick, used to check that supporting feet stay planted. */
    private record FootObservation(CombatFootwork.State state,
            long stamp, int support, int releases, Vec3 right, Vec3 left) {}

    /** Tracks the worst interpolated support-sole error per phrase and overall. */
    private static final class WorldFeetAudit {
        private static final double LIMIT = 0.0012D;
        private double worst;
        private double phraseWorst;
        private String worstContext = "none";
        private String phraseContext = "none";
        private int samples;
        private int phraseSamples;
        private int failingSamples;

        void observe(double measured, String context) {
            // A NaN error would fail every "> LIMIT" comparison and count as passing, so any
            // non-finite measurement is turned into positive infinity and always counts as
            // failing.
            double error = Double.isFinite(measured) ? measured : Double.POSITIVE_INFINITY;
            samples++;
            phraseSamples++;
            if (error > LIMIT) failingSamples++;
            if (error > worst) { worst = error; worstContext = context; }
            if (error > phraseWorst) { phraseWorst = error; phraseContext = context; }
        }

        void finishPhrase(String style) {
            if (phraseWorst > LIMIT) {
                TIMELINE.warn("[anime feet {}] samples={} maxError={} limit={} worst={}",
                        style, phraseSamples, phraseWorst, LIMIT, phraseContext);
            } else {
                TIMELINE.info("[anime feet {}] samples={} maxError={} limit={} worst={}",
                        style, phraseSamples, phraseWorst, LIMIT, phraseContext);
            }
            // Only per-phrase values are reset. The overall worst value and the sample counts are
            // kept for assertAll.
            phraseWorst = 0.0D;
            phraseSamples = 0;
            phraseContext = "none";
        }

        void assertAll(GameTestHelper helper) {
            // samples > 0 makes the test fail if no foot interpolation was ever measured.
            helper.assertTrue(samples > 0 && worst <= LIMIT,
                    "Every interpolated visible support sole must reach its snapshot contact: maxError="
                            + worst + " limit=" + LIMIT + " failingSamples=" + failingSamples
                            + "/" + samples + " worst=" + worstContext);
        }
    }

    /** Value copy of the foot state, compared to detect mutation by queries and render samples. */
    private record FootSnapshot(Vec3 right, Vec3 left, Vec3 previousRight, Vec3 previousLeft,
            Vec3 origin, Vec3 previousOrigin, float rightToe, float leftToe, float previousRightToe,
            float previousLeftToe, float facing, float previousFacing, float clock,
            float previousClock, float receivedAt, float supportAt, int support,
            int previousSupport, int releases, int moveNet, int previousMoveNet, long stamp) {
        static FootSnapshot capture(CombatFootwork.State feet) {
            return new FootSnapshot(feet.right, feet.left, feet.previousRight, feet.previousLeft,
                    feet.origin, feet.previousOrigin, feet.rightToe, feet.leftToe,
                    feet.previousRightToe, feet.previousLeftToe, feet.facing, feet.previousFacing,
                    feet.clock, feet.previousClock, feet.receivedAt, feet.supportAt, feet.support,
                    feet.previousSupport, feet.releases, feet.moveNet, feet.previousMoveNet, feet.stamp);
        }
    }

    /** Checks world foot contacts, contact placement and render interpolation for the current tick. */
    private static FootObservation observeWorldFeet(GameTestHelper helper, AscendantHerobrine boss,
            Combatant combat, FootObservation before, WorldFeetAudit interpolation) {
        CombatFootwork.State feet = combat.footwork;
        String where = combat.move.id + "@" + combat.tick;
        // Zero support would mean both feet are released while the boss is grounded.
        helper.assertTrue(feet.support != 0,
                "Grounded world footwork cannot release both feet: " + where);
        // Planting is compared only against the same state object on a later stamp. A fresh
        // footwork object, or a second look on the same stamp, has no earlier contact to hold.
        if (before != null && before.state == feet && feet.stamp > before.stamp) {
            // Support is a bitmask: 1 is the right foot and 2 is the left. A foot supporting on
            // both ticks must not move by 1e-6 or more.
            if ((before.support & feet.support & 1) != 0)
                helper.assertTrue(before.right.distanceTo(feet.right) < 1.0E-6D,
                        "A continuously supporting right foot must stay at its world contact: "
                                + where + " delta=" + before.right.distanceTo(feet.right)
                                + " support=" + before.support + "->" + feet.support
                                + " releases=" + before.releases + "->" + feet.releases);
            if ((before.support & feet.support & 2) != 0)
                helper.assertTrue(before.left.distanceTo(feet.left) < 1.0E-6D,
                        "A continuously supporting left foot must stay at its world contact: "
                                + where + " delta=" + before.left.distanceTo(feet.left)
                                + " support=" + before.support + "->" + feet.support
                                + " releases=" + before.releases + "->" + feet.releases);
        }
        // These values are captured before any query or render sample runs. The check at the end
        // can then prove that poseAt, snapshotSupportError and the rig calls changed nothing.
        FootSnapshot stateBefore = FootSnapshot.capture(feet);
        Move moveBefore = combat.move;
        int tickBefore = combat.tick, hitstopBefore = combat.hitstop;
        float facingBefore = combat.facing;
        Pose authored = combat.move.sample(combat.tick);
        Pose placed = CombatEngine.poseAt(
                boss, combat.move, combat.tick);
        float[] expected = authored.pack();
        float[] actual = placed.pack();
        // All 34 packed channels must match the authored pose bit for bit, except channels 20 to
        // 23 and 30 upward, which contact placement may rewrite.
        for (int channel = 0; channel < 34; channel++) {
            if (channel == 20 || channel == 21 || channel == 22 || channel == 23
                    || channel >= 30) continue;
            helper.assertTrue(expected[channel] == actual[channel],
                    "Contact placement must not rewrite pelvis, torso or weapon acting: "
                            + where + " channel=" + channel);
        }
        Vector3f[] originalRig = Rig.skeleton(authored, Rig.HEROBRINE, combat.facing, 1.0F);
        Vector3f[] placedRig = Rig.skeleton(placed, Rig.HEROBRINE, combat.facing, 1.0F);
        // Bone index 5 is not in this list, so it may move. Every listed bone must stay within
        // 1e-4 of the authored rig.
        for (int bone : new int[] {0, 1, 2, 3, 4, 6, 7})
            helper.assertTrue(originalRig[bone].distance(placedRig[bone]) < 1.0E-4F,
                    "Foot reach protection cannot silently displace the actual upper-body rig: "
                            + where + " bone=" + Rig.BONES[bone]);
        for (boolean right : new boolean[] {true, false}) {
            Rig.BladeFrame beforeBlade = Rig.bladeFrame(authored, Rig.HEROBRINE, right, combat.facing, 1.0F);
            Rig.BladeFrame placedBlade = Rig.bladeFrame(placed, Rig.HEROBRINE, right, combat.facing, 1.0F);
            // Root and tip positions must match within 1e-4. The edge dot product above 0.99999
            // requires the edge direction to be almost unchanged.
            helper.assertTrue(beforeBlade.root().distance(placedBlade.root()) < 1.0E-4F
                            && beforeBlade.tip().distance(placedBlade.tip()) < 1.0E-4F
                            && beforeBlade.edge().dot(placedBlade.edge()) > 0.99999F,
                    "World foot locking must preserve the visible and damaging sword curve: "
                            + where + " right=" + right);
        }
        // These are sub-tick samples at tick, tick+0.125 and tick+0.25, so finiteness is also
        // checked between server ticks.
        for (int n = 0; n < 3; n++) {
            Pose sampled = CombatEngine.poseAt(
                    boss, combat.move, combat.tick + 0.125F * n);
            for (float value : sampled.pack())
                helper.assertTrue(Float.isFinite(value),
                        "World foot pose must remain finite: " + where);
        }
        // There are 33 samples, so alpha runs from 0 to 1 inclusive in steps of 1/32, covering
        // both ends of the render interpolation.
        for (int sample = 0; sample <= 32; sample++) {
            float alpha = sample / 32F;
            double error = CombatFootwork
                    .snapshotSupportError(feet, combat.move, alpha);
            interpolation.observe(error, where + " alpha=" + alpha + " error=" + error
                    + " clock=" + feet.previousClock + "->" + feet.clock
                    + " support=" + feet.previousSupport + "->" + feet.support
                    + " move=" + feet.previousMoveNet + "->" + feet.moveNet);
        }
        helper.assertTrue(combat.footwork == feet && FootSnapshot.capture(feet).equals(stateBefore)
                        && combat.move == moveBefore && combat.tick == tickBefore
                        && combat.hitstop == hitstopBefore && combat.facing == facingBefore,
                "Server hit queries and render samples must not advance or release a planted foot: " + where);
        for (boolean right : new boolean[] {true, false}) {
            if ((feet.support & (right ? 1 : 2)) != 0) {
                // The sole point sits 0.125 up the foot frame's local Y. Adding the boss position
                // turns it into a world point, which is compared against the stored contact using
                // the same 0.0012 bound as the audit LIMIT.
                Vector3f sole = Rig.footFrame(placed, Rig.HEROBRINE, right, combat.facing)
                        .transformPosition(new Vector3f(0F, 0.125F, 0F));
                Vec3 world = boss.position().add(sole.x, sole.y, sole.z);
                Vec3 held = right ? feet.right : feet.left;
                helper.assertTrue(world.distanceTo(held) < 0.0012D,
                        "The visible support sole must reach its saved world contact, not silently slide through an IK clamp: "
                                + where + " right=" + right + " error=" + world.distanceTo(held));
            }
        }
        return new FootObservation(feet, feet.stamp, feet.support, feet.releases, feet.right, feet.left);
    }

    /** Interrupts every anime style at each encounter boundary and checks that the original hands survive. */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2400,
            batch = "world_anime_equipment")
    public static void anime_temporary_hands_survive_save_and_restore_on_encounter_interruptions(GameTestHelper helper) {
        String[] styles = allAnimeStyles();
        String[] boundaries = {"phase change", "boss death", "target death"};
        int[] trial = {0};
        long[] interruptedAt = {-1L};
        AnimeFixture[] current = {new AnimeFixture(helper)};
        helper.onEachTick(() -> {
            AnimeFixture f = current[0];
            // After the target-death boundary the player is dead and is no longer ticked.
            if (f.player.isAlive()) f.player.doTick();
            int index = trial[0];
            // The trial index encodes style and boundary together. With 3 boundaries, trial 7 is
            // style 2 with boundary 1 (boss death).
            String style = styles[index / boundaries.length];
            int boundary = index % boundaries.length;
            if (!f.startWhenGrounded(helper, style)) return;
            long now = helper.getLevel().getGameTime();
            Combatant c = CombatEngine.get(f.boss);
            // The interruption happens once, at least 3 ticks into the phrase's first action, so
            // the temporary hands are already in place.
            if (interruptedAt[0] < 0L && c.move != null
                    && c.move.id.equals(animePhrase(style)[0]) && c.tick >= 3) {
                ItemStack visibleMain = f.boss.getMainHandItem();
                ItemStack visibleOff = f.boss.getOffhandItem();
                boolean vanillaSubstitution = style.equals("battou")
                        || HerobrineSwordPhrases.contains(style);
                // Battou and the sword phrases show a vanilla diamond sword in place of the
                // foreign main sword. Only "three" shows an iron offhand sword.
                helper.assertTrue((vanillaSubstitution
                                ? visibleMain != f.main && visibleMain.is(Items.DIAMOND_SWORD)
                                        && f.main.is(TestItems.FOREIGN_SWORD.get())
                                : visibleMain == f.main)
                                && (style.equals("three")
                                        ? visibleOff.is(Items.IRON_SWORD) : visibleOff.isEmpty()),
                        "Save and interruption must observe the real hand arrangement, including battou replacing a legacy sword with vanilla");
                helper.assertTrue(sameStack(f.main, f.expectedMain)
                                && sameStack(f.off, f.expectedOff),
                        "Temporarily showing a vanilla sword must not mutate either original item or its custom components");

                // Round-trip the boss through NBT mid-phrase: the reload must hold only the
                // original equipment, while the live boss keeps its phrase untouched.
                CompoundTag saved = f.boss.saveWithoutId(new CompoundTag());
                AscendantHerobrine reloaded = new AscendantHerobrine(
                        HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
                reloaded.load(saved);
                helper.assertTrue(sameStack(reloaded.getMainHandItem(), f.expectedMain)
                                && sameStack(reloaded.getOffhandItem(), f.expectedOff)
                                && !reloaded.brain().isAnimeAssaultActive(),
                        "NBT round-trip must preserve original equipment without persisting the temporary phrase: " + style);
                helper.assertTrue(f.boss.getMainHandItem() == visibleMain
                                && f.boss.getOffhandItem() == visibleOff
                                && f.boss.brain().isAnimeAssaultActive(),
                        "Saving must not mutate or end the ongoing phrase");
                interruptedAt[0] = now;
                switch (boundary) {
                    case 0 -> f.boss.forcePhase(1);
                    case 1 -> f.boss.kill();
                    case 2 -> f.player.setHealth(0.0F);
                    // This branch cannot be reached, because boundary is always 0, 1 or 2.
                    default -> throw new IllegalStateException("Unknown anime boundary");
                }
            }
            // The engine gets 3 ticks after the interruption to end the phrase and restore the
            // hands.
            if (interruptedAt[0] >= 0L && now - interruptedAt[0] >= 3L) {
                helper.assertTrue(!f.boss.brain().isAnimeAssaultActive(),
                        style + " must stop after " + boundaries[boundary]);
                helper.assertTrue(c.move == null
                                || !Arrays.asList(animePhrase(style)).contains(c.move.id),
                        "An interrupted phrase must not leave a temporary attack running");
                if (HerobrineSwordPhrases.contains(style)) {
                    helper.assertTrue(c.footwork == null,
                            "Encounter interruption must clear the old world foot anchors: " + style);
                }
                // After a phase change the main hand may hold the phase-one pickaxe, but the
                // offhand must be the original stack. Neither original may be changed.
                if (boundary == 0) {
                    helper.assertTrue(f.boss.getMainHandItem().is(Items.DIAMOND_PICKAXE)
                                    && f.boss.getOffhandItem() == f.off
                                    && sameStack(f.off, f.expectedOff)
                                    && sameStack(f.main, f.expectedMain),
                            "Phase one may equip its pickaxe after restoring the original offhand; neither original stack may be consumed");
                } else {
                    f.assertOriginalEquipment(helper);
                }
                f.cleanup();
                if (++trial[0] == styles.length * boundaries.length) { helper.succeed(); return; }
                String nextStyle = styles[trial[0] / boundaries.length];
                current[0] = new AnimeFixture(helper, nextStyle.equals("battou")
                        || HerobrineSwordPhrases.contains(nextStyle));
                interruptedAt[0] = -1L;
            } else if (interruptedAt[0] < 0L) {
                helper.assertTrue(f.boss.brain().isAnimeAssaultActive(),
                        "The interruption fixture must reach its real preparation before ending: " + style);
            }
        });
    }

}
