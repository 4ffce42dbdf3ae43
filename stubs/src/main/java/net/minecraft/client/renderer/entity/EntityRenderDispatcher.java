// Stand-in for the host (Minecraft 1.21.1): owns the entity renderers and draws entities in a frame
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private static final ResourceLocation SHADOW = ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");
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

    /**
     * Draws the entity with its pose stack moved to (x, y, z) from the camera plus the renderer's offset, then its shadow
     * at (x, y, z), fading out over 16 blocks from the camera.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        // Unlike the game, no fire overlay or debug hit box is drawn for the entity here.
        pose.translate(-offset.x, -offset.y, -offset.z);
        float radius = renderer.getShadowRadius(entity);
        // The game also multiplies this by the renderer's shadow strength and skips shadows when
        // the shadow setting is off; this stub does neither.
        float strength = (float) (1.0 - (x * x + y * y + z * z) / 256.0);
        if (radius > 0.0F && strength > 0.0F && !entity.isInvisible())
            renderShadow(pose, buffers, entity, strength, partialTick, entity.level(), Math.min(radius, 32.0F));
        pose.popPose();
    }

    /** One quad of the shadow's size on the ground, counted under "shadow at (x, y, z)": the entity's lerped position. */
    private static void renderShadow(PoseStack pose, MultiBufferSource buffers, Entity entity, float strength, float partialTick,
                                     LevelReader level, float radius) {
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        MultiBufferSource.BufferSource counting = buffers instanceof MultiBufferSource.BufferSource source ? source : null;
        if (counting != null) counting.push(String.format(Locale.ROOT, "shadow at (%.2f, %.2f, %.2f)", x, y, z));
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(SHADOW));
        // One flat quad 1/64 above the pose origin with no texture coordinates, where the game
        // lays a textured piece of shadow onto the top of each block under the radius.
        for (int corner = 0; corner < 4; corner++)
            out.addVertex(pose.last(), corner < 2 ? -radius : radius, 0.015625F, corner % 3 == 0 ? -radius : radius)
                    .setColor(255, 255, 255, (int) (strength * 255.0F));
        if (counting != null) counting.pop();
    }
}
