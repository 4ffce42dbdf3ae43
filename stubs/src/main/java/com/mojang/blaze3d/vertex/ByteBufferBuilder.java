// Stand-in for the host (Minecraft 1.21.1): the native buffer behind an immediate buffer source (holds nothing here)
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {}
}
