/*
 * Game tests that run the boss's pattern repertoire against a scripted server player on a stone
 * floor. Two checks need no live fight: one checks the catalog's shape and one round-trips move
 * network IDs through the combat packet codecs. Forced tests use Fixture to admit a named program
 * once both actors have landed, then compare each tick's running child controller with the
 * authored beat until the brain reports completion or interruption. Natural tests use
 * NaturalFixture with seeded boss randomness and scripted player movement, feed per-tick evidence
 * collectors, and check their counters after a fixed tick budget. Tick lambdas share state through
 * one-element arrays, and each path runs cleanup before succeeding or building the next fixture.
 */
package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.HerobrineFlowMoves;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrinePatternCatalog;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.entity.RiftBlade;
import dev.ascendant.herobrine.server.CommandDefiance;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * With prefixing turned off, the "empty" template name in each annotation is used as written under
 * its namespace, without the class name added in front.
 */
@PrefixGameTestTemplate(false)
public final class RepertoireGameTests {
    private static final String NS = "herobrine_ascendant";
    /**
     * Beat actions run by controllers other than hand-held sword phrases. They are added to the
     * supported set, so catalog beats may name them even though HerobrineSwordPhrases has no
     * phrase for them.
     */
    private static final Set<String> SPECIALS = Set.of("pearl", "rift", "gate", "field", "ring", "fan", "converge",
            "aegis", "rupture");
    /**
     * Sword actions accepted beside the HerobrineSwordPhrases styles. The natural tests count them
     * as swords, but the catalog test does not check their phrases.
     */
    private static final Set<String> LEGACY_SWORDS = Set.of("iai", "water", "three", "battou");
    /**
     * Blade-storm actions. The boss exposes only whether some storm is active, so activeAction
     * reports the expected name when it is one of these.
     */
    private static final Set<String> STORMS = Set.of("gate", "field", "ring", "fan", "converge");
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private RepertoireGameTests() {
    }

    /**
     * Runs synchronously without ticking the world. It proves every catalog entry is unique, well
     * formed and dispatchable, and that together the entries cover every supported action, family,
     * motion, cue and sample distance.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void catalog_has_336_distinct_executable_programs_not_motion_only_aliases(GameTestHelper helper) {
        var patterns = HerobrinePatternCatalog.all();
        helper.assertTrue(patterns.size() == 336, "The authored catalog must contain 336 complete programs");
        // Accumulators for the whole catalog. The sets that use add() as a check fail on the
        // second copy of a value, because add returns false when the value is already present.
        Set<String> ids = new HashSet<>(), families = new HashSet<>(), usedActions = new HashSet<>();
        // Whole beat lists used as set keys, so two patterns with equal beat lists (by Beat
        // equality) collide even under different IDs.
        Set<List<HerobrinePatternCatalog.Beat>> structures = new HashSet<>();
        // Action sequences alone. A pattern that differs from another only in beat motion or cue
        // still collides here, so a travel-only variant cannot pass as a new program.
        Set<List<String>> actionOrders = new HashSet<>();
        Set<HerobrinePatternCatalog.Motion> motions = EnumSet.noneOf(HerobrinePatternCatalog.Motion.class);
        Set<HerobrinePatternCatalog.Cue> cues = EnumSet.noneOf(HerobrinePatternCatalog.Cue.class);
        Set<String> supported = new HashSet<>(HerobrineSwordPhrases.styles());
        supported.addAll(LEGACY_SWORDS);
        supported.addAll(SPECIALS);
        for (var pattern : patterns) {
            // Fails if an ID repeats, or if byId returns a different instance than the one being
            // iterated.
            helper.assertTrue(ids.add(pattern.id()) && HerobrinePatternCatalog.byId(pattern.id()) == pattern,
                    "A command ID must identify exactly its authored program: " + pattern.id());
            // Both adds must succeed. The && stops after the first failure, so a structure clash
            // reports without also recording the action order.
            helper.assertTrue(structures.add(pattern.beats())
                    && actionOrders.add(pattern.beats().stream().map(HerobrinePatternCatalog.Beat::action).toList()),
                    "A renamed or travel-only clone cannot inflate the pattern count: " + pattern.id());
            helper.assertTrue(pattern.beats().size() >= 3 && pattern.beats().size() <= 6,
                    "Programs must contain 3-6 complete controller actions: " + pattern.id());
            // The range must be finite, start at zero or more, be nonempty and end at 24 or less.
            // For example min 0.0 and max 24.0 passes, min 3.0 and max 3.0 fails as empty, and max
            // 24.5 fails.
            helper.assertTrue(Double.isFinite(pattern.minRange()) && Double.isFinite(pattern.maxRange())
                            && pattern.minRange() >= 0.0 && pattern.maxRange() > pattern.minRange()
                            && pattern.maxRange() <= 24.0,
                    "Each program needs a nonempty range within its real admission distance: " + pattern.id());
            families.add(pattern.family());
            cues.add(pattern.cue());
            // Starts as null, so the first beat can never count as an adjacent repeat.
            String previous = null;
            for (var beat : pattern.beats()) {
                // Rejects unknown actions and back-to-back copies. A sequence iai, iai fails; iai,
                // water, iai passes.
                helper.assertTrue(supported.contains(beat.action()) && !beat.action().equals(previous),
                        "Every beat must dispatch to an implemented controller, without adjacent copy beats: "
                                + pattern.id() + "/" + beat.action());
                // Only phrase styles have registered phrases. Legacy and special actions skip the
                // contact and registry checks.
                if (HerobrineSwordPhrases.contains(beat.action())) {
                    var phrase = HerobrineSwordPhrases.phrase(beat.action());
                    // A move with a negative hitFrom has no contact window, so a phrase needs at
                    // least one move with hitFrom of zero or more.
                    helper.assertTrue(!phrase.isEmpty() && phrase.stream().anyMatch(m -> m.hitFrom >= 0),
                            "A sword action needs real registered contacts: " + beat.action());
                    for (var move : phrase) {
                        // Identity checks against the Moves registry. A move built outside the
                        // registry fails even if it has the same id and net id.
                        helper.assertTrue(Moves.byId(move.id) == move && Moves.byNet(move.netId()) == move,
                                "Catalog actions must use the production move registry: " + move.id);
                    }
                }
                previous = beat.action();
                motions.add(beat.motion());
                usedActions.add(beat.action());
            }
        }
        // Families are counted by distinct family() values. Motions and cues must cover every enum
        // constant.
        helper.assertTrue(families.size() == 24
                        && motions.equals(EnumSet.allOf(HerobrinePatternCatalog.Motion.class))
                        && cues.equals(EnumSet.allOf(HerobrinePatternCatalog.Cue.class)),
                "The catalog must retain all 24 families, seven travel directions and seven tactical cues");
        // Both equalities are needed. The first ties actual use to the supported vocabulary, and
        // the second ties it to the catalog's own declared action set, so neither may hold an
        // action the other lacks.
        helper.assertTrue(usedActions.equals(supported) && usedActions.equals(HerobrinePatternCatalog.actions()),
                "Every new and existing sword style and every independent-weapon controller must appear in an actual program");
        // Sample distances from close contact to long range. Each must fall inside at least one
        // program's inclusive [minRange, maxRange]. For example, 17.0 needs some program whose
        // maxRange is at least 17.
        for (double distance : new double[]{0.5, 2.5, 5.0, 10.0, 17.0}) {
            helper.assertTrue(patterns.stream().anyMatch(p -> distance >= p.minRange() && distance <= p.maxRange()),
                    "The AI must have a usable program from close contact through pursuit range: " + distance);
        }
        helper.succeed();
    }

    /**
     * Every registered move is encoded and decoded through both packet codecs, and each decoded
     * record must equal the original.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty")
    public static void expanded_move_ids_round_trip_through_real_sync_and_foot_packets(GameTestHelper helper) {
        // Needs the last registered move's net ID to be above 255, so at least one ID cannot fit
        // in a single unsigned byte.
        helper.assertTrue(Moves.all().getLast().netId() > 255,
                "The expansion must exercise network IDs beyond an unsigned byte");
        // One heap buffer with the level's registry access, reused for every move and released
        // once at the end.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (Move move : Moves.all()) {
                // Except for the move, the fields are fixed sample values. The hit index is
                // clamped to 0 for moves with no contact window (negative hitFrom).
                var sync = new CombatNet.Sync(41, move.netId(), move.hitFrom < 0 ? 0 : move.hitFrom, 0, 73.0f, 2, 1.0f);
                CombatNet.Sync.CODEC.encode(buffer, sync);
                helper.assertTrue(CombatNet.Sync.CODEC.decode(buffer).equals(sync),
                        "Move IDs must not truncate in action sync: " + move.id);
                // Resets the read and write indexes, so each move's round trip starts from an
                // empty buffer and cannot read bytes left from the previous packet.
                buffer.clear();

                var feet = new CombatNet.Feet(41, true, move.netId(), 1337L, 3, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0,
                        0.0f, 0.0f, 7.0, 8.0, 9.0, 73.0f, 1.5f, 0.5f);
                CombatNet.Feet.CODEC.encode(buffer, feet);
                helper.assertTrue(CombatNet.Feet.CODEC.decode(buffer).equals(feet),
                        "Move IDs must not truncate in foot locking: " + move.id);
                buffer.clear();
            }
        } finally {
            // Runs in finally, so the buffer is released even when an assertion throws partway
            // through the loop.
            buffer.release();
        }
        helper.succeed();
    }

    /**
     * Admits and cancels all 336 programs in one synchronous pass against a fixture without
     * gravity, checking only admission and cancellation, never execution.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "catalog_admission")
    public static void every_catalog_program_admits_and_cancels_without_claiming_completion(GameTestHelper helper) {
        var f = new Fixture(helper, false);
        // Expected value of the brain's cumulative start counter. It is incremented before
        // comparing, so the n-th admission must report exactly n starts.
        int starts = 0;
        for (var pattern : HerobrinePatternCatalog.all()) {
            // forcePattern returns true only on admission. The non-physical fixture reports both
            // actors on ground from construction, so no landing wait is needed.
            helper.assertTrue(f.boss.brain().forcePattern(f.player, pattern.id()),
                    "Every implemented catalog entry must admit in the clear arena: " + pattern.id());
            helper.assertTrue(f.boss.brain().getPatternStarts() == ++starts
                            && f.boss.brain().getPatternBeat() == 0
                            && f.boss.brain().getPatternId().equals(pattern.id())
                            && f.boss.brain().isPatternActive(),
                    "Admission must select this exact executable program: " + pattern.id());
            // Re-forcing phase 2 on a boss already in phase 2 serves as the cancel. The next check
            // requires it to end the program with reason "interrupted" and zero completions.
            f.boss.forcePhase(2);
            helper.assertTrue(!f.boss.brain().isPatternActive()
                            && f.boss.brain().getPatternCompletions() == 0
                            && f.boss.brain().getPatternEndReason().equals("interrupted"),
                    "A cancelled admission cannot increment completions or leave a pending continuation: " + pattern.id());
            // Runs after each cancellation, so a leaked controller or blade from one program fails
            // on that program's ID rather than on a later one.
            f.assertNoChildren(helper);
        }
        f.cleanup();
        helper.succeed();
    }

    /**
     * Runs two representative programs one after the other on physical fixtures and accepts a
     * completion only if every beat was seen running and the observer took real damage.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2200, batch = "world_repertoire_completion")
    public static void sword_and_independent_blade_programs_execute_every_beat_before_completing(GameTestHelper helper) {
        var ids = new String[]{"draw-break-01", "gate-assault-03"};
        // trial indexes ids, and current holds the live fixture. A new fixture replaces it when
        // the first program completes.
        int[] trial = {0};
        var current = new Fixture[]{new Fixture(helper, true)};
        // Beat indexes during which a matching child was actually running. Completion requires its
        // size to equal the beat count.
        Set<Integer> executed = new HashSet<>();
        // UUIDs of distinct ArsenalBlade entities owned by the boss, gathered across ticks, so one
        // blade alive for many ticks counts once.
        Set<UUID> blades = new HashSet<>();
        boolean[] actualDamage = {false};
        float[] previousHealth = {current[0].player.getHealth()};
        helper.onEachTick(() -> {
            var f = current[0];
            // Ticks the test player, which is driven here rather than by a client connection, so
            // gravity and landing happen.
            f.player.doTick();
            var pattern = HerobrinePatternCatalog.byId(ids[trial[0]]);
            // Returns early until both actors land and the program is forced, so nothing below
            // runs before admission.
            if (!f.startWhenGrounded(helper, pattern.id())) return;
            int beat = f.boss.brain().getPatternBeat();
            // A beat index past the end maps to "none". activeAction still reports a running
            // child, and the equality check below then fails because no authored beat exists.
            String action = f.activeAction(beat < pattern.beats().size()
                    ? pattern.beats().get(beat).action() : "none");
            // Null means no child is running this tick, for example between beats, so nothing is
            // checked or recorded.
            if (action != null) {
                helper.assertTrue(beat >= 0 && beat < pattern.beats().size()
                                && pattern.beats().get(beat).action().equals(action),
                        "The running child must match the current authored beat: " + pattern.id() + " #" + beat
                                + " " + action);
                executed.add(beat);
            }
            // Counts only blades owned by the boss within 48 blocks of its bounding box.
            helper.getLevel().getEntitiesOfClass(ArsenalBlade.class,
                    f.boss.getBoundingBox().inflate(48.0), b -> b.getOwner() == f.boss)
                    .forEach(b -> blades.add(b.getUUID()));
            // Any drop in health from one tick to the next marks real damage. The health is never
            // restored, so one drop is enough.
            if (f.player.getHealth() < previousHealth[0]) actualDamage[0] = true;
            previousHealth[0] = f.player.getHealth();
            helper.assertTrue(f.player.isAlive(),
                    "An initially armored resistant observer must survive without HP or position restoration");
            // A program must finish within 1000 game ticks of admission, or the test fails with
            // the beat it was stuck on.
            helper.assertTrue(helper.getLevel().getGameTime() - f.startedAt < 1000L,
                    "The representative program must progress through its actual controllers: "
                            + pattern.id() + " #" + beat);
            if (!f.boss.brain().isPatternActive()) {
                helper.assertTrue(f.boss.brain().getPatternEndReason().equals("complete")
                                && f.boss.brain().getPatternCompletions() == 1
                                && executed.size() == pattern.beats().size(),
                        "Only all executed beats count as a completion: " + pattern.id()
                                + " executed=" + executed + " reason=" + f.boss.brain().getPatternEndReason());
                helper.assertTrue(actualDamage[0],
                        "A complete program must make an actual server contact in the clear arena: " + pattern.id());
                // Only the second program, gate-assault-03, has its blade count checked, and it
                // must launch exactly twelve distinct blades.
                if (trial[0] == 1) {
                    helper.assertTrue(blades.size() == 12,
                            "The mixed program must launch real independent sword entities before returning to hand-held phrases");
                }
                f.assertNoChildren(helper);
                f.assertHands(helper);
                f.cleanup();
                // Succeeds after the last trial. Otherwise it builds a fresh fixture and resets
                // every per-trial accumulator, including the health baseline for the new player.
                if (++trial[0] == ids.length) {
                    helper.succeed();
                } else {
                    current[0] = new Fixture(helper, true);
                    executed.clear();
                    blades.clear();
                    actualDamage[0] = false;
                    previousHealth[0] = current[0].player.getHealth();
                }
            }
        });
    }

    /**
     * Forces gate-assault-03, breaks the boss's posture on the first tick an owned blade exists,
     * then checks six ticks later that the program ended as interrupted without advancing a beat.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 360, batch = "world_repertoire_interrupt")
    public static void a_posture_break_cancels_program_and_live_objects_without_starting_the_next_beat(GameTestHelper helper) {
        var f = new Fixture(helper, true);
        // -1 means no break yet. After the break it holds the game time of the break.
        long[] interrupted = {-1};
        int[] beatAtBreak = {-1};
        helper.onEachTick(() -> {
            f.player.doTick();
            if (!f.startWhenGrounded(helper, "gate-assault-03")) return;
            long now = helper.getLevel().getGameTime();
            // Triggers once, on the first tick after admission that finds a boss-owned
            // ArsenalBlade within 48 blocks.
            if (interrupted[0] < 0 && !helper.getLevel().getEntitiesOfClass(
                    ArsenalBlade.class, f.boss.getBoundingBox().inflate(48.0),
                    b -> b.getOwner() == f.boss).isEmpty()) {
                beatAtBreak[0] = f.boss.brain().getPatternBeat();
                // Adds 100 posture in one step. The following assertion requires this to leave the
                // boss staggered.
                f.boss.addPosture(100.0f);
                interrupted[0] = now;
                helper.assertTrue(f.boss.isStaggered(),
                        "The interruption must be a real posture break while sword objects exist");
            }
            // Waits six ticks after the break, so any continuation that would have started at the
            // next controller boundary has had time to show up.
            if (interrupted[0] >= 0 && now - interrupted[0] >= 6) {
                helper.assertTrue(!f.boss.brain().isPatternActive()
                                && f.boss.brain().getPatternCompletions() == 0
                                && f.boss.brain().getPatternBeat() == beatAtBreak[0]
                                && f.boss.brain().getPatternEndReason().equals("interrupted"),
                        "A cancelled program must not resume or report completion at the next controller boundary");
                f.assertNoChildren(helper);
                f.assertHands(helper);
                f.cleanup();
                helper.succeed();
            } else if (interrupted[0] < 0) {
                // Until blades appear, the run must stay under helper tick 320, which leaves room
                // for the six-tick wait inside the 360-tick timeout.
                helper.assertTrue(helper.getTick() < 320,
                        "The program must expose actual independent objects before cancellation");
            }
        });
    }

    /**
     * Lets the unforced boss fight a moving observer for 2400 ticks, then requires spread across
     * sword styles, contact windows, completions, openers and dispatched actions.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 2440, batch = "world_natural_repertoire_diversity")
    public static void default_ai_executes_varied_swords_against_a_moving_opponent_without_attack_commands(GameTestHelper helper) {
        // The seed fixes both the observer's UUID and the boss's random source, so runs are
        // repeatable.
        var f = new NaturalFixture(helper, 20261005L);
        var evidence = new NaturalEvidence();
        helper.onEachTick(() -> {
            // Measured from fixture creation, so movement phases and the 2400-tick deadline do not
            // depend on when the batch started.
            long elapsed = helper.getTick() - f.createdAt;
            f.mixedMovement((int) elapsed);
            evidence.observe(helper, f);
            helper.assertTrue(f.player.isAlive() && f.boss.isAlive(),
                    "The once-armored mechanics observer and the default boss must remain alive");
            helper.assertTrue(f.boss.usesPatternRepertoire() && !f.boss.isAwakening(),
                    "Natural variety must use the ordinary spawn, without enabling a phase or forcing an action");
            // Only collects evidence until 2400 ticks have passed. The 2440 timeout leaves 40
            // ticks for the final checks.
            if (elapsed < 2400) return;

            var actions = f.boss.brain().getExecutedActions();
            Set<String> swords = new HashSet<>(actions.keySet());
            // Keeps executed action names that are phrase styles or legacy swords and drops
            // specials such as storms or pearls.
            swords.removeIf(a -> !HerobrineSwordPhrases.contains(a) && !LEGACY_SWORDS.contains(a));
            long flow = swords.stream().filter(HerobrineFlowMoves::contains).count();
            int total = f.boss.brain().getExecutedActionCount();
            // Largest count for any single action, or 0 if nothing ran. The later share check then
            // fails through total >= 20.
            int maxAction = actions.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            int openerTotal = evidence.openers.values().stream().mapToInt(Integer::intValue).sum();
            int maxOpener = evidence.openers.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            LOG.info("HEROBRINE_NATURAL_DIVERSITY ticks={} actions={} swords={} flow={} contact_styles={} starts={} completions={} openers={} player_path={} remaining_hp={}",
                    elapsed, actions, swords.size(), flow, evidence.contactStyles,
                    f.boss.brain().getPatternStarts(), f.boss.brain().getPatternCompletions(),
                    evidence.openers, f.playerPath, f.player.getHealth());
            helper.assertTrue(f.playerPath >= 20.0,
                    "The opponent must actually move through level physics, not remain a stationary forced-pattern target");
            helper.assertTrue(swords.size() >= 12 && flow >= 8,
                    "Default AI must execute at least twelve sword styles, including eight new Flow styles: swords="
                            + swords.size() + " flow=" + flow + " executed=" + actions);
            helper.assertTrue(evidence.contactStyles.size() >= 10,
                    "Diversity must reach real attack windows, not just start and cancel loads: " + evidence.contactStyles);
            helper.assertTrue(f.boss.brain().getPatternCompletions() >= 3,
                    "At least three naturally selected programs must finish against the moving opponent");
            // No single opener may exceed a quarter of all recorded openers. With 8 openers the
            // most common may appear at most 2 times; a third would fail, because 3 × 4 > 8.
            helper.assertTrue(openerTotal >= 8 && maxOpener * 4 <= openerTotal,
                    "Actual program openers must vary; renamed IDs cannot hide a dominant opening: " + evidence.openers);
            // Same quarter rule for dispatched actions. For example, with 20 actions the most
            // frequent may run at most 5 times, and no action may run three times in a row.
            helper.assertTrue(total >= 20 && maxAction * 4 <= total && evidence.longestRepeat <= 2,
                    "Actual dispatched actions must vary without a repeated fallback dominating: count=" + total
                            + " max=" + maxAction + " consecutive=" + evidence.longestRepeat);
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Waits for a natural gap between beats after a sword has run, then holds the observer in
     * retreat down a cleared lane for 240 ticks. It requires a quick response, real sword windows
     * and contact, and at least one pursuit that closes in and lands a hit.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 780, batch = "world_natural_repertoire_retreat")
    public static void default_ai_answers_real_retreat_without_a_seventy_tick_empty_chase(GameTestHelper helper) {
        var f = new NaturalFixture(helper, 20261006L);
        var evidence = new NaturalEvidence();
        // Collects pursuit episodes and sword windows only after the retreat starts.
        // NaturalEvidence observes the whole run.
        var retreat = new RetreatEvidence();
        boolean[] sawSword = {false};
        long[] retreatAt = {-1};
        long[] answeredAt = {-1};
        int[] actionsAtRetreat = {-1};
        double[] pathAtRetreat = {0.0};
        double[] furthestRetreat = {0.0};
        Vec3[] retreatDirection = {Vec3.ZERO};
        // Any failed assertion throws. Catching it lets cleanup restore the lane blocks and forced
        // chunks before the failure is rethrown.
        helper.onEachTick(() -> { try {
            long elapsed = helper.getTick() - f.createdAt;
            // Distance before the player's physics tick. Taking the minimum with the distance
            // after move() catches a close pass the boss makes partway through the tick.
            double beforePlayerPhysics = f.boss.distanceTo(f.player);
            // Zero input keeps the observer in place until the retreat starts. After that it
            // pushes 0.24 blocks per tick along the fixed retreat direction.
            f.move(retreatAt[0] < 0 ? Vec3.ZERO : retreatDirection[0].scale(0.24));
            evidence.observe(helper, f);
            helper.assertTrue(f.player.isAlive() && f.boss.isAlive(),
                    "Continuous retreat pressure must be observed against a living survival opponent");

            if (f.boss.isAnimeAssaultActive() && HerobrineSwordPhrases.contains(f.boss.getAnimeStyle())) {
                sawSword[0] = true;
            }
            boolean childActive = RetreatEvidence.childActive(f);
            // The retreat starts only after some sword phrase has run, with the observer grounded,
            // a program active and no child running, which is a boundary between beats.
            if (retreatAt[0] < 0 && sawSword[0] && f.player.onGround()
                    && f.boss.brain().isPatternActive() && !childActive) {
                retreatAt[0] = elapsed;
                actionsAtRetreat[0] = f.boss.brain().getExecutedActionCount();
                pathAtRetreat[0] = f.playerPath;
                // Horizontal unit vector from the boss to the player. If the actors nearly overlap
                // it falls back to -Z, because normalizing a near-zero vector gives a zero vector.
                var radial = f.player.position().subtract(f.boss.position()).multiply(1.0, 0.0, 1.0).normalize();
                retreatDirection[0] = radial.lengthSqr() < 0.01 ? new Vec3(0, 0, -1) : radial;
                // Builds the lane along the chosen direction at the moment the retreat starts. The
                // direction never changes afterward.
                f.prepareRetreatLane(helper, retreatDirection[0]);
            }
            if (retreatAt[0] < 0) {
                // If no such boundary appears within 440 ticks the test fails early rather than
                // waiting for the timeout.
                helper.assertTrue(elapsed < 440,
                        "Default AI must expose a natural sword-to-next-action boundary for the retreat regression");
                return;
            }

            long since = elapsed - retreatAt[0];
            double distance = f.boss.distanceTo(f.player);
            retreat.observe(helper, f, since, Math.min(beforePlayerPhysics, distance));
            furthestRetreat[0] = Math.max(furthestRetreat[0], distance);
            // The first tick on which the executed-action counter rises above its value at retreat
            // counts as the boss's answer.
            if (answeredAt[0] < 0 && f.boss.brain().getExecutedActionCount() > actionsAtRetreat[0]) {
                answeredAt[0] = elapsed;
            }
            // Checked every retreat tick, so a program that ends because the approach was blocked
            // or timed out fails straight away, with the distance and beat included.
            helper.assertTrue(!f.boss.brain().getPatternEndReason().equals("approach_blocked")
                            && !f.boss.brain().getPatternEndReason().equals("approach_timeout"),
                    "Unbroken retreat across clear floor must not time out outside sword range: distance="
                            + distance + " beat=" + f.boss.brain().getPatternBeat()
                            + " retreat_ticks=" + since);
            // Until an answer is seen, the retreat may last at most 40 ticks. On tick 41 with no
            // new action the test fails.
            helper.assertTrue(answeredAt[0] >= 0 || since <= 40,
                    "A real next attack or range-bridging controller must start within forty retreat ticks: distance="
                            + distance + " action=" + f.boss.brain().getLastExecutedAction());
            if (since < 240) return;

            // Closes any episode still open, so its summary is logged before the final checks.
            retreat.finishEpisode(f, since);
            LOG.info("HEROBRINE_NATURAL_RETREAT response_ticks={} retreat_ticks={} player_path={} early_melee_windows={} early_sword_contacts={} late_melee_windows={} late_sword_contacts={} pursuit_episodes={} pursuit_entries={} pursuit_contacts={} max_empty_band_ticks={} max_distance={} actions={} starts={} completions={} final_distance={}",
                    answeredAt[0] - retreatAt[0], since, f.playerPath - pathAtRetreat[0],
                    retreat.earlyWindows, retreat.earlyContacts, retreat.lateWindows, retreat.lateContacts,
                    retreat.episodes, retreat.entries, retreat.contactedEntries, retreat.maxBandTicks,
                    furthestRetreat[0], f.boss.brain().getExecutedActions(),
                    f.boss.brain().getPatternStarts(), f.boss.brain().getPatternCompletions(), distance);
            helper.assertTrue(f.playerPath - pathAtRetreat[0] >= 20.0,
                    "The opponent must physically travel through the extended lane while retreat input remains held");
            // The answer must come within 40 ticks and be followed by at least two more actions,
            // three new ones in all, so a single recovery action does not pass.
            helper.assertTrue(answeredAt[0] >= retreatAt[0] && answeredAt[0] - retreatAt[0] <= 40
                            && f.boss.brain().getExecutedActionCount() >= actionsAtRetreat[0] + 3,
                    "The response must continue into further real attacks instead of reporting a single fake recovery");
            helper.assertTrue(retreat.earlyWindows + retreat.lateWindows >= 2
                            && retreat.earlyContacts + retreat.lateContacts >= 1,
                    "Continuous retreat must include actual close sword windows and contact, regardless of when ranged attacks are chosen; early_windows="
                            + retreat.earlyWindows + " early_contacts=" + retreat.earlyContacts
                            + " late_windows=" + retreat.lateWindows + " late_contacts=" + retreat.lateContacts);
            helper.assertTrue(retreat.episodes >= 1 && retreat.entries >= 1 && retreat.contactedEntries >= 1,
                    "A naturally pending sword beat must pursue from outside 2.5 blocks, enter sword range, and make its own real contact; episodes="
                            + retreat.episodes + " entries=" + retreat.entries + " contacted_entries="
                            + retreat.contactedEntries + " max_empty_band_ticks=" + retreat.maxBandTicks);
            f.cleanup();
            helper.succeed();
        } catch (RuntimeException failure) {
            f.cleanup();
            throw failure;
        } });
    }

    /**
     * Watches each pattern beat during the retreat. It opens a pursuit episode when a pending
     * sword beat has the boss out of range with no child running, then tracks whether the gap
     * closes within 2.5 blocks and whether that sword lands a hit. It also counts hit windows and
     * contacts, split at tick 120 of the retreat.
     */
    private static final class RetreatEvidence {
        int earlyWindows;
        int lateWindows;
        int earlyContacts;
        int lateContacts;
        int episodes;
        int entries;
        int contactedEntries;
        /**
         * Consecutive approaching ticks for the current beat. It resets to zero on any
         * non-approaching tick or beat change.
         */
        int pendingFrames;
        /**
         * Consecutive approaching ticks in the 2.5 to 4.25 block band. Seventy of them in a row
         * fail the test.
         */
        int bandTicks;
        int maxBandTicks;
        /**
         * Identifies the current beat as "starts:beat", so the same beat index in a later program
         * is a new key.
         */
        String pendingKey = "none";
        String previousPursuitStage = "IDLE";
        long pendingSince;
        double pendingDistance;
        PursuitEpisode episode;
        /**
         * Last tick's move and clock. A different move, or a clock that went backward on the same
         * move, clears the once-per-move window and contact flags.
         */
        Move previousMove;
        int previousTick = -1;
        boolean countedWindow;
        boolean countedContact;
        /**
         * Set once the beat's own sword phrase has run. After that the boss is no longer treated
         * as approaching for this beat, even if the distance grows again.
         */
        boolean childSeenForBeat;

        /**
         * True while any child controller or a pursuit is running. Both the retreat trigger and
         * the approach test use it to tell empty ticks from busy ones.
         */
        static boolean childActive(NaturalFixture f) {
            return f.boss.isAnimeAssaultActive() || f.boss.isBladeStormActive()
                    || f.boss.isRiftAssaultActive() || f.boss.isPearlAssaultActive()
                    || f.boss.isFateArtActive() || f.boss.brain().isPursuitActive();
        }

        /**
         * tick is the count of ticks since the retreat started. closestSample is the smaller of
         * the distances before and after the player's physics.
         */
        void observe(GameTestHelper helper, NaturalFixture f, long tick, double closestSample) {
            var brain = f.boss.brain();
            var self = CombatEngine.get(f.boss);
            double distance = f.boss.distanceTo(f.player);
            String pursuitStage = brain.getPursuitStage();
            // Logs a connector line whenever the pursuit stage changes, and every 20 ticks while a
            // pursuit is active.
            if (!pursuitStage.equals(previousPursuitStage)
                    || brain.isPursuitActive() && tick % 20 == 0) {
                var defender = CombatEngine.get(f.player);
                // Boss-owned projectiles within 64 blocks, for logging only.
                var flights = helper.getLevel().getEntitiesOfClass(Projectile.class,
                                f.boss.getBoundingBox().inflate(64.0), p -> p.getOwner() == f.boss).stream()
                        .map(p -> p.getClass().getSimpleName() + "#" + p.getId()
                                + "@" + p.tickCount + ":" + p.position())
                        .toList();
                LOG.info("HEROBRINE_RETREAT_CONNECTOR tick={} style={} stage={} distance={} move={} clock={} hitstop={} player_hitstop={} casts={} hits={} pulls={} flights={}",
                        tick, brain.getPursuitStyle(), pursuitStage, distance,
                        self.move == null ? "none" : self.move.id, self.tick, self.hitstop, defender.hitstop,
                        brain.getPursuitHookCasts(), brain.getPursuitHookHits(), brain.getPursuitPullTicks(),
                        flights);
            }
            previousPursuitStage = pursuitStage;
            var pattern = brain.isPatternActive() ? HerobrinePatternCatalog.byId(brain.getPatternId()) : null;
            int beat = brain.getPatternBeat();
            // "none" when no program is active or the beat index is out of range. It is never a
            // phrase style, so no approach is counted.
            String action = pattern != null && beat >= 0 && beat < pattern.beats().size()
                    ? pattern.beats().get(beat).action() : "none";
            String key = pattern == null ? "none" : brain.getPatternStarts() + ":" + beat;
            // A beat change closes the open episode and resets the per-beat counters. Each key
            // therefore opens at most one episode.
            if (!key.equals(pendingKey)) {
                finishEpisode(f, tick);
                pendingKey = key;
                bandTicks = 0;
                pendingFrames = 0;
                childSeenForBeat = false;
            }

            boolean child = childActive(f);
            // The running anime style must equal the beat's own action, so a different sword
            // running during the beat does not count as this beat's sword.
            boolean matchingSword = f.boss.isAnimeAssaultActive() && action.equals(f.boss.getAnimeStyle());
            if (matchingSword) childSeenForBeat = true;
            // Approaching means an empty pursuit: no child running, none seen yet for this beat, a
            // sword-phrase beat pending, the player beyond 2.5 blocks and in sight.
            boolean approaching = !child && !childSeenForBeat
                    && HerobrineSwordPhrases.contains(action)
                    && distance > 2.5 && f.boss.hasLineOfSight(f.player);
            if (approaching) {
                // The first approaching frame records its start tick and distance. The episode
                // opens on the second consecutive frame and keeps those first-frame values, so a
                // single stray tick is not counted.
                if (pendingFrames++ == 0) {
                    pendingSince = tick;
                    pendingDistance = distance;
                }
                if (episode == null && pendingFrames >= 2) {
                    episode = new PursuitEpisode(key, action, pendingSince, pendingDistance);
                    episodes++;
                    LOG.info("HEROBRINE_RETREAT_PURSUIT_START tick={} key={} program={} action={} distance={}",
                            pendingSince, key, brain.getPatternId(), action, pendingDistance);
                }
            } else {
                pendingFrames = 0;
            }
            if (episode != null) {
                if (approaching) episode.emptyTicks++;
                // Ticks filled by some other child, such as a pursuit connector, while this
                // episode is open.
                if (child && !matchingSword) episode.connectorTicks++;
                episode.closest = Math.min(episode.closest, closestSample);
                // Entry is counted once per episode, the first time a closest sample reaches 2.5
                // blocks or less.
                if (!episode.entered && closestSample <= 2.5) {
                    episode.entered = true;
                    entries++;
                }
                // Any tick that is not an empty approach inside 2.5 to 4.25 blocks resets the run.
                // For example, 69 such ticks in a row pass and the 70th fails.
                if (approaching && distance >= 2.5 && distance <= 4.25) bandTicks++;
                else bandTicks = 0;
                episode.maxBandTicks = Math.max(episode.maxBandTicks, bandTicks);
                maxBandTicks = Math.max(maxBandTicks, bandTicks);
                helper.assertTrue(bandTicks < 70,
                        "A pending sword must not remain in the clear near-range approach band for seventy empty ticks: "
                                + key + " action=" + action + " distance=" + distance);
            }

            // The clock going backward on the same move object means the move restarted, so it
            // gets a fresh window and contact.
            if (self.move != previousMove || (self.move != null && self.tick < previousTick)) {
                countedWindow = false;
                countedContact = false;
            }
            // Counts only attack moves of a running sword phrase, while the engine clock is inside
            // the move's inclusive hit window.
            if (f.boss.isAnimeAssaultActive() && self.move != null
                    && self.move.kind == Move.Kind.ATTACK && self.move.hitFrom >= 0
                    && self.tick >= self.move.hitFrom && self.tick <= self.move.hitTo) {
                // A window counts only if the player is within 2.5 blocks, and only once per move.
                // Windows before retreat tick 120 are early.
                if (distance <= 2.5 && !countedWindow) {
                    if (tick < 120) earlyWindows++;
                    else lateWindows++;
                    countedWindow = true;
                }
                if (self.hitIds.contains(f.player.getId()) && !countedContact) {
                    if (tick < 120) earlyContacts++;
                    else lateContacts++;
                    countedContact = true;
                    // Credits the episode when its own sword hits after the gap closed, once per
                    // episode.
                    if (episode != null && matchingSword && episode.entered && !episode.contacted) {
                        episode.contacted = true;
                        contactedEntries++;
                    }
                    LOG.info("HEROBRINE_RETREAT_SWORD_CONTACT tick={} key={} style={} move={} distance={} after_pursuit={}",
                            tick, key, f.boss.getAnimeStyle(), self.move.id, distance,
                            episode != null && matchingSword && episode.entered);
                }
            }
            previousMove = self.move;
            previousTick = self.tick;
        }

        /**
         * Logs the open episode with the brain's current end reason and clears it. It does nothing
         * if no episode is open.
         */
        void finishEpisode(NaturalFixture f, long tick) {
            if (episode == null) return;
            LOG.info("HEROBRINE_RETREAT_PURSUIT_END tick={} key={} action={} duration={} empty_ticks={} connector_ticks={} start_distance={} closest={} entered={} contacted={} max_empty_band_ticks={} end_reason={}",
                    tick, episode.key, episode.action, tick - episode.startedAt,
                    episode.emptyTicks, episode.connectorTicks, episode.startDistance,
                    episode.closest, episode.entered, episode.contacted, episode.maxBandTicks,
                    f.boss.brain().getPatternEndReason());
            episode = null;
        }

        private static final class PursuitEpisode {
            final String key;
            final String action;
            final long startedAt;
            final double startDistance;
            /**
             * Starts at positive infinity, so the first Math.min takes the first sample.
             */
            double closest = Double.POSITIVE_INFINITY;
            int emptyTicks;
            int connectorTicks;
            int maxBandTicks;
            boolean entered;
            boolean contacted;

            PursuitEpisode(String key, String action, long startedAt, double startDistance) {
                this.key = key;
                this.action = action;
                this.startedAt = startedAt;
                this.startDistance = startDistance;
            }
        }
    }

    /**
     * Has the observer face and chase the unforced boss and swing at it every 14 ticks in reach
     * for 1800 ticks. Afterward it requires real contacts both ways and that the boss's replies
     * stay varied.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 1840, batch = "world_natural_repertoire_aggression")
    public static void default_ai_keeps_real_sword_variety_under_normal_player_attack_pressure(GameTestHelper helper) {
        var f = new NaturalFixture(helper, 20261007L);
        // Raises boss health to 1024, so the alive assertion on every tick can hold through many
        // player contacts.
        f.boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024.0);
        f.boss.setHealth(1024.0f);
        f.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        var evidence = new AggressiveEvidence();
        int[] clicks = {0};
        int[] closeTicks = {0};
        helper.onEachTick(() -> {
            long elapsed = helper.getTick() - f.createdAt;
            // Horizontal vector from the player to the boss, used both for facing and for the
            // approach speed.
            var toward = f.boss.position().subtract(f.player.position()).multiply(1, 0, 1);
            double distance = toward.length();
            var direction = distance > 0.001 ? toward.scale(1.0 / distance) : new Vec3(0, 0, 1);
            // Converts the direction to Minecraft yaw, where 0 faces +Z. Direction (0,0,1) gives
            // atan2 90° minus 90 = 0, and (1,0,0) gives -90, which faces +X.
            float facing = (float) Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0f;
            f.player.setYRot(facing);
            f.player.setYHeadRot(facing);
            f.player.yBodyRot = facing;

            // Swing on a fixed cadence while the boss is within reach.
            if (elapsed >= 10 && elapsed % 14 == 0 && distance <= 3.4) {
                // Starts a swing through the combat engine. The evidence counts a swing only when
                // the engine's lastSwingStart changes, so clicks can exceed counted swings.
                CombatEngine.playerSwing(f.player);
                clicks[0]++;
            }

            // Closes in at a quarter of the excess over 2.05 blocks, capped at 0.24. At 2.45
            // blocks that is 0.1; at 3.05 it is 0.25 capped to 0.24. Below 1.45 it backs off at
            // 0.06, and in between it holds.
            double speed = distance > 2.05 ? Math.min(0.24, (distance - 2.05) * 0.25)
                    : distance < 1.45 ? -0.06 : 0.0;
            f.move(f.keepInArena(direction.scale(speed)));
            // Measured after the move, and counts toward the 450 close ticks the final check
            // requires.
            if (f.boss.distanceTo(f.player) <= 3.2) closeTicks[0]++;
            evidence.observe(f);

            helper.assertTrue(f.player.isAlive() && f.boss.isAlive(),
                    "Initial observation health must preserve normal attack pressure without any mid-test healing");
            helper.assertTrue(f.boss.usesPatternRepertoire() && !f.boss.isAwakening(),
                    "Aggressive-player variety must come from the default boss AI");
            if (elapsed < 1800) return;

            long flow = evidence.styles.stream().filter(HerobrineFlowMoves::contains).count();
            LOG.info("HEROBRINE_NATURAL_AGGRESSIVE ticks={} clicks={} player_swings={} player_contacts={} close_ticks={} boss_attack_windows={} basic_counter_windows={} max_counter_loops={} styles={} flow={} ended_programs={} ended_before_first_child={} attack_moves={} boss_hp={} player_hp={} actions={}",
                    elapsed, clicks[0], evidence.playerSwings, evidence.playerContacts, closeTicks[0],
                    evidence.bossWindows, evidence.basicCounterWindows, evidence.maxCounterLoops,
                    evidence.styles, flow, evidence.endedPrograms, evidence.endedBeforeFirstChild,
                    evidence.attackMoves, f.boss.getHealth(), f.player.getHealth(),
                    f.boss.brain().getExecutedActions());
            helper.assertTrue(clicks[0] >= 50 && evidence.playerSwings >= 30
                            && evidence.playerContacts >= 10 && closeTicks[0] >= 450,
                    "The regression must exercise real close-range player attacks and contacts: clicks="
                            + clicks[0] + " swings=" + evidence.playerSwings
                            + " contacts=" + evidence.playerContacts + " close=" + closeTicks[0]);
            helper.assertTrue(evidence.styles.size() >= 8 && flow >= 4,
                    "Attack pressure must not starve the repertoire: actual attack-window styles="
                            + evidence.styles + " Flow=" + flow);
            // At least 25 boss hit windows, and CUT_2 or CUT_3 windows may be at most half of
            // them.
            helper.assertTrue(evidence.bossWindows >= 25
                            && evidence.basicCounterWindows * 2 <= evidence.bossWindows,
                    "Basic CUT_2/CUT_3 replies must not dominate the actual attacks: counter="
                            + evidence.basicCounterWindows + " total=" + evidence.bossWindows);
            helper.assertTrue(evidence.maxCounterLoops <= 2,
                    "Guard, CUT_2, CUT_3 must not repeat three times without a different real attack: loops="
                            + evidence.maxCounterLoops);
            // At least 8 programs must end, and no more than a quarter of them may end before any
            // child controller ran.
            helper.assertTrue(evidence.endedPrograms >= 8
                            && evidence.endedBeforeFirstChild * 4 <= evidence.endedPrograms,
                    "Counter preparation must reach a real child instead of repeatedly losing its entire opening: before_child="
                            + evidence.endedBeforeFirstChild + " ended=" + evidence.endedPrograms);
            helper.assertTrue(f.boss.getHealth() < f.boss.getMaxHealth()
                            && f.player.getHealth() < f.player.getMaxHealth(),
                    "Normal server contact must damage both actors; dispatch telemetry alone cannot satisfy this test");
            f.cleanup();
            helper.succeed();
        });
    }

    /**
     * Follows the aggression run one tick at a time. It counts player swings and contacts, and
     * boss hit windows per move with their styles. It tracks guard, CUT_2, CUT_3 loops, and
     * records for each program start whether a child ran before it ended.
     */
    private static final class AggressiveEvidence {
        final Set<String> styles = new HashSet<>();
        final Set<String> attackMoves = new HashSet<>();
        Move lastBossMove;
        int lastBossTick = -1;
        int bossWindows;
        int basicCounterWindows;
        /**
         * Loop state: 0 idle, 1 after a move change into S_GUARD, 2 after a CUT_2 window at stage
         * 1. A CUT_3 window at stage 2 completes one loop.
         */
        int counterStage;
        /**
         * Consecutive completed loops. Any non-basic attack window resets it, so maxCounterLoops
         * is the longest unbroken chain.
         */
        int counterLoops;
        int maxCounterLoops;
        boolean bossWindowSeen;
        boolean playerContactSeen;
        long lastPlayerSwing = Long.MIN_VALUE;
        int playerSwings;
        int playerContacts;
        /**
         * Last seen value of the brain's start counter. A change marks a new program.
         */
        int programSerial;
        int endedPrograms;
        int endedBeforeFirstChild;
        /**
         * Starts true, so the first detected start does not close a program that never existed.
         */
        boolean programClosed = true;
        boolean programSawChild;

        void observe(NaturalFixture f) {
            var brain = f.boss.brain();
            // A new start while the previous program is still open closes it first. This covers
            // one program replacing another without an inactive tick between them.
            if (brain.getPatternStarts() != programSerial) {
                if (!programClosed) closeProgram();
                programSerial = brain.getPatternStarts();
                programClosed = false;
                programSawChild = false;
            }
            // Nothing is tracked before the first start, or after the current program has closed.
            if (programSerial > 0 && !programClosed) {
                if (brain.isPatternActive() && (f.boss.isAnimeAssaultActive()
                        || f.boss.isBladeStormActive() || f.boss.isPearlAssaultActive()
                        || f.boss.isRiftAssaultActive() || f.boss.isFateArtActive()
                        || brain.isPursuitActive())) {
                    programSawChild = true;
                }
                if (!brain.isPatternActive()) closeProgram();
            }

            var player = CombatEngine.get(f.player);
            // A new nonzero lastSwingStart marks a new player swing. It also re-arms contact
            // counting, so each swing can add at most one contact.
            if (player.lastSwingStart != lastPlayerSwing && player.lastSwingStart > 0) {
                lastPlayerSwing = player.lastSwingStart;
                playerSwings++;
                playerContactSeen = false;
            }
            if (!playerContactSeen && player.hitIds.contains(f.boss.getId())) {
                playerContactSeen = true;
                playerContacts++;
            }

            var boss = CombatEngine.get(f.boss);
            // Same rule as elsewhere: a different move, or the same move with its clock reset,
            // starts a new hit window.
            boolean changed = boss.move != lastBossMove || (boss.move != null && boss.tick < lastBossTick);
            if (changed) {
                bossWindowSeen = false;
                // Only a move change into S_GUARD starts a loop. Staying in guard does not restart
                // it.
                if (boss.move == HerobrineMoves.S_GUARD) counterStage = 1;
            }
            if (boss.move != null && boss.move.kind == Move.Kind.ATTACK
                    && boss.move.hitFrom >= 0 && boss.tick >= boss.move.hitFrom
                    && boss.tick <= boss.move.hitTo && !bossWindowSeen) {
                bossWindowSeen = true;
                bossWindows++;
                attackMoves.add(boss.move.id);
                boolean basicCounter = boss.move == HerobrineMoves.CUT_2 || boss.move == HerobrineMoves.CUT_3;
                if (basicCounter) {
                    basicCounterWindows++;
                    // A CUT_2 or CUT_3 window out of order leaves the stage unchanged but still
                    // counts as a basic counter window.
                    if (boss.move == HerobrineMoves.CUT_2 && counterStage == 1) {
                        counterStage = 2;
                    } else if (boss.move == HerobrineMoves.CUT_3 && counterStage == 2) {
                        counterLoops++;
                        maxCounterLoops = Math.max(maxCounterLoops, counterLoops);
                        counterStage = 0;
                    }
                } else {
                    counterLoops = 0;
                    counterStage = 0;
                }
                // Styles are recorded only from hit windows of a running sword phrase or legacy
                // style. Windows of non-sword moves add to attackMoves only.
                if (f.boss.isAnimeAssaultActive() && (HerobrineSwordPhrases.contains(f.boss.getAnimeStyle())
                        || LEGACY_SWORDS.contains(f.boss.getAnimeStyle()))) {
                    styles.add(f.boss.getAnimeStyle());
                }
            }
            lastBossMove = boss.move;
            lastBossTick = boss.tick;
        }

        private void closeProgram() {
            endedPrograms++;
            if (!programSawChild) endedBeforeFirstChild++;
            programClosed = true;
        }
    }

    /**
     * Arena for the unforced boss: a seeded boss, a heavily protected survival observer, the
     * movement scripts, and the lane whose blocks and forced chunks cleanup restores.
     */
    private static final class NaturalFixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final Vec3 center;
        final long createdAt;
        /**
         * First-seen block state at each position changed by the retreat lane, restored by
         * cleanup.
         */
        final Map<BlockPos, BlockState> retreatLaneOriginal = new HashMap<>();
        /**
         * Whether each chunk the lane touched was already forced, so cleanup leaves pre-forced
         * chunks forced.
         */
        final Map<ChunkPos, Boolean> retreatChunkOriginal = new HashMap<>();
        /**
         * Sum of the observer's actual horizontal displacement per tick. Movement caused by the
         * boss counts too.
         */
        double playerPath;

        NaturalFixture(GameTestHelper helper, long seed) {
            // Stone floor over relative x and z 2..29 at y 1, the same footprint Fixture uses.
            for (int x = 2; x <= 29; x++) {
                for (int z = 2; z <= 29; z++) helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
            createdAt = helper.getTick();
            center = helper.absoluteVec(new Vec3(16.0, 2.0, 16.0));
            // The UUID is built from the seed by name, so the same seed always produces the same
            // observer identity.
            player = new TestPlayer(helper.getLevel(),
                    UUID.nameUUIDFromBytes(("natural-observer-" + seed).getBytes(StandardCharsets.UTF_8)));
            player.setGameMode(GameType.SURVIVAL);
            player.setPos(center.add(0.0, 0.05, 0.0));
            for (int i = 0; i < 61; i++) player.tick();
            player.tickCount = 100;
            helper.getLevel().addNewPlayer(player);
            // 1024 health, full netherite and Resistance IV (amplifier 3) for 2600 ticks, which
            // lasts past the longest natural timeout of 2440.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024.0);
            player.setHealth(1024.0f);
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2600, 3));
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0f);

            // Built and added directly at absolute coordinates rather than through helper.spawn.
            // No phase is forced, so the boss runs its default AI.
            boss = new AscendantHerobrine(HerobrineAscendant.HEROBRINE.get(), helper.getLevel());
            boss.setUUID(UUID.nameUUIDFromBytes(("natural-boss-" + seed).getBytes(StandardCharsets.UTF_8)));
            // Starts 2.4 blocks +Z of the observer, facing yaw 180 (toward -Z, at the observer),
            // with the observer as its target.
            boss.setPos(helper.absoluteVec(new Vec3(16.0, 2.05, 18.4)));
            helper.getLevel().addFreshEntity(boss);
            // Seeds the boss's random source after adding it to the level, so its choices follow
            // the test's seed.
            boss.getRandom().setSeed(seed);
            boss.setYRot(180.0f);
            boss.setYHeadRot(180.0f);
            boss.yBodyRot = 180.0f;
            boss.setTarget(player);
        }

        /**
         * Repeats a 240-tick script keyed on elapsed ticks. radial points from the boss to the
         * player, so positive scales move away from the boss. Ticks 100–179 strafe at 0.16,
         * 180–219 retreat at 0.24, and 220–239 close in at 0.18.
         */
        void mixedMovement(int tick) {
            var radial = player.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
            if (radial.lengthSqr() < 0.01) radial = new Vec3(0, 0, -1);
            // radial rotated 90° in the horizontal plane, used for sideways movement.
            var side = new Vec3(-radial.z, 0, radial.x);
            Vec3 requested;
            int mode = tick % 240;
            if (mode < 100) {
                // Hold near 2.2 blocks from the boss while drifting slowly sideways.
                double correction = Math.max(-0.08, Math.min(0.08, (2.2 - boss.distanceTo(player)) * 0.12));
                requested = radial.scale(correction).add(side.scale(0.035));
            } else if (mode < 180) {
                requested = side.scale(0.16);
            } else if (mode < 220) {
                requested = radial.scale(0.24);
            } else {
                requested = radial.scale(-0.18);
            }
            move(keepInArena(requested));
        }

        /**
         * Once the observer is more than 9 blocks (81 = 9²) from the arena center horizontally,
         * the requested input is replaced by 0.24 per tick back toward the center.
         */
        Vec3 keepInArena(Vec3 requested) {
            var fromCenter = player.position().subtract(center).multiply(1, 0, 1);
            return fromCenter.lengthSqr() > 81.0 ? fromCenter.normalize().scale(-0.24) : requested;
        }

        /**
         * Clears a lane 105 steps along (−8..96) and 21 across (−10..10) around the retreat
         * direction. At each point it lays stone at floor height with four air blocks above, after
         * saving the original states and forcing every touched chunk so the lane stays loaded.
         */
        void prepareRetreatLane(GameTestHelper helper, Vec3 direction) {
            Vec3 origin = player.position();
            Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
            int floorY = helper.absolutePos(new BlockPos(16, 1, 16)).getY();
            for (int along = -8; along <= 96; along++) {
                for (int across = -10; across <= 10; across++) {
                    Vec3 point = origin.add(direction.scale(along)).add(side.scale(across));
                    // containing floors the sampled point to a block. Neighbouring samples can
                    // land in the same block, which putIfAbsent handles.
                    BlockPos floor = BlockPos.containing(point.x, floorY, point.z);
                    ChunkPos chunk = new ChunkPos(floor);
                    if (!retreatChunkOriginal.containsKey(chunk)) {
                        // Remembers whether the chunk was already forced before forcing it, so
                        // cleanup restores the earlier state rather than unforcing everything.
                        boolean alreadyForced = helper.getLevel().getForcedChunks().contains(chunk.toLong());
                        retreatChunkOriginal.put(chunk, alreadyForced);
                        if (!alreadyForced) helper.getLevel().setChunkForced(chunk.x, chunk.z, true);
                    }
                    for (int height = 0; height <= 4; height++) {
                        BlockPos at = floor.above(height);
                        // putIfAbsent keeps the first recorded state, so a block visited twice is
                        // restored to its true original and not to stone or air.
                        retreatLaneOriginal.putIfAbsent(at, helper.getLevel().getBlockState(at));
                        // Flag 2 sends the change to clients without neighbour updates.
                        helper.getLevel().setBlock(at,
                                (height == 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                    }
                }
            }
        }

        /**
         * Applies horizontal input as velocity, keeps vertical velocity, ticks the player and adds
         * the real horizontal displacement to playerPath.
         */
        void move(Vec3 horizontalInput) {
            Vec3 before = player.position();
            // During the HOOK_PULL pursuit stage, or while the engine has the player reacting, no
            // input is applied, so the engine's own displacement is not overwritten.
            boolean reeling = boss.brain().isPursuitActive()
                    && boss.brain().getPursuitStage().equals("HOOK_PULL");
            if (!reeling && !CombatEngine.get(player).reacting()) {
                player.setDeltaMovement(horizontalInput.x, player.getDeltaMovement().y, horizontalInput.z);
            }
            player.doTick();
            playerPath += player.position().subtract(before).horizontalDistance();
        }

        /**
         * Logs the observer out, discards both actors, then restores lane blocks and chunk
         * forcing. The maps are cleared, so a second call changes nothing more.
         */
        void cleanup() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
            retreatLaneOriginal.forEach((at, state) -> player.level().setBlock(at, state, 2));
            retreatChunkOriginal.forEach((chunk, wasForced) ->
                    ((ServerLevel) player.level()).setChunkForced(chunk.x, chunk.z, wasForced));
            retreatLaneOriginal.clear();
            retreatChunkOriginal.clear();
        }
    }

    /**
     * Whole-run telemetry check for the natural tests. It checks that the execution counter stays
     * consistent, tallies the first executed action of each program, tracks runs of one action,
     * and records styles seen inside hit windows.
     */
    private static final class NaturalEvidence {
        final Map<String, Integer> openers = new HashMap<>();
        /**
         * Start serials whose opener was already recorded, so each program adds exactly one
         * opener.
         */
        final Set<Integer> programsWithExecutedOpener = new HashSet<>();
        final Set<String> contactStyles = new HashSet<>();
        int previousCount;
        int repeated;
        int longestRepeat;
        String previousAction = "";

        void observe(GameTestHelper helper, NaturalFixture f) {
            var brain = f.boss.brain();
            var executed = brain.getExecutedActions();
            int count = brain.getExecutedActionCount();
            // The counter must equal the sum of the per-action map and never decrease, including
            // across program boundaries.
            helper.assertTrue(count == executed.values().stream().mapToInt(Integer::intValue).sum()
                            && count >= previousCount,
                    "Execution telemetry must count successful controller starts, without resetting between programs");
            // Only the last executed action is inspected. If the counter rose by more than one in
            // a tick, the earlier actions in that tick are not seen here.
            if (count > previousCount) {
                String action = brain.getLastExecutedAction();
                helper.assertTrue(executed.getOrDefault(action, 0) > 0,
                        "The last executed action must exist in real dispatch telemetry");
                // Length of the current run of one action. For example, pearl, pearl, rift gives
                // runs 1, 2, 1.
                repeated = action.equals(previousAction) ? repeated + 1 : 1;
                longestRepeat = Math.max(longestRepeat, repeated);
                previousAction = action;
                // The first executed action seen while a given program start is active counts as
                // that program's opener, and its entry beat must be a real index.
                if (brain.isPatternActive() && programsWithExecutedOpener.add(brain.getPatternStarts())) {
                    var pattern = HerobrinePatternCatalog.byId(brain.getPatternId());
                    helper.assertTrue(pattern != null && brain.getPatternEntryBeat() >= 0
                                    && brain.getPatternEntryBeat() < pattern.beats().size(),
                            "An automatic entry must name a real beat, not a synthetic pattern or count-only alias");
                    openers.merge(action, 1, Integer::sum);
                }
            }
            previousCount = count;
            var self = CombatEngine.get(f.boss);
            // Any sword-phrase move inside its hit window counts. Unlike RetreatEvidence, there is
            // no check that the move is an attack.
            if (f.boss.isAnimeAssaultActive() && self.move != null && self.move.hitFrom >= 0
                    && self.tick >= self.move.hitFrom && self.tick <= self.move.hitTo) {
                contactStyles.add(f.boss.getAnimeStyle());
            }
        }
    }

    /**
     * Each family test runs its fourteen programs in its own batch. The 30000-tick timeout covers
     * 14 × 1850-tick program budgets = 25900.
     */
    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_draw_break")
    public static void execute_draw_break_programs(GameTestHelper h) { executeFamily(h, "draw-break"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_thrust_pressure")
    public static void execute_thrust_pressure_programs(GameTestHelper h) { executeFamily(h, "thrust-pressure"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_side_hunt")
    public static void execute_side_hunt_programs(GameTestHelper h) { executeFamily(h, "side-hunt"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_turning_cuts")
    public static void execute_turning_cuts_programs(GameTestHelper h) { executeFamily(h, "turning-cuts"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_rising_break")
    public static void execute_rising_break_programs(GameTestHelper h) { executeFamily(h, "rising-break"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_falling_finish")
    public static void execute_falling_finish_programs(GameTestHelper h) { executeFamily(h, "falling-finish"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_flame_flow")
    public static void execute_flame_flow_programs(GameTestHelper h) { executeFamily(h, "flame-flow"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_water_flow")
    public static void execute_water_flow_programs(GameTestHelper h) { executeFamily(h, "water-flow"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_thunder_chase")
    public static void execute_thunder_chase_programs(GameTestHelper h) { executeFamily(h, "thunder-chase"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_guard_split")
    public static void execute_guard_split_programs(GameTestHelper h) { executeFamily(h, "guard-split"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_bind_counter")
    public static void execute_bind_counter_programs(GameTestHelper h) { executeFamily(h, "bind-counter"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_retreat_bait")
    public static void execute_retreat_bait_programs(GameTestHelper h) { executeFamily(h, "retreat-bait"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_pearl_relay")
    public static void execute_pearl_relay_programs(GameTestHelper h) { executeFamily(h, "pearl-relay"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_rift_pincer")
    public static void execute_rift_pincer_programs(GameTestHelper h) { executeFamily(h, "rift-pincer"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_gate_assault")
    public static void execute_gate_assault_programs(GameTestHelper h) { executeFamily(h, "gate-assault"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_field_reclaim")
    public static void execute_field_reclaim_programs(GameTestHelper h) { executeFamily(h, "field-reclaim"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_ring_cage")
    public static void execute_ring_cage_programs(GameTestHelper h) { executeFamily(h, "ring-cage"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_fan_shear")
    public static void execute_fan_shear_programs(GameTestHelper h) { executeFamily(h, "fan-shear"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_converging_blades")
    public static void execute_converging_blades_programs(GameTestHelper h) { executeFamily(h, "converging-blades"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_aegis_riposte")
    public static void execute_aegis_riposte_programs(GameTestHelper h) { executeFamily(h, "aegis-riposte"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_rupture_drive")
    public static void execute_rupture_drive_programs(GameTestHelper h) { executeFamily(h, "rupture-drive"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_close_weave")
    public static void execute_close_weave_programs(GameTestHelper h) { executeFamily(h, "close-weave"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_long_hunt")
    public static void execute_long_hunt_programs(GameTestHelper h) { executeFamily(h, "long-hunt"); }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", timeoutTicks = 30000, batch = "world_repertoire_master_cycle")
    public static void execute_master_cycle_programs(GameTestHelper h) { executeFamily(h, "master-cycle"); }

    /**
     * Runs a family's programs one after another on fresh physical fixtures. Beats may only
     * advance one at a time, each running child must match its beat, and every beat must be seen
     * before completion counts.
     */
    private static void executeFamily(GameTestHelper helper, String family) {
        var programs = HerobrinePatternCatalog.all().stream()
                .filter(p -> p.id().startsWith(family + "-")).toList();
        helper.assertTrue(programs.size() == 14, "Each authored family must execute its fourteen programs: " + family);
        int[] index = {0};
        // Starts at −1, so the first admitted tick may report beat 0. Later values may stay or
        // rise by exactly one.
        int[] previousBeat = {-1};
        var current = new Fixture[]{new Fixture(helper, true)};
        Set<Integer> observed = new HashSet<>();
        helper.onEachTick(() -> {
            var f = current[0];
            f.player.doTick();
            var pattern = programs.get(index[0]);
            if (!f.startWhenGrounded(helper, pattern.id())) return;
            int beat = f.boss.brain().getPatternBeat();
            helper.assertTrue(beat >= previousBeat[0] && beat <= previousBeat[0] + 1,
                    "An executing program cannot skip or replay a beat: " + pattern.id()
                            + " " + previousBeat[0] + " -> " + beat);
            previousBeat[0] = beat;
            // Past the last beat no expected action exists, so the child check is skipped on that
            // tick.
            if (beat < pattern.beats().size()) {
                String expected = pattern.beats().get(beat).action();
                String actual = f.activeAction(expected);
                // Null means no child is running this tick. Only ticks with a running child are
                // compared and recorded.
                if (actual != null) {
                    helper.assertTrue(actual.equals(expected),
                            "Each actual controller must match its authored beat: "
                                    + pattern.id() + " #" + beat + " expected=" + expected + " actual=" + actual);
                    observed.add(beat);
                }
            }
            helper.assertTrue(f.player.isAlive(),
                    "The initially armored mechanics observer must survive program " + pattern.id());
            // Each program gets 1850 game ticks from admission before the test fails with its ID
            // and beat.
            helper.assertTrue(helper.getLevel().getGameTime() - f.startedAt < 1850,
                    "Every program needs finite actual progress: " + pattern.id() + " #" + beat);
            if (!f.boss.brain().isPatternActive()) {
                helper.assertTrue(f.boss.brain().getPatternEndReason().equals("complete")
                                && f.boss.brain().getPatternCompletions() == 1
                                && observed.size() == pattern.beats().size(),
                        "All catalog programs must actually execute every child before completion: "
                                + pattern.id() + " observed=" + observed + " beat=" + beat
                                + " reason=" + f.boss.brain().getPatternEndReason()
                                + " distance=" + f.boss.distanceTo(f.player));
                f.assertNoChildren(helper);
                f.assertHands(helper);
                LOG.info("HEROBRINE_PROGRAM_VERIFIED id={} beats={} ticks={} remaining_observer_hp={}",
                        pattern.id(), observed.size(),
                        helper.getLevel().getGameTime() - f.startedAt, f.player.getHealth());
                f.cleanup();
                // Moves to the next program with a fresh fixture and cleared beat tracking, or
                // succeeds after the fourteenth.
                if (++index[0] == programs.size()) {
                    helper.succeed();
                } else {
                    current[0] = new Fixture(helper, true);
                    observed.clear();
                    previousBeat[0] = -1;
                }
            }
        });
    }

    /**
     * Arena for forced programs. The boss is pushed into phase 2, holds sword and blaze-rod stacks
     * whose identity and state are checked after each program, and faces the observer 2.4 blocks
     * away.
     */
    private static final class Fixture {
        final TestPlayer player;
        final AscendantHerobrine boss;
        final ItemStack main, off;
        final long createdAt;
        /**
         * Game time of admission, or −1 until startWhenGrounded succeeds.
         */
        long startedAt = -1;

        /**
         * physical true turns gravity on and starts both actors 0.05 above the floor, so they must
         * land. physical false turns gravity off and marks them grounded, so admission can be
         * immediate.
         */
        Fixture(GameTestHelper h, boolean physical) {
            for (int x = 2; x <= 29; x++) {
                for (int z = 2; z <= 29; z++) h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
            createdAt = h.getTick();
            player = new TestPlayer(h.getLevel());
            player.setGameMode(GameType.SURVIVAL);
            // Placed at z 12, facing yaw 0 (+Z), toward the boss spawned at z 14.4.
            player.setPos(h.absoluteVec(new Vec3(16.0, physical ? 2.05 : 2.0, 12.0)));
            player.setNoGravity(!physical);
            player.setOnGround(!physical);
            for (int i = 0; i < 61; i++) player.tick();
            player.tickCount = 100;
            player.setYRot(0.0f);
            player.setYHeadRot(0.0f);
            player.yBodyRot = 0.0f;
            h.getLevel().addNewPlayer(player);
            // 40 health, full netherite and Resistance IV for 2400 ticks. The forced tests require
            // this observer to survive each program.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
            player.setHealth(40.0f);
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 3));
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(0.0f);

            // helper.spawn takes coordinates relative to the test structure.
            boss = h.spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(16.0, physical ? 2.05 : 2.0, 14.4));
            boss.setNoGravity(!physical);
            boss.setOnGround(!physical);
            boss.forcePhase(2);
            boss.setYRot(180.0f);
            boss.setYHeadRot(180.0f);
            boss.yBodyRot = 180.0f;
            main = new ItemStack(Items.DIAMOND_SWORD);
            // Damage 7 and a stack of 3 are the markers assertHands checks, so wear or consumption
            // during a program is detected.
            main.setDamageValue(7);
            off = new ItemStack(Items.BLAZE_ROD, 3);
            boss.setItemSlot(EquipmentSlot.MAINHAND, main);
            boss.setItemSlot(EquipmentSlot.OFFHAND, off);
        }

        /**
         * Returns true once a program is admitted. Until then it waits for both actors to land,
         * forcing the pattern on the first grounded tick, and fails if landing takes 20 ticks or
         * more after creation.
         */
        boolean startWhenGrounded(GameTestHelper h, String id) {
            if (startedAt >= 0) return true;
            // Admit the program only once both actors have landed.
            if (player.onGround() && boss.onGround()) {
                h.assertTrue(boss.brain().forcePattern(player, id),
                        "The clear arena must admit representative program " + id);
                startedAt = h.getLevel().getGameTime();
                return true;
            }
            h.assertTrue(h.getTick() - createdAt < 20,
                    "Program actors must physically land before admission");
            return false;
        }

        /**
         * Names the running child. Checks go in this order, so an active anime assault wins over
         * any other flag. A storm reports the expected name only when that name is a storm, and
         * returns a sentinel that cannot match a beat otherwise. Null means nothing is running.
         */
        String activeAction(String expected) {
            if (boss.isAnimeAssaultActive()) return boss.getAnimeStyle();
            if (boss.isBladeStormActive()) {
                return STORMS.contains(expected) ? expected : "unexpected-blade-storm";
            }
            if (boss.isPearlAssaultActive()) return "pearl";
            if (boss.isRiftAssaultActive()) return "rift";
            if (boss.isFateArtActive()) return boss.getFateStyle();
            return null;
        }

        void assertHands(GameTestHelper h) {
            // Checks identity with ==, so the boss must hold the very same stack objects,
            // unchanged, not equal copies.
            h.assertTrue(boss.getMainHandItem() == main && boss.getOffhandItem() == off
                            && main.is(Items.DIAMOND_SWORD) && main.getDamageValue() == 7 && off.getCount() == 3,
                    "The entire program must restore both original equipment objects without consuming or modifying them");
        }

        /**
         * Requires every child flag to be off, pursuit to be off and the engine's footwork to be
         * cleared, and then that no owned blade, rift blade or pearl remains within 64 blocks.
         */
        void assertNoChildren(GameTestHelper h) {
            h.assertTrue(!boss.isAnimeAssaultActive() && !boss.isBladeStormActive()
                            && !boss.isPearlAssaultActive() && !boss.isRiftAssaultActive()
                            && !boss.isFateArtActive()
                            && !boss.brain().isPursuitActive()
                            && CombatEngine.get(boss).footwork == null,
                    "Program termination must release every child controller and its foot anchors");
            h.assertTrue(h.getLevel().getEntitiesOfClass(ArsenalBlade.class,
                            boss.getBoundingBox().inflate(64.0), b -> b.getOwner() == boss).isEmpty()
                            && h.getLevel().getEntitiesOfClass(RiftBlade.class,
                            boss.getBoundingBox().inflate(64.0), b -> b.getOwner() == boss).isEmpty()
                            && h.getLevel().getEntitiesOfClass(AssaultPearl.class,
                            boss.getBoundingBox().inflate(64.0), b -> b.getOwner() == boss).isEmpty(),
                    "Program termination must not leave live independent swords or owned pearls behind");
        }

        /**
         * Unlike NaturalFixture.cleanup, there is no lane or chunk state to restore.
         */
        void cleanup() {
            CommandDefiance.logout(player.getUUID());
            player.discard();
            boss.dismiss();
        }
    }

    /**
     * Server player for tests. Its connection comes from a separately built NeoForge FakePlayer,
     * and it reports itself as fake to code that checks isFakePlayer.
     */
    private static final class TestPlayer extends ServerPlayer {
        TestPlayer(ServerLevel level) {
            // A random UUID per fixture, so each forced-program observer has a new identity.
            this(level, UUID.randomUUID());
        }

        TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-pattern-test"),
                    ClientInformation.createDefault());
            // The FakePlayer is created only to lend its connection object. It gets its own random
            // profile, distinct from this player's.
            connection = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ha-pattern-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }
}
