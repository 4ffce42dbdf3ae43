// Stand-in for the host (Minecraft 1.21.1): a kind of block with its shape and blast resistance.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final VoxelShape collision;
    private final VoxelShape outline;
    private final float explosionResistance;
    private final BlockState defaultState;

    /**
     * Shapes and resistance are fixed per block here, while Minecraft's shape methods also take
     * the state, level and position.
     */
    Block(VoxelShape collision, VoxelShape outline, float explosionResistance) {
        this.collision = collision;
        this.outline = outline;
        this.explosionResistance = explosionResistance;
        this.defaultState = new BlockState(this);
    }

    /** A full cube. */
    Block(float explosionResistance) {
        this(Shapes.block(), Shapes.block(), explosionResistance);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public VoxelShape getCollisionShape() { return collision; }

    public VoxelShape getShape() { return outline; }

    public float getExplosionResistance() { return explosionResistance; }

    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + key.getNamespace() + "." + key.getPath();
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
