// Stand-in for the host (Minecraft 1.21.1): a stack of an item: count, component patch over the item's defaults, save/load.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    /** Marks a default component removed by the patch. */
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /**
     * Taken from the item alone, so a max stack size component set on the stack is ignored, unlike
     * the game.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.patch.putAll(patch);
        return out;
    }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        // Only components the item's properties set act as defaults; the game's items also carry
        // standard ones such as empty enchantments or a rarity, which read null here.
        Object v = patch.containsKey(type) ? patch.get(type) : item.components.get(type);
        return v == REMOVED ? null : (T) v;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (value == null) remove(type);
        else if (Objects.equals(value, item.components.get(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (isEmpty()) return old;
        if (item.components.containsKey(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    public DataComponentPatch getComponentsPatch() {
        Map<DataComponentType<?>, Optional<?>> out = new HashMap<>();
        patch.forEach((k, v) -> out.put(k, v == REMOVED ? Optional.empty() : Optional.of(v)));
        return new DataComponentPatch(out);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashStackList(List<ItemStack> stacks) {
        int h = 0;
        for (ItemStack s : stacks) h = h * 31 + (s.isEmpty() ? 0 : 31 * s.item.hashCode() + s.patch.hashCode()) + s.getCount();
        return h;
    }

    // ---- damage and enchantments

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }

    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }

    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }

    /**
     * Damage is not capped at the maximum here, and zero clears the component; the game clamps it
     * between 0 and the maximum.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, damage == 0 ? null : Math.max(0, damage)); }

    /** Wears the stack; a creative player's is spared, and it breaks (one fewer) at its durability. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unbreaking is not applied, this also runs on the client, and the break plays no effect;
        // the game damages only on the server, after Unbreaking.
        if (!isDamageableItem() || entity instanceof Player p && p.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).with(enchantment, level));
    }

    /**
     * Only the item's defaults are given; the game reads the stack's attribute modifiers component
     * and adds modifiers from enchantments.
     */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        if (!isEmpty()) item.getDefaultAttributeModifiers().forEach(slot, action);
    }

    public boolean canPerformAction(ItemAbility ability) { return !isEmpty() && item.canPerformAction(this, ability); }

    // ---- use

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }

    public boolean useOnRelease() { return getItem().useOnRelease(this); }

    // ---- save / load: id, count and the components the stand-in knows

    public Tag save(RegistryAccess registries) {
        // An empty stack is saved here under air's id with count 0, where the game throws; only
        // the five components below are written, each only if the patch sets it, and the name
        // keeps its plain text only.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag parts = new CompoundTag();
        Integer damage = (Integer) patch.get(DataComponents.DAMAGE);
        if (damage != null) parts.putInt("minecraft:damage", damage);
        Component name = (Component) patch.get(DataComponents.CUSTOM_NAME);
        if (name != null) parts.putString("minecraft:custom_name", name.getString());
        Boolean glint = (Boolean) patch.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (glint != null) parts.putBoolean("minecraft:enchantment_glint_override", glint);
        ChargedProjectiles charged = (ChargedProjectiles) patch.get(DataComponents.CHARGED_PROJECTILES);
        if (charged != null) {
            ListTag list = new ListTag();
            for (ItemStack s : charged.getItems()) list.add(s.save(registries));
            parts.put("minecraft:charged_projectiles", list);
        }
        ItemEnchantments enchantments = (ItemEnchantments) patch.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            CompoundTag levels = new CompoundTag();
            for (Holder<Enchantment> e : enchantments.keySet())
                e.unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), enchantments.getLevel(e)));
            parts.put("minecraft:enchantments", levels);
        }
        if (!parts.isEmpty()) tag.put("components", parts);
        return tag;
    }

    public Tag saveOptional(RegistryAccess registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static ItemStack parseOptional(RegistryAccess registries, CompoundTag tag) {
        if (tag.isEmpty() || !tag.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag parts = tag.getCompound("components");
        if (parts.contains("minecraft:damage")) stack.setDamageValue(parts.getInt("minecraft:damage"));
        if (parts.contains("minecraft:custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(parts.getString("minecraft:custom_name")));
        if (parts.contains("minecraft:enchantment_glint_override")) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, parts.getBoolean("minecraft:enchantment_glint_override"));
        if (parts.contains("minecraft:charged_projectiles")) {
            ListTag list = parts.getList("minecraft:charged_projectiles", Tag.TAG_COMPOUND);
            java.util.List<ItemStack> loaded = new java.util.ArrayList<>();
            for (int i = 0; i < list.size(); i++) loaded.add(parseOptional(registries, list.getCompound(i)));
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        }
        if (parts.contains("minecraft:enchantments")) {
            CompoundTag levels = parts.getCompound("minecraft:enchantments");
            var lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (String k : levels.getAllKeys())
                stack.enchant(lookup.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(k))), levels.getInt(k));
        }
        return stack;
    }

    /** On the wire: count (0 for empty), item id, then the known components. */
    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        // This wire layout is the stub's own: a string id and fixed fields instead of the game's
        // numeric id and full component patch. Glint goes as 0 for unset, 1 for false and 2 for
        // true, so read sets it only when above 0, to value == 2.
        buf.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        ByteBufCodecs.STRING_UTF8.encode(buf, BuiltInRegistries.ITEM.getKey(stack.item).toString());
        buf.writeVarInt(stack.getDamageValue());
        Component name = (Component) stack.patch.get(DataComponents.CUSTOM_NAME);
        ByteBufCodecs.STRING_UTF8.encode(buf, name == null ? "" : name.getString());
        Boolean glint = (Boolean) stack.patch.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        buf.writeVarInt(glint == null ? 0 : glint ? 2 : 1);
        List<ItemStack> charged = stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).getItems();
        buf.writeVarInt(charged.size());
        for (ItemStack s : charged) write(buf, s);
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        List<Holder<Enchantment>> keyed = enchantments.keySet().stream().filter(h -> h.unwrapKey().isPresent()).toList();
        buf.writeVarInt(keyed.size());
        for (Holder<Enchantment> e : keyed) {
            ByteBufCodecs.STRING_UTF8.encode(buf, e.unwrapKey().get().location().toString());
            buf.writeVarInt(enchantments.getLevel(e));
        }
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(buf))), count);
        stack.setDamageValue(buf.readVarInt());
        String name = ByteBufCodecs.STRING_UTF8.decode(buf);
        if (!name.isEmpty()) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        int glint = buf.readVarInt();
        if (glint > 0) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, glint == 2);
        int charged = buf.readVarInt();
        if (charged > 0) {
            List<ItemStack> loaded = new java.util.ArrayList<>();
            for (int i = 0; i < charged; i++) loaded.add(read(buf));
            stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(loaded));
        }
        int enchanted = buf.readVarInt();
        for (int i = 0; i < enchanted; i++) {
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(buf)));
            stack.enchant(buf.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), buf.readVarInt());
        }
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
