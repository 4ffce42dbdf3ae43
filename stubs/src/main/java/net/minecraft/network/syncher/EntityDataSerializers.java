// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.syncher.EntityDataSerializers, the serializers the mod names.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * These only copy values; the game's serializers also encode and decode them.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = value -> value;
    public static final EntityDataSerializer<Float> FLOAT = value -> value;
    public static final EntityDataSerializer<Boolean> BOOLEAN = value -> value;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = Vector3f::new;
}
