// Stand-in for the host (Minecraft 1.21.1): net.minecraft.util.FastColor, packed colour helpers.
package net.minecraft.util;

public final class FastColor {
    public static final class ARGB32 {
        public static int color(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }
}
