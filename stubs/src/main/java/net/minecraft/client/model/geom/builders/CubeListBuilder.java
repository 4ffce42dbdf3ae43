// Stand-in for the host (Minecraft 1.21.1): collects the cubes of one model part
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private final List<Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder mirror() {
        mirror = true;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth, grow, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (Cube c : cubes) {
            baked.add(new ModelPart.Cube(c.u, c.v, c.x, c.y, c.z, c.width, c.height, c.depth, c.grow.growX,
                    c.grow.growY, c.grow.growZ, c.mirror, texWidth, texHeight, EnumSet.allOf(Direction.class)));
        }
        return baked;
    }

    private record Cube(int u, int v, float x, float y, float z, float width, float height, float depth,
                        CubeDeformation grow, boolean mirror) {}
}
