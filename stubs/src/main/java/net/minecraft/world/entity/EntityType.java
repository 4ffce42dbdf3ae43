// Stand-in for the host (Minecraft 1.21.1): an entity type (factory, size, flags) and the vanilla types the mod names
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Registers each listed vanilla type under the default namespace when the class loads. It builds
 * each one from a factory, a category and a size, and derives its key, translation id and loot
 * table from the registry.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    /**
     * Bat, chicken, cod, iron golem, pig, sheep, villager and several monsters are built with the
     * generic Mob, PathfinderMob or Monster constructors, so create gives a plain instance of that
     * class. The game makes the specific entity class for each of these types.
     */
    public static final EntityType<Mob> BAT = register("bat", Builder.<Mob>of(Mob::new, MobCategory.AMBIENT).sized(0.5F, 0.9F).eyeHeight(0.45F));
    public static final EntityType<PathfinderMob> CHICKEN = register("chicken", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F));
    public static final EntityType<PathfinderMob> COD = register("cod", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F).eyeHeight(0.195F));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<Monster> EVOKER = register("evoker", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.6F));
    public static final EntityType<Husk> HUSK = register("husk", Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<PathfinderMob> IRON_GOLEM = register("iron_golem", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.MISC).sized(1.4F, 2.7F).eyeHeight(2.3F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F).noSave());
    public static final EntityType<Marker> MARKER = register("marker", Builder.of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Monster> PHANTOM = register("phantom", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.9F, 0.5F).eyeHeight(0.175F));
    public static final EntityType<PathfinderMob> PIG = register("pig", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(0.9F, 0.9F).eyeHeight(0.765F));
    public static final EntityType<PathfinderMob> SHEEP = register("sheep", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(0.9F, 1.3F).eyeHeight(1.235F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave());
    public static final EntityType<Monster> SPIDER = register("spider", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));
    public static final EntityType<PathfinderMob> VILLAGER = register("villager", Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Monster> VINDICATOR = register("vindicator", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).eyeHeight(3.15F).fireImmune());
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight;
    private final boolean fireImmune, canSerialize;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight, boolean fireImmune, boolean canSerialize) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
    }

    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    float getEyeHeight() { return eyeHeight; }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSerialize() { return canSerialize; }
    public ResourceLocation getKey() { return BuiltInRegistries.ENTITY_TYPE.getKey(this); }
    public String getDescriptionId() { return "entity." + getKey().getNamespace() + "." + getKey().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { return getKey().getPath(); }
    public ResourceKey<LootTable> getDefaultLootTable() { return ResourceKey.create(Registries.LOOT_TABLE, getKey().withPrefix("entities/")); }
    @Override public String toString() { return getDescriptionId(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F, eyeHeight = -1;
        private boolean fireImmune, canSerialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSave() { canSerialize = false; return this; }
        /**
         * Tracking range and update interval are ignored here. The game stores both and uses them
         * to decide how far away and how often it sends the entity to clients.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, eyeHeight < 0 ? height * 0.85F : eyeHeight, fireImmune, canSerialize);
        }
    }
}
