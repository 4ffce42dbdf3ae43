// Stand-in for the host (Minecraft 1.21.1): the spectral arrow, which makes its target glow
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) { super(type, level); }

    /**
     * Empty in this stub, while the game's spectral arrow is picked up as a spectral arrow item.
     */
    @Override protected ItemStack getDefaultPickupItem() { return ItemStack.EMPTY; }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0), getOwner());
    }
}
