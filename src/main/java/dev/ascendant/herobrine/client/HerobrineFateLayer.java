/*
 * Draws energy geometry around the boss while its fate art is active, feeding position-color quads
 * from every shape into one ENERGY buffer. The "aegis" style draws one rippling membrane and ring
 * per veil layer in front of the boss. Any other style samples the current combat move, solves the
 * rig to find the held blade and puts three rings along it. The "hb_fate_rupture_release" move
 * also sends three timed pulses of spiraling strands forward until a block stops them. All points
 * are built relative to the boss and pass through a shared matrix that undoes the rig's model
 * transform.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the fate-art effects: the aegis veil shells, rings along the held
 * blade, and the rupture release's traveling strands.
 */
final class HerobrineFateLayer extends RenderLayer<AscendantHerobrine, HerobrineModel> {

    HerobrineFateLayer(RenderLayerParent<AscendantHerobrine, HerobrineModel> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AscendantHerobrine boss,
            float walk,
            float speed,
            float partial,
            float age,
            float yaw,
            float pitch
    ) {
        if (!boss.isAlive() || boss.isInvisible() || !boss.isFateArtActive()) {
            return;
        }
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partial, boss.yBodyRotO, boss.yBodyRot);
        // Blade points come from Rig.heldItem, which already applies Rig.modelMatrix, so
        // multiplying the pose by that matrix's inverse keeps them from being transformed twice.
        org.joml.Matrix4f model = new org.joml.Matrix4f(pose.last().pose())
                .mul(Rig.modelMatrix(bodyYaw, boss.getScale()).invert());
        double rad = bodyYaw * Math.PI / 180.0;
        // Yaw 0 gives facing (0,0,1) and right (1,0,0); yaw 90 gives facing (-1,0,0) and right
        // (0,0,1).
        Vec3 facing = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        Vec3 right = new Vec3(facing.z, 0.0, -facing.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        VertexConsumer out = buffers.getBuffer(EncounterRenderTypes.ENERGY);
        // Adding the partial tick keeps the animation smooth between ticks.
        float t = boss.getFateAge() + partial;

        if (boss.getFateStyle().equals("aegis")) {
            int layers = boss.getFateLayers();
            // The veil grows from nothing to full size over the first 8 ticks; at t = 4 every
            // radius is halved.
            float unfold = net.minecraft.util.Mth.clamp(t / 8.0F, 0.0F, 1.0F);
            // Each layer is a slowly turning seven-lobed membrane with a faint ring.
            for (int layer = 0; layer < layers; layer++) {
                // Each deeper layer sits 0.065 further out and is 0.075 smaller; layer 0 is
                // centered 1.15 ahead and 1.1 up with radius 1.72.
                Vec3 center = facing.scale(1.15 + layer * 0.065).add(0.0, 1.1, 0.0);
                double radius = (1.72 - layer * 0.075) * unfold;
                double spin = layer * 0.08 + t * 0.006;
                ring(out, model, center, right, up, radius * 0.91, 0.016, 229, 102, 226, 50);
                for (int i = 0; i < 84; i++) {
                    double a0 = Math.PI * 2.0 * i / 84.0 + spin;
                    double a1 = Math.PI * 2.0 * (i + 1) / 84.0 + spin;
                    // The cosine term is taken relative to spin, so the seven lobes turn with the
                    // membrane; the radius swings between 0.46 and 1.0 of the layer radius.
                    double ripple0 = radius * (0.73 + 0.27 * Math.cos(7.0 * (a0 - spin)));
                    double ripple1 = radius * (0.73 + 0.27 * Math.cos(7.0 * (a1 - spin)));
                    Vec3 outer0 = plane(center, right, up, a0, ripple0);
                    Vec3 outer1 = plane(center, right, up, a1, ripple1);
                    Vec3 inner0 = plane(center, right, up, a0, ripple0 - 0.025);
                    Vec3 inner1 = plane(center, right, up, a1, ripple1 - 0.025);
                    // A thin rim band 0.025 deep, whose green channel rises by 8 per layer, then a
                    // faint fan quad whose repeated center vertex makes it a triangle.
                    quad(out, model, inner0, outer0, outer1, inner1, 255, 116 + layer * 8, 232, 120);
                    quad(out, model, center, outer0, outer1, center, 200, 51, 183, 7);
                }
            }
            return;
        }

        // Rings along the held blade, placed through the same rig as the model.
        Combatant combat = CombatEngine.peek(boss);
        // Without a move there is no pose to sample, so no blade rings are drawn.
        if (combat == null || combat.move == null) {
            return;
        }
        String id = combat.move.id;
        Rig.Joints joints = Rig.solve(
                combat.move.sample(combat.tick + partial),
                Rig.HEROBRINE,
                0.0F,
                0.0F
        );
        org.joml.Matrix4f held = Rig.heldItem(Rig.modelMatrix(bodyYaw, boss.getScale()), joints, Rig.HEROBRINE, true);
        Vec3 handle = from(held.transformPosition(new org.joml.Vector3f(0.30F, 0.30F, 0.50F)));
        Vec3 tip = from(held.transformPosition(new org.joml.Vector3f(0.95F, 0.95F, 0.50F)));
        Vec3 blade = tip.subtract(handle).normalize();
        // Crossing with up fails when the blade is nearly vertical (|y| > 0.9), so right is used
        // then; ortho and sideways then span the ring plane.
        Vec3 ortho = blade.cross(Math.abs(blade.y) > 0.9 ? right : up).normalize();
        Vec3 sideways = blade.cross(ortho).normalize();
        for (int i = 0; i < 3; i++) {
            // Rings sit at 30%, 59% and 88% of the way from handle to tip, each radius pulsing
            // 0.13 ± 0.015 with its own phase.
            Vec3 seam = handle.lerp(tip, 0.30 + i * 0.29);
            ring(out, model, seam, ortho, sideways, 0.13 + 0.015 * Math.sin(t * 0.7 + i), 0.025, 243, 42, 63, 180);
        }
        if (!id.equals("hb_fate_rupture_release")) {
            return;
        }

        // The strands follow the move's facing, not the body yaw.
        double gazeRad = combat.facing * Math.PI / 180.0;
        Vec3 forward = new Vec3(-Math.sin(gazeRad), 0.0, Math.cos(gazeRad));
        Vec3 side = new Vec3(forward.z, 0.0, -forward.x);
        Vec3 origin = tip;
        // The raycast needs world space, so the boss's interpolated position is added to the
        // boss-relative tip.
        Vec3 worldOrigin = boss.getPosition(partial).add(origin);
        net.minecraft.world.phys.BlockHitResult hit = boss.level().clip(new net.minecraft.world.level.ClipContext(
                worldOrigin,
                worldOrigin.add(forward.scale(10.0)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                boss
        ));
        // The strands stop at the first block hit within ten blocks.
        double terminal = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? 10.0
                : hit.getLocation().distanceTo(worldOrigin);
        // Three pulses travel forward and fade over their lifetime.
        float moveTick = combat.tick + partial;
        // Pulses start at move ticks 3, 7 and 11, and each is drawn for 6 ticks.
        for (int pulseStart : new int[] {3, 7, 11}) {
            float pulseAge = moveTick - pulseStart;
            if (pulseAge < 0.0F || pulseAge > 6.0F) {
                continue;
            }
            // The front starts 0.4 ahead and moves 2 blocks per tick, stopping at the hit; at age
            // 3 it is 6.4.
            double front = Math.min(terminal, 0.4 + pulseAge * 2.0);
            for (int strand = 0; strand < 3; strand++) {
                for (int i = 0; i < 24; i++) {
                    // Only the last 4 blocks behind the front are drawn, in 24 segments; a front
                    // at 6.4 spans 2.4 to 6.4, a front at 2 spans 0 to 2.
                    double d0 = Math.max(0.0, front - 4.0) + i / 24.0 * Math.min(4.0, front);
                    double d1 = Math.max(0.0, front - 4.0) + (i + 1) / 24.0 * Math.min(4.0, front);
                    // The three strands are 120 degrees apart, twist 1.6 radians per block and
                    // turn over time, while their helix radius widens by 0.12 per block.
                    double p0 = d0 * 1.6 - moveTick * 0.6 + strand * Math.PI * 2.0 / 3.0;
                    double p1 = d1 * 1.6 - moveTick * 0.6 + strand * Math.PI * 2.0 / 3.0;
                    Vec3 a = plane(origin.add(forward.scale(d0)), side, up, p0, 0.16 + d0 * 0.12);
                    Vec3 b = plane(origin.add(forward.scale(d1)), side, up, p1, 0.16 + d1 * 0.12);
                    // Each segment is a band 0.07 tall whose alpha falls from 160 to about 22 at
                    // age 6.
                    quad(
                            out,
                            model,
                            a.add(up.scale(-0.035)),
                            a.add(up.scale(0.035)),
                            b.add(up.scale(0.035)),
                            b.add(up.scale(-0.035)),
                            255,
                            32,
                            57,
                            (int) (160.0F * (1.0F - pulseAge / 7.0F))
                    );
                }
            }
            // A leading ring marks the front and widens with distance.
            ring(out, model, origin.add(forward.scale(front)), side, up, 0.2 + front * 0.13, 0.06, 255, 71, 81, (int) (170.0F * (1.0F - pulseAge / 7.0F)));
        }
    }

    private static Vec3 from(org.joml.Vector3f v) {
        return new Vec3(v.x, v.y, v.z);
    }
    private static Vec3 plane(Vec3 c, Vec3 x, Vec3 y, double a, double r) {
        return c.add(x.scale(Math.cos(a) * r)).add(y.scale(Math.sin(a) * r));
    }
    /**
     * Builds a band from r - th to r + th out of 48 quads in the plane spanned by x and y.
     */
    private static void ring(VertexConsumer out, org.joml.Matrix4f m, Vec3 c, Vec3 x, Vec3 y, double r, double th, int red, int g, int b, int a) {
        for (int i = 0; i < 48; i++) {
            double t0 = Math.PI * 2.0 * i / 48.0;
            double t1 = Math.PI * 2.0 * (i + 1) / 48.0;
            quad(out, m, plane(c, x, y, t0, r - th), plane(c, x, y, t0, r + th), plane(c, x, y, t1, r + th), plane(c, x, y, t1, r - th), red, g, b, a);
        }
    }
    /** Position-color quad for the energy render type. */
    private static void quad(VertexConsumer out, org.joml.Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int red, int g, int blue, int alpha) {
        for (Vec3 v : new Vec3[] {a, b, c, d}) {
            out.addVertex(m, (float) v.x, (float) v.y, (float) v.z).setColor(red, g, blue, alpha);
        }
    }
}
