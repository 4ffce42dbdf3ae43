// Stand-in for the host (Minecraft 1.21.1): net.minecraft.sounds.SoundSource, the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC,
    BLOCKS,
    HOSTILE,
    PLAYERS,
    NEUTRAL
}
