package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.entity.LightBeam;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the light beam.
 *
 * <p>The column is built from a handful of nested translucent layers: a halo, a
 * brighter core and a hot near-white spine, each a faceted prism that tapers and
 * fades along the axis. A few slowly turning ribbons coil around it, and a flare of
 * discs sits at its origin. Everything uses {@link ArtRenderTypes#GLOW}.
 */
public final class LightBeamRenderer extends EntityRenderer<LightBeam> {

    /** Facets around the tube. */
    private static final int SIDES = 12;

    /** One shell of the column: its radius, colour and opacity. */
    private record Layer(float radius, int r, int g, int b, int alpha) {
    }

    public LightBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The beam casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(LightBeam beam, Frustum frustum, double camX, double camY, double camZ) {
        // Accept the beam whenever its near or far end is within range of the camera.
        Vec3 far = beam.position().add(beam.axis().scale(beam.length()));
        // Distances are compared squared, so 240 blocks becomes 57600 and no square root is
        // needed.
        float maxSq = 240.0F * 240.0F;
        return beam.distanceToSqr(camX, camY, camZ) < maxSq
                || far.distanceToSqr(camX, camY, camZ) < maxSq;
    }

    @Override
    public void render(LightBeam beam, float yaw, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int packedLight) {
        float length = beam.length();
        // Beams shorter than half a block are skipped entirely.
        if (length < 0.5F) {
            return;
        }
        // Age in ticks plus the partial tick, so the fade, bloom and pulse move
        // smoothly between ticks.
        float age = beam.tickCount + partialTick;
        float life = beam.life();
        // Full strength until the last 5 ticks of life, then linear to 0. For example, life 40 at
        // age 37.5 gives 0.5.
        float fade = Mth.clamp((life - age) / 5.0F, 0.0F, 1.0F);
        // Reaches 1 after 1.2 ticks. The reach ease and the width swell both read it.
        float bloom = Mth.clamp(age / 1.2F, 0.0F, 1.0F);
        // Once age passes life, nothing is drawn at all.
        if (fade <= 0.0F) {
            return;
        }

        // The column shoots out of the caster and eases to its full reach.
        float reach = length * (1.0F - (1.0F - bloom) * (1.0F - bloom));

        // An orthonormal frame built around the axis so every effect can ride it.
        Vec3 axis = beam.axis();
        Vector3f d = new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);
        // Crossing with world up would nearly vanish for a near-vertical axis, so x is used once
        // |d.y| exceeds 0.95. Side is then perpendicular to d.
        Vector3f side = new Vector3f(d).cross(Math.abs(d.y) > 0.95F
                ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        // Side2 completes the frame perpendicular to both d and side, so (side, side2) spans each
        // ring around the axis.
        Vector3f side2 = new Vector3f(d).cross(side).normalize();

        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        Matrix4f m = poses.last().pose();

        // Width follows the beam's radius and widens as it opens, with a slight pulse on top.
        float swell = beam.radius() / 2.2F * (0.85F + 0.15F * bloom);
        // A ±5% pulse with a period of 2π/2.1, about 3 ticks.
        float pulse = 1.0F + 0.05F * Mth.sin(age * 2.1F);

        // Outer to inner: halo, core, hot spine.
        Layer[] layers = {
                new Layer(2.35F * swell * pulse, 255, 190, 80, 34),
                new Layer(1.55F * swell * pulse, 255, 214, 120, 64),
                new Layer(0.95F * swell * pulse, 255, 238, 190, 120),
                new Layer(0.42F * swell * pulse, 255, 252, 240, 235)
        };
        // Drawn outer to inner with alpha scaled by fade. Layer alphas stay under 255, so the cast
        // never overflows.
        for (Layer l : layers) {
            prism(out, m, d, side, side2, reach, l.radius, l.r, l.g, l.b,
                    (int) (l.alpha * fade), 0.0F);
        }

        // Five slowly turning ribbons of light coiling the column.
        for (int r = 0; r < 5; r++) {
            // 1.2566371 is 2π/5, which spaces the five ribbons evenly around the column.
            float phase = age * 0.35F + r * 1.2566371F;
            ribbon(out, m, d, side, side2, reach, 1.15F * swell, phase, (int) (150 * fade));
        }

        // A flare at the beam's origin that shrinks over the first ticks.
        float collar = (1.7F + 0.5F * Mth.sin(age * 2.7F)) * swell * Mth.clamp(1.4F - age / 9.0F, 0.45F, 1.4F);
        // Three discs in mutually perpendicular planes. The first faces along the axis, and the
        // other two contain it.
        disc(out, m, side, side2, collar, fade);
        disc(out, m, d, side, collar * 0.8F, fade);
        disc(out, m, d, side2, collar * 0.8F, fade);

        super.render(beam, yaw, partialTick, poses, buffers, packedLight);
    }

    /**
     * A tapered quad prism from the origin to {@code reach} along {@code d}, faceted
     * around the axis. Brightest at the caster, fading to the point.
     */
    private static void prism(VertexConsumer out, Matrix4f m, Vector3f d, Vector3f a, Vector3f b,
                              float reach, float radius, int r, int g, int blue, int alpha, float twist) {
        // At least 4 slices, about one per 3 blocks; reach 30 gives 10. Radius tapers to 60% and
        // alpha to 22% at the far end.
        int slices = Math.max(4, (int) (reach / 3.0F));
        for (int s = 0; s < slices; s++) {
            float t0 = s / (float) slices;
            float t1 = (s + 1) / (float) slices;
            float z0 = reach * t0;
            float z1 = reach * t1;
            float r0 = radius * (1.0F - 0.4F * t0);
            float r1 = radius * (1.0F - 0.4F * t1);
            int a0 = (int) (alpha * (1.0F - 0.78F * t0));
            int a1 = (int) (alpha * (1.0F - 0.78F * t1));
            for (int i = 0; i < SIDES; i++) {
                // The only call passes twist 0, so facets start on the side vector.
                float ang0 = (float) (2.0 * Math.PI * i / SIDES) + twist;
                float ang1 = (float) (2.0 * Math.PI * (i + 1) / SIDES) + twist;
                vertex(out, m, d, a, b, z0, r0, ang0, r, g, blue, a0);
                vertex(out, m, d, a, b, z0, r0, ang1, r, g, blue, a0);
                vertex(out, m, d, a, b, z1, r1, ang1, r, g, blue, a1);
                vertex(out, m, d, a, b, z1, r1, ang0, r, g, blue, a1);
            }
        }
    }

    /** A thin fin that winds around the column and fades out toward the point. */
    private static void ribbon(VertexConsumer out, Matrix4f m, Vector3f d, Vector3f a, Vector3f b,
                               float reach, float radius, float phase, int alpha) {
        // Ribbons are sliced finer, one per 1.5 blocks with at least 8. A twist of 6.5 rad is just
        // over one turn over the whole reach, whatever the length.
        int slices = Math.max(8, (int) (reach / 1.5F));
        float twist = 6.5F;
        for (int s = 0; s < slices; s++) {
            float t0 = s / (float) slices;
            float t1 = (s + 1) / (float) slices;
            float a0 = phase + t0 * twist;
            float a1 = phase + t1 * twist;
            float halfWidth = 0.1F;
            float r0 = radius * (1.0F - 0.4F * t0);
            float r1 = radius * (1.0F - 0.4F * t1);
            int c0 = (int) (alpha * (1.0F - 0.8F * t0));
            int c1 = (int) (alpha * (1.0F - 0.8F * t1));
            // A radial fin 0.2 wide (r ± halfWidth) that tapers like the prism and fades to 20%.
            vertex(out, m, d, a, b, reach * t0, r0 - halfWidth, a0, 255, 250, 225, c0);
            vertex(out, m, d, a, b, reach * t0, r0 + halfWidth, a0, 255, 250, 225, c0);
            vertex(out, m, d, a, b, reach * t1, r1 + halfWidth, a1, 255, 250, 225, c1);
            vertex(out, m, d, a, b, reach * t1, r1 - halfWidth, a1, 255, 250, 225, c1);
        }
    }

    /** A flat glowing disc centred on the origin, fading to its rim. */
    private static void disc(VertexConsumer out, Matrix4f m, Vector3f p, Vector3f q, float radius, float fade) {
        int steps = 16;
        for (int i = 0; i < steps; i++) {
            float ang0 = (float) (2.0 * Math.PI * i / steps);
            float ang1 = (float) (2.0 * Math.PI * (i + 1) / steps);
            // Four vertices per wedge with the centre repeated, so each quad collapses to a
            // triangle. Rim alpha is 0, so the disc fades outward.
            out.addVertex(m, 0.0F, 0.0F, 0.0F)
                    .setColor(255, 250, 225, (int) (190 * fade));
            out.addVertex(m, p.x * Mth.cos(ang0) * radius + q.x * Mth.sin(ang0) * radius,
                            p.y * Mth.cos(ang0) * radius + q.y * Mth.sin(ang0) * radius,
                            p.z * Mth.cos(ang0) * radius + q.z * Mth.sin(ang0) * radius)
                    .setColor(255, 214, 120, 0);
            out.addVertex(m, p.x * Mth.cos(ang1) * radius + q.x * Mth.sin(ang1) * radius,
                            p.y * Mth.cos(ang1) * radius + q.y * Mth.sin(ang1) * radius,
                            p.z * Mth.cos(ang1) * radius + q.z * Mth.sin(ang1) * radius)
                    .setColor(255, 214, 120, 0);
            out.addVertex(m, 0.0F, 0.0F, 0.0F)
                    .setColor(255, 250, 225, (int) (190 * fade));
        }
    }

    /** One vertex on a ring at {@code z} along the axis, offset by angle. */
    private static void vertex(VertexConsumer out, Matrix4f m, Vector3f d, Vector3f a, Vector3f b,
                               float z, float radius, float angle, int r, int g, int blue, int alpha) {
        float cos = Mth.cos(angle) * radius;
        float sin = Mth.sin(angle) * radius;
        // Alpha is clamped to 0–255 here, so callers may pass any int.
        out.addVertex(m, d.x * z + a.x * cos + b.x * sin,
                        d.y * z + a.y * cos + b.y * sin,
                        d.z * z + a.z * cos + b.z * sin)
                .setColor(r, g, blue, Mth.clamp(alpha, 0, 255));
    }

    @Override
    public ResourceLocation getTextureLocation(LightBeam beam) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
