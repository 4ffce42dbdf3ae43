// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.particles.DustParticleOptions, coloured dust.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(Vector3f color, float scale) {
    }
}
