// Stand-in for the host (Minecraft 1.21.1): a recipe ingredient (only the empty one is used: nothing repairs).
package net.minecraft.world.item.crafting;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient();

    private Ingredient() {}
}
