// Stand-in for the host (Minecraft 1.21.1): draws item stacks (every item as a flat two-sided sprite)
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRenderer {
    /** The unit square at depth 7.5/16 and 8.5/16, facing -Z then +Z, as packed position floats. */
    private static final BakedModel GENERATED = new BakedModel() {
        private final List<BakedQuad> quads = List.of(face(7.5F / 16, false), face(8.5F / 16, true));

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return side == null ? quads : List.of();
        }

        @Override
        public ItemTransforms getTransforms() {
            return ItemTransforms.NO_TRANSFORMS;
        }
    };

    private static BakedQuad face(float z, boolean front) {
        float[][] corners = front
                ? new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}
                : new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int[] data = new int[4 * 3];
        for (int i = 0; i < 4; i++) {
            data[i * 3] = Float.floatToRawIntBits(corners[i][0]);
            data[i * 3 + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[i * 3 + 2] = Float.floatToRawIntBits(z);
        }
        return new BakedQuad(data);
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return GENERATED;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        BakedModel model = getModel(stack, level, null, seed);
        pose.pushPose();
        model.getTransforms().getTransform(context).apply(false, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        for (BakedQuad quad : model.getQuads(null, null, null)) {
            int[] data = quad.getVertices();
            for (int i = 0; i < 4; i++) {
                // Every vertex gets UV (0, 0) and a +Z normal in one cutout type on the block
                // atlas, unlike the game, which takes UVs, normals and the render type from the
                // baked model and the item.
                out.addVertex(pose.last(), Float.intBitsToFloat(data[i * 3]), Float.intBitsToFloat(data[i * 3 + 1]),
                        Float.intBitsToFloat(data[i * 3 + 2])).setColor(-1).setUv(0, 0).setOverlay(overlay)
                        .setLight(light).setNormal(pose.last(), 0, 0, 1);
            }
        }
        pose.popPose();
    }
}
