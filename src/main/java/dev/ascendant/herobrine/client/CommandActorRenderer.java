/*
 * Captures the level camera after each world render, projects the boss's feet and a point two
 * blocks above them into screen fractions when an actor is built, and then blends each frame from
 * that starting framing to a centered close-up and back. The frame method computes screen-space
 * palm and sword points with the same transform that render later replays to draw the model, its
 * face layer and, for variant 1, a sword. Both methods pose the shared model first. If no capture
 * exists for the current level when the actor is built, a fixed centered start is used instead.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Projects the animated boss onto a cinematic screen frame.
 *
 * <p>The camera's projection and view matrices are captured from the level render, so the actor starts
 * at the boss's on-screen world footprint.  That anchor then blends into a centered screen position and
 * back out again over the course of the animation.</p>
 */
final class CommandActorRenderer {

    /**
     * Copied at the AFTER_LEVEL stage so this class keeps its own matrices; they stay null until
     * the first capture.
     */
    private static Matrix4f worldProjection;
    private static Matrix4f worldView;
    private static Vec3 cameraPosition = Vec3.ZERO;
    /**
     * Compared with the current level so that matrices captured in a different level fall back to
     * the default start.
     */
    private static ClientLevel capturedLevel;

    /**
     * x, feet and height are fractions of screen width or height; yaw and pitch are in degrees
     * relative to the camera.
     */
    record Start(float xFraction, float feetFraction, float heightFraction, float yaw, float pitch) {}

    record Frame(float time, float x, float footY, float scale, float yaw, float pitch,
                 Vector3f leftPalm, Vector3f rightPalm, Vector3f swordTip, Vector3f swordBase) {}

    static void captureWorldFrame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        worldProjection = new Matrix4f(event.getProjectionMatrix());
        worldView = new Matrix4f(event.getModelViewMatrix());
        cameraPosition = event.getCamera().getPosition();
        capturedLevel = Minecraft.getInstance().level;
    }

    private final AscendantHerobrine boss;
    private final HerobrineModel model;
    private final ItemStack sword;
    private final Start start;
    private final int variant;

    CommandActorRenderer(AscendantHerobrine boss, int variant) {
        this.boss = boss;
        this.variant = variant;
        Minecraft minecraft = Minecraft.getInstance();
        this.model = new HerobrineModel(minecraft.getEntityModels().bakeLayer(HerobrineModel.LAYER));
        this.sword = new ItemStack(Items.DIAMOND_SWORD);
        this.start = projectStart(boss);
    }

    private static Start projectStart(AscendantHerobrine boss) {
        Minecraft minecraft = Minecraft.getInstance();
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 feet = boss.getPosition(partial);
        // Gives a yaw relative to the camera where 0 means the boss faces it; for example, a
        // camera yaw of 90 and a body rotation of 270 give 270 - 90 + 180 = 360, which wraps to 0.
        float yaw = Mth.wrapDegrees(boss.yBodyRot - minecraft.gameRenderer.getMainCamera().getYRot() + 180.0F);
        float pitch = minecraft.gameRenderer.getMainCamera().getXRot();
        if (worldProjection == null || worldView == null || capturedLevel != minecraft.level) {
            return new Start(0.50F, 0.65F, 0.10F, yaw, pitch);
        }
        Vector4f bottom = project(feet);
        Vector4f top = project(feet.add(0.0, 2.0, 0.0));
        // A clip w at or below 0.05 means the point is near or behind the camera, where the
        // perspective divide would give flipped or huge coordinates.
        if (!(bottom.w > 0.05F && top.w > 0.05F)) {
            // Behind the camera: start just off the screen edge on the boss's side.
            Vector4f viewSpace = new Vector4f(
                    (float) (feet.x - cameraPosition.x),
                    (float) (feet.y - cameraPosition.y),
                    (float) (feet.z - cameraPosition.z), 1.0F);
            worldView.transform(viewSpace);
            // The sign of view-space x picks the side, placing the start a quarter of the screen
            // width past the left or right edge.
            return new Start(viewSpace.x < 0.0F ? -0.25F : 1.25F, 0.75F, 0.08F, yaw, pitch);
        }
        // Maps normalized device x from -1..1 to 0..1 and flips y because screen y grows downward;
        // for example, NDC (0.2, -0.3) gives x 0.6 and feet 0.65.
        float xFraction = (bottom.x / bottom.w + 1.0F) * 0.5F;
        float feetFraction = (1.0F - bottom.y / bottom.w) * 0.5F;
        float heightFraction = Math.abs((top.y / top.w - bottom.y / bottom.w)) * 0.5F;
        // The clamps bound extreme projections close to the camera and keep the height from
        // reaching zero.
        return new Start(Mth.clamp(xFraction, -2.0F, 3.0F), Mth.clamp(feetFraction, -2.0F, 3.0F),
                Mth.clamp(heightFraction, 0.008F, 2.0F), yaw, pitch);
    }

    private static Vector4f project(Vec3 point) {
        // Subtracting the camera position first matches the camera-relative view matrix and keeps
        // float precision; the result is clip space, not yet divided by w.
        Vector4f position = new Vector4f((float) (point.x - cameraPosition.x),
                (float) (point.y - cameraPosition.y), (float) (point.z - cameraPosition.z), 1.0F);
        worldView.transform(position);
        worldProjection.transform(position);
        return position;
    }

    Frame frame(float time, int width, int height) {
        // settle rises over times 0 to 14 and release over times 46 to 60, so close is 1 between
        // 14 and 46; at time 7, close is smooth(0.5) = 0.5.
        float settle = smooth(Mth.clamp(time / 14.0F, 0.0F, 1.0F));
        float release = smooth(Mth.clamp((time - 46.0F) / 14.0F, 0.0F, 1.0F));
        float close = settle * (1.0F - release);
        float centeredX = width * (variant == 1 ? 0.56F : variant == 7 ? 0.66F : 0.50F);
        float x = Mth.lerp(close, start.xFraction * width, centeredX);
        float footY = Mth.lerp(close, start.feetFraction * height, height * 0.91F);
        // The start halves the projected two-block height so that one model unit spans one block's
        // worth of pixels.
        float scale = Mth.lerp(close, start.heightFraction * height / 2.0F, height * 0.37F);
        // Yaw and pitch fade to zero, so the fully framed actor faces straight out of the screen.
        float yaw = start.yaw * (1.0F - close);
        float pitch = start.pitch * (1.0F - close);

        // The pose must be set before the hand transforms are read, or the palm and sword points
        // would lag the drawn model.
        model.setupCinematicPose(variant, time);
        PoseStack pose = actorPose(x, footY, scale, yaw, pitch);
        Vector3f leftPalm = palm(pose, HumanoidArm.LEFT);
        Vector3f rightPalm = palm(pose, HumanoidArm.RIGHT);
        pose.pushPose();
        itemPose(pose);
        BakedModel itemModel = Minecraft.getInstance().getItemRenderer()
                .getModel(sword, boss.level(), boss, boss.getId());
        itemModel.getTransforms().getTransform(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(false, pose);
        // This recenters the item's unit cube; tip and base are the points (0.9, 0.9) and (0.2,
        // 0.2) along its diagonal at mid-depth.
        pose.translate(-0.5F, -0.5F, -0.5F);
        Vector3f tip = pose.last().pose().transformPosition(new Vector3f(0.9F, 0.9F, 0.5F));
        Vector3f base = pose.last().pose().transformPosition(new Vector3f(0.2F, 0.2F, 0.5F));
        pose.popPose();
        return new Frame(time, x, footY, scale, yaw, pitch, leftPalm, rightPalm, tip, base);
    }

    private Vector3f palm(PoseStack pose, HumanoidArm arm) {
        pose.pushPose();
        model.translateToHand(arm, pose);
        // Mirroring flips the x offset of 1/16 for the right arm, while the 0.5625 (9/16) offset
        // along y is shared by both arms.
        float mirror = arm == HumanoidArm.RIGHT ? -1.0F : 1.0F;
        Vector3f result = pose.last().pose().transformPosition(new Vector3f(mirror / 16.0F, 0.5625F, 0.0F));
        pose.popPose();
        return result;
    }

    /** Builds the same actor transform that {@link #render} applies, in screen coordinates. */
    private static PoseStack actorPose(float x, float footY, float scale, float yaw, float pitch) {
        // This must match the transform steps in render; otherwise the palm and sword points would
        // drift from the drawn actor.
        PoseStack pose = new PoseStack();
        pose.translate(x, footY, 400.0F);
        pose.scale(scale, scale, -scale);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // Lifts the model by 1.5 units so that the feet of a standard humanoid model, which end at
        // 24/16, land on footY.
        pose.translate(0.0F, -1.5F, 0.0F);
        return pose;
    }

    void render(GuiGraphics graphics, Frame frame) {
        model.setupCinematicPose(variant, frame.time);
        PoseStack pose = graphics.pose();
        // Flushing before pushes pending GUI geometry out ahead of the lighting change; the flush
        // after draws the actor before lighting is restored.
        graphics.flush();
        pose.pushPose();
        pose.translate(frame.x, frame.footY, 400.0F);
        pose.scale(frame.scale, frame.scale, -frame.scale);
        pose.mulPose(Axis.YP.rotationDegrees(frame.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(frame.pitch));
        pose.translate(0.0F, -1.5F, 0.0F);

        Lighting.setupForEntityInInventory();
        model.renderToBuffer(pose,
                graphics.bufferSource().getBuffer(
                        RenderType.entityCutoutNoCull(AscendantHerobrineRenderer.STEVE)),
                15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        HerobrineEyesLayer.renderFace(model, pose, graphics.bufferSource(), 15728880);
        // Only variant 1 draws the sword, although frame always computes its tip and base.
        if (variant == 1) {
            pose.pushPose();
            itemPose(pose);
            Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                    boss, sword, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose,
                    graphics.bufferSource(), 15728880);
            pose.popPose();
        }
        graphics.flush();
        pose.popPose();
        Lighting.setupFor3DItems();
    }

    /**
     * Shared by frame and render, so the computed sword points follow the same hand transform as
     * the drawn sword.
     */
    private void itemPose(PoseStack pose) {
        model.translateToHand(HumanoidArm.RIGHT, pose);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.translate(1.0F / 16.0F, 2.0F / 16.0F, -10.0F / 16.0F);
    }

    /**
     * A smoothstep curve that maps 0, 0.5 and 1 to themselves with zero slope at both ends, easing
     * the blend in and out.
     */
    private static float smooth(float time) {
        return time * time * (3.0F - 2.0F * time);
    }
}
