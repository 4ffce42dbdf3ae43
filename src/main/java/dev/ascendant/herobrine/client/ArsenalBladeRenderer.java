/*
 * Draws a flying blade entity by rendering its item rotated so the blade points along its flight
 * direction, with a fading ribbon trail and, around gate use, a glowing triple ring. Per-blade
 * render memory lives in a WeakHashMap keyed by the entity. render() creates that memory on first
 * draw and drops it when the blade is held, stored or invisible. Each frame it advances timing and
 * roll, then calls gate() and trace() before drawing the item. Those methods emit quads through
 * TipTrace.TYPE via gateVertex() and vertex(), using positions taken as offsets from the blade's
 * current interpolated position.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ascendant.herobrine.entity.ArsenalBlade;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ArsenalBladeRenderer extends EntityRenderer<ArsenalBlade> {
    /**
     * Direction treated as the blade's length in the item's local space; rotationTo maps it onto
     * the flight vector and the roll spins around it.
     */
    private static final Vector3f BLADE_AXIS =
            new Vector3f(1.0F, 1.0F, 0.0F).normalize();
    private static final float SCALE = 1.15F;
    /**
     * Age limit in ticks for trail points; older points are dropped, and a point's alpha reaches
     * zero at this age.
     */
    private static final float TRACE_LIFE = 1.4F;
    /**
     * Removing an entry resets roll, trail and gate state, so a blade that is shown again starts
     * fresh.
     */
    private final Map<ArsenalBlade, Motion> motion = new WeakHashMap<>();

    ArsenalBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ArsenalBlade blade, float yaw, float partial,
                       PoseStack pose, MultiBufferSource source, int light) {
        ArsenalBlade.State state = blade.getBladeState();
        if (state == ArsenalBlade.State.HELD
                || state == ArsenalBlade.State.STORED || blade.isInvisible()) {
            motion.remove(blade);
            return;
        }
        boolean planted = state == ArsenalBlade.State.PLANTED;
        Vec3 flight = blade.getFlightDirection(partial);
        // A near-zero direction cannot be normalized usefully, so planted blades point straight
        // down and all others point along +Z.
        if (flight.lengthSqr() < 1.0e-8D) {
            flight = planted ? new Vec3(0.0D, -1.0D, 0.0D)
                    : new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 axis = flight.normalize();
        float tick = blade.tickCount + partial;
        Motion memory = motion.computeIfAbsent(blade, key -> new Motion(key.getBladeIndex()));
        // A tick of -1 marks the first frame, which gives zero elapsed time; clamping to 0..1.5
        // stops a backward step or long gap from jumping the roll, e.g. 10.2 to 10.7 gives 0.5.
        float elapsed = memory.tick < 0.0F
                ? 0.0F : Mth.clamp(tick - memory.tick, 0.0F, 1.5F);
        // Spin only while moving freely, slower in orbit: 0.5 elapsed ticks adds 0.06 rad in orbit
        // and 0.125 rad otherwise.
        if (!planted && !blade.isGate()) {
            memory.roll += elapsed * (state == ArsenalBlade.State.ORBIT ? 0.12F : 0.25F);
        }
        memory.tick = tick;
        Vec3 position = blade.getPosition(partial);
        // Refreshed every frame while the blade is a gate, so the ring is anchored where the gate
        // last was and keeps drawing for 6 ticks after it ends.
        if (blade.isGate()) {
            memory.gateOrigin = blade.getGateCenter(partial);
            memory.gateNormal = axis;
            memory.gateAt = tick;
        }
        // Strength falls linearly with age, e.g. 3 ticks after the last gate frame gives 0.5;
        // subtracting the position keeps the ring fixed in the world while the blade moves.
        if (memory.gateOrigin != null && tick - memory.gateAt < 6.0F) {
            gate(memory.gateOrigin.subtract(position), memory.gateNormal,
                    1.0F - (tick - memory.gateAt) / 6.0F, tick, pose, source);
        }
        // Dropping the trail here stops a stale ribbon from linking the old spot to wherever the
        // blade flies next.
        if (planted || blade.isGate()) memory.points.clear();
        else trace(memory, position, tick, pose, source);
        // Order matters: align to the flight axis, roll around the blade's own axis, then scale
        // and shift the model so it sits around the entity origin.
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationTo(BLADE_AXIS, new Vector3f(
                (float) axis.x, (float) axis.y, (float) axis.z)));
        pose.mulPose(new Quaternionf().rotationAxis(memory.roll, BLADE_AXIS));
        pose.scale(SCALE, SCALE, SCALE);
        pose.translate(-0.45F, -0.45F, 0.0F);
        // Flying blades render fully bright; only a planted blade takes the world light value.
        Minecraft.getInstance().getItemRenderer().renderStatic(blade.getItem(),
                ItemDisplayContext.NONE, planted ? light : LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, pose, source, blade.level(), blade.getId());
        pose.popPose();
        super.render(blade, yaw, partial, pose, source, light);
    }

    /**
     * Builds an orthonormal frame around the gate normal and draws three concentric rings of 48
     * quads, at radii 0.44, 0.365 and 0.29, that turn slowly at 0.012 rad per tick.
     */
    private static void gate(Vec3 local, Vec3 axis, float strength, float tick,
                             PoseStack pose, MultiBufferSource source) {
        // Crossing with X when the normal is nearly vertical avoids a near-zero cross product with
        // Y.
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.9D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D));
        side = side.normalize();
        Vec3 up = axis.cross(side).normalize();
        VertexConsumer out = source.getBuffer(TipTrace.TYPE);
        Matrix4f matrix = pose.last().pose();
        for (int layer = 0; layer < 3; layer++) {
            double radius = 0.44D - layer * 0.075D;
            double thickness = layer == 0 ? 0.035D : 0.015D;
            // Each quad spans 7.5 degrees, running inner edge at a, outer at a, outer at b, inner
            // at b; the outer ring is wider and brighter (half-width 0.035, alpha up to 210).
            for (int i = 0; i < 48; i++) {
                double a = i * Math.PI * 2.0D / 48.0D + tick * 0.012D;
                double b = (i + 1) * Math.PI * 2.0D / 48.0D + tick * 0.012D;
                Vec3 a0 = local.add(side.scale(Math.cos(a) * (radius - thickness)))
                        .add(up.scale(Math.sin(a) * (radius - thickness)));
                Vec3 a1 = local.add(side.scale(Math.cos(a) * (radius + thickness)))
                        .add(up.scale(Math.sin(a) * (radius + thickness)));
                Vec3 b0 = local.add(side.scale(Math.cos(b) * (radius + thickness)))
                        .add(up.scale(Math.sin(b) * (radius + thickness)));
                Vec3 b1 = local.add(side.scale(Math.cos(b) * (radius - thickness)))
                        .add(up.scale(Math.sin(b) * (radius - thickness)));
                int alpha = (int) (strength * (layer == 0 ? 210 : 115));
                gateVertex(out, matrix, a0, alpha);
                gateVertex(out, matrix, a1, alpha);
                gateVertex(out, matrix, b0, alpha);
                gateVertex(out, matrix, b1, alpha);
            }
        }
    }

    private static void gateVertex(VertexConsumer out, Matrix4f matrix,
                                   Vec3 p, int alpha) {
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 179, 45, alpha);
    }

    /**
     * Keeps a time-ordered world-space point history for the blade and draws a tapered ribbon
     * through it.
     */
    private static void trace(Motion memory, Vec3 origin, float tick,
                              PoseStack pose, MultiBufferSource source) {
        Point last = memory.points.peekLast();
        // Time running backwards or a jump of over 4 blocks (16 is 4 squared) counts as a teleport
        // or reset, so the history restarts.
        if (last != null && (tick < last.tick
                || origin.distanceToSqr(last.position) > 16.0D)) {
            memory.points.clear();
            last = null;
        }
        // Since && binds tighter than ||, an empty history always takes a point; otherwise points
        // are added at most every 0.15 ticks and only after moving more than 0.001 blocks.
        if (last == null || tick - last.tick >= 0.15F
                && origin.distanceToSqr(last.position) > 1.0e-6D) {
            memory.points.addLast(new Point(origin, tick));
        }
        // Trims by age first and then to at most 12 points, oldest first.
        while (!memory.points.isEmpty()
                && tick - memory.points.peekFirst().tick > TRACE_LIFE) {
            memory.points.removeFirst();
        }
        while (memory.points.size() > 12) memory.points.removeFirst();
        if (memory.points.size() < 2) return;
        VertexConsumer wire = source.getBuffer(TipTrace.TYPE);
        Matrix4f matrix = pose.last().pose();
        Point previous = null;
        for (Point point : memory.points) {
            if (previous != null) {
                Vec3 motionDelta = point.position.subtract(previous.position);
                if (motionDelta.lengthSqr() > 1.0e-8D) {
                    // The side vector is 0.014 to each side, making a 0.028-wide ribbon, with the
                    // same near-vertical axis swap as the gate frame.
                    Vec3 side = motionDelta.cross(Math.abs(
                            motionDelta.normalize().y) > 0.92D
                            ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D));
                    side = side.normalize().scale(0.014D);
                    // Alpha falls off with the square of freshness, e.g. a point 0.7 ticks old
                    // gives fade 0.5 and alpha 27.
                    float fade = 1.0F - Mth.clamp((tick - point.tick) / TRACE_LIFE, 0.0F, 1.0F);
                    int alpha = (int) (fade * fade * 110.0F);
                    Vec3 a = previous.position.subtract(origin);
                    Vec3 b = point.position.subtract(origin);
                    // The older end of each segment gets a third of the alpha, so every segment
                    // tapers toward the tail.
                    vertex(wire, matrix, a.subtract(side), alpha / 3);
                    vertex(wire, matrix, a.add(side), alpha / 3);
                    vertex(wire, matrix, b.add(side), alpha);
                    vertex(wire, matrix, b.subtract(side), alpha);
                }
            }
            previous = point;
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix,
                               Vec3 p, int alpha) {
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(220, 238, 255, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(ArsenalBlade blade) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /**
     * Extends RenderType so TYPE can use its protected state shards.
     */
    private static final class TipTrace extends RenderType {
        private TipTrace() { super("unused", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {}); }
        /**
         * Untextured position-color quads with the lightning shader and blending, drawn with both
         * faces, depth-tested against the world but writing colour only.
         */
        static final RenderType TYPE = RenderType.create(
                "herobrine_arsenal_tip_trace",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 768, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));
    }
    private record Point(Vec3 position, float tick) {}

    /**
     * Mutable per-blade render state, kept between frames by the renderer's map.
     */
    private static final class Motion {
        final Deque<Point> points = new ArrayDeque<>();
        float tick = -1.0F;
        float roll;
        float gateAt = -1000.0F;
        Vec3 gateOrigin;
        Vec3 gateNormal;

        Motion(int index) {
            // spread starting rolls by roughly the golden angle
            roll = index * 2.3999631F;
        }
    }
}
