package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.client.WardDome;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sovereign ward's bloom after a flare: a dome drawn in the world frame (the inverse of
 * Rig.modelMatrix for the boss) so it stays spherical while the body turns.
 */
final class SovereignWardLayer extends RenderLayer<AscendantHerobrine, HerobrineModel> {
    /**
     * The bloom lasts 16 ticks from the flare.
     */
    private static final float LIFE = 16.0F;

    SovereignWardLayer(RenderLayerParent<AscendantHerobrine, HerobrineModel> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AscendantHerobrine owner, float limb, float speed, float partial,
                       float age, float yaw, float pitch) {
        float t = owner.tickCount + partial - owner.clientWardFlare();
        // t is the ticks since the last flare. Outside [0, LIFE], nothing is drawn.
        if (t < 0 || t > LIFE) return;
        float p = t / LIFE;
        // A brief flare at the start, then a slow fade
        float alpha = (t < 2.5F ? 1.6F - t * 0.24F : 1.0F) * (float) Math.pow(1.0F - p, 1.4);
        // It blooms outward as it fades
        float radius = 1.1F + 0.5F * (1 - (1 - p) * (1 - p));
        // A slow phase for the dome's pattern, 0.006 per tick.
        float time = (owner.tickCount + partial) * 0.006F;

        // Undo the model transform so the dome is drawn in world orientation
        float facing = CombatFootwork.renderFacing(owner, partial);
        // invert() changes the matrix in place, so the result from Rig is copied before inverting.
        Matrix4f models = new Matrix4f(Rig.modelMatrix(facing, CombatEngine.build(owner).scale() * owner.getScale()));
        WardDome.draw(buffers, pose.last(), models.invert(), new Vector3f(0, 1, 0),
            radius, alpha, time, false);
    }
}
