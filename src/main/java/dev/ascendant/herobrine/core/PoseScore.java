/*
 * Stores timed poses as packed channel arrays and samples them at any tick, interpolating each
 * channel between the two keys around it. Keys go in tick order, then seal computes the tangents
 * once; after that keys are refused, and at needs those tangents for any segment ending in a
 * SMOOTH key. An overlay score has no keys of its own and forwards sealing, timing and sampling to
 * its source, passing each sampled pose through a correction.
 */
package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.util.Mth;

/** A sealed collection of pose keys sampled against ticks. */
public final class PoseScore {
    /**
     * A key's ease shapes the segment that arrives at it from the previous key.
     */
    public enum Ease { SMOOTH, LINEAR, IN, OUT, SNAP, IN_OUT, STEP }

    private record Key(float tick, float[] pose, Ease ease) {}

    private final List<Key> keys = new ArrayList<>();
    /**
     * Tangent per key and channel in value per tick, null until seal; it also marks the score as
     * sealed.
     */
    private float[][] slopes;
    private PoseScore source;
    private BiFunction<Float, Pose, Pose> overlay;

    /** Add a timed correction above another complete score without copying it. */
    public static PoseScore overlay(PoseScore base, BiFunction<Float, Pose, Pose> correction) {
        PoseScore score = new PoseScore();
        score.source = base;
        score.overlay = correction;
        return score;
    }

    public PoseScore key(float tick, Pose pose) {
        return key(tick, pose, Ease.SMOOTH);
    }

    public PoseScore key(float tick, Pose pose, Ease ease) {
        if (source != null) throw new IllegalStateException("Cannot append to an overlaid score");
        if (slopes != null) throw new IllegalStateException("Sealed score");
        // A key at the last tick replaces that key and an earlier tick throws, so ticks stay
        // strictly increasing and seal never divides by a zero span.
        if (!keys.isEmpty() && keys.getLast().tick() == tick) keys.removeLast();
        if (!keys.isEmpty() && keys.getLast().tick() > tick) throw new IllegalStateException("Unordered key at " + tick);
        // Stored packed, so later changes to the passed Pose do not reach the score.
        keys.add(new Key(tick, pose.pack(), ease));
        return this;
    }

    /** Add another instant with an identical pose, preventing interpolation drift. */
    public PoseScore hold(float tick) {
        if (keys.isEmpty()) throw new IllegalStateException("Nothing to hold");
        // Repeats the last pose with LINEAR ease so the segment up to tick stays exactly constant;
        // at the same tick it replaces the last key with that copy.
        return key(tick, Pose.unpack(keys.getLast().pose().clone()), Ease.LINEAR);
    }

    public PoseScore seal() {
        if (source != null) { source.seal(); return this; }
        if (keys.isEmpty()) throw new IllegalStateException("Empty score");
        // First and last rows stay zero, so a smooth score starts and ends at rest.
        slopes = new float[keys.size()][Pose.CHANNELS];
        for (int i = 1; i < keys.size() - 1; i++) {
            Key prev = keys.get(i - 1), cur = keys.get(i), next = keys.get(i + 1);
            // A key keeps a zero tangent unless both the segment into it and the one out of it are
            // SMOOTH.
            if (cur.ease() != Ease.SMOOTH || next.ease() != Ease.SMOOTH) continue;
            float left = cur.tick() - prev.tick(), right = next.tick() - cur.tick();
            for (int channel = 0; channel < Pose.CHANNELS; channel++) {
                float before = (cur.pose()[channel] - prev.pose()[channel]) / left;
                float after = (next.pose()[channel] - cur.pose()[channel]) / right;
                // Where the secants differ in sign or either is zero the tangent stays zero, so
                // the curve cannot overshoot a turning point.
                if (before * after <= 0) continue;
                float leftW = 2 * right + left, rightW = right + 2 * left;
                // Weighted harmonic mean of the secants, as in monotone cubic Hermite
                // interpolation: spans 10 and 20 with secants 1 and 2 give weights 50 and 40 and a
                // tangent of 90/70, about 1.29.
                slopes[i][channel] = (leftW + rightW) / (leftW / before + rightW / after);
            }
        }
        return this;
    }

    /**
     * Throws NoSuchElementException when the score has no keys.
     */
    public float end() { return source == null ? keys.getLast().tick() : source.end(); }

    /** The first key after tick zero, or zero when there is none. */
    public float entry() {
        if (source != null) return source.entry();
        for (Key key : keys) if (key.tick() > 0f) return key.tick();
        return 0f;
    }

    public Pose at(float tick) {
        if (source != null) return overlay.apply(tick, source.at(tick));
        if (keys.size() == 1) return Pose.unpack(keys.getFirst().pose().clone());
        // Linear scan capped at the last pair, so ticks outside the keys clamp to the first or
        // last pose; with keys at 0, 10 and 20, tick 15 picks index 1 and t 0.5.
        int index = 0;
        while (index < keys.size() - 2 && tick > keys.get(index + 1).tick()) index++;
        Key prev = keys.get(index), next = keys.get(index + 1);
        float span = Math.max(0.0001f, next.tick() - prev.tick());
        float t = Mth.clamp((tick - prev.tick()) / span, 0f, 1f);
        float[] out = new float[Pose.CHANNELS];
        // Cubic Hermite basis; tangents are per tick, so they are scaled by span to fit t over 0
        // to 1.
        if (next.ease() == Ease.SMOOTH) {
            float t2 = t * t, t3 = t2 * t;
            float h00 = 2f * t3 - 3f * t2 + 1f, h10 = t3 - 2f * t2 + t;
            float h01 = -2f * t3 + 3f * t2, h11 = t3 - t2;
            for (int channel = 0; channel < out.length; channel++) {
                out[channel] = h00 * prev.pose()[channel] + h10 * span * slopes[index][channel]
                        + h01 * next.pose()[channel] + h11 * span * slopes[index + 1][channel];
            }
            return Pose.unpack(out);
        }
        // Other eases remap t and then interpolate linearly.
        float eased = ease(next.ease(), t);
        for (int channel = 0; channel < out.length; channel++) {
            out[channel] = prev.pose()[channel]
                    + (next.pose()[channel] - prev.pose()[channel]) * eased;
        }
        return Pose.unpack(out);
    }

    /**
     * Maps clamped progress to eased progress: IN at 0.5 gives 0.125, SNAP at 0.5 about 0.956,
     * IN_OUT at 0.25 about 0.156, and STEP stays 0 until t reaches 1, so the pose jumps only at
     * the next key's tick. SMOOTH returns t here because at handles it with tangents.
     */
    public static float ease(Ease ease, float t) {
        t = Mth.clamp(t, 0f, 1f);
        return switch (ease) {
            case SMOOTH, LINEAR -> t;
            case IN -> t * t * t;
            case OUT -> 1f - (1f - t) * (1f - t) * (1f - t);
            case SNAP -> 1f - (float) Math.pow(1f - t, 4.5);
            case IN_OUT -> t * t * (3f - 2f * t);
            case STEP -> t < 1f ? 0f : 1f;
        };
    }
}
