package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.SlashWave;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The slash wave: layered crescents of oriented geometry, coloured by the
 * wave's style, with fading copies trailing behind it.
 */
public final class SlashWaveRenderer extends EntityRenderer<SlashWave> {

    /** Plain white texture for the textured blade body. */
    private static final ResourceLocation WHITE =
            HerobrineAscendant.id("textures/effect/white.png");

    /** Crescent tip angle off the heading: a 128° sweep. */
    private static final float HALF_ARC = (float) Math.toRadians(64);
    private static final int SEGMENTS = 22;

    /**
     * Colours are RGB triples in 0..255. dark switches the blade body to the textured pass and the
     * trail cores to the rim colour.
     */
    private record Palette(int[] halo, int[] body, int[] rim, boolean dark) {}

    /** Indexed by SlashWave style ordinal. */
    private static final Palette[] PALETTES = {
            new Palette(new int[]{130, 190, 255}, new int[]{215, 235, 255}, new int[]{255, 255, 255}, false),
            new Palette(new int[]{40, 120, 255}, new int[]{110, 200, 255}, new int[]{235, 252, 255}, false),
            new Palette(new int[]{255, 190, 30}, new int[]{255, 240, 130}, new int[]{255, 255, 255}, false),
            new Palette(new int[]{255, 80, 10}, new int[]{255, 165, 50}, new int[]{255, 245, 200}, false),
            new Palette(new int[]{255, 30, 70}, new int[]{12, 0, 20}, new int[]{255, 170, 190}, true),
            new Palette(new int[]{120, 255, 190}, new int[]{210, 255, 235}, new int[]{255, 255, 255}, false),
            new Palette(new int[]{255, 40, 20}, new int[]{255, 120, 60}, new int[]{255, 240, 220}, false)
    };

    public SlashWaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0; // no shadow
    }

    @Override // distance check only, the frustum is ignored
    public boolean shouldRender(SlashWave wave, Frustum f, double x, double y, double z) {
        return wave.distanceToSqr(x, y, z) < 160.0D * 160.0D;
    }

    @Override
    public void render(SlashWave wave, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float age = wave.tickCount + partial;
        float grow = Mth.clamp(age / 2.5f, 0f, 1f);              // grows to full size over 2.5 ticks
        // Fades over the last 3 ticks of life; at or past life nothing is drawn.
        float fade = Mth.clamp((wave.life() - age) / 3f, 0f, 1f);
        if (fade <= 0f) return;
        // Starts at half size and reaches full size at 2.5 ticks.
        float size = wave.size() * (0.5f + 0.5f * grow);

        Vec3 hv = wave.heading(), pv = wave.plane();
        Vector3f h = new Vector3f((float) hv.x, (float) hv.y, (float) hv.z);
        Vector3f p = new Vector3f((float) pv.x, (float) pv.y, (float) pv.z);
        // Perpendicular to both heading and plane, giving the plane of the fainter cross copy.
        Vector3f side = new Vector3f(h).cross(p).normalize();
        // The style ordinal indexes PALETTES directly, so each style needs an entry at the same
        // position.
        Palette pal = PALETTES[wave.style().ordinal()];
        Matrix4f m = pose.last().pose();
        // Trail spacing follows speed: at 2 blocks per tick the copies sit 1.1 apart.
        float trail = (float) wave.getDeltaMovement().length() * 0.55f;
        float thick = size * 0.17f;

        // trails back as old crescents, each thinner and dimmer
        for (int i = 4; i >= 1; i--) {
            float a = fade * 0.5f / i;
            crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, p,
                    size * (1f - 0.05f * i), thick * (1f - 0.16f * i), 0f, i * trail,
                    pal.halo, (int) (150 * a), 0);
            crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, p,
                    size * (1f - 0.05f * i), thick * (1f - 0.16f * i) * 0.6f, 0f, i * trail,
                    pal.dark ? pal.rim : pal.body, (int) (170 * a), 0);
        }
        // 1. outer halo, plus a fainter copy in the perpendicular plane
        crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, side,
                size * 0.8f, thick * 0.8f, 0f, 0f, pal.halo, (int) (70 * fade), 0);
        crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, p,
                size, thick, 0f, 0f, pal.halo, (int) (190 * fade), 0);
        // 2. blade body: textured for dark palettes, additive glow otherwise
        if (pal.dark) {
            crescent(buffers.getBuffer(ArtRenderTypes.paint(WHITE)), true, m, h, p,
                    size, thick * 0.62f, 0f, 0f, pal.body, (int) (240 * fade), (int) (110 * fade));
        } else {
            crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, p,
                    size, thick * 0.62f, 0f, 0f, pal.body, (int) (235 * fade), (int) (60 * fade));
        }
        // 3. thin bright rim, shifted outward along the radial
        crescent(buffers.getBuffer(ArtRenderTypes.GLOW), false, m, h, p,
                size, thick * 0.22f, 0.75f, 0f, pal.rim, (int) (255 * fade), 0);
    }

    /**
     * One crescent spanning {@code size} across its tips, pushed back along
     * the heading by {@code backset}. It is drawn as two strips, with
     * {@code centerA} alpha on the centre line and {@code outerA} at the edges.
     */
    private static void crescent(VertexConsumer out, boolean textured, Matrix4f m,
                                 Vector3f h, Vector3f plane, float size, float thick,
                                 float bulge, float backset, int[] rgb,
                                 int centerA, int outerA) {
        // Nothing is drawn when both alphas are zero or the strip has no width.
        if ((centerA <= 0 && outerA <= 0) || thick <= 0f) return;
        // Arc radius chosen so the tips lie size apart: 2 * radius * sin 64° = size. For example,
        // size 4 gives about 2.23.
        float radius = size * 0.5f / Mth.sin(HALF_ARC);
        float apexD = Mth.cos(HALF_ARC);
        Vector3f[] middle = new Vector3f[SEGMENTS + 1];
        Vector3f[] outer = new Vector3f[SEGMENTS + 1];
        Vector3f[] inner = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float u = -1f + 2f * i / SEGMENTS;
            float theta = u * HALF_ARC;
            // width tapers to zero at the tips
            float env = thick * (float) Math.pow(Math.max(0.0, 1.0 - Math.pow(Math.abs(u), 2.2)), 0.75);
            Vector3f radial = new Vector3f(h).mul(Mth.cos(theta)).fma(Mth.sin(theta), plane);
            // Subtracting apexD puts the tips on the entity's plane and the middle about 0.56 of
            // radius ahead, so the crescent leads with its centre.
            Vector3f c = new Vector3f(h).mul(radius * (Mth.cos(theta) - apexD) - backset)
                    .fma(radius * Mth.sin(theta), plane)
                    .fma(bulge * env * 0.5f, radial);
            middle[i] = c;
            outer[i] = new Vector3f(c).fma(env * 0.5f, radial);
            inner[i] = new Vector3f(c).fma(-env * 0.5f, radial);
        }
        for (int i = 0; i < SEGMENTS; i++) {
            // outer half of the strip
            quad(out, textured, m, outer[i], middle[i], middle[i + 1], outer[i + 1], rgb, outerA, centerA, centerA, outerA);
            // inner half of the strip
            quad(out, textured, m, middle[i], inner[i], inner[i + 1], middle[i + 1], rgb, centerA, outerA, outerA, centerA);
        }
    }

    private static void quad(VertexConsumer out, boolean textured, Matrix4f m,
                             Vector3f v1, Vector3f v2, Vector3f v3, Vector3f v4,
                             int[] rgb, int a1, int a2, int a3, int a4) {
        vertex(out, textured, m, v1, rgb, a1);
        vertex(out, textured, m, v2, rgb, a2);
        vertex(out, textured, m, v3, rgb, a3);
        vertex(out, textured, m, v4, rgb, a4);
    }

    private static void vertex(VertexConsumer out, boolean textured, Matrix4f m,
                               Vector3f v, int[] rgb, int alpha) {
        VertexConsumer vc = out.addVertex(m, v.x, v.y, v.z)
                .setColor(rgb[0], rgb[1], rgb[2], Mth.clamp(alpha, 0, 255));
        // Textured vertices sample the middle of the white texture at full-bright light. Glow
        // vertices carry only position and colour.
        if (textured) vc.setUv(0.5f, 0.5f).setLight(0xF000F0);
    }

    @Override
    public ResourceLocation getTextureLocation(SlashWave wave) {
        return WHITE;
    }
}
