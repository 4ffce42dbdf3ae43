/*
 * An empty interface that declares no methods.
 */
package dev.ascendant.herobrine.core;

public interface Opponent {
}
