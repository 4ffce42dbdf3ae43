package dev.ascendant.herobrine.gametest;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * <strong>One thousand challengers against the weapon master.</strong>
 *
 * <p>A thousand challengers ring the boss. The average tick has to stay under 45 milliseconds, the
 * boss has to survive, and at least 150 of them have to fall.</p>
 */
@PrefixGameTestTemplate(false)
public final class CrowdGameTests {

    private static final String NS = "herobrine_ascendant";

    private CrowdGameTests() {}
    private static final Logger TIMELINE = LogUtils.getLogger();
    private static AscendantHerobrine boss(GameTestHelper helper, Vec3 at) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        boss.setNoGravity(true);          // Spawned held in place; a test may turn gravity back on
        boss.setOnGround(true);
        boss.setYRot(180f);
        boss.yBodyRot = 180f;
        boss.setYHeadRot(180f);
        return boss;
    }

    /** <strong>A thousand challengers. The server does not stall. Neither does he.</strong> */
    @GameTest(templateNamespace = NS, template = "arena", timeoutTicks = 4300,
              batch = "world_crowd_1000")
    public static void a_thousand_challengers_do_not_stall_the_server_or_the_weapon_master(
            GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos centre = helper.absolutePos(new BlockPos(48, 1, 48));

        // Force-load the 11 by 11 chunks around the centre so the boss and the whole crowd keep
        // ticking; a shift by 4 turns a block coordinate into a chunk coordinate. The same square
        // is released at the end.
        for (int cx = -5; cx <= 5; cx++)
            for (int cz = -5; cz <= 5; cz++)
                level.setChunkForced((centre.getX() >> 4) + cx, (centre.getZ() >> 4) + cz, true);

        // Spawned slightly above the floor; with gravity turned back on below, he settles onto it.
        AscendantHerobrine boss = boss(helper, new Vec3(48.0, 2.05, 48.0));
        boss.setWeaponMaster(true);
        boss.setNoGravity(false);
        boss.setOnGround(false);

        // A thousand, on foot, set in widening rings around Him, each one equipped and aimed at Him.
        List<Challenger> crowd = new ArrayList<>();
        double radius = 6.0;
        while (crowd.size() < 1000) {
            // About one challenger per 1.3 blocks of circumference, and never fewer than six. For
            // example, radius 6 gives 2π·6/1.3 ≈ 28.99, which truncates to 28.
            int ring = Math.max(6, (int) (2 * Math.PI * radius / 1.3));
            for (int i = 0; i < ring && crowd.size() < 1000; i++) {
                // The radius-based offset turns each ring a little, so neighbours in successive
                // rings do not line up along the same spokes.
                double angle = 2 * Math.PI * i / ring + radius * 0.37;
                Challenger challenger = HerobrineAscendant.CHALLENGER.get().create(level);
                Vec3 at = helper.absoluteVec(new Vec3(
                        48.0 + Math.cos(angle) * radius, 2.0, 48.0 + Math.sin(angle) * radius));
                challenger.moveTo(at.x, at.y, at.z, 0f, 0f);
                challenger.equip(level.getRandom());
                challenger.setTarget(boss);
                level.addFreshEntity(challenger);
                crowd.add(challenger);
            }
            radius += 1.6;
        }

        // The lambda can only capture effectively final locals, so the mutable tick state lives in
        // one-element arrays.
        final long[] last = {System.nanoTime()};
        final double[] total = {0};
        final int[] counted = {0};
        final double[] worst = {0};
        // Starts at the full crowd, so losses on the first tick are measured against all thousand.
        final long[] before = {1000};
        SamplingProfile profile = new SamplingProfile(Thread.currentThread());

        helper.onEachTick(() -> {
            long now = System.nanoTime();
            // The first 40 ticks are warm-up after the mass spawn and are left out of both the
            // profile and the averages.
            if (helper.getTick() == 40) profile.start();
            // This is the wall time between two callbacks, which is one whole server tick. The
            // first value also includes setup time, and the tick > 40 guard drops it.
            double ms = (now - last[0]) / 1.0e6;
            last[0] = now;
            if (helper.getTick() > 40) {
                total[0] += ms;
                counted[0]++;
                worst[0] = Math.max(worst[0], ms);
            }

            long alive = crowd.stream().filter(c -> c.isAlive() && !c.isRemoved()).count();

            // When more than thirty fall in one tick, say what took them.
            if (alive < before[0] - 30) {
                TreeMap<String, Integer> why = new TreeMap<>();
                for (Challenger c : crowd) {
                    if (c.isAlive() && !c.isRemoved()) continue;
                    DamageSource killer = c.getLastDamageSource();
                    why.merge((c.isRemoved() ? "removed:" + c.getRemovalReason() : "dead") + "/"
                            + (killer == null ? "none" : killer.getMsgId()), 1, Integer::sum);
                }
                TIMELINE.info(String.format("[crowd 1000] t=%d lost %d at once: %s",
                        helper.getTick(), before[0] - alive, why));
            }
            before[0] = alive;

            if (helper.getTick() > 40 && ms > 120) {
                TIMELINE.info(String.format("[crowd 1000] spike t=%d %.0fms alive=%d %s",
                        helper.getTick(), ms, alive, boss.masterStatus()));
            }

            if (helper.getTick() % 100 == 0) {
                // Where is the crowd? Count how many are close to him, how many cannot see him,
                // and how many stand at a different height.
                int near1 = 0, near2 = 0, noSight = 0, far = 0;
                for (Challenger c : crowd) {
                    if (!c.isAlive()) continue;
                    // Horizontal distance only; the height difference is counted separately in
                    // far.
                    double d = Math.sqrt((c.getX() - boss.getX()) * (c.getX() - boss.getX())
                            + (c.getZ() - boss.getZ()) * (c.getZ() - boss.getZ()));
                    if (d <= 4.0) near1++;
                    if (d <= 8.0) near2++;
                    if (!c.hasLineOfSight(boss)) noSight++;
                    if (Math.abs(c.getY() - boss.getY()) > 1.6) far++;
                }
                Vec3 relBoss = helper.relativeVec(boss.position());
                TIMELINE.info(String.format(
                        "[crowd 1000] t=%d alive=%d within4=%d within8=%d blind=%d offLevel=%d bossAt=(%.1f,%.2f,%.1f) boss=%.1f tick=%.1fms %s",
                        helper.getTick(), alive, near1, near2, noSight, far,
                        relBoss.x, relBoss.y, relBoss.z, boss.getHealth(), ms, boss.masterStatus()));
            }

            // The test ends at tick 4000, once the crowd is gone, or as soon as he falls. This
            // leaves 300 ticks before the 4300-tick timeout.
            if (helper.getTick() >= 4000 || alive == 0 || !boss.isAlive()) {
                // The guard keeps the division defined if every challenger dies before tick 41,
                // when nothing has been counted yet.
                double mean = total[0] / Math.max(1, counted[0]);
                profile.stop();
                TIMELINE.info(String.format(
                        "[crowd 1000] END alive=%d killed=%d boss=%.1f average tick=%.1fms worst=%.1fms %s",
                        alive, 1000 - alive, boss.getHealth(), mean, worst[0], boss.masterStatus()));
                profile.report(TIMELINE);
                // Cleanup runs before the assertions, because a failing assertion throws and would
                // skip it. Whether he stands is read first, as dismissing him removes him.
                boolean standing = boss.isAlive();
                crowd.forEach(Entity::discard);
                boss.dismiss();
                for (int cx = -5; cx <= 5; cx++)
                    for (int cz = -5; cz <= 5; cz++)
                        level.setChunkForced((centre.getX() >> 4) + cx, (centre.getZ() >> 4) + cz, false);
                // The contract is survival: He may be hurt, but never dead.
                helper.assertTrue(standing,
                        "He stands against a thousand (t=" + helper.getTick() + ", alive " + alive + ")");
                helper.assertTrue(mean < 45.0,
                        "A thousand challengers must not stall the server: " + mean + " ms per tick");
                helper.assertTrue(1000 - alive >= 150, "He must be cutting them down: " + (1000 - alive) + " killed");
                helper.succeed();
            }
        });
    }


    /**
     * A sampling profiler. Every four milliseconds it looks at the server thread from the outside
     * and counts where it is: inclusive time per method, self time per method, and who asks for
     * paths.
     */
    private static final class SamplingProfile {
        private final Thread target;
        private final Map<String, Integer> inclusive = new HashMap<>();
        private final Map<String, Integer> self = new HashMap<>();
        private final Map<String, Integer> askers = new HashMap<>();
        private final List<String> dumps = new ArrayList<>();
        private volatile boolean running;
        private int samples;
        private Thread sampler;

        SamplingProfile(Thread target) { this.target = target; }

        void start() {
            running = true;
            sampler = new Thread(() -> {
                while (running) {
                    // Reads the server thread from the sampler thread. Frame 0 is the innermost
                    // call, which is counted as self time.
                    StackTraceElement[] stack = target.getStackTrace();
                    if (stack.length > 0) {
                        samples++;
                        self.merge(label(stack[0]), 1, Integer::sum);
                        // Every path request, and who asked: the three calls under
                        // PathNavigation.createPath are counted, and up to three stacks are kept
                        // in full.
                        Set<String> seen = new HashSet<>();
                        // i + 3 < length guarantees three caller frames exist below createPath.
                        for (int i = 0; i + 3 < stack.length; i++) {
                            if (!stack[i].getMethodName().equals("createPath")
                                    || !stack[i].getClassName().endsWith("PathNavigation")) continue;
                            askers.merge(label(stack[i + 1]) + " < " + label(stack[i + 2])
                                    + " < " + label(stack[i + 3]), 1, Integer::sum);
                            // At most three full stacks are kept, taken only on every 250th
                            // sample.
                            if (dumps.size() < 3 && samples % 250 == 0) {
                                StringBuilder sb = new StringBuilder();
                                // Keeps one frame above createPath and up to seven callers below
                                // it.
                                for (int j = Math.max(0, i - 1); j < Math.min(stack.length, i + 8); j++)
                                    sb.append("\n    ").append(stack[j]);
                                dumps.add(sb.toString());
                            }
                            // Only the innermost createPath on a stack is attributed.
                            break;
                        }
                        for (StackTraceElement f : stack)
                            if (seen.add(label(f))) inclusive.merge(label(f), 1, Integer::sum);
                    }
                    try {
                        // Roughly 250 samples per second. An interrupt ends the sampler.
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "herobrine-profile");
            // A daemon thread does not keep the JVM alive.
            sampler.setDaemon(true);
            sampler.start();
        }

        /**
         * Clears the flag, interrupts the sampler and waits for it to exit.
         */
        void stop() {
            running = false;
            if (sampler != null) {
                sampler.interrupt();
                try {
                    sampler.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private static String label(StackTraceElement e) {
            // Drops the package. When the name has no dot, lastIndexOf gives -1 and the full name
            // is kept.
            return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1)
                    + "." + e.getMethodName();
        }

        void report(Logger log) {
            log.info("[profile] {} samples", samples);
            // Percentages are of all samples. Inclusive entries overlap, so together they can
            // exceed 100%.
            inclusive.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue()).limit(34)
                    .forEach(e -> log.info(String.format("[profile] %5.1f%% in %s",
                            100.0 * e.getValue() / Math.max(1, samples), e.getKey())));
            dumps.forEach(d -> log.info("[profile] a path request, in full:{}", d));
            askers.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
                    .forEach(e -> log.info(String.format("[profile] %5.1f%% asks for a path: %s",
                            100.0 * e.getValue() / Math.max(1, samples), e.getKey())));
            self.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue()).limit(14)
                    .forEach(e -> log.info(String.format("[profile] %5.1f%% self %s",
                            100.0 * e.getValue() / Math.max(1, samples), e.getKey())));
        }
    }
}
