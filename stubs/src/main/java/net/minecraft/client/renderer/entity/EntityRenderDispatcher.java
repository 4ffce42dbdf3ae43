// Stand-in for the host (Minecraft 1.21.1): owns the entity renderers and draws entities in a frame
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(itemRenderer);
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private PlayerRenderer wide, slim;
    private EntityRenderer<Entity> fallback;
    private Camera camera = new Camera();

    /** Builds the player renderers and every renderer registered through the renderer event. */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityModelSet models) {
        EntityRendererProvider.Context context =
                new EntityRendererProvider.Context(this, itemRenderer, itemInHandRenderer, new ModelManager(), models);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        wide = new PlayerRenderer(context, false);
        slim = new PlayerRenderer(context, true);
        // entities of the host with no renderer of their own are not drawn
        fallback = new EntityRenderer<>(context) {
            @Override
            public ResourceLocation getTextureLocation(Entity entity) {
                return TextureAtlas.LOCATION_BLOCKS;
            }
        };
    }

    public Map<net.minecraft.client.resources.PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
        return Map.of(net.minecraft.client.resources.PlayerSkin.Model.WIDE, wide, net.minecraft.client.resources.PlayerSkin.Model.SLIM, slim);
    }

    public void prepare(Camera camera) {
        this.camera = camera;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (player.getSkin().model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM ? slim : wide);
        }
        EntityRenderer<?> renderer = renderers.get(entity.getType());
        return (EntityRenderer<? super T>) (renderer != null ? renderer : fallback);
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity with its pose stack moved to (x, y, z) from the camera plus the renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.popPose();
    }
}
