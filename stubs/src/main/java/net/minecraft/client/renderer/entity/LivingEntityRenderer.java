// Stand-in for the host (Minecraft 1.21.1): poses a living entity's model, draws it and its layers
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    protected final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this)).isCanceled()) {
            return;
        }
        pose.pushPose();
        model.riding = entity.isPassenger();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = Mth.wrapDegrees(headYaw - bodyYaw);
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        float age = entity.tickCount + partialTick;
        setupRotations(entity, pose, age, bodyYaw, partialTick, scale);
        // model space is Y-down with the pivot grid 24 pixels above the feet
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        float walkSpeed = 0.0F;
        float walkPosition = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            walkSpeed = Math.min(entity.walkAnimation.speed(partialTick), 1.0F);
            walkPosition = entity.walkAnimation.position(partialTick);
        }
        model.prepareMobModel(entity, walkPosition, walkSpeed, partialTick);
        model.setupAnim(entity, walkPosition, walkSpeed, age, netHeadYaw, headPitch);
        boolean visible = !entity.isInvisible();
        // Translucent and glowing are always false here; the game draws an invisible entity
        // translucent when the player can still see it.
        RenderType type = getRenderType(entity, visible, false, false);
        if (type != null) {
            // No overlay is passed, so there is no red hurt flash, unlike the game, which derives
            // one from the entity's hurt time.
            model.renderToBuffer(pose, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY, -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                // the frame printout counts what each layer draws
                if (buffers instanceof MultiBufferSource.BufferSource counting) counting.push(layer.getClass().getSimpleName());
                layer.render(pose, buffers, light, entity, walkPosition, walkSpeed, partialTick, age, netHeadYaw, headPitch);
                if (buffers instanceof MultiBufferSource.BufferSource counting) counting.pop();
            }
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this));
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) return RenderType.entityTranslucent(texture);
        return bodyVisible ? model.renderType(texture) : null;
    }

    /** Turns the body to its yaw (model faces +Z at yaw 0). */
    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        // Only the body yaw is applied; the game also tips a dying entity over and lays a sleeping
        // one down.
        pose.mulPose(new Quaternionf().rotationY((180.0F - yBodyRot) * Mth.DEG_TO_RAD));
    }
}
