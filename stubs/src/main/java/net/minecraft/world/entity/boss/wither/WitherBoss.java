// Stand-in for the host (Minecraft 1.21.1): the wither, with its invulnerable build-up phase
package net.minecraft.world.entity.boss.wither;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    public int getInvulnerableTicks() { return invulnerableTicks; }
    public void setInvulnerableTicks(int ticks) { invulnerableTicks = ticks; }
    /** The build-up after summoning: eleven seconds of invulnerability, starting at a third of full health. */
    public void makeInvulnerable() {
        invulnerableTicks = 220;
        setHealth(getMaxHealth() / 3.0F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The real wither also ignores drowning, damage from another wither and, below half
        // health, arrows.
        if (invulnerableTicks > 0 && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurt(source, amount);
    }

    @Override
    protected void customServerAiStep() {
        // In this stub the ticks only count down; the real wither also heals during this countdown
        // and explodes as it ends.
        if (invulnerableTicks > 0) invulnerableTicks--;
    }


    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Invul", invulnerableTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        invulnerableTicks = tag.getInt("Invul");
    }
}
