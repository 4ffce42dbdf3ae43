// Stand-in for the host (Minecraft 1.21.1): net.minecraft.core.particles.ParticleOptions, what a particle spawn carries.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
