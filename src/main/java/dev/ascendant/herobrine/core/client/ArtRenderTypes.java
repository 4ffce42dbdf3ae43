/*
 * Builds the custom render types used by the art visuals: a translucent, lightmapped paint type
 * made once per texture, an additive glow type, and an additive aura type that culls front faces.
 * Extending RenderType gives access to its protected create method and state shards. All three
 * types write colour only and test depth with less-or-equal, so they are hidden behind solid
 * geometry but never hide what is drawn after them.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Core art render types.
 *
 * {@link #GLOW} is additive energy (additive src-alpha blend + lightning shader +
 * no depth write) so overlapping glow stacks into a soft bloom.
 */
public final class ArtRenderTypes extends RenderType {

    /**
     * Only satisfies the superclass constructor; nothing here calls it, so no instance of this
     * class exists.
     */
    private ArtRenderTypes() {
        super("unused", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    /** Textured, translucent, lightmapped paint layer, one render type per texture. */
    private static final Function<ResourceLocation, RenderType> PAINT = Util.memoize(texture -> create("herobrine_art_paint",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_TEXT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false)));

    /**
     * Util.memoize caches by key, so equal atlas locations get the same RenderType instance and
     * their draws can batch into one buffer.
     */
    static RenderType paint(ResourceLocation atlasSheet) {
        return PAINT.apply(atlasSheet);
    }

    /**
     * Untextured position-plus-colour quads, so a vertex's alpha alone sets how strongly it adds
     * to what is behind it.
     */
    public static final RenderType GLOW = create("herobrine_art_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /** Front-face-culled variant for the outer aura shell (inside of the bubble). */
    private static final CullStateShard FRONT_CULLED = new CullStateShard(true) {
        // Culling front faces leaves only the far, inward-facing side of a closed shell visible,
        // so the viewer sees the inside of the bubble.
        @Override public void setupRenderState() {
            RenderSystem.enableCull();
            GL11.glCullFace(GL11.GL_FRONT);
        }
        // Puts cull-face back to back faces so later render types, which assume the default, still
        // show their outward faces; culling itself stays enabled.
        @Override public void clearRenderState() {
            GL11.glCullFace(GL11.GL_BACK);
        }
    };

    /** Aura shell: inverted hull + additive — the bubble reads as energy, not paper. */
    public static final RenderType AURA = create("herobrine_art_aura",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(FRONT_CULLED)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));
}
