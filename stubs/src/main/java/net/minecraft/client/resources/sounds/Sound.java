// Stand-in for the host (Minecraft 1.21.1): one sound file of a sound event
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, int attenuationDistance) {
        this.location = location;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getPath() {
        return location;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
