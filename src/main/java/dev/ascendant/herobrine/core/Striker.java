package dev.ascendant.herobrine.core;

/**
 * The physical part advancing a strike. See {@link Rig#striker} for the per-part segment.
 *
 * <ul>
 *   <li>{@link #WEAPON} — the held item's blade.</li>
 *   <li>{@link #FIST} — the arm's fist, forearm end to hand.</li>
 *   <li>{@link #FOOT} — the leg's shin down to the foot.</li>
 * </ul>
 */
public enum Striker { WEAPON, FIST, FOOT }
