package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Rig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws an art as it moves: a blade wake that trails the weapon along its real arc,
 * element particles, and a burst on impact.
 *
 * The source sample is computed by transforming the weapon's model-space blade axis through the live body
 * matrix and arm pose, so the trail stays attached to the swung item.
 */
public final class ArtEffectLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /** Paint for the water wake: the ribbon sheet, its crest, and the falling-drop sprite. */
    private static final ResourceLocation WATER = HerobrineAscendant.id("textures/effect/water_ribbon.png");
    private static final ResourceLocation CREST = HerobrineAscendant.id("textures/effect/water_crest.png");
    private static final ResourceLocation DROP = HerobrineAscendant.id("textures/effect/water_drop.png");
    /** Life of the water wake, in ticks. */
    private static final float WATER_LIFE = 10f;
    /** Thunder edge decays in ~a third of a second so it tracks the weapon rather than orbiting it. */
    private static final float THUNDER_LIFE = 7f;
    /** The travelling bolt dissipates over its own flight — it should not hang in the air. */
    private static final float PATH_LIFE = 18f;
    /**
     * Drops last 14 ticks; gravity is in blocks per tick squared.
     */
    private static final float DROP_LIFE = 14f;
    private static final float GRAVITY = 0.045f;
    /** Lightning: the column fades in a few frames rather than being erased, so it reads as having discharged. */
    private static final float STRIKE_LIFE = 5f;
    /** How long the thunder burst bolts last. */
    private static final float BURST_LIFE = 4f;
    /** How long the dominion dome rises; the crack network lasts FISSURE_LIFE. */
    private static final float DOME_LIFE = 9f;
    private static final float FISSURE_LIFE = 26f;
    /** Lightning's ember: pale gold sparks for the charge-up and the dash. */
    private static final DustParticleOptions SPARK =
            new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.30f), 0.7f);

    /**
     * Root and tip are in world space; time is on the entity clock.
     */
    private record Sample(Vec3 root, Vec3 tip, float time) {}

    /**
     * Only the start is stored; the position is recomputed from age every frame.
     */
    private record Drop(Vec3 start, Vec3 velocity, float born, float size) {}

    private static final class State {
        final Deque<Sample> blade = new ArrayDeque<>();
        /** Where the striker has travelled during a thunder dash, in world space. */
        final Deque<Sample> path = new ArrayDeque<>();
        final List<Drop> drops = new ArrayList<>();
        /** Last effect seen, so the residue keeps drawing after the art ends. */
        Arts.Effect effect = Arts.Effect.SPARKS;
        /**
         * -100 keeps the first sample's throttle check passing, and keeps strike and burst out of
         * their windows until they are first set.
         */
        float last = -100f;
        float lastDrop = -100f;
        int particleTick = -1;
        /** Lightning's charge-up: a restless discharge around the body before release. */
        boolean charging;
        /** Where the bolt last struck, and when — it holds a brief grounded column, not a flash. */
        Vec3 strike;
        /** Where the current burst happened, and when. */
        Vec3 burst;
        float strikeTime = -100f;
        float burstTime = -100f;
        /** The move that last burst, so one move bursts once rather than every tick. */
        Move burstMove;
    }

    /**
     * Weak keys: an entity that is garbage collected takes its state with it, even if its residue
     * never finished. The map is static, so every layer instance shares it.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    public ArtEffectLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack stack, MultiBufferSource buffers, int light, T entity, float swing, float walk,
                       float partial, float bob, float yaw, float pitch) {
        // Combat lab clean mode draws no effects.
        if (Boolean.getBoolean("herobrine.combatlab") && Boolean.getBoolean("herobrine.combatlab.clean")) return;
        Combatant c = CombatEngine.peek(entity);
        Move m = c == null ? null : c.move;
        Arts.Art a = Arts.of(m);
        State st = STATES.get(entity);
        // Entity clock in ticks including partial; every sample, drop and burst time is measured
        // on it.
        float time = entity.tickCount + partial;

        Vec3 origin = CombatFootwork.renderOrigin(entity, partial);
        float framedYaw = CombatFootwork.renderFacing(entity, partial);
        // Built from the render facing and the combined combat and entity scale, matching the
        // frame being drawn.
        Matrix4f model = Rig.modelMatrix(framedYaw, CombatEngine.build(entity).scale() * entity.getScale());
        // World-space offsets are carried into model space through this inverse, because the pose
        // stack handed to render is already in the body's frame.
        Matrix4f localFromWorld = new Matrix4f(model).invert();
        // Rebuilt each frame the charge window is held; any frame it isn't corrects itself to false.
        if (st != null) st.charging = false;

        // SPARKS arts never create state.
        if (a != null && a.effect() != Arts.Effect.SPARKS) {
            if (st == null) {
                st = new State();
                STATES.put(entity, st);
            }
            st.effect = a.effect();

            // The move's clock, frozen during hitstop.
            float pos = c.tick + (c.hitstop > 0 ? 0f : partial);
            // Only the windup, held strike, and immediate recovery produce wake. If the move has
            // no hit window (-1), it has none.
            boolean cutting = m.hitFrom >= 0 && pos >= m.hitFrom - 1.8f && pos <= m.hitTo + 2.6f;
            if (cutting && time - st.last >= 0.04f) {
                Sample s = blade(entity, m, origin, model, time);
                if (s != null) {
                    // throwDrops must run before this addLast: it reads peekLast as the previous
                    // sample to get the tip's velocity, so adding first would measure the sample
                    // against itself.
                    if (st.effect == Arts.Effect.WATER) throwDrops(entity, st, s, time);
                    st.blade.addLast(s);
                }
                // Updated even when blade() returns null, so an empty hand is still throttled to
                // one attempt per 0.04 ticks.
                st.last = time;
            }
            // Lightning: lay down the striker's path through the dash and a few ticks past it.
            int[] dash = dashTicks(m);
            if (a.effect() == Arts.Effect.THUNDER && dash[0] >= 0
                    && pos >= dash[0] && pos <= dash[1] + 5) {
                Sample last = st.path.peekLast();
                // The first sample is where the bolt leaves the ground, so the strike column stands there.
                if (last == null) {
                    st.strike = origin;
                    st.strikeTime = time;
                }
                // 0.0025 is 0.05 squared: a path point is added only after the body moves 0.05
                // blocks.
                if (last == null || last.root().distanceToSqr(origin.add(0, 0.45, 0)) > 0.0025) {
                    st.path.addLast(new Sample(origin.add(0, 0.45, 0), origin.add(0, 1.15, 0), time));
                }
            }

            // The burst happens once per move, when its hit window has ended.
            if (m.hitFrom >= 0 && c.tick >= m.hitTo && st.burstMove != m && !st.blade.isEmpty()) {
                st.burstMove = m;
                Sample tip = st.blade.peekLast();
                // Most arts burst from the blade; Dominion bursts around the body.
                st.burst = st.effect == Arts.Effect.DOMINION ? origin : lerp(tip.root(), tip.tip(), 0.85);
                st.burstTime = time;
                if (st.effect == Arts.Effect.WATER) splash(entity, st, st.burst, time);
                if (st.effect == Arts.Effect.DOMINION) shockwave(entity, st.burst, a.radius());
            }

            // Thunder: charge-up in the ticks before the hit window; if anything interrupts it the flag
            // simply is not re-armed next frame and the fizz dies.
            st.charging = a.effect() == Arts.Effect.THUNDER && m.hitFrom >= 0
                    && c.tick >= m.hitFrom - 10 && c.tick < m.hitFrom - 1;
            particles(entity, c, m, a, st, origin);
        }

        // No state means no non-SPARKS art has been seen for this entity, or its residue has
        // finished.
        if (st == null) return;
        // Only thunder has its own blade lifespan; every other effect ages its blade samples on
        // WATER_LIFE.
        float lifespan = st.effect == Arts.Effect.THUNDER ? THUNDER_LIFE : WATER_LIFE;
        while (!st.blade.isEmpty() && time - st.blade.peekFirst().time() > lifespan) st.blade.removeFirst();
        while (!st.path.isEmpty() && time - st.path.peekFirst().time() > PATH_LIFE) st.path.removeFirst();
        // Drops live exactly DROP_LIFE ticks.
        st.drops.removeIf(d -> time - d.born() > DROP_LIFE);
        // The crack network outlives the dome.
        boolean flaring = time - st.strikeTime < STRIKE_LIFE
                || time - st.burstTime < (st.effect == Arts.Effect.DOMINION ? FISSURE_LIFE : BURST_LIFE);
        if (st.blade.isEmpty() && st.path.isEmpty() && st.drops.isEmpty() && !st.charging && !flaring) {
            // State is dropped only when no art is active, so a finishing residue is never cut
            // short.
            if (a == null) STATES.remove(entity); // forget only once the residue has fully finished.
            return;
        }

        Matrix4f matrix = stack.last().pose();
        // Camera position and up axis in model space, for billboarding.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Frame frame = new Frame(matrix, origin, localFromWorld,
                local(camera, origin, localFromWorld),
                localFromWorld.transformDirection(new Vector3f(0f, 1f, 0f)).normalize());
        if (st.effect == Arts.Effect.WATER) {
            water(buffers, frame, st, time);
        }
        if (st.effect == Arts.Effect.THUNDER) {
            thunder(buffers, frame, st, entity, time);
        }
        // Dominion: the rising ward dome, then the crack network on the ground around the burst.
        if (st.effect == Arts.Effect.DOMINION && st.burst != null && time - st.burstTime < FISSURE_LIFE) {
            float since = time - st.burstTime;
            float rise = Math.min(1f, since / DOME_LIFE);
            // The radius of the art whose move burst, so the reach holds after the art ends.
            float reach = Arts.of(st.burstMove).radius();
            // One timeline shared by the dome and the cracks.
            float radius = 0.6f + (reach - 0.6f) * (1f - (float) Math.pow(1f - rise, 2.2));
            if (since < DOME_LIFE) {
                Vector3f centre = new Vector3f(
                        (float) (st.burst.x - origin.x),
                        (float) (st.burst.y - origin.y) + 0.05f,
                        (float) (st.burst.z - origin.z));
                // The centre is relative to origin, lifted 0.05 off the ground.
                WardDome.draw(buffers, stack.last(), localFromWorld, centre, radius,
                        (rise < 0.15f ? 1.5f : 1f) * (float) Math.pow(1f - rise, 1.3),
                        (time + entity.getId()) * 0.004f, true);
            }
            // The seed uses the truncated burst time, not the current time, so one burst keeps the
            // same crack layout every frame.
            fissures(buffers, frame, st.burst, (long) st.burstTime * 6151L + entity.getId(), since, radius, reach);
        }
    }

    /**
     * Sealed ground after the domain rises: a pressure ring riding the expanding dome, then a network
     * of jagged cracks that outlive it.
     */
    private static void fissures(MultiBufferSource buffers, Frame frame, Vec3 center, long seed, float since,
                                 float radius, float reach) {
        // Drops to zero at FISSURE_LIFE; the 1.2 power makes the fade lean toward the end.
        float fade = (float) Math.pow(Mth.clamp(1f - since / FISSURE_LIFE, 0f, 1f), 1.2);
        if (fade <= 0f) return;
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        // The ring fades out over 8 ticks once the dome has finished rising.
        float front = fade * (since < DOME_LIFE ? 1f : Math.max(0f, 1f - (since - DOME_LIFE) / 8f));
        if (front > 0f) {
            // 72 sides, 5 degrees each.
            int sides = 72;
            for (int i = 0; i < sides; i++) {
                double a0 = 2 * Math.PI * i / sides;
                double a1 = 2 * Math.PI * (i + 1) / sides;
                // The inner edge is floored at 0.2 so a small radius never inverts the band.
                float band = Math.max(0.2f, radius - 1.3f);
                // Alpha runs from 0 at the inner edge to 125 × front at the rim.
                band(out, frame, center, a0, a1, band, radius,
                        0, (int) (125f * front), 150, 70, 255);
                band(out, frame, center, a0, a1, radius - 0.07f, radius + 0.05f,
                        (int) (235f * front), (int) (235f * front), 255, 226, 255);
            }
        }
        int spokes = 11;
        for (int s = 0; s < spokes; s++) {
            // Each spoke draws from its own seeded Random. Adding, removing or reordering
            // nextFloat calls below reshuffles every spoke's layout.
            Random r = new Random(seed + s * 7727L);
            // Each spoke is jittered by up to ±0.3 of the even spacing.
            double a = Math.PI * 2 * (s + (r.nextFloat() - 0.5f) * 0.6f) / spokes;
            float length = reach * (0.72f + r.nextFloat() * 0.5f);
            // A spoke may reach just past the dome's edge, but not into ground that is still bare.
            float coreLength = Math.min(length, radius + 0.3f);
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            Vec3 start = center.add(dir.scale(0.45)).add(0, 0.06, 0);
            float t = 0.45f;
            float offset = 0f;
            // Steps of 0.35 to 0.6 blocks; the last one is clamped to end exactly at coreLength.
            // If coreLength is 0.45 or less, the spoke draws nothing.
            while (t < coreLength) {
                t = t + 0.35f + r.nextFloat() * 0.25f;
                t = Math.min(t, coreLength);
                offset = Mth.clamp(offset + (r.nextFloat() - 0.5f) * 0.5f, -0.45f, 0.45f);
                // The sideways wander widens with distance from the centre.
                Vec3 next = center.add(dir.scale(t)).add(side.scale(offset * (0.5 + t * 0.18))).add(0, 0.06, 0);
                // Cracks far behind the dome's front are dimmer.
                float intensity = Mth.clamp(1f - (radius - t) / 4.5f, 0.35f, 1f) * fade;
                // The width tapers to 40% at the spoke's full length.
                float width = 0.09f * (1f - 0.6f * t / length);
                crack(out, frame, start, next, width, intensity);
                if (t > 1.1f && r.nextFloat() < 0.24f) {
                    double branch = a + (r.nextBoolean() ? 1 : -1) * (0.5 + r.nextFloat() * 0.4);
                    Vec3 along = new Vec3(Math.cos(branch), 0, Math.sin(branch));
                    Vec3 p = next;
                    for (int k = 0; k < 3; k++) {
                        Vec3 q = p.add(along.scale(0.3 + r.nextFloat() * 0.25))
                                .add(side.scale((r.nextFloat() - 0.5f) * 0.2f));
                        crack(out, frame, p, q, width * (1f - k * 0.25f), intensity * (1f - k * 0.2f));
                        p = q;
                    }
                }
                start = next;
            }
        }
    }

    /** One quad of ground, pushed a hair above the surface so it reads as riding it, not cutting. */
    private static void band(VertexConsumer out, Frame frame, Vec3 center, double a0, double a1,
                             float r0, float r1, int inner, int outer, int red, int green, int blue) {
        // A 0.07 lift keeps the band from clipping into the ground.
        Vec3 lift = center.add(0, 0.07, 0);
        Vector3f p00 = frame.at(lift.add(Math.cos(a0) * r0, 0, Math.sin(a0) * r0));
        Vector3f p01 = frame.at(lift.add(Math.cos(a0) * r1, 0, Math.sin(a0) * r1));
        Vector3f p11 = frame.at(lift.add(Math.cos(a1) * r1, 0, Math.sin(a1) * r1));
        Vector3f p10 = frame.at(lift.add(Math.cos(a1) * r0, 0, Math.sin(a1) * r0));
        // Vertices go in perimeter order so the quad does not twist.
        out.addVertex(frame.matrix(), p00.x, p00.y, p00.z).setColor(red, green, blue, inner);
        out.addVertex(frame.matrix(), p01.x, p01.y, p01.z).setColor(red, green, blue, outer);
        out.addVertex(frame.matrix(), p11.x, p11.y, p11.z).setColor(red, green, blue, outer);
        out.addVertex(frame.matrix(), p10.x, p10.y, p10.z).setColor(red, green, blue, inner);
    }

    /** A tube along the ground: a wide violet skirt under a hot pale core. */
    private static void crack(VertexConsumer out, Frame frame, Vec3 from, Vec3 to, float width, float intensity) {
        if (intensity <= 0f) return;
        Vector3f a = frame.at(from);
        Vector3f b = frame.at(to);
        // The skirt is 2.6 times the core width.
        strip(out, frame.matrix(), a, b, width * 2.6f, 150, 70, 255, (int) (165f * intensity));
        strip(out, frame.matrix(), a, b, width, 255, 232, 255, (int) (240f * intensity));
    }

    /** Dominion's burst particles. */
    private static void shockwave(LivingEntity entity, Vec3 from, float radius) {
        Level world = entity.level();
        // Seeded per tick and entity, so one burst tick always scatters the same way.
        Random r = new Random(entity.tickCount * 6151L + entity.getId());
        // A low ring racing out along the ground, then a haze lifting across the radius.
        for (int i = 0; i < 56; i++) {
            double a = Math.PI * 2 * i / 56 + r.nextFloat() * 0.1;
            double speed = 0.35 + r.nextFloat() * 0.45;
            world.addParticle(ParticleTypes.CLOUD, from.x, from.y + 0.15, from.z,
                    Math.cos(a) * speed, 0.02 + r.nextFloat() * 0.06, Math.sin(a) * speed);
            if (i % 2 == 0) {
                world.addParticle(ParticleTypes.END_ROD, from.x, from.y + 0.2, from.z,
                        Math.cos(a) * speed * 0.8, 0.12 + r.nextFloat() * 0.15, Math.sin(a) * speed * 0.8);
            }
        }
        for (int i = 0; i < 30; i++) {
            double a = r.nextFloat() * Math.PI * 2, spread = radius * (0.25 + r.nextFloat() * 0.75);
            world.addParticle(ParticleTypes.DRAGON_BREATH, from.x + Math.cos(a) * spread, from.y + 0.1,
                    from.z + Math.sin(a) * spread, 0, 0.02 + r.nextFloat() * 0.05, 0);
        }
    }

    private record Frame(Matrix4f matrix, Vec3 origin, Matrix4f localFromWorld,
                         Vector3f cameraLocal, Vector3f upLocal) {
        /**
         * World point to model space, relative to the render origin.
         */
        Vector3f at(Vec3 world) {
            return local(world, origin, localFromWorld);
        }

        /**
         * Direction only: no origin subtraction and no translation.
         */
        Vector3f dir(Vec3 world) {
            return localFromWorld.transformDirection(new Vector3f(
                    (float) world.x, (float) world.y, (float) world.z));
        }
    }

    private static void water(MultiBufferSource buffers, Frame frame, State st, float time) {
        // Copied so the deque can be walked by index.
        List<Sample> curve = new ArrayList<>(st.blade);
        if (curve.size() >= 2) {
            // The wake is painted, not stroked: a sheet of water along the blade's arc.
            // U follows age along the arc; V runs across the sheet.
            VertexConsumer sheet = buffers.getBuffer(ArtRenderTypes.paint(WATER));
            for (int i = 1; i < curve.size(); i++) {
                Sample prev = curve.get(i - 1);
                Sample sample = curve.get(i);
                // A gap of 1.2 ticks or more means sampling stopped between cutting windows; no
                // quad may bridge the two arcs.
                if (sample.time() - prev.time() >= 1.2f) continue; // jump between grips — never join
                float aPrev = age(prev, time, WATER_LIFE);
                float aNext = age(sample, time, WATER_LIFE);
                // A modest peak alpha, decaying with age.
                int alphaPrev = (int) (fade(aPrev) * 0.7f);
                int alphaNext = (int) (fade(aNext) * 0.7f);
                // The sheet runs from 0.12 to 1.75 along root→tip, reaching 75% of a blade length
                // past the tip.
                paint(sheet, frame.matrix(), frame.at(lerp(prev.root(), prev.tip(), 1.75)), aPrev, 0f, alphaPrev);
                paint(sheet, frame.matrix(), frame.at(lerp(prev.root(), prev.tip(), 0.12)), aPrev, 1f, alphaPrev);
                paint(sheet, frame.matrix(), frame.at(lerp(sample.root(), sample.tip(), 0.12)), aNext, 1f, alphaNext);
                paint(sheet, frame.matrix(), frame.at(lerp(sample.root(), sample.tip(), 1.75)), aNext, 0f, alphaNext);
            }
            VertexConsumer crest = buffers.getBuffer(ArtRenderTypes.paint(CREST));
            crestBand(crest, frame, curve, time, 1.12f, 0.50f, 0.92f, 0f);
            crestBand(crest, frame, curve, time, 1.55f, 0.32f, 0.78f, 0.37f);
        }

        if (!st.drops.isEmpty()) {
            VertexConsumer droplets = buffers.getBuffer(ArtRenderTypes.paint(DROP));
            for (Drop drop : st.drops) {
                float t = time - drop.born();
                // Ballistic position worked out from birth time rather than stepped. At t = 10 the
                // fall is 0.045 * 0.5 * 100 = 2.25 blocks.
                Vector3f center = frame.at(drop.start().add(drop.velocity().scale(t)).add(0, -GRAVITY * 0.5 * t * t, 0));
                Vector3f toCam = new Vector3f(frame.cameraLocal()).sub(center).normalize();
                Vector3f right = frame.upLocal().cross(toCam, new Vector3f());
                // Looking straight along the up axis leaves no stable basis; skip the drop this frame.
                if (right.lengthSquared() < 1.0e-6f) {
                    continue;
                }
                right.normalize().mul(drop.size());
                Vector3f up = toCam.cross(right, new Vector3f()).normalize().mul(drop.size());
                // Full alpha until the last 35% of life, then linear to zero: opaque up to t =
                // 9.1, gone at 14.
                int alpha = (int) (255f * Mth.clamp((DROP_LIFE - t) / (DROP_LIFE * 0.35f), 0f, 1f));
                paint(droplets, frame.matrix(), new Vector3f(center).sub(right).sub(up), 0f, 1f, alpha);
                paint(droplets, frame.matrix(), new Vector3f(center).add(right).sub(up), 1f, 1f, alpha);
                paint(droplets, frame.matrix(), new Vector3f(center).add(right).add(up), 1f, 0f, alpha);
                paint(droplets, frame.matrix(), new Vector3f(center).sub(right).add(up), 0f, 0f, alpha);
            }
        }
    }

    private static void crestBand(VertexConsumer out, Frame frame, List<Sample> curve, float time,
            float position, float width, float peakAlpha, float phase) {
        int count = curve.size();
        Vector3f[] upper = new Vector3f[count];
        Vector3f[] lower = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            Sample sample = curve.get(i);
            Vector3f spine = frame.at(lerp(sample.root(), sample.tip(), position));
            // Neighbours are clamped at the ends, so the first and last samples use a one-sided
            // tangent.
            Sample ahead = curve.get(Math.min(count - 1, i + 1));
            Sample behind = curve.get(Math.max(0, i - 1));
            Vector3f tangent = frame.at(lerp(ahead.root(), ahead.tip(), position))
                    .sub(frame.at(lerp(behind.root(), behind.tip(), position)));
            Vector3f side = tangent.cross(new Vector3f(frame.cameraLocal()).sub(spine), new Vector3f());
            // If the tangent points straight at the camera the cross product vanishes; up stands
            // in for it.
            if (side.lengthSquared() < 1.0e-8f) {
                side.set(frame.upLocal());
            }
            side.normalize();
            // Keep the curl pointing from hilt to tip, independent of the camera's side of the arc.
            if (side.dot(frame.dir(sample.tip().subtract(sample.root()))) < 0f) {
                side.negate();
            }
            // Curls lose 30% of their width across the wake's life.
            float curl = width * (1f - 0.30f * age(sample, time, WATER_LIFE));
            // The band sits off-centre on the spine: 1.15 of curl on one side, 0.85 on the other.
            upper[i] = new Vector3f(spine).fma(curl * 1.15f, side);
            lower[i] = new Vector3f(spine).fma(-curl * 0.85f, side);
        }
        for (int i = 1; i < count; i++) {
            Sample prev = curve.get(i - 1);
            Sample sample = curve.get(i);
            if (sample.time() - prev.time() >= 1.2f) continue;
            float aPrev = age(prev, time, WATER_LIFE);
            float aNext = age(sample, time, WATER_LIFE);
            int a0 = (int) (fade(aPrev) * peakAlpha);
            int a1 = (int) (fade(aNext) * peakAlpha);
            // phase shifts U so the two crest bands do not show the same stretch of texture.
            paint(out, frame.matrix(), upper[i - 1], aPrev + phase, 0f, a0);
            paint(out, frame.matrix(), lower[i - 1], aPrev + phase, 1f, a0);
            paint(out, frame.matrix(), lower[i], aNext + phase, 1f, a1);
            paint(out, frame.matrix(), upper[i], aNext + phase, 0f, a1);
        }
    }

    /** A ring of falling droplets and splash particles where the water art bursts. */
    private static void splash(LivingEntity entity, State st, Vec3 at, float time) {
        // Seeded from time and entity so the splash repeats if it is rebuilt on the same tick.
        Random r = new Random((long) (time * 7) * 31 + entity.getId());
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * 2 * i / 16 + r.nextFloat() * 0.3;
            Vec3 v = new Vec3(Math.cos(a) * (0.14 + r.nextFloat() * 0.14), 0.12 + r.nextFloat() * 0.16,
                    Math.sin(a) * (0.14 + r.nextFloat() * 0.14));
            st.drops.add(new Drop(at, v, time, 0.03f + r.nextFloat() * 0.05f));
        }
        Level world = entity.level();
        for (int i = 0; i < 24; i++) {
            world.addParticle(ParticleTypes.SPLASH, at.x + (r.nextFloat() - .5) * 0.8, at.y + (r.nextFloat() - .5) * 0.6,
                    at.z + (r.nextFloat() - .5) * 0.8, 0, 0.1, 0);
        }
    }

    /** Sling droplets off the moving blade: inherited swing plus a little scatter and lift, so the
        drops trail the sword before falling. Throttled to once per half tick. */
    private static void throwDrops(LivingEntity entity, State st, Sample s, float time) {
        // Spacing between throws is measured on the entity clock, at 0.5 ticks.
        if (time - st.lastDrop < 0.5f) return;
        // Motion comes straight from the swept sample, so the throw scales identically for every weapon.
        if (st.blade.isEmpty()) return;
        Sample prev = st.blade.peekLast();
        // dt is floored at 0.04 ticks so close samples cannot blow up the velocity.
        float dt = Math.max(0.04f, s.time() - prev.time());
        Vec3 tipVel = s.tip().subtract(prev.tip()).scale(1f / dt);
        // 0.04 is 0.2 squared, so the tip must move faster than 0.2 blocks per tick.
        if (tipVel.lengthSqr() < 0.04) return; // a slow swing flings nothing
        st.lastDrop = time;
        Random r = new Random((long) (time * 2) * 7919 + entity.getId());
        for (int i = 0; i < 6; i++) {
            // Spawn from near the tip out past it.
            Vec3 start = lerp(s.root(), s.tip(), 0.8 + r.nextFloat() * 0.9);
            // Drops inherit 25 to 50% of the tip's velocity.
            Vec3 v = tipVel.scale(0.25 + r.nextFloat() * 0.25)
                    .add((r.nextFloat() - 0.5) * 0.16, 0.06 + r.nextFloat() * 0.10, (r.nextFloat() - 0.5) * 0.16);
            st.drops.add(new Drop(start, v, time, 0.028f + r.nextFloat() * 0.042f));
        }
    }

    private static void thunder(MultiBufferSource buffers, Frame frame, State st, LivingEntity entity,
                                float time) {
        VertexConsumer out = buffers.getBuffer(ArtRenderTypes.GLOW);
        // The seed only changes every 2.2 ticks, so bolt shapes hold still, then reshuffle.
        long seed = (long) (time / 2.2f) * 31;
        if (st.charging) {
            // Building tension: short jagged bolts fizzing around the body, re-drawn on a fast flicker.
            long flicker = (long) (time / 1.3f);
            // charge runs from 1 down toward 0 across each 1.3-tick flicker, then resets.
            float charge = 1f - (time / 1.3f - flicker);
            Random jitter = new Random(flicker * 977L + entity.getId());
            for (int k = 0; k < 7; k++) {
                double a = jitter.nextFloat() * Math.PI * 2;
                double d = 0.3 + jitter.nextFloat() * 0.4;
                Vec3 from = frame.origin().add(Math.cos(a) * d, 0.05 + jitter.nextFloat() * 1.3, Math.sin(a) * d);
                Vec3 to = from.add((jitter.nextFloat() - 0.5) * 0.8, (jitter.nextFloat() - 0.3) * 0.7,
                        (jitter.nextFloat() - 0.5) * 0.8);
                bolt(out, frame, List.of(from, to), jitter, 0.10f, charge, 0.030f, true);
            }
        }
        if (st.path.size() >= 2) {
            // The travelling bolt: one continuous line along the dash, planted in the world.
            float fading = Mth.clamp(1f - (time - st.path.peekLast().time()) / PATH_LIFE, 0f, 1f);
            // Volume, not a ribbon: several independently-jagged bolts share the dash's path, so it has
            // thickness and reads as energy rather than a targeting line.
            List<Vec3> spine = new ArrayList<>();
            // 0.4 of the way between 0.45 and 1.15 puts the spine about 0.73 above the feet.
            for (Sample s : st.path) spine.add(s.root().lerp(s.tip(), 0.4));
            for (int k = 0; k < 5; k++)
                bolt(out, frame, spine, new Random(seed + k * 977L), k == 0 ? 0.24f : 0.42f,
                        fading, k == 0 ? 0.075f : 0.038f, true);
        }
        // Sustain: a bright core with a dim glow hugging the blade edge along its real arc, so it reads
        // as electricity sheathing the weapon. It fades once the blade stops being sampled.
        if (st.blade.size() >= 2) {
            List<Vec3> edge = new ArrayList<>();
            for (Sample s : st.blade) edge.add(lerp(s.root(), s.tip(), 0.9));
            float fading = Mth.clamp(1f - (time - st.blade.peekLast().time()) / THUNDER_LIFE, 0f, 1f);
            bolt(out, frame, edge, new Random(seed + 5), 0.14f, fading, 0.060f, true);
            bolt(out, frame, edge, new Random(seed + 11), 0.24f, fading * 0.7f, 0.032f, true);
        }
        // Grounded strike: a bright column where it hit, held for a few frames so the impact has weight.
        if (st.strike != null && time - st.strikeTime < STRIKE_LIFE) {
            float fading = 1f - (time - st.strikeTime) / STRIKE_LIFE;
            Random r = new Random((long) (time / 1.2f) * 131 + entity.getId());
            List<Vec3> column = new ArrayList<>();
            // Eleven anchors from 11 blocks above the strike point down to the point itself.
            for (int k = 0; k <= 10; k++) column.add(st.strike.add(0, 11 - k * 1.1, 0));
            // Both bolts draw from the same Random in turn, so the second takes a different shape
            // from the first.
            bolt(out, frame, column, r, 0.5f, fading, 0.11f, true);   // a column must be heavy, not a line
            bolt(out, frame, column, r, 0.8f, fading * 0.6f, 0.05f, true);
        }
        // The burst: bolts radiating from the burst point.
        if (st.burst != null && time - st.burstTime < BURST_LIFE) {
            float fading = 1f - (time - st.burstTime) / BURST_LIFE;
            Random r = new Random((long) (time / 1.1f) * 389 + entity.getId());
            for (int k = 0; k < 9; k++) {
                // The vertical offset is biased slightly upward (-0.45 rather than -0.5).
                Vec3 rayEnd = st.burst.add(new Vec3(r.nextFloat() - 0.5, r.nextFloat() - 0.45, r.nextFloat() - 0.5)
                        .normalize().scale(0.7 + r.nextFloat() * 0.9));
                bolt(out, frame, List.of(st.burst, rayEnd), r, 0.12f, fading, 0.04f, true);
            }
        }
    }

    /**
     * One bolt: a polyline nudged off its straight path (the jag), drawn as glowing strips, sometimes
     * forking.
     */
    private static void bolt(VertexConsumer out, Frame frame, List<Vec3> anchors, Random r, float jag,
                             float fading, float width, boolean forks) {
        if (fading <= 0f) return;
        // Subdivide every edge into pieces of at most 0.3 blocks so the nudge stays independent of
        // anchor spacing.
        List<Vec3> pts = new ArrayList<>();
        // anchors must not be empty; every caller passes at least two points.
        pts.add(anchors.getFirst());
        for (int i = 1; i < anchors.size(); i++) {
            Vec3 a = anchors.get(i - 1);
            Vec3 b = anchors.get(i);
            // Example: a 1-block edge gives ceil(1 / 0.3) = 4 pieces.
            int parts = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.30));
            for (int k = 1; k <= parts; k++) {
                Vec3 point = a.lerp(b, (double) k / parts);
                // Every subdivided point is kicked except the very last one of the polyline, so
                // the bolt ends exactly on its final anchor; the first point is never kicked
                // either.
                if (k < parts || i < anchors.size() - 1) point = point.add(kick(r, jag));
                pts.add(point);
            }
        }
        for (int i = 1; i < pts.size(); i++) {
            glowing(out, frame, pts.get(i - 1), pts.get(i), width, fading);
            // No fork grows from the final point; each other point forks with a 22% chance.
            if (forks && i < pts.size() - 1 && r.nextFloat() < 0.22f) {
                Vec3 origin = pts.get(i);
                Vec3 heading = origin.subtract(pts.get(i - 1)).normalize();
                Vec3 prev = origin;
                for (int k = 0; k < 3; k++) {
                    Vec3 next = prev.add(heading.scale(0.12 + r.nextFloat() * 0.10)).add(kick(r, 0.1f));
                    glowing(out, frame, prev, next, width * 0.55f, fading * 0.8f);
                    prev = next;
                }
            }
        }
    }

    private static Vec3 kick(Random r, float jag) {
        // Horizontal jitter spans ±jag, vertical only ±0.8 jag.
        return new Vec3((r.nextFloat() - 0.5f) * jag * 2, (r.nextFloat() - 0.5f) * jag * 1.6f,
                (r.nextFloat() - 0.5f) * jag * 2);
    }

    /** One bolt segment: a wide amber skirt and a hot pale core, both on the glow pipeline. */
    private static void glowing(VertexConsumer out, Frame frame, Vec3 a, Vec3 b, float width, float fading) {
        Vector3f from = frame.at(a);
        Vector3f to = frame.at(b);
        // The amber skirt is three times the core width.
        strip(out, frame.matrix(), from, to, width * 3.0f, 255, 176, 0, (int) (165 * fading));
        strip(out, frame.matrix(), from, to, width, 255, 236, 140, (int) (235 * fading));
    }

    private static void strip(VertexConsumer out, Matrix4f matrix, Vector3f a, Vector3f b, float halfWidth,
                              int red, int green, int blue, int alpha) {
        Vector3f along = new Vector3f(b).sub(a);
        // A zero-length segment has no direction and draws nothing.
        if (along.lengthSquared() < 1.0e-8f) return;
        // Perpendicular to the segment and the up axis; falls back to X when the segment is vertical.
        Vector3f side = new Vector3f(along).cross(0f, 1f, 0f);
        if (side.lengthSquared() < 1.0e-6f) side.set(1f, 0f, 0f);
        side.normalize().mul(halfWidth);
        // Perpendicular to both the segment and side, so the two quads cross at right angles.
        Vector3f up = new Vector3f(along).cross(side).normalize().mul(halfWidth);
        // Two quads at right angles, so the bolt has thickness from whichever way it is looked at.
        for (Vector3f o : new Vector3f[]{side, up}) {
            out.addVertex(matrix, a.x - o.x, a.y - o.y, a.z - o.z).setColor(red, green, blue, alpha);
            out.addVertex(matrix, a.x + o.x, a.y + o.y, a.z + o.z).setColor(red, green, blue, alpha);
            out.addVertex(matrix, b.x + o.x, b.y + o.y, b.z + o.z).setColor(red, green, blue, alpha);
            out.addVertex(matrix, b.x - o.x, b.y - o.y, b.z - o.z).setColor(red, green, blue, alpha);
        }
    }

    private static void particles(LivingEntity entity, Combatant c, Move m, Arts.Art a, State st, Vec3 origin) {
        // Once per tick, and nothing during hitstop.
        if (entity.tickCount == st.particleTick || c.hitstop > 0) return;
        st.particleTick = entity.tickCount;
        Level world = entity.level();
        // Seeded per tick so a re-render within the same tick cannot change the pattern.
        Random r = new Random(entity.tickCount * 7919L + entity.getId());
        // Null when no blade has been sampled yet; each branch then skips anything emitted from
        // the tip.
        Sample tip = st.blade.peekLast(); // the freshest sample is where the particles emit from
        if (a.effect() == Arts.Effect.WATER) {
            // Droplets fling off the sword's tip along its actual arc while the water move is in its hit
            // frames.
            boolean live = m.hitFrom >= 0 && c.tick >= m.hitFrom - 1 && c.tick <= m.hitTo + 2;
            if (live && tip != null) {
                for (int i = 0; i < 3; i++) {
                    Vec3 p = lerp(tip.root(), tip.tip(), 0.6 + r.nextFloat() * 0.6);
                    world.addParticle(ParticleTypes.SPLASH, p.x, p.y, p.z, 0, 0.05, 0);
                    if (i == 0) world.addParticle(ParticleTypes.FALLING_WATER, p.x, p.y, p.z, 0, 0, 0);
                }
            }
        } else if (a.effect() == Arts.Effect.FLAME) {
            // A real plume through the live strike, and only rare smoulder outside it.
            boolean live = m.hitFrom >= 0 && c.tick >= m.hitFrom - 3 && c.tick <= m.hitTo + 3;
            // Outside the live window there is a 30% chance per tick of a single smoulder.
            if (tip != null && (live || r.nextFloat() < 0.3f)) {
                for (int i = 0; i < (live ? 5 : 1); i++) {
                    Vec3 p = lerp(tip.root(), tip.tip(), 0.3 + r.nextFloat() * 0.9);
                    world.addParticle(ParticleTypes.FLAME, p.x, p.y, p.z, (r.nextFloat() - 0.5) * 0.05,
                            0.02 + r.nextFloat() * 0.04, (r.nextFloat() - 0.5) * 0.05);
                    if (r.nextFloat() < 0.4f)
                        world.addParticle(ParticleTypes.SMALL_FLAME, p.x, p.y, p.z,
                                (r.nextFloat() - 0.5) * 0.08, 0.03, (r.nextFloat() - 0.5) * 0.08);
                    if (live && r.nextFloat() < 0.25f)
                        world.addParticle(ParticleTypes.LAVA, p.x, p.y, p.z, 0, 0, 0);
                }
            }
        } else if (a.effect() == Arts.Effect.THUNDER) {
            // Thunder: sparks around the body while charging, along the body while dashing, and a flash
            // at the strike.
            if (st.charging && r.nextFloat() < 0.7f) {
                double a0 = r.nextFloat() * Math.PI * 2, dd = 0.3 + r.nextFloat() * 0.3;
                world.addParticle(SPARK, origin.x + Math.cos(a0) * dd, origin.y + 0.05 + r.nextFloat() * 0.7,
                        origin.z + Math.sin(a0) * dd, 0, 0.02, 0);
            }
            // forward()>0.5 is the dash: the particles follow the body along the whole path.
            if (m.forward(c.tick) > 0.5f) {
                for (int i = 0; i < 5; i++)
                    world.addParticle(SPARK, origin.x + (r.nextFloat() - .5),
                            origin.y + r.nextFloat() * 1.2, origin.z + (r.nextFloat() - .5), 0, 0, 0);
            }
            // A flash at the blade on the first hit tick.
            if (m.hitFrom >= 0 && c.tick == m.hitFrom && tip != null) {
                Vec3 p = lerp(tip.root(), tip.tip(), 0.8);
                world.addParticle(ParticleTypes.FLASH, p.x, p.y, p.z, 0, 0, 0);
            }
        }
    }

    /**
     * The blade's local axis transformed through the frame's exact body matrix and the held item's
     * third-person transform.
     */
    private Sample blade(T entity, Move m, Vec3 origin, Matrix4f model, float time) {
        ItemStack held = CombatEngine.weaponForMove(entity, m);
        // No weapon, no sample.
        if (held.isEmpty()) return null;
        // A left-handed entity swaps the side: rightSide on a left-hander samples the left arm,
        // and the reverse.
        HumanoidArm arm = m.rightSide ^ CombatEngine.leftHanded(entity) ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        boolean left = arm == HumanoidArm.LEFT;
        // A fresh stack starting at identity, so the sample depends only on the body matrix and
        // arm pose, never on the camera.
        PoseStack local = new PoseStack();
        getParentModel().translateToHand(arm, local);
        // These offsets place the item in the hand before the item's own third-person transform is
        // applied.
        local.mulPose(Axis.XP.rotationDegrees(-90f));
        local.mulPose(Axis.YP.rotationDegrees(180f));
        local.translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
        Minecraft.getInstance().getItemRenderer()
                .getModel(held, entity.level(), entity, entity.getId())
                .getTransforms().getTransform(left
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(left, local);
        // Move to the baked model's corner origin; the blade is sampled along its diagonal.
        local.translate(-0.5, -0.5, -0.5);
        Matrix4f weaponWorld = new Matrix4f(model).mul(local.last().pose());
        // Root and tip lie on the cube's x/y diagonal at mid-depth, from 0.30 to 0.95.
        Vector3f root = weaponWorld.transformPosition(new Vector3f(0.30f, 0.30f, 0.50f));
        Vector3f tip = weaponWorld.transformPosition(new Vector3f(0.95f, 0.95f, 0.50f));
        // Only x is checked for finiteness; a sample that fails the check is dropped rather than
        // stored.
        return Float.isFinite(tip.x) && Float.isFinite(root.x)
                ? new Sample(origin.add(root.x, root.y, root.z), origin.add(tip.x, tip.y, tip.z), time)
                : null;
    }

    /** The span over which an art is moving itself (as opposed to swinging a thing around). */
    private static int[] dashTicks(Move m) {
        int first = -1, last = -1;
        for (int t = 0; t < m.length; t++) {
            if (m.forward(t) > 0.5f) {
                if (first < 0) first = t;
                last = t;
            }
        }
        return new int[]{first, last};
    }

    /**
     * Age as a fraction of the lifespan, clamped to 0..1.
     */
    private static float age(Sample sample, float time, float lifespan) {
        return Mth.clamp((time - sample.time()) / lifespan, 0f, 1f);
    }

    private static int fade(float age) {
        // Example: age 0.5 gives 239, age 0.9 gives about 87.
        return (int) (255f * (1f - age * age * age * age)); // flat for most of its life, gone at the edge
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        // t outside 0..1 extrapolates past the endpoints.
        return a.add(b.subtract(a).scale(t));
    }

    /**
     * The offset from origin is taken in double before narrowing to float, which keeps precision
     * when the entity stands far from the world origin.
     */
    private static Vector3f local(Vec3 world, Vec3 origin, Matrix4f localFromWorld) {
        return localFromWorld.transformPosition(new Vector3f(
                (float) (world.x - origin.x), (float) (world.y - origin.y), (float) (world.z - origin.z)));
    }

    private static void paint(VertexConsumer out, Matrix4f matrix, Vector3f position, float u, float v, int alpha) {
        out.addVertex(matrix, position.x, position.y, position.z)
                .setColor(255, 255, 255, Mth.clamp(alpha, 0, 255)).setUv(u, v).setLight(LightTexture.FULL_BRIGHT);
    }
}
