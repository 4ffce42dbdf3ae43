// Stand-in for the host (Minecraft 1.21.1): hands out a vertex sink per render type
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    /** Draws nothing: counts the vertices written per render type until the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new Counter(pending.computeIfAbsent(type, t -> new int[1]));
        }

        public void endBatch(RenderType type) {
            int[] count = pending.remove(type);
            if (count != null) drawn.merge(type.toString(), count[0], Integer::sum);
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        /** Vertices drawn per render type name since the last call, then cleared. */
        public Map<String, Integer> takeDrawn() {
            endBatch();
            Map<String, Integer> out = new LinkedHashMap<>(drawn);
            drawn.clear();
            return out;
        }
    }

    final class Counter implements VertexConsumer {
        private final int[] count;

        Counter(int[] count) {
            this.count = count;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) count[0]++;
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setOverlay(int overlay) { return this; }

        @Override public VertexConsumer setLight(int light) { return this; }

        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
