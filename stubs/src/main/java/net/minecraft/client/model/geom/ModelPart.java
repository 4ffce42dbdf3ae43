// Stand-in for the host (Minecraft 1.21.1): a posed box-model node with children
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(pose.last(), out, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(pose, out, light, overlay, color);
        pose.popPose();
    }

    /** Pivot in pixels (1/16 block), then Z-Y-X rotation, then scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public static class Cube {
        private final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float growX, growY, growZ;
        private final boolean mirror;
        private final Set<Direction> faces;

        /**
         * The texture offset and texture size are accepted but unused, and compile gives every
         * vertex UV (0, 0), while the game's cubes map each face to its own region of the texture.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> faces) {
            this.minX = x;
            this.minY = y;
            this.minZ = z;
            this.maxX = x + width;
            this.maxY = y + height;
            this.maxZ = z + depth;
            this.faces = faces;
            this.growX = growX;
            this.growY = growY;
            this.growZ = growZ;
            this.mirror = mirror;
        }

        /** Writes four corners a face, in pixels scaled to blocks, with the face's normal. */
        public void compile(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            float[] lo = {minX - growX, minY - growY, minZ - growZ};
            float[] hi = {maxX + growX, maxY + growY, maxZ + growZ};
            if (mirror) {
                float swap = lo[0];
                lo[0] = hi[0];
                hi[0] = swap;
            }
            for (Direction face : faces) {
                // axis held fixed by the face, the side it sits on, and the two axes it spans
                int axis = switch (face) { case WEST, EAST -> 0; case DOWN, UP -> 1; default -> 2; };
                boolean high = face == Direction.EAST || face == Direction.UP || face == Direction.SOUTH;
                int a = (axis + 1) % 3, b = (axis + 2) % 3;
                float[] normal = new float[3];
                normal[axis] = high ? 1 : -1;
                for (int corner = 0; corner < 4; corner++) {
                    float[] p = new float[3];
                    p[axis] = high ? hi[axis] : lo[axis];
                    p[a] = corner == 1 || corner == 2 ? hi[a] : lo[a];
                    p[b] = corner >= 2 ? hi[b] : lo[b];
                    out.addVertex(pose, p[0] / 16.0F, p[1] / 16.0F, p[2] / 16.0F).setColor(color).setUv(0, 0)
                            .setOverlay(overlay).setLight(light).setNormal(pose, normal[0], normal[1], normal[2]);
                }
            }
        }
    }
}
