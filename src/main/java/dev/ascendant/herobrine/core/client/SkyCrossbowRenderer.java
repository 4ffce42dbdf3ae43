/*
 * Draws the sky crossbow entity each frame from its arrive, fade and flash counters and its axis.
 * render turns those counters into fade-in, fade-out and pulse factors, then bobs the pose. It
 * draws the rings and the glow disc in that bobbed but unrotated space, then aims, rolls and
 * scales the pose for the item. ring and glow both write into the GLOW buffer, ring through point
 * for each vertex. The loaded crossbow stack is built once and shared by every entity this
 * renderer draws.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.entity.SkyCrossbow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A large loaded crossbow floating in the sky, aimed along its axis and
 * rolled toward the camera, with two counter-rotating gold rings around
 * the axis and a camera-facing gold bloom behind it. It fades in after
 * arriving and fades out once its fade counter starts. The crossbow is
 * the vanilla item rendered with the GUI display transform; the rings and
 * bloom are additive, untextured geometry.
 */
public final class SkyCrossbowRenderer extends EntityRenderer<SkyCrossbow> {

    /** Model-space shaft axis of the crossbow display (along its rails). */
    private static final Vector3f ITEM_AXIS = new Vector3f(1, 1, 0).normalize();
    /** The loaded crossbow stack, built lazily once. */
    private static ItemStack loaded;

    public SkyCrossbowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0; // no shadow
    }

    @Override // distance check only, the frustum is ignored
    public boolean shouldRender(SkyCrossbow mark, Frustum f, double x, double y, double z) {
        // The limit is 160 blocks, compared squared (25600) against the position passed in.
        return mark.distanceToSqr(x, y, z) < 160.0D * 160.0D;
    }

    private static ItemStack loaded() {
        if (loaded == null) {
            loaded = new ItemStack(Items.CROSSBOW);
            // The firework rocket as the charged projectile makes the vanilla crossbow model draw
            // in its loaded form.
            loaded.set(DataComponents.CHARGED_PROJECTILES,
                    ChargedProjectiles.of(new ItemStack(Items.FIREWORK_ROCKET)));
        }
        return loaded;
    }

    @Override
    public void render(SkyCrossbow mark, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float life = mark.tickCount + partial;
        // Ticks since arrival, with partial-tick smoothing; before arrive() nothing is drawn.
        float manifest = life - mark.arrive();
        if (manifest < 0f) return;

        // fade in over 8 ticks; fade out over 12 ticks once fading starts
        float fadeIn = Mth.clamp(manifest / 8f, 0f, 1f);
        // For example, fade() 6 at partial 0 gives 1 - 6/12 = 0.5.
        float fadeOut = mark.fade() > 0
                ? 1f - Mth.clamp((mark.fade() + partial) / 12f, 0f, 1f) : 1f;
        // Alpha starts at 0.4 on arrival and reaches 1 after 8 ticks; manifest 4 gives 0.7, so
        // scale 1.47.
        float alpha = (0.4f + 0.6f * fadeIn) * fadeOut;
        float scale = 2.1f * alpha;
        // Since alpha is at least 0.4 * fadeOut, this cutoff is only reached near the end of the
        // fade-out, when fadeOut drops below about 0.024.
        if (scale <= 0.02f) return;

        // flash() 3 gives pulse 0.5; the pulse brightens and enlarges both the rings and the
        // bloom.
        float pulse = Mth.clamp(mark.flash() / 6f, 0f, 1f);
        Vec3 raw = mark.axis();
        // A near-zero axis would normalize to NaN, so straight down is used instead.
        if (raw.lengthSqr() < 1.0e-6) raw = new Vec3(0, -1, 0);
        Vec3 axis = raw.normalize();
        Vector3f shaft = new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);

        // The rings and glow are drawn after the bob but before the aim and scale, so they stay in
        // entity space; the glow applies scale itself.
        pose.pushPose();
        // slow vertical bob
        pose.translate(0f, 0.14f * Mth.sin(life * 0.11f + mark.getId()), 0f);

        ring(buffers, pose, shaft, manifest, pulse, fadeOut, mark.getId());
        glow(buffers, pose, scale, pulse, fadeOut, manifest);

        // aim the crossbow along the axis, then roll its face toward the camera
        Quaternionf aim = new Quaternionf().rotationTo(ITEM_AXIS, shaft);
        // Model +Z after aiming: the crossbow face that the roll turns toward the camera.
        Vector3f belly = new Vector3f(0f, 0f, 1f).rotate(aim);
        Vec3 side = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(mark.getPosition(partial));
        Vector3f toSide = new Vector3f((float) side.x, (float) side.y, (float) side.z);
        // Removes the part of the camera direction along the shaft, leaving its direction around
        // the shaft.
        toSide.sub(new Vector3f(shaft).mul(toSide.dot(shaft)));
        float roll = 0f;
        // If the camera sits on the shaft line, there is no direction to roll toward and roll
        // stays 0.
        if (toSide.lengthSquared() > 1.0e-6f) {
            toSide.normalize();
            // Signed angle from belly to toSide about the shaft; for example, perpendicular
            // vectors with their cross along the shaft give pi/2.
            roll = (float) Math.atan2(new Vector3f(belly).cross(toSide).dot(shaft), belly.dot(toSide));
        }
        // The product applies aim first, then the roll about the shaft.
        pose.mulPose(new Quaternionf().rotationAxis(roll, shaft).mul(aim));
        pose.scale(scale, scale, scale);

        // 0xF000F0 draws the item at full brightness, whatever light level is passed in.
        Minecraft.getInstance().getItemRenderer().renderStatic(loaded(),
                ItemDisplayContext.GUI, 0xF000F0, OverlayTexture.NO_OVERLAY,
                pose, buffers, mark.level(), mark.getId());
        pose.popPose();
        // Runs after popPose, so the base renderer sees the pose without bob, aim or scale.
        super.render(mark, yaw, partial, pose, buffers, light);
    }

    /** The gold rings: an outer ring and a thinner inner one turning the other way. */
    private static void ring(MultiBufferSource buffers, PoseStack pose, Vector3f axis,
                             float manifest, float pulse, float fadeOut, int seed) {
        // The rings grow to full over 5 ticks; from tick 14 on, grow is held at 1.
        float grow = manifest < 14f ? Mth.clamp(manifest / 5f, 0f, 1f) : 1f;
        // gather is 0 until manifest 8 and 1 from manifest 14.
        float gather = Mth.clamp((manifest - 8f) / 6f, 0f, 1f); // dims and widens the rings
        // At manifest 11, grow 1 and gather 0.5 give open = 1 - 0.325 = 0.675.
        float open = grow * (1f - 0.65f * gather);
        // A flash can keep the rings bright even after they have gathered.
        float alpha = Math.max(open, pulse) * fadeOut;
        if (alpha <= 0.02f) return;

        // Picks a helper vector that is not close to parallel with the axis, so the cross products
        // below stay well defined.
        Vector3f cross = Math.abs(axis.y) > 0.92f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f basisU = new Vector3f(axis).cross(cross).normalize();
        Vector3f basisV = new Vector3f(axis).cross(basisU).normalize();
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = pose.last().pose();
        // The centre sits 0.75 back along the shaft.
        Vector3f c = new Vector3f(axis).mul(-0.75f); // on the shaft
        int segs = 32;

        for (int pass = 0; pass < 2; pass++) {
            // The outer radius is 1.05 and the inner 0.77, widened by up to 30% as open falls;
            // open 0.675 gives an outer radius of about 1.15.
            float radius = (1.05f - pass * 0.28f) * (1f + (1f - open) * 0.3f);
            float halfTube = pass == 0 ? 0.08f : 0.045f;
            int oA = (int) (alpha * (pass == 0 ? 210 : 130));
            for (int i = 0; i < segs; i++) {
                // The entity id sets the starting phase; the rings turn 0.05 radians per tick, in
                // opposite directions on the two passes.
                double a0 = (Math.PI * 2 * i / segs) + (seed + manifest * 0.05) * (pass == 0 ? 1 : -1);
                double a1 = (Math.PI * 2 * (i + 1) / segs) + (seed + manifest * 0.05) * (pass == 0 ? 1 : -1);
                // Each segment emits the inner and outer edge at a0, then the outer and inner edge
                // at a1.
                point(out, m, c, basisU, basisV, radius - halfTube, a0, oA);
                point(out, m, c, basisU, basisV, radius + halfTube, a0, oA);
                point(out, m, c, basisU, basisV, radius + halfTube, a1, oA);
                point(out, m, c, basisU, basisV, radius - halfTube, a1, oA);
            }
        }
    }

    /** The camera-facing glow disc at the mark's centre, fading to transparent at its edge. */
    private static void glow(MultiBufferSource buffers, PoseStack pose, float scale,
                             float pulse, float fadeOut, float manifest) {
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = pose.last().pose();
        Minecraft mc = Minecraft.getInstance();
        // The camera rotation maps the disc axes rx and ry into a plane that faces the viewer.
        Quaternionf face = new Quaternionf(mc.gameRenderer.getMainCamera().rotation());
        float s = scale * (0.55f + pulse * 0.35f);
        // At full fade-in with no pulse this is 70, rising to 210 at full pulse; the clamp ramps
        // it in over the first 6 ticks.
        int coreA = (int) ((70 + pulse * 140) * fadeOut * Mth.clamp(manifest / 6f, 0f, 1f));
        Vector3f rx = new Vector3f(1, 0, 0).rotate(face).mul(s);
        Vector3f ry = new Vector3f(0, 1, 0).rotate(face).mul(s);
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            // Repeating the centre as the fourth vertex makes each four-vertex group one wedge,
            // opaque toward the centre and transparent at the rim.
            out.addVertex(m, 0, 0, 0).setColor(255, 214, 120, coreA);
            out.addVertex(m,
                    (float) (rx.x * Math.cos(a0) + ry.x * Math.sin(a0)),
                    (float) (rx.y * Math.cos(a0) + ry.y * Math.sin(a0)),
                    (float) (rx.z * Math.cos(a0) + ry.z * Math.sin(a0)))
                    .setColor(255, 190, 80, 0);
            out.addVertex(m,
                    (float) (rx.x * Math.cos(a1) + ry.x * Math.sin(a1)),
                    (float) (rx.y * Math.cos(a1) + ry.y * Math.sin(a1)),
                    (float) (rx.z * Math.cos(a1) + ry.z * Math.sin(a1)))
                    .setColor(255, 190, 80, 0);
            out.addVertex(m, 0, 0, 0).setColor(255, 214, 120, coreA);
        }
    }

    /**
     * Places the point at c + r(cos(angle)·u + sin(angle)·v), transformed by m.
     */
    private static void point(VertexConsumer out, Matrix4f m, Vector3f c, Vector3f u, Vector3f v,
                              float r, double angle, int alpha) {
        float ca = (float) Math.cos(angle) * r, sa = (float) Math.sin(angle) * r;
        out.addVertex(m, c.x + u.x * ca + v.x * sa, c.y + u.y * ca + v.y * sa,
                        c.z + u.z * ca + v.z * sa)
                .setColor(255, 226, 120, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(SkyCrossbow mark) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
