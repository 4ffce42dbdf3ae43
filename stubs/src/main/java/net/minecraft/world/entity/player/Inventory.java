// Stand-in for the host (Minecraft 1.21.1): a player's inventory (36 slots, armour, off hand, selected hotbar slot)
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;

    /**
     * The player argument is dropped in this stub, while the game's inventory keeps it as its
     * owner.
     */
    public Inventory(Player player) {}

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) { list.set(slot, stack); return; }
            slot -= list.size();
        }
    }

    /** Puts the stack into matching stacks, then the selected slot if empty, then the first free slot; false if some is left. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Only the 36 main slots are searched for a matching stack here; the game's inventory also
        // tops up the off-hand stack.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(moved);
                stack.shrink(moved);
            }
        }
        if (!stack.isEmpty() && getSelected().isEmpty()) {
            items.set(selected, stack.copyAndClear());
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.copyAndClear());
        }
        return stack.isEmpty();
    }

    public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }
}
