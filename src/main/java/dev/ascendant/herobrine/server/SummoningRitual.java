/*
 * Runs a timed summoning ritual: once a complete gold-and-redstone-torch altar with Netherrack at
 * its centre is lit from above, it plays about 100 ticks of particles, sounds and visual-only
 * lightning, then raises the boss. tryLight checks the click and queues a ritual in a static list
 * shared by all levels. tickAll must be called once per server tick to advance every queued ritual
 * and drop those that finish, fizzle or lose their chunk. At the end finish hands off to summon,
 * which can also be called on its own and returns its outcome as a message key suffix.
 */
package dev.ascendant.herobrine.server;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Summoning ritual. Light the altar from above: a 3x3 foundation of gold,
 * redstone torches on the four sides, Netherrack at the centre. While the
 * ritual runs the altar and its fire are checked regularly; a missing part
 * makes the ritual fizzle.
 */
public final class SummoningRitual {
    /**
     * Length in ticks. With ages counted from 0, finish runs on the 101st tick, at age 100.
     */
    static final int DURATION = 100;
    static final int CHECK_EVERY = 10;
    /**
     * Rituals from every level share this list, so each entry keeps its own level and core.
     */
    private static final List<SummoningRitual> ACTIVE = new ArrayList<>();
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    private final ServerLevel level;
    private final BlockPos core;
    private int age;

    private SummoningRitual(ServerLevel level, BlockPos core) {
        this.level = level;
        this.core = core;
    }

    /** Starts a ritual when a complete altar is lit from above with flint and steel or a fire charge. */
    public static void tryLight(ServerPlayer player, ServerLevel level, BlockPos clicked, Direction face, ItemStack stack) {
        // Only a click on the top face counts, so the fire would land directly above the core.
        if (face != Direction.UP) return;
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) return;
        if (!level.getBlockState(clicked).is(Blocks.NETHERRACK) || !altar(level, clicked)) return;

        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            player.displayClientMessage(Component.translatable("message.herobrine_ascendant.peaceful"), true);
            return;
        }
        // The search box is 128 wide, 96 tall and 128 deep, centred on the clicked block, so it
        // reaches 64 blocks out horizontally and 48 blocks vertically.
        if (!level.getEntitiesOfClass(AscendantHerobrine.class,
                AABB.ofSize(Vec3.atCenterOf(clicked), 128, 96, 128), Entity::isAlive).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.herobrine_ascendant.exists"), true);
            return;
        }
        // A second ignition of the same core in the same level is ignored, so one altar never runs
        // two rituals.
        for (SummoningRitual r : ACTIVE) if (r.level == level && r.core.equals(clicked)) return;
        // Only the position is recorded here; this method places no fire. If there is no fire
        // above the core by the age-2 check, the ritual fizzles.
        ACTIVE.add(new SummoningRitual(level, clicked.immutable()));
    }

    /** 3x3 gold beneath the core and redstone torches on all four sides. */
    static boolean altar(ServerLevel level, BlockPos core) {
        // Nine gold blocks, one layer under the core, spanning offsets -1 to 1 on both x and z.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!level.getBlockState(core.offset(dx, -1, dz)).is(Blocks.GOLD_BLOCK)) return false;
        for (Direction d : SIDES) {
            BlockState s = level.getBlockState(core.relative(d));
            // Both the standing and the wall form of the torch are accepted, so torches fixed to
            // the core's sides also count.
            if (!s.is(Blocks.REDSTONE_TORCH) && !s.is(Blocks.REDSTONE_WALL_TORCH)) return false;
        }
        return true;
    }

    /** Server tick hook. Iterator because rituals finish while iterating. */
    public static void tickAll() {
        // A ritual whose tick returns true is removed at once; fizzled and finished rituals are
        // not visited again.
        Iterator<SummoningRitual> it = ACTIVE.iterator();
        while (it.hasNext()) if (it.next().tick()) it.remove();
    }

    /** Drops all active rituals. */
    public static void clear() { ACTIVE.clear(); }

    private boolean tick() {
        // An unloaded core chunk drops the ritual without the fizzle effects.
        if (!level.hasChunkAt(core)) return true;
        // Integrity is first checked at age 2, then every CHECK_EVERY ticks.
        if (((age >= 2 && age % CHECK_EVERY == 0) || age == 2)
                && (!level.getBlockState(core).is(Blocks.NETHERRACK) || !altar(level, core)
                || !level.getBlockState(core.above()).is(Blocks.FIRE))) {
            fizzle();
            return true;
        }

        // Effects centre on the bottom of the fire block, one block above the core.
        Vec3 c = Vec3.atBottomCenterOf(core.above());
        double progress = age / (double) DURATION;
        // Spiralling soul-fire gathers over the flame.
        for (int arm = 0; arm < 3; arm++) {
            // Each tick the angle advances 0.45 radians, and the three arms stay 120 degrees
            // apart.
            double a = age * 0.45 + arm * Math.PI * 2 / 3;
            // The radius narrows from 3.0 at age 0 to 1.7 at age 50 and 0.4 at age 100.
            double r = 2.6 * (1.0 - progress) + 0.4;
            // The height climbs from 0 to just under 5 blocks, then restarts every 40 ticks.
            double y = (age % 40) / 40.0 * 5.0;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        if (age % 4 == 0) level.sendParticles(ParticleTypes.ENCHANT, c.x, c.y + 1, c.z, 6, 1.2, 1.0, 1.2, 0.6);
        if (age == 0) level.playSound(null, core, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.5f);
        // The heartbeat plays at ages 10, 30, 50 and 70, with pitch rising 0.7, 0.9, 1.1, 1.3.
        if (age % 20 == 10 && age < 80)
            level.playSound(null, core, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3f, 0.6f + (float) progress);

        // Lightning closes in, then strikes on all four sides.
        if (age >= 20 && age < 85 && age % 13 == 0) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 7.0 - 4.0 * progress;
            bolt(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
        }
        // These four bolts land exactly 3 blocks north, south, east and west of the flame.
        if (age == 60) for (Direction d : SIDES) bolt(c.x + d.getStepX() * 3, c.y, c.z + d.getStepZ() * 3);

        if (age == 90) {
            bolt(c.x, c.y, c.z);
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y + 1, c.z, 120, 0.4, 1.4, 0.4, 0.3);
            level.playSound(null, core, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.6f, 0.8f);
        }
        // age is incremented only after this test, so ages 0 through 100 each get one full tick.
        if (age >= DURATION) { finish(); return true; }
        age++;
        return false;
    }

    /** Purely cosmetic, visual-only bolt. */
    private void bolt(double x, double y, double z) {
        LightningBolt b = EntityType.LIGHTNING_BOLT.create(level);
        // create may return null, and then the bolt is skipped.
        if (b == null) return;
        b.moveTo(x, y, z);
        b.setVisualOnly(true);
        level.addFreshEntity(b);
    }

    /**
     * Effects only; the caller returns true so that tickAll removes the ritual.
     */
    private void fizzle() {
        level.playSound(null, core, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.7f);
        level.sendParticles(ParticleTypes.SMOKE, core.getX() + 0.5, core.getY() + 1, core.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Raise Herobrine at a position, turned opposite to the given player's
     * facing and targeting that player unless creative or spectator. Refuses on
     * peaceful, when one is already nearby, or without solid free ground.
     * Returns "summoned" or the suffix of the refusal message key.
     */
    public static String summon(ServerLevel level, Vec3 pos, ServerPlayer player) {
        // Each early return gives a key suffix, either "peaceful", "exists" or "blocked", which
        // finish appends to the message key prefix.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return "peaceful";
        if (!level.getEntitiesOfClass(AscendantHerobrine.class,
                AABB.ofSize(pos, 128, 96, 128), Entity::isAlive).isEmpty()) return "exists";

        BlockPos block = BlockPos.containing(pos);
        // The block under pos must offer a sturdy top face. For a ritual this is the centre gold
        // block.
        if (!level.hasChunkAt(block) || !level.getWorldBorder().isWithinBounds(block)
                || !level.getBlockState(block.below()).isFaceSturdy(level, block.below(), Direction.UP))
            return "blocked";

        AscendantHerobrine boss = HerobrineAscendant.HEROBRINE.get().create(level);
        if (boss == null) return "blocked";
        // If no player is given, the boss faces yaw 0.
        boss.moveTo(pos.x, pos.y, pos.z, player == null ? 0f : player.getYRot() + 180f, 0f);
        // If the spawn space has a collision or contains liquid, nothing is added and "blocked" is
        // returned.
        if (!level.noCollision(boss) || level.containsAnyLiquid(boss.getBoundingBox())) return "blocked";
        if (player != null && !player.isCreative() && !player.isSpectator()) boss.setTarget(player);
        if (!level.addFreshEntity(boss)) return "blocked";
        return "summoned";
    }

    /** Destroy parts, spawn Herobrine and aim him at someone close. */
    private void finish() {
        // The altar is verified again before anything is removed.
        BlockState rock = level.getBlockState(core);
        // The fire state is read now so it can be put back if the summon is refused. Unlike the
        // rock, it is not required here.
        BlockState fire = level.getBlockState(core.above());
        if (!altar(level, core) || !rock.is(Blocks.NETHERRACK)) {
            fizzle();
            return;
        }

        Vec3 pos = Vec3.atBottomCenterOf(core);
        ServerPlayer near = null;
        // Only players strictly within 24 blocks are chosen, the closest one winning. If none is
        // that close, near stays null and the boss gets no target.
        double best = 24 * 24;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceToSqr(pos);
            if (d < best) { best = d; near = p; }
        }

        // The boss's box starts at the bottom of the core block, so the Netherrack and fire must
        // be gone before summon tests for collisions.
        level.setBlock(core.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        String result = summon(level, pos, near);
        // On a refusal the rock and fire go back and the nearest player sees the reason. The
        // torches are left in place, so the altar stays whole.
        if (!result.equals("summoned")) {
            level.setBlock(core, rock, Block.UPDATE_ALL);
            level.setBlock(core.above(), fire, Block.UPDATE_ALL);
            if (near != null) near.displayClientMessage(Component.translatable(
                    "message.herobrine_ascendant." + result), true);
            return;
        }
        // Only the torches are consumed on success, and only those still present; the gold
        // foundation stays.
        for (Direction d : SIDES) {
            BlockPos t = core.relative(d);
            if (level.getBlockState(t).is(Blocks.REDSTONE_TORCH) || level.getBlockState(t).is(Blocks.REDSTONE_WALL_TORCH))
                level.setBlock(t, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (near != null) near.displayClientMessage(Component.translatable("message.herobrine_ascendant.summoned"), true);
    }
}
