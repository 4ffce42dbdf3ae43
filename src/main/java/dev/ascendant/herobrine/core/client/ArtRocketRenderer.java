/*
 * Draws an ArtRocket entity as a colour-tinted additive streak trailing behind it, plus an
 * enlarged firework-rocket item model pointed along its flight axis. The render method normalises
 * the entity's axis, then builds a rotation that maps the model's diagonal body onto it. It then
 * finds a bank angle around that axis that turns the model toward the camera. Streak quads go into
 * the glow buffer in entity-local space; the model is drawn under a pushed pose.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.entity.ArtRocket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Firework comet visual: colored hot-core streak + the firework rocket item model. */
public final class ArtRocketRenderer extends EntityRenderer<ArtRocket> {

    /** The FIREWORK_ROCKET model's own long axis (its inner rocket body). */
    private static final Vector3f ITEM_AXIS = new Vector3f(1f, 1f, 0f).normalize();
    /**
     * One stack shared by every render call; it only supplies the model to draw.
     */
    private static final ItemStack ROCKET = new ItemStack(Items.FIREWORK_ROCKET);

    public ArtRocketRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(ArtRocket e, Frustum f, double x, double y, double z) {
        // Always drawn: the streak reaches 2.6 blocks behind the entity and could be on screen
        // while the entity's box is not.
        return true;
    }

    @Override
    public void render(ArtRocket e, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 a = e.axis();
        // An axis shorter than 0.001 has no usable direction, and normalising it would blow up, so
        // nothing is drawn.
        if (a.lengthSqr() < 1e-6) return;
        a = a.normalize();
        Vector3f dir = new Vector3f((float) a.x, (float) a.y, (float) a.z);

        // the model's rocket body runs lower-left <-> upper-right: rotate it onto the
        // flight axis, then roll it around the axis so its flat face turns toward the camera
        Quaternionf aim = new Quaternionf().rotationTo(ITEM_AXIS, dir);
        // Normal of the flat item model after aiming, the direction the bank step turns toward the
        // camera.
        Vector3f bodyN = new Vector3f(0f, 0f, 1f).rotate(aim);
        Vec3 toCam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(e.getPosition(pt));
        Vector3f to = new Vector3f((float) toCam.x, (float) toCam.y, (float) toCam.z);
        // Removes the part of the camera vector along the axis. With dir (0,1,0) and to (3,4,0),
        // this leaves (3,0,0).
        to.sub(new Vector3f(dir).mul(to.dot(dir)));
        float bank = 0f;
        // When the camera lies on the axis, no perpendicular part remains and the model is left
        // unrolled.
        if (to.lengthSquared() > 1e-6f) {
            to.normalize();
            // Signed angle from bodyN to the camera direction about dir. With bodyN (0,0,1), to
            // (1,0,0) and dir (0,1,0), this gives atan2(1,0) = π/2.
            bank = (float) Math.atan2(new Vector3f(bodyN).cross(to).dot(dir), bodyN.dot(to));
        }

        int rgb = e.color();
        // Unpacks 0xRRGGBB; any bits above the low 24 are ignored.
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Near-vertical flight (|y| > 0.92) would make the cross product with world up tiny, so
        // world x is used instead.
        Vector3f pu = Math.abs(dir.y) > 0.92f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Vector3f u = new Vector3f(dir).cross(pu).normalize();
        // u and v are both perpendicular to dir and to each other, giving two planes for the
        // streak.
        Vector3f v = new Vector3f(dir).cross(u).normalize();

        // 1. hot core: colored glowing streak fading out behind the rocket
        VertexConsumer vc = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f mat = pose.last().pose();
        Vector3f head = new Vector3f(dir).mul(-0.4f);
        Vector3f tip = new Vector3f(dir).mul(-2.6f);
        // Two crossed ribbons keep the streak visible from any side. In each quad the last two
        // vertices share the tip, so it draws a triangle 0.32 wide at alpha 190, fading to alpha 0
        // at the tip.
        for (Vector3f side : new Vector3f[]{u, v}) {
            Vector3f hw = new Vector3f(side).mul(0.16f);
            vc.addVertex(mat, head.x - hw.x, head.y - hw.y, head.z - hw.z).setColor(r, g, b, 190);
            vc.addVertex(mat, head.x + hw.x, head.y + hw.y, head.z + hw.z).setColor(r, g, b, 190);
            vc.addVertex(mat, tip.x, tip.y, tip.z).setColor(r, g, b, 0);
            vc.addVertex(mat, tip.x, tip.y, tip.z).setColor(r, g, b, 0);
        }

        // 2. the actual Firework Rocket item model, aligned to the flight axis
        pose.pushPose();
        // The product applies aim first, then rolls by bank around the flight axis.
        pose.mulPose(new Quaternionf().rotationAxis(bank, dir).mul(aim));
        pose.scale(1.3f, 1.3f, 1.3f);
        // 15728880 is full sky and block light, so the model is lit the same regardless of its
        // surroundings.
        Minecraft.getInstance().getItemRenderer().renderStatic(ROCKET, ItemDisplayContext.GUI,
                15728880, OverlayTexture.NO_OVERLAY,
                pose, buffers, e.level(), e.getId());
        // Popping keeps the model's rotation and scale out of the superclass render.
        pose.popPose();

        // The superclass draws the entity's other parts, such as a name tag, with the original
        // pose.
        super.render(e, yaw, pt, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ArtRocket e) {
        // Required by EntityRenderer; neither the streak nor the item model above reads it.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
