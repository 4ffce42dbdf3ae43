/*
 * Draws a flying blade as its item stack: the model's diagonal (1,1,0) blade axis is rotated onto
 * the flight direction, then spun about that axis over time and scaled to 1.15. Blades marked
 * received draw nothing.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.entity.RiftBlade;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A flying blade: points toward its travel, turning on its own axis. Rendered as the item
 * so there is no model authoring to get wrong.
 */
final class RiftBladeRenderer extends EntityRenderer<RiftBlade> {
    private static final Vector3f BLADE_AXIS = new Vector3f(1, 1, 0).normalize();

    RiftBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(RiftBlade blade, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // A received blade is no longer drawn
        if (blade.isReceived()) return;
        Vec3 travel = blade.getFlightDirection(partial);
        // A zero flight direction would make normalize and rotationTo give NaN, so +Z is used
        // instead.
        if (travel.lengthSqr() < 1.0E-8) travel = new Vec3(0, 0, 1);
        travel = travel.normalize();
        pose.pushPose();
        // rotationTo turns the item's diagonal blade axis onto the travel direction. The spin that
        // follows is applied in the blade's own frame, so it turns the blade about its length
        // without changing where it points.
        pose.mulPose(new Quaternionf().rotationTo(BLADE_AXIS,
            new Vector3f((float) travel.x, (float) travel.y, (float) travel.z)));
        // Spin about the blade axis at 0.38 rad/tick
        pose.mulPose(new Quaternionf().rotationAxis((blade.tickCount + partial) * 0.38F, BLADE_AXIS));
        pose.scale(1.15F, 1.15F, 1.15F);
        Minecraft.getInstance().getItemRenderer().renderStatic(blade.getItem(),
            ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers,
            blade.level(), blade.getId());
        pose.popPose();
        super.render(blade, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RiftBlade blade) {
        // Points at the block atlas, where item textures live; the item renderer above binds its
        // own textures.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
