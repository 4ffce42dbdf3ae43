// Stand-in for the host (Minecraft 1.21.1): the sound system (silent: nothing is played)
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("intentionally_empty"), 16);
}
