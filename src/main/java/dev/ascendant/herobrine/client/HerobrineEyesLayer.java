package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Paints the eyes, brows, and mouth as model-space feature quads just in
 * front of the head's front face, following the head's pose.
 */
final class HerobrineEyesLayer extends RenderLayer<AscendantHerobrine, HerobrineModel> {
    static final ModelLayerLocation LAYER =
            new ModelLayerLocation(HerobrineAscendant.id("herobrine"), "eyes");

    private static final ResourceLocation WHITE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    // Skin patches sample his own texture; detail and glow quads use flat white.
    private static final RenderType SKIN =
            RenderType.entityCutoutNoCull(AscendantHerobrineRenderer.STEVE);
    private static final RenderType DETAIL = RenderType.entityCutoutNoCull(WHITE);
    /**
     * The eyes render type draws at full brightness whatever light it is given.
     */
    private static final RenderType GLOW = RenderType.eyes(WHITE);

    HerobrineEyesLayer(AscendantHerobrineRenderer renderer, ModelPart unused) {
        super(renderer);
    }

    /**
     * The part has no cubes and the constructor ignores the baked part; the face is drawn vertex
     * by vertex in renderFace.
     */
    static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("eyes", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16);
    }

    @Override
    public void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AscendantHerobrine entity,
            float walk,
            float speed,
            float partial,
            float age,
            float yaw,
            float pitch
    ) {
        if (!entity.isInvisible()) {
            renderFace(getParentModel(), pose, buffers, light);
        }
    }

    /**
     * Every push here must meet the pop at the end, or later layers inherit the head transform.
     * Depths step outward from skin at -4.018 through eyes and brows to mouth at -4.040, so each
     * later layer sits in front without z-fighting.
     */
    static void renderFace(HerobrineModel model, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        // Follow the head's pivot and rotation so the face quads stay on the head.
        model.head.translateAndRotate(pose);
        HerobrineExpression.Frame ex = model.expression();

        // Skin patches over the eye sockets and the nose, just past the head surface.
        VertexConsumer skin = buffers.getBuffer(SKIN);
        rect(skin, pose, -3.0F, -4.0F, -1.0F, -3.0F, -4.018F, 0.140625F, 0.171875F, 0.171875F, 0.1875F, -1, light);
        rect(skin, pose, 1.0F, -4.0F, 3.0F, -3.0F, -4.018F, 0.203125F, 0.171875F, 0.234375F, 0.1875F, -1, light);
        rect(skin, pose, -1.0F, -2.0F, 1.0F, -1.0F, -4.018F, 0.171875F, 0.21875F, 0.203125F, 0.234375F, -1, light);

        // Fullbright eyes; the inward slope lowers the inner corners.
        VertexConsumer glow = buffers.getBuffer(GLOW);
        eye(glow, pose, -3.0F, -1.0F, ex.leftOpen, ex.inwardSlope, true);
        eye(glow, pose, 1.0F, 3.0F, ex.rightOpen, ex.inwardSlope, false);

        // Brows and mouth in flat color.
        VertexConsumer detail = buffers.getBuffer(DETAIL);
        float brL = -4.33F + ex.leftBrow;
        float brR = -4.33F + ex.rightBrow;
        // The slope shifts only each brow's inner end, and positive y is downward, so a positive
        // slope lowers that end.
        float sl = ex.inwardSlope * 0.7F;
        strip(detail, pose, -2.9F, brL, -1.2F, brL + sl, 0.14F, -4.038F, 0xFF573A28, light);
        strip(detail, pose, 1.2F, brR + sl, 2.9F, brR, 0.14F, -4.038F, 0xFF573A28, light);
        // The mouth: a center segment that thickens when open, flanked by
        // corner segments raised by the smirk.
        float smirk = net.minecraft.util.Mth.clamp(ex.smirk, 0.0F, 1.0F);
        // Smirk raises the left outer corner by grin and drops the right one by a fifth of it; at
        // smirk 1 that is 0.24 up and 0.048 down.
        float grin = smirk * 0.24F;
        float open = net.minecraft.util.Mth.clamp(ex.mouthOpen, 0.0F, 0.2F);
        // The center thickness runs from 0.105 to 0.305, since open is capped at 0.2.
        float centerThickness = 0.105F + open;
        strip(detail, pose, -0.78F, -1.51F - grin, -0.25F, -1.51F, 0.105F, -4.040F, 0xFF492510, light);
        strip(detail, pose, -0.25F, -1.51F, 0.28F, -1.51F, centerThickness, -4.040F, 0xFF492510, light);
        strip(detail, pose, 0.28F, -1.51F, 0.78F, -1.51F + grin * 0.2F, 0.105F, -4.040F, 0xFF492510, light);
        pose.popPose();
    }

    /**
     * One fullbright eye quad on the head's front face. {@code inward}
     * lowers the inner corner; {@code leftEye} puts that corner on the right.
     */
    private static void eye(VertexConsumer out, PoseStack pose,
                            float x0, float x1, float open, float inward, boolean leftEye) {
        // Openness is clamped so the eye never fully closes.
        float top = -3.015F - net.minecraft.util.Mth.clamp(open, 0.46F, 0.985F);
        // Adding to y moves a corner down, so the slope is capped at 0.16. For the left eye (x -3
        // to -1) the lowered corner is x1, the one nearer the center.
        float in = net.minecraft.util.Mth.clamp(inward, 0.0F, 0.16F);
        float tl = top + (leftEye ? 0.0F : in);
        float tr = top + (leftEye ? in : 0.0F);
        // The full-bright light value and the whole 0 to 1 UV range of the white texture are used.
        quad(out, pose, x0, tl, x1, tr, x1, -3.015F, x0, -3.015F, -4.030F, 0.0F, 0.0F, 1.0F, 1.0F, -1, 0x00F000F0);
    }

    /**
     * A band of the given thickness between two face points, for brows and
     * the mouth.
     */
    private static void strip(
            VertexConsumer out,
            PoseStack pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float thickness,
            float z,
            int argb,
            int light
    ) {
        // Thickness is added to y, so the band hangs straight down from the line between the
        // points rather than perpendicular to it.
        quad(out, pose, x0, y0, x1, y1, x1, y1 + thickness, x0, y0 + thickness, z, 0, 0, 1, 1, argb, light);
    }

    private static void rect(
            VertexConsumer out,
            PoseStack pose,
            float x0,
            float y0,
            float x1,
            float y1,
            float z,
            float u0,
            float v0,
            float u1,
            float v1,
            int argb,
            int light
    ) {
        quad(out, pose, x0, y0, x1, y0, x1, y1, x0, y1, z, u0, v0, u1, v1, argb, light);
    }

    private static void quad(
            VertexConsumer out,
            PoseStack pose,
            float ax,
            float ay,
            float bx,
            float by,
            float cx,
            float cy,
            float dx,
            float dy,
            float z,
            float u0,
            float v0,
            float u1,
            float v1,
            int argb,
            int light
    ) {
        // Corners go out as a, d, c, b; whatever the order, a takes (u0,v0), b (u1,v0), c (u1,v1)
        // and d (u0,v1).
        PoseStack.Pose matrices = pose.last();
        vertex(out, matrices, ax, ay, z, u0, v0, argb, light);
        vertex(out, matrices, dx, dy, z, u0, v1, argb, light);
        vertex(out, matrices, cx, cy, z, u1, v1, argb, light);
        vertex(out, matrices, bx, by, z, u1, v0, argb, light);
    }

    /**
     * The normal points along -z, out of the face these quads cover.
     */
    private static void vertex(
            VertexConsumer out,
            PoseStack.Pose matrices,
            float x,
            float y,
            float z,
            float u,
            float v,
            int argb,
            int light
    ) {
        // Coordinates are in model pixels; one block is sixteen.
        out.addVertex(matrices, x / 16.0F, y / 16.0F, z / 16.0F)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(matrices, 0.0F, 0.0F, -1.0F);
    }
}
