// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.particles.SimpleParticleType, a particle with no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    protected SimpleParticleType() {
    }
}
