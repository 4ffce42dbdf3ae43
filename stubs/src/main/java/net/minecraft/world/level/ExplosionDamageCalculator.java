// Stand-in for the host (Minecraft 1.21.1): decides whom an explosion hurts and how much.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** Falls off with distance from the centre and with how much of the entity the blast sees. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float reach = explosion.radius() * 2.0F;
        double near = 1.0 - Math.sqrt(entity.distanceToSqr(explosion.center())) / reach;
        if (near <= 0.0) return 0.0F;
        double impact = near * Explosion.getSeenPercent(explosion.center(), entity);
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
    }
}
