// Stand-in for the host (Minecraft 1.21.1): a vertex layout (only named here)
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {}

    public enum Mode {
        LINE_STRIP, QUADS
    }
}
