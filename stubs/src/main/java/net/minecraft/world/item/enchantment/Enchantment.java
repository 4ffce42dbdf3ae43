// Stand-in for the host (Minecraft 1.21.1): an enchantment (data-driven in 1.21; here a plain registry entry).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
