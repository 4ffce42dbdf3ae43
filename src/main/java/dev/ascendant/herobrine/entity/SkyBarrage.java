/*
 * Scatters up to COUNT crossbows at random points around the boss, below the first ceiling above
 * it, and returns how many were placed. Each gets a random release tick inside ARRIVAL and two
 * volley ticks, the second always after the first.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.ArtSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Summons a scattered field of sky crossbows around the boss, each firing two timed volleys. */
final class SkyBarrage {
    static final int COUNT = 100;
    static final int ARRIVAL = 18;
    static final int DURATION = 140;

    private SkyBarrage() {}

    static int call(AscendantHerobrine boss) {
        // Returns 0 without spawning anything when not on the server.
        if (!(boss.level() instanceof ServerLevel level)) return 0;
        RandomSource random = boss.getRandom();
        Vec3 base = boss.position();
        int free = freeHeight(level, base, 30);
        int made = 0;
        for (int i = 0; i < COUNT; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly by area across the ring from 2.5 to 23.5
            // blocks.
            double distance = 2.5 + Math.sqrt(random.nextDouble()) * 21.0;
            // Height 9 to 25 is capped below the ceiling but never under 3. Example: free 12 caps
            // it at 11.
            double height = Math.max(3.0, Math.min(free - 1, 9.0 + random.nextDouble() * 16.0));
            Vec3 at = base.add(Math.cos(angle) * distance, height, Math.sin(angle) * distance);
            BlockPos location = BlockPos.containing(at);
            // Points inside a solid block are skipped, so the return value can be below COUNT.
            if (!level.getBlockState(location).getCollisionShape(level, location).isEmpty()) continue;
            int release = random.nextInt(ARRIVAL);
            // Volley A falls 16 to 55 ticks after release and B 56 to 103, so B always follows A.
            int showerA = release + 16 + random.nextInt(40);
            int showerB = release + 56 + random.nextInt(48);
            SkyCrossbow.create(boss, at, release, new int[]{showerA, showerB}, DURATION);
            made++;
        }
        level.playSound(null, boss.getX(), boss.getY() + 2.0, boss.getZ(), ArtSounds.GATE_OPEN.get(), SoundSource.HOSTILE, 2.0F, 0.75F);
        level.sendParticles(ParticleTypes.FLASH, boss.getX(), boss.getY() + 3.0, boss.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        return made;
    }

    private static int freeHeight(ServerLevel level, Vec3 at, int limit) {
        // Scans up from 2 blocks above the feet; a solid block at step up yields up + 2, at least
        // 3, and no solid block within limit yields limit.
        BlockPos start = BlockPos.containing(at.x, at.y + 2.0, at.z);
        for (int up = 0; up < limit; up++) {
            BlockPos location = start.above(up);
            if (!level.getBlockState(location).getCollisionShape(level, location).isEmpty()) return Math.max(3, up + 2);
        }
        return limit;
    }
}
