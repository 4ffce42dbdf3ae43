/*
 * During the boss's last stand, unless it is invisible, the parent model is redrawn as three
 * enlarged translucent red shells and one faint glow skin, all at full brightness. Alpha pulses
 * with the tick clock and gets an entrance boost that decays soon after the last stand begins.
 * drawShell scales each copy around a pivot 0.75 units up, so the shells swell around the body
 * instead of from the origin.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.core.client.ArtRenderTypes;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

final class GateAuraLayer extends RenderLayer<AscendantHerobrine, HerobrineModel> {
    GateAuraLayer(RenderLayerParent<AscendantHerobrine, HerobrineModel> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            AscendantHerobrine boss,
            float walk,
            float speed,
            float partial,
            float age,
            float yaw,
            float pitch) {
        if (!boss.lastStand() || boss.isInvisible()) return;

        float clock = boss.tickCount + partial;
        // Two sine terms give an irregular pulse.
        float pulse = 0.62F + 0.38F * Mth.sin(clock * 0.33F) * Mth.sin(clock * 0.11F + 1.0F);
        // The entrance factor starts at 1.6 and falls to 1 once lastStandAge reaches 16.8 ticks.
        float entrance = Mth.clamp(1.60F - boss.lastStandAge(partial) / 28.0F, 1.0F, 1.6F);
        for (int layer = 0; layer < 3; layer++) {
            // Shell scales are 1.10, 1.19 and 1.28, with alpha bases of 70, 50 and 30.
            float scale = 1.10F + layer * 0.09F;
            int alpha = Mth.clamp((int) ((70 - layer * 20) * pulse * entrance), 0, 255);
            int green = layer == 0 ? 90 : (layer == 1 ? 58 : 36);
            // Colour is packed as ARGB: alpha on top, full red, the layer's green and blue 0x10.
            drawShell(stack, buffers.getBuffer(ArtRenderTypes.AURA), scale,
                    alpha << 24 | 0xFF0000 | green << 8 | 0x10);
        }

        // A thin glow pass sitting just over the skin.
        drawShell(stack, buffers.getBuffer(ArtRenderTypes.GLOW), 1.012F,
                Mth.clamp((int) (16.0F * pulse * entrance), 0, 255) << 24 | 0xFF4A10);
    }

    private void drawShell(PoseStack stack, VertexConsumer out, float scale, int argb) {
        stack.pushPose();
        // Translate, scale, translate back: the scale pivots around a point 0.75 units up.
        stack.translate(0.0F, 0.75F, 0.0F);
        stack.scale(scale, scale, scale);
        stack.translate(0.0F, -0.75F, 0.0F);
        getParentModel().renderToBuffer(
                stack,
                out,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                argb);
        stack.popPose();
    }
}
