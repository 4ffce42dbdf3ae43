package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.entity.FloatingBlade;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared renderer for floating weapons. The item model is rotated about the
 * entity origin so its long axis lies along the entity axis, and a procedural
 * glow halo with a trailing streak is drawn around it.
 */
public final class SpiritWeaponRenderer<T extends Entity & FloatingBlade> extends EntityRenderer<T> {

    // Item-space frame of the flat item model.
    private static final Vector3f ITEM_AXIS = (new Vector3f(1, 1, 0)).normalize();    // length
    private static final Vector3f ITEM_ACROSS = (new Vector3f(-1, 1, 0)).normalize(); // cross-section width
    private static final Vector3f ITEM_FACE = new Vector3f(0, 0, 1);                  // face normal

    public SpiritWeaponRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    // Hovering weapons must render even if the nominal bounds are off-frustum.
    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        Vec3 a3 = entity.axis();
        // A zero-length axis cannot be normalized, so it falls back to straight up and the weapon
        // stands vertical.
        if (a3.lengthSqr() < 1.0E-6) {
            a3 = new Vec3(0, 1, 0);
        }
        a3 = a3.normalize();
        Vector3f axis = new Vector3f((float) a3.x, (float) a3.y, (float) a3.z);
        boolean spear = entity.item().is(Items.TRIDENT);
        // Flash saturates at 6: a flash of 3 gives 0.5, and 6 or more gives 1.
        float flash = Mth.clamp(entity.flash() / 6.0F, 0f, 1f);
        float time = entity.tickCount + partialTick;

        float scale = entity.scale();

        // True-roll path: map the item's (axis, across, face) basis onto the
        // entity's (axis, across, normal) basis, where the normal is the
        // entity's normal with its axial component removed.
        Quaternionf q;
        if (entity.trueRoll() && entity.normal().lengthSqr() > 1.0E-6) {
            Vec3 bn = entity.normal();
            Vector3f n = new Vector3f((float) bn.x, (float) bn.y, (float) bn.z);
            // Removes the axial part of the normal so it ends up perpendicular to the axis.
            n.sub(new Vector3f(axis).mul(n.dot(axis)));
            // When the normal is parallel to the axis nothing is left after projection, so any
            // perpendicular is used instead.
            if (n.lengthSquared() < 1.0E-6f) {
                n = perpendicular(axis);
            }
            n.normalize();
            // In the item frame, ITEM_AXIS × ITEM_ACROSS = ITEM_FACE. Building e as n × axis gives
            // the target frame the same handedness, so the mapping is a rotation rather than a
            // mirror.
            Vector3f e = new Vector3f(n).cross(axis).normalize();
            Matrix3f from = new Matrix3f().setColumn(0, ITEM_AXIS).setColumn(1, ITEM_ACROSS).setColumn(2, ITEM_FACE);
            Matrix3f to = new Matrix3f().setColumn(0, axis).setColumn(1, e).setColumn(2, n);
            // The from basis is orthonormal, so its transpose is its inverse. to·fromᵀ sends each
            // item basis vector onto its entity counterpart, as setFromNormalized expects.
            q = new Quaternionf().setFromNormalized(to.mul(new Matrix3f(from).transpose()));
        } else {
            // Camera-facing roll: align the item axis, then roll about it so
            // the item's face turns toward the camera.
            Quaternionf align = new Quaternionf().rotationTo(ITEM_AXIS, axis);
            // The item face direction after alignment; the roll is measured from here.
            Vector3f w = new Vector3f(ITEM_FACE).rotate(align);
            Vec3 toCam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                    .subtract(entity.getPosition(partialTick));
            Vector3f cam = new Vector3f((float) toCam.x, (float) toCam.y, (float) toCam.z);
            // Only the camera direction perpendicular to the axis matters, because roll about the
            // axis cannot change the axial part.
            cam.sub(new Vector3f(axis).mul(cam.dot(axis)));
            float roll = 0f;
            // With the camera on the axis line, no direction is left to face, so the roll stays 0.
            if (cam.lengthSquared() > 1.0E-6f) {
                cam.normalize();
                // atan2(sin, cos) gives the signed angle from w to cam about the axis.
                roll = (float) Math.atan2(new Vector3f(w).cross(cam).dot(axis), w.dot(cam));
            }
            // The roll is left-multiplied, so the alignment is applied first.
            q = new Quaternionf().rotationAxis(roll, axis).mul(align);
        }

        // The halo is drawn in the unrotated, unscaled pose, so it is built from the axis vector
        // directly.
        halo(buffers, poseStack, axis, spear, flash, time, scale);

        poseStack.pushPose();
        poseStack.mulPose(q);
        poseStack.scale(scale, scale, scale);
        // 0xF000F0 is full block and sky light, so the weapon ignores the light passed in.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity.item(), ItemDisplayContext.GUI, 0xF000F0,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, entity.level(), entity.getId());
        poseStack.popPose();

        super.render(entity, entityYaw, partialTick, poseStack, buffers, light);
    }

    private static Vector3f perpendicular(Vector3f axis) {
        // The seed avoids being nearly parallel to the axis, which would make the cross product
        // tiny. The result is unnormalized, so callers normalize it.
        Vector3f seed = Math.abs(axis.y) > 0.92f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        return new Vector3f(axis).cross(seed);
    }

    /**
     * Glow halo: two crossed ribbons along the weapon axis forming a bright
     * core, plus a tail streak that fades out behind one end.
     */
    private static void halo(MultiBufferSource buffers, PoseStack poseStack, Vector3f axis, boolean spear,
                             float flash, float time, float scale) {
        Vector3f pa = perpendicular(axis).normalize();
        Vector3f pb = new Vector3f(axis).cross(pa).normalize();
        // Warm gold for the spear, pale blue for the blades.
        int cr = spear ? 0xFF : 0xAA;
        int cg = spear ? 0xE2 : 0xD6;
        int cb = spear ? 0x82 : 0xFF;
        // With scale 1, the half-length is 0.72 at flash 0 and 0.94 at flash 1.
        float len = scale * 0.72f + flash * 0.22f;
        // A ±0.010 shimmer with a period of about 15.7 ticks (2π/0.4).
        float wid = scale * 0.13f + flash * 0.12f + 0.010f * Mth.sin(time * 0.4f);
        // Core alpha runs from 70 at flash 0 to 190 at flash 1.
        int core = (int) (70 + flash * 120);

        VertexConsumer vc = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = poseStack.last().pose();

        // Bright core: four facets from the centre out to the axis ends and
        // the ribbon edges. The outer endpoints are transparent, so the core
        // fades toward its rim.
        Vector3f aEnd = new Vector3f(axis).mul(-len);
        Vector3f bEnd = new Vector3f(axis).mul(len);
        // The two ribbons are perpendicular to each other and to the axis, so the core looks solid
        // from any side.
        for (Vector3f p : new Vector3f[]{pa, pb}) {
            Vector3f off = new Vector3f(p).mul(wid);
            Vector3f plus = new Vector3f(off);
            Vector3f minus = new Vector3f(off).negate();
            tri(vc, m, aEnd, plus, cr, cg, cb, core);
            tri(vc, m, plus, bEnd, cr, cg, cb, core);
            tri(vc, m, bEnd, minus, cr, cg, cb, core);
            tri(vc, m, minus, aEnd, cr, cg, cb, core);
        }

        // Tail receding from one end: ribbon quads that start at the tail
        // alpha and fade to nothing.
        Vector3f tailEnd = new Vector3f(axis).mul(-len - scale * 0.80f - flash * scale * 0.60f);
        int tail = (int) (36 + flash * 90);
        for (Vector3f p : new Vector3f[]{pa, pb}) {
            Vector3f off = new Vector3f(p).mul(wid * 0.5f);
            vc.addVertex(m, aEnd.x - off.x, aEnd.y - off.y, aEnd.z - off.z).setColor(cr, cg, cb, tail);
            vc.addVertex(m, aEnd.x + off.x, aEnd.y + off.y, aEnd.z + off.z).setColor(cr, cg, cb, tail);
            // The far end narrows to 15% of the ribbon width.
            vc.addVertex(m, tailEnd.x + off.x * 0.15f, tailEnd.y + off.y * 0.15f, tailEnd.z + off.z * 0.15f).setColor(cr, cg, cb, 0);
            vc.addVertex(m, tailEnd.x - off.x * 0.15f, tailEnd.y - off.y * 0.15f, tailEnd.z - off.z * 0.15f).setColor(cr, cg, cb, 0);
        }
    }

    /** One core facet from the centre to two transparent rim points. */
    private static void tri(VertexConsumer vc, Matrix4f m, Vector3f p1, Vector3f p2,
                            int r, int g, int b, int alpha) {
        // Four vertices with the centre repeated, so the four-vertex primitive collapses to a
        // triangle.
        vc.addVertex(m, 0, 0, 0).setColor(r, g, b, alpha);
        vc.addVertex(m, p1.x, p1.y, p1.z).setColor(r, g, b, 0);
        vc.addVertex(m, p2.x, p2.y, p2.z).setColor(r, g, b, 0);
        vc.addVertex(m, 0, 0, 0).setColor(r, g, b, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS; // item quads supply their own atlas UVs
    }
}
