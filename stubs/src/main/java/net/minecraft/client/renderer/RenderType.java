// Stand-in for the host (Minecraft 1.21.1): a named render type (format, mode and state shards; no GL here)
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // The format, mode, buffer size and flags are dropped here, while the game's render type
        // keeps them to build and upload its buffers.
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The composite state is ignored, so the type applies no GL state, unlike the game's,
        // which runs its shards around each draw.
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload);
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent(kind + "[" + texture + "]", name -> new Composite(name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    public static RenderType gui() {
        return TYPES.computeIfAbsent("gui", name -> new Composite(name,
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432, false, false));
    }

    public static RenderType text() {
        return TYPES.computeIfAbsent("text", name -> new Composite(name,
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 786432, false, false));
    }

    public static RenderType lineStrip() {
        return TYPES.computeIfAbsent("line_strip", name -> new Composite(name,
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINE_STRIP, 256, false, false));
    }

    private static final class Composite extends RenderType {
        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                  boolean affectsCrumbling, boolean sortOnUpload) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        }
    }

    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private CompositeStateBuilder() {}

        /**
         * Each setter ignores its shard and the built state holds none, unlike the game's builder,
         * which records every shard it is given.
         */
        public CompositeStateBuilder setShaderState(ShaderStateShard state) { return this; }

        public CompositeStateBuilder setTextureState(TextureStateShard state) { return this; }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) { return this; }

        public CompositeStateBuilder setLightmapState(LightmapStateShard state) { return this; }

        public CompositeStateBuilder setCullState(CullStateShard state) { return this; }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) { return this; }

        public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) { return this; }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState();
        }
    }
}
