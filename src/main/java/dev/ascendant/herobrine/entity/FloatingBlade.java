package dev.ascendant.herobrine.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Shared visual contract for entities that render a weapon in world space instead of in hand. */
public interface FloatingBlade {
    ItemStack item();

    /**
     * Axis and normal together fix the blade's orientation in world space.
     */
    Vec3 axis();

    Vec3 normal();

    float scale();

    int flash();

    boolean trueRoll();
}
