// Stand-in for the host (Minecraft 1.21.1): hands out a vertex sink per render type
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    /**
     * Draws nothing: counts the vertices written per render type until the batch ends, and per label: what a frame
     * draws between push and pop of a label (a renderer, a layer, a hand, a HUD layer) counts for it.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>();
        private final Deque<String> labels = new ArrayDeque<>();
        private final Map<String, int[]> byLabel = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new Counter(this, pending.computeIfAbsent(type, t -> new int[1]));
        }

        /** The frame being drawn: what other sources (a mod's own immediate buffers) draw meanwhile counts under its label. */
        private static BufferSource drawing;

        /** Host: this source is the frame's from now until {@link #endFrame}. */
        public void beginFrame() {
            drawing = this;
        }

        public void endFrame() {
            if (drawing == this) drawing = null;
        }

        /** Starts a label (nested labels read "outer > inner"); counts one call of it. */
        public void push(String label) {
            String full = labels.isEmpty() ? label : labels.peek() + " > " + label;
            labels.push(full);
            byLabel.computeIfAbsent(full, l -> new int[2])[0]++;
        }

        public void pop() {
            labels.pop();
        }

        /** Calls and vertices per label since the last call, then cleared. */
        public Map<String, int[]> takeLabels() {
            Map<String, int[]> out = new LinkedHashMap<>(byLabel);
            byLabel.clear();
            return out;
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
        private final BufferSource source;
        private final int[] count;

        Counter(BufferSource source, int[] count) {
            this.source = source;
            this.count = count;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return this;
            count[0]++;
            BufferSource labelled = source.labels.isEmpty() && BufferSource.drawing != null ? BufferSource.drawing : source;
            if (!labelled.labels.isEmpty()) labelled.byLabel.get(labelled.labels.peek())[1]++;
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setOverlay(int overlay) { return this; }

        @Override public VertexConsumer setLight(int light) { return this; }

        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
