// Stand-in for the host (Minecraft 1.21.1): the vanilla blocks the mod and the flat world use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Holds only these few of Minecraft's blocks.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(Shapes.empty(), Shapes.empty(), 0.0F));
    public static final Block STONE = register("stone", new Block(6.0F));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6F));
    public static final Block DIRT = register("dirt", new Block(0.5F));
    public static final Block BEDROCK = register("bedrock", new Block(3600000.0F));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(6.0F));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(6.0F));
    public static final Block NETHERRACK = register("netherrack", new Block(0.4F));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(1200.0F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(6.0F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(6.0F));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(6.0F));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(6.0F));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(Shapes.empty(), Block.box(6, 0, 6, 10, 10, 10), 0.0F));
    /**
     * Has the north-facing wall torch shape for every placement, because the stub has one state
     * per block; Minecraft's shape follows the torch's facing.
     */
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new Block(Shapes.empty(), Block.box(5.5, 3, 11, 10.5, 13, 16), 0.0F));
    public static final Block FIRE = register("fire", new Block(Shapes.empty(), Block.box(0, 0, 0, 16, 1, 16), 0.0F));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
