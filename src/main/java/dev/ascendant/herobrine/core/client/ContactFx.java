/*
 * Keeps a short-lived list of spark bursts fed by server combat packets and draws them each frame
 * as camera-facing ribbons. receive checks a packet, looks up the attacker and receiver to work
 * out a horizontal contact normal and a sweep direction, and appends an Impact stamped with the
 * current game tick. tick prunes impacts that are too old, dated after the current tick, or more
 * than 48 blocks from the player, and clears everything when there is no level or player. render
 * draws the survivors in one batch after particles. All three share the static IMPACTS list, kept
 * in arrival order and capped at LIMIT.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ascendant.herobrine.core.CombatNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Short spark bursts at combat contact points.
 *
 * Everything here is transient, computed locally from one server packet, and never
 * saved.
 */
final class ContactFx {
    private ContactFx() {}

    /**
     * kind picks the lifetime, streak count, colour and shape; born is the arrival tick used for
     * ageing; seed offsets the starting angle so hits in the same spot look different.
     */
    private record Impact(int kind, Vec3 at, Vec3 sweep, Vec3 normal, long born, int seed) {}

    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * A 49th arrival evicts the oldest entry rather than being dropped.
     */
    private static final int LIMIT = 48;

    /**
     * A private immediate buffer, so render's own endBatch flushes exactly the spark geometry it
     * queued.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(16384));

    static void clear() {
        IMPACTS.clear();
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Keeps at most 9 ticks of age, which is longer than the longest lifetime of 7. An impact
        // born after now can only appear if the level's game time moved backwards. The distance
        // cut uses the squared 48-block radius (2304).
        IMPACTS.removeIf(fx -> now < fx.born
                || now - fx.born > 9L
                || mc.player.distanceToSqr(fx.at) > 48 * 48);
    }

    static void receive(CombatNet.Fx packet) {
        Minecraft mc = Minecraft.getInstance();
        // Rejects kinds outside 0..5 and NaN or infinite coordinates before any vector math.
        if (mc.level == null || mc.player == null
                || packet.kind() < 0 || packet.kind() > 5
                || !Double.isFinite(packet.x()) || !Double.isFinite(packet.y())
                || !Double.isFinite(packet.z())) return;
        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
        if (mc.player.distanceToSqr(at) > 48 * 48) return;
        Entity attacker = mc.level.getEntity(packet.attacker());
        Entity receiver = mc.level.getEntity(packet.receiver());
        // Both entities must be loaded on this client, otherwise no burst is recorded.
        if (attacker == null || receiver == null) return;

        // The normal falls back to the attacker's horizontal look when the two entities overlap,
        // then to +Z when looking straight up or down, so normalize never divides by a near-zero
        // length.
        Vec3 normal = receiver.position().subtract(attacker.position()).multiply(1, 0, 1);
        if (normal.lengthSqr() < 0.001) normal = attacker.getLookAngle().multiply(1, 0, 1);
        if (normal.lengthSqr() < 0.001) normal = new Vec3(0, 0, 1);
        normal = normal.normalize();
        Vec3 sweep = attacker instanceof LivingEntity living
                ? CombatTrailLayer.bladeTravel(living)
                : null;
        // The fallback sweep is perpendicular to the normal and tilted downward: a normal of
        // (0,0,1) gives (1,-0.3,0) before normalising.
        if (sweep == null || sweep.lengthSqr() < 0.001) sweep = new Vec3(normal.z, -0.3, -normal.x).normalize();
        else sweep = sweep.normalize();
        if (IMPACTS.size() >= LIMIT) IMPACTS.removeFirst();
        // An int overflow here only wraps, because burst reduces the seed with floorMod.
        int seed = packet.attacker() * 31 + packet.receiver() * 17 + (int) mc.level.getGameTime();
        IMPACTS.add(new Impact(packet.kind(), at, sweep, normal, mc.level.getGameTime(), seed));
    }

    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || IMPACTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 camera = event.getCamera().getPosition();
        // The partial tick makes age advance smoothly between game ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        VertexConsumer out = BUFFERS.getBuffer(ImpactType.SPARK);
        for (Impact fx : IMPACTS) {
            // Born at 100, now 102, partial 0.5 gives age 2.5. A kind 0 burst with life 3.5 is
            // still drawn, then it stops once age reaches 3.5.
            float age = now - fx.born + partial;
            float life = switch (fx.kind) {
                case 0 -> 3.5f;
                case 1 -> 4.5f;
                case 2 -> 6.0f;
                case 3 -> 7.0f;
                case 4 -> 6.5f;
                default -> 5.5f;
            };
            if (age < 0 || age >= life) continue;
            burst(out, fx, age, life, camera);
        }
        BUFFERS.endBatch(ImpactType.SPARK);
    }

    private static void burst(VertexConsumer out, Impact fx, float age, float life, Vec3 camera) {
        int per = switch (fx.kind) {
            case 0 -> 5;
            case 2, 4 -> 11;
            case 3 -> 9;
            default -> 7;
        };
        // The default colour is warm. Kinds 2 and 5 are pale blue, kind 0 is near-white, and kind
        // 4 raises green and blue.
        int red = 255;
        int green = 222;
        int blue = 155;
        if (fx.kind == 2 || fx.kind == 5) {
            red = 175;
            green = 231;
            blue = 255;
        }
        if (fx.kind == 0) {
            red = 228;
            green = 227;
            blue = 209;
        }
        if (fx.kind == 4) {
            green = 239;
            blue = 196;
        }
        // Fade falls linearly from 1 to 0 over the lifetime, and alpha falls with its square: at
        // half life 210 × 0.25 gives 52.
        float fade = 1 - age / life;
        int alpha = (int) (210 * fade * fade);
        Vec3 sideways = new Vec3(fx.normal.z, 0, -fx.normal.x);
        // floorMod keeps the index in 0..28 even for a negative seed, so the start angle stays
        // within 0 to 3.36 radians. Each streak then adds a fixed step to fan the streaks around.
        float seedAngle = Math.floorMod(fx.seed, 29) * 0.12f;
        for (int idx = 0; idx < per; idx++) {
            double angle = seedAngle + idx * 2.39996323;
            float spread = 0.35f + 0.12f * (idx % 3);
            // By default a streak points mostly along the sweep (weight 0.5 or 0.8, alternating)
            // plus a ring offset of radius 0.35, 0.47 or 0.59. Kinds 1, 3 and 5 replace this
            // direction entirely, and kind 2 bends it back against the normal.
            Vec3 direction = fx.sweep.scale(0.5 + 0.3 * (idx % 2))
                    .add(sideways.scale(Math.cos(angle) * spread))
                    .add(0, Math.sin(angle) * spread, 0);
            if (fx.kind == 1) {
                direction = sideways.scale(Math.cos(angle)).add(0, Math.sin(angle) * 0.55, 0);
            }
            if (fx.kind == 2) direction = direction.add(fx.normal.scale(-0.55));
            if (fx.kind == 5) {
                direction = sideways.scale(Math.cos(angle) * 0.5)
                        .add(0, -0.6 - Math.abs(Math.sin(angle)) * 0.4, 0);
            }
            if (fx.kind == 3) {
                direction = sideways.scale(Math.cos(angle) * 0.75)
                        .add(0, 0.3 + Math.sin(angle) * 0.4, 0);
            }
            direction = direction.normalize();
            double speed = 0.09 + (idx % 4) * 0.024;
            // The last factor slows travel over time without reversing it: at age equal to life it
            // is 1 − 1/2.6, about 0.62. The head also sinks by 0.004·age².
            double travel = age * speed * (1 - age / (life * 2.6));
            Vec3 head = fx.at.add(direction.scale(travel)).add(0, -0.004 * age * age, 0);
            // Streaks shrink as they fade, from 1.5 times the base length down to 0.5 times.
            double length = (0.06 + (idx % 3) * 0.035) * (0.5 + fade);
            Vec3 tail = head.subtract(direction.scale(length));
            line(out, tail, head, 0.009f * (0.45f + fade), camera, red, green, blue, alpha);
        }
        // For the first 1.5 ticks, every kind except 0 adds a bright core line through the contact
        // point. It runs along the sweep, or vertically for kind 5, with half-length 0.24 (0.44
        // for kind 4), and its alpha drops from 170 to 0.
        if (age < 1.5f && fx.kind != 0) {
            double span = fx.kind == 4 ? 0.44 : 0.24;
            Vec3 axis = fx.kind == 5 ? new Vec3(0, 1, 0) : fx.sweep;
            int core = (int) (170 * (1 - age / 1.5f));
            line(out, fx.at.subtract(axis.scale(span)), fx.at.add(axis.scale(span)), 0.012f,
                    camera, 255, 250, 228, core);
        }
    }

    /**
     * Builds one quad from a to b, widened at right angles to both the segment and the line of
     * sight so it faces the camera. One long edge is opaque and the other has alpha 0, giving a
     * soft gradient across the width. Vertices are made camera-relative. If the segment points at
     * the camera it widens against world up, and a zero-length segment is skipped.
     */
    private static void line(
            VertexConsumer out,
            Vec3 a,
            Vec3 b,
            float halfWidth,
            Vec3 camera,
            int red,
            int green,
            int blue,
            int alpha) {
        Vec3 ray = b.subtract(a);
        Vec3 across = ray.cross(camera.subtract(a));
        if (across.lengthSqr() < 1e-9) across = ray.cross(new Vec3(0, 1, 0));
        if (across.lengthSqr() < 1e-9) return;
        across = across.normalize().scale(halfWidth);
        vertex(out, a.subtract(across).subtract(camera), red, green, blue, 0);
        vertex(out, a.add(across).subtract(camera), red, green, blue, alpha);
        vertex(out, b.add(across).subtract(camera), red, green, blue, alpha);
        vertex(out, b.subtract(across).subtract(camera), red, green, blue, 0);
    }

    private static void vertex(VertexConsumer out, Vec3 point, int red, int green, int blue, int alpha) {
        out.addVertex((float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, Mth.clamp(alpha, 0, 255));
    }

    /**
     * A nested subclass, so SPARK can use RenderType's protected create method and render-state
     * constants.
     */
    private static final class ImpactType extends RenderType {
        private ImpactType() {
            super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    256, false, true, () -> {}, () -> {});
        }

        /**
         * No culling keeps ribbons visible from both sides. Colour-only writes with a depth test
         * let sparks be hidden by the world without hiding anything drawn after them.
         */
        static final RenderType SPARK = create(
                "herobrine_contact_spark",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                4096,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));
    }
}
