// Stand-in for the host (Minecraft 1.21.1): the sounds one sound event may play
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
