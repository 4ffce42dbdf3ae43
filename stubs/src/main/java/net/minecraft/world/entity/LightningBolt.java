// Stand-in for the host (Minecraft 1.21.1): a lightning bolt; lives a few ticks, hurts what stands near unless visual only
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private int flashes;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noPhysics = true;
        flashes = random.nextInt(3) + 1;
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        super.tick();
        // Only the first tick hurts, for a flat 5 with no fire; the game calls each nearby
        // entity's thunderHit on every tick while life is not negative.
        if (life == 2 && !level().isClientSide && !visualOnly) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) e.hurt(damageSources().lightningBolt(), 5.0F);
        }
        if (--life < 0) {
            if (flashes == 0) discard();
            else if (life < -random.nextInt(10)) { flashes--; life = 1; }
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
