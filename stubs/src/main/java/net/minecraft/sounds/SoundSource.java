// Stand-in for the host (Minecraft 1.21.1): net.minecraft.sounds.SoundSource, the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC("music"),
    BLOCKS("block"),
    HOSTILE("hostile"),
    PLAYERS("player"),
    NEUTRAL("neutral");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
