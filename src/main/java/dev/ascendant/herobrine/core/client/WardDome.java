/*
 * Builds a textured sphere, or only its upper half, around a world-space centre, emitting every
 * patch twice with opposite winding. draw steps through latitude rings and longitude segments;
 * point places each patch corner on the sphere; quad sends the four corners with the patch's UV
 * rectangle; vertex maps each world point through worldToModel and then the pose matrix. Texture U
 * is shifted by spin, so a caller that changes spin between frames slides the texture around the
 * dome.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.HerobrineAscendant;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared ward dome mesh: emits a 12×28 textured UV sphere (or its upper
 * half) around a world-space centre.
 */
public final class WardDome {
    private WardDome() {}

    public static final ResourceLocation TEXTURE = HerobrineAscendant.id("textures/effect/sovereign_ward.png");

    private static final int RINGS = 12;
    private static final int SEGMENTS = 28;

    /**
     * Draw the dome. {@code worldToModel} maps the world-space points into the
     * space of the pose's matrix; {@code upper} renders only the dome above
     * the equator. Nothing is drawn when the brightness or radius is not
     * positive.
     */
    public static void draw(MultiBufferSource buffers, PoseStack.Pose pose, Matrix4f worldToModel,
                            Vector3f centre, float radius, float alpha, float spin, boolean upper) {
        // Alpha above 1 is capped at 255, and the cast truncates: 0.5 gives 127, while 0.003 gives
        // 0 and draws nothing.
        int a = (int) (255 * Math.min(1F, alpha));
        if (a <= 0 || radius <= 0F) {
            return;
        }
        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(TEXTURE));
        // Latitudes are in multiples of pi: the full sphere runs from -0.5 (bottom pole) to 0.5
        // (top pole), and the upper half starts at the equator.
        float latMin = upper ? 0F : -0.5F;
        for (int ring = 0; ring < RINGS; ring++) {
            // Full sphere, ring 6: lat0 = pi * (-0.5 + 1 * 6 / 12) = 0, the equator; upper, ring
            // 11: lat1 = pi * 0.5, the pole.
            float lat0 = (float) Math.PI * (latMin + (0.5F - latMin) * ring / RINGS);
            float lat1 = (float) Math.PI * (latMin + (0.5F - latMin) * (ring + 1) / RINGS);
            for (int seg = 0; seg < SEGMENTS; seg++) {
                float lon0 = (float) Math.PI * 2F * seg / SEGMENTS;
                float lon1 = (float) Math.PI * 2F * (seg + 1) / SEGMENTS;
                Vector3f v00 = point(centre, radius, lat0, lon0);
                Vector3f v01 = point(centre, radius, lat0, lon1);
                Vector3f v11 = point(centre, radius, lat1, lon1);
                Vector3f v10 = point(centre, radius, lat1, lon0);
                // The same spin offset is added to both U edges, so every patch keeps its width of
                // 1/28.
                float u0 = seg / (float) SEGMENTS + spin;
                float u1 = (seg + 1) / (float) SEGMENTS + spin;
                // V falls from 1 at the lowest ring; the upper half uses only half the range, so
                // ring 11 ends at 1 - 12/12 * 0.5 = 0.5.
                float v0 = 1F - ring / (float) RINGS * (upper ? 0.5F : 1F);
                float v1 = 1F - (ring + 1) / (float) RINGS * (upper ? 0.5F : 1F);
                quad(vc, pose, worldToModel, v00, v01, v11, v10, u0, u1, v0, v1, a);
                // Reversed winding so the dome is also visible from inside.
                quad(vc, pose, worldToModel, v10, v11, v01, v00, u0, u1, v1, v0, a);
            }
        }
    }

    private static Vector3f point(Vector3f centre, float radius, float lat, float lon) {
        // cos(lat) is the horizontal circle's radius at this height and sin(lat) the height, so y
        // is the dome's up axis.
        float ring = (float) Math.cos(lat);
        return new Vector3f(centre).add(radius * ring * (float) Math.cos(lon),
                radius * (float) Math.sin(lat), radius * ring * (float) Math.sin(lon));
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Matrix4f worldToModel,
                             Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float u0, float u1, float v0, float v1, int brightness) {
        vertex(vc, pose, worldToModel, a, u0, v0, brightness);
        vertex(vc, pose, worldToModel, b, u1, v0, brightness);
        vertex(vc, pose, worldToModel, c, u1, v1, brightness);
        vertex(vc, pose, worldToModel, d, u0, v1, brightness);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Matrix4f worldToModel,
                               Vector3f world, float u, float v, int brightness) {
        // JOML transforms in place, so the copy keeps the shared corner vectors unchanged.
        Vector3f local = worldToModel.transformPosition(new Vector3f(world));
        // Fading is carried in the grey RGB value, while alpha stays 0xFF.
        vc.addVertex(pose.pose(), local.x, local.y, local.z)
                .setColor(brightness, brightness, brightness, 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0F, 1F, 0F);
    }
}
