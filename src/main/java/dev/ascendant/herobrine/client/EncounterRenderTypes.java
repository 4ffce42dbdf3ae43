/*
 * Defines two quad render types with position-colour vertices, the lightning shader, no culling
 * and a less-or-equal depth test. ENERGY blends translucently and writes colour only, while PROP
 * is opaque and also writes depth. The class extends RenderType only to reach its protected states
 * and create factory.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class EncounterRenderTypes extends RenderType {
    private EncounterRenderTypes() {
        super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                1536, false, true, () -> {}, () -> {});
    }

    /**
     * With colour-only writes, overlapping energy quads do not hide what is drawn behind them.
     */
    static final RenderType ENERGY = create("herobrine_energy", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /**
     * Writing depth lets the solid prop block geometry drawn later behind it.
     */
    static final RenderType PROP = create("herobrine_solid_prop",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 768, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));
}
