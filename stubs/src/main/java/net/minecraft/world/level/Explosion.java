// Stand-in for the host (Minecraft 1.21.1): an explosion that hurts and pushes entities with distance falloff.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        // A null source gives generic damage here, where Minecraft builds an explosion damage
        // source.
        this.damageSource = damageSource != null ? damageSource : level.damageSources().generic();
        this.damageCalculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public Entity getDirectSourceEntity() { return source; }

    /** The share of sample points on the entity's box that see the centre unblocked. */
    public static float getSeenPercent(Vec3 centre, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int seen = 0, all = 0;
        // The sample grid starts at the box's minimum corner. Minecraft shifts the x and z samples
        // so they sit centred in the box.
        for (double a = 0; a <= 1; a += sx) for (double b = 0; b <= 1; b += sy) for (double c = 0; c <= 1; c += sz) {
            Vec3 p = new Vec3(Mth.lerp(a, box.minX, box.maxX), Mth.lerp(b, box.minY, box.maxY), Mth.lerp(c, box.minZ, box.maxZ));
            if (entity.level().clip(new ClipContext(p, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
            all++;
        }
        return all == 0 ? 0.0F : (float) seen / all;
    }

    /** Collects the blocks to break and hurts and pushes the entities in reach. */
    public List<Entity> explode() {
        Vec3 centre = center();
        if (blockInteraction != BlockInteraction.KEEP) {
            // Rays from the centre toward the 1352 points on the faces of a 16 by 16 by 16 cube: each
            // starts at radius × (0.7 to 1.3) and loses 0.225 every 0.3 step, and (resistance + 0.3) ×
            // 0.3 more in a block; a block breaks where a ray still has strength inside it.
            java.util.Set<BlockPos> struck = new java.util.LinkedHashSet<>();
            for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
                if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                Vec3 step = new Vec3(i / 7.5 - 1.0, j / 7.5 - 1.0, k / 7.5 - 1.0).normalize().scale(0.3);
                float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
                for (Vec3 p = centre; strength > 0.0F; p = p.add(step), strength -= 0.22500001F) {
                    BlockPos at = BlockPos.containing(p);
                    if (level.isOutsideBuildHeight(at)) break;
                    var state = level.getBlockState(at);
                    if (state.isAir()) continue;
                    // Only the block's resistance counts here. Minecraft also adds the fluid's
                    // resistance and asks the calculator whether each block may explode.
                    strength -= (state.getBlock().getExplosionResistance() + 0.3F) * 0.3F;
                    if (strength > 0.0F) struck.add(at);
                }
            }
            toBlow.addAll(struck);
        }
        double reach = radius * 2.0;
        List<Entity> hit = level.getEntities(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            if (e.ignoreExplosion(this)) continue;
            double dist = Math.sqrt(e.distanceToSqr(centre)) / reach;
            if (dist > 1.0) continue;
            Vec3 away = e.getEyePosition().subtract(centre);
            if (away.length() == 0.0) continue;
            double impact = (1.0 - dist) * getSeenPercent(centre, e);
            if (damageCalculator.shouldDamageEntity(this, e)) e.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, e));
            // No explosion knockback resistance is applied, and players in creative flight are
            // pushed too, unlike Minecraft.
            e.setDeltaMovement(e.getDeltaMovement().add(away.normalize().scale(impact * damageCalculator.getKnockbackMultiplier(e))));
        }
        return hit;
    }

    /** Breaks the collected blocks (and lights fires when asked). */
    public void finalizeExplosion() {
        // Blocks become air with no drops, sound or particles, even for TRIGGER_BLOCK. In
        // Minecraft that mode only triggers blocks without breaking them.
        for (BlockPos p : toBlow) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        if (fire) for (BlockPos p : toBlow)
            if (level.random.nextInt(3) == 0 && level.getBlockState(p).isAir() && level.getBlockState(p.below()).isSolidRender(level, p.below()))
                level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
    }

    public enum BlockInteraction { KEEP, DESTROY, TRIGGER_BLOCK }
}
