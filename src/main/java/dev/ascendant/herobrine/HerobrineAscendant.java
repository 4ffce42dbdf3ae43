/*
 * Serves as the mod's entry point: NeoForge constructs the @Mod class with the mod event bus, and
 * the constructor attaches every deferred register, listener and config spec. Entity types, an
 * armour material, two items and a creative tab are declared as static deferred holders whose
 * suppliers run only when the matching registry event fires. Because of that, holders such as
 * HALF_MASK_MATERIAL and HEROBRINE can be handed to later suppliers before they resolve. Mod-bus
 * listeners add entity attributes, creative-tab entries and network payloads, game-bus handlers
 * carry server, command and combat events, and client setup runs only on a client distribution.
 */
package dev.ascendant.herobrine;

import dev.ascendant.herobrine.client.HerobrineClient;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.CombatEvents;
import dev.ascendant.herobrine.core.CoreRegistry;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.ArtRocket;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.AssaultPearl;
import dev.ascendant.herobrine.entity.Challenger;
import dev.ascendant.herobrine.entity.GateBlade;
import dev.ascendant.herobrine.entity.LightBeam;
import dev.ascendant.herobrine.entity.MaskSword;
import dev.ascendant.herobrine.entity.PursuitHook;
import dev.ascendant.herobrine.entity.RiftBlade;
import dev.ascendant.herobrine.entity.SkyCrossbow;
import dev.ascendant.herobrine.entity.SlashWave;
import dev.ascendant.herobrine.entity.SpiritWeapon;
import dev.ascendant.herobrine.gametest.TestItems;
import dev.ascendant.herobrine.item.HalfMaskItem;
import dev.ascendant.herobrine.network.ModNetwork;
import dev.ascendant.herobrine.server.HerobrineCommands;
import dev.ascendant.herobrine.server.ServerEvents;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry root of the Herobrine Ascendant NeoForge mod. */
@Mod("herobrine_ascendant")
public final class HerobrineAscendant {
    public static final String MOD_ID = "herobrine_ascendant";
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, MOD_ID);
    /**
     * Only the helmet slot gives defence (2 points); enchantability is 15, toughness 1 and
     * knockback resistance 0. Ingredient.EMPTY matches no item, so nothing repairs the mask in an
     * anvil. The one layer points the worn texture at the half_mask name in this namespace.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HALF_MASK_MATERIAL =
            ARMOR_MATERIALS.register("half_mask", () -> {
                EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
                defense.put(ArmorItem.Type.HELMET, 2);
                defense.put(ArmorItem.Type.CHESTPLATE, 0);
                defense.put(ArmorItem.Type.LEGGINGS, 0);
                defense.put(ArmorItem.Type.BOOTS, 0);
                defense.put(ArmorItem.Type.BODY, 0);
                return new ArmorMaterial(defense, 15, SoundEvents.ARMOR_EQUIP_NETHERITE,
                        () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(id("half_mask"))),
                        1f, 0f);
            });

    /**
     * Player-sized hitbox and eye height, fire immune, tracked by clients within 12 chunks, with
     * position updates sent every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AscendantHerobrine>> HEROBRINE =
            ENTITIES.register("herobrine", () -> EntityType.Builder
                    .of(AscendantHerobrine::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).fireImmune().clientTrackingRange(12).updateInterval(1).build(id("herobrine").toString()));
    
    /**
     * Player-sized as well, but in MISC rather than MONSTER, not fire immune, and updated every 2
     * ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Challenger>> CHALLENGER =
            ENTITIES.register("challenger", () -> EntityType.Builder
                    .of(Challenger::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(10).updateInterval(2).build(id("challenger").toString()));
    /**
     * noSave keeps this type, and each other type marked with it, out of chunk saves, so such
     * effects vanish when their chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlashWave>> SLASH_WAVE =
            ENTITIES.register("slash_wave", () -> EntityType.Builder
                    .of(SlashWave::new, MobCategory.MISC).sized(0.8f, 0.8f)
                    .fireImmune().noSave().clientTrackingRange(16).updateInterval(1).build(id("slash_wave").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<LightBeam>> LIGHT_BEAM =
            ENTITIES.register("light_beam", () -> EntityType.Builder
                    .of(LightBeam::new, MobCategory.MISC).sized(0.5f, 0.5f)
                    .fireImmune().noSave().clientTrackingRange(16).updateInterval(1).build(id("light_beam").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<GateBlade>> GATE_BLADE =
            ENTITIES.register("gate_blade", () -> EntityType.Builder
                    .of(GateBlade::new, MobCategory.MISC).sized(0.3f, 0.3f)
                    .fireImmune().noSave().clientTrackingRange(12).updateInterval(1)
                    .build(id("gate_blade").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritWeapon>> SPIRIT_WEAPON =
            ENTITIES.register("spirit_weapon", () -> EntityType.Builder
                    .of(SpiritWeapon::new, MobCategory.MISC).sized(0.4f, 0.4f)
                    .fireImmune().noSave().clientTrackingRange(16).updateInterval(1)
                    .build(id("spirit_weapon").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<ArtRocket>> ART_ROCKET =
            ENTITIES.register("art_rocket", () -> EntityType.Builder
                    .of(ArtRocket::new, MobCategory.MISC).sized(0.3f, 0.3f)
                    .fireImmune().noSave().clientTrackingRange(16).updateInterval(1)
                    .build(id("art_rocket").toString()));
    /**
     * Widest tracking range of these types at 20 chunks, updated every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SkyCrossbow>> SKY_CROSSBOW =
            ENTITIES.register("sky_crossbow", () -> EntityType.Builder
                    .of(SkyCrossbow::new, MobCategory.MISC).sized(0.5f, 0.5f)
                    .fireImmune().noSave().clientTrackingRange(20).updateInterval(2)
                    .build(id("sky_crossbow").toString()));
    /**
     * Neither noSave nor fireImmune is set here, so this type is written with its chunk; the same
     * holds for the pearl, rift, arsenal and hook types below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReturningBlade>> RETURNING_BLADE =
            ENTITIES.register("returning_blade", () -> EntityType.Builder
                    .of(ReturningBlade::new, MobCategory.MISC).sized(0.35f, 0.35f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build(id("returning_blade").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<AssaultPearl>> ASSAULT_PEARL =
            ENTITIES.register("assault_pearl", () -> EntityType.Builder
                    .of(AssaultPearl::new, MobCategory.MISC).sized(0.25f, 0.25f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build(id("assault_pearl").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<RiftBlade>> RIFT_BLADE =
            ENTITIES.register("rift_blade", () -> EntityType.Builder
                    .of(RiftBlade::new, MobCategory.MISC).sized(0.25f, 0.25f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build(id("rift_blade").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<MaskSword>> MASK_SWORD =
            ENTITIES.register("mask_sword", () -> EntityType.Builder
                    .of(MaskSword::new, MobCategory.MISC).sized(0.4f, 0.4f)
                    .fireImmune().noSave().clientTrackingRange(16).updateInterval(1)
                    .build(id("mask_sword").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<ArsenalBlade>> ARSENAL_BLADE =
            ENTITIES.register("arsenal_blade", () -> EntityType.Builder
                    .of(ArsenalBlade::new, MobCategory.MISC).sized(0.25f, 0.25f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build(id("arsenal_blade").toString()));
    public static final DeferredHolder<EntityType<?>, EntityType<PursuitHook>> PURSUIT_HOOK =
            ENTITIES.register("pursuit_hook", () -> EntityType.Builder
                    .of(PursuitHook::new, MobCategory.MISC).sized(0.25f, 0.25f)
                    .clientTrackingRange(12).updateInterval(1)
                    .build(id("pursuit_hook").toString()));

    /**
     * DeferredHolder is itself a Holder, so the material can be passed in before it is registered;
     * the item stacks to 1, resists fire and has epic rarity.
     */
    public static final DeferredHolder<Item, HalfMaskItem> HALF_MASK =
            ITEMS.register("half_mask", () -> new HalfMaskItem(HALF_MASK_MATERIAL,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)));
    /**
     * Takes the HEROBRINE holder rather than the resolved type, since items and entity types
     * register in separate events; the two ints are the egg's base and spot colours.
     */
    public static final DeferredHolder<Item, Item> SPAWN_EGG = ITEMS.register("herobrine_spawn_egg",
            () -> new DeferredSpawnEggItem(HEROBRINE, 0x153c44, 0xffffff, new Item.Properties()));

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    /**
     * The icon supplier reads HALF_MASK only when the tab needs its icon, after items are
     * registered; the tab lists the egg first, then the mask.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("herobrine_ascendant", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.herobrine_ascendant"))
                    .icon(() -> new ItemStack(HALF_MASK.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(SPAWN_EGG.get());
                        output.accept(HALF_MASK.get());
                    }).build());

    /**
     * The deferred registers must be attached here, before the registry events fire, or their
     * entries never reach the registries.
     */
    public HerobrineAscendant(IEventBus bus, ModContainer container) {
        ENTITIES.register(bus); ARMOR_MATERIALS.register(bus); ITEMS.register(bus); TABS.register(bus);
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true",
        // ignoring case, as with -Dherobrine.tests=true; otherwise the test items are never
        // registered.
        if (Boolean.getBoolean("herobrine.tests")) TestItems.register(bus);
        CoreRegistry.register(bus);
        ArtSounds.register(bus);
        bus.addListener(this::attributes); bus.addListener(this::creative);
        bus.addListener(ModNetwork::register);
        // A SERVER config is loaded with a world and synced to clients, so its values are
        // unavailable before then; this is why the AscendantConfig accessors have fallbacks.
        container.registerConfig(ModConfig.Type.SERVER, AscendantConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, AscendantConfig.CLIENT_SPEC);
        // register(Object) subscribes the annotated handler methods of the given instance, while
        // addListener subscribes one method, here command registration.
        NeoForge.EVENT_BUS.register(new ServerEvents());
        NeoForge.EVENT_BUS.addListener(HerobrineCommands::register);
        NeoForge.EVENT_BUS.register(new CombatEvents());
        // Client classes are touched only on a client distribution, so a dedicated server never
        // loads them.
        if (FMLEnvironment.dist == Dist.CLIENT) HerobrineClient.register(bus);
    }

    /**
     * Builds namespaced keys, for example id("herobrine") gives herobrine_ascendant:herobrine,
     * which also serves as each entity type's builder id.
     */
    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath(MOD_ID, path); }

    /**
     * Each living entity type needs an attribute set registered through this event; a type left
     * without one cannot be created.
     */
    private void attributes(EntityAttributeCreationEvent event) {
        event.put(HEROBRINE.get(), AscendantHerobrine.createAttributes().build());
        event.put(CHALLENGER.get(), Challenger.createAttributes().build());
    }

    /**
     * Adds the mask and egg to the vanilla combat tab as well; events for every other tab are
     * ignored.
     */
    private void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(HALF_MASK.get());
            event.accept(SPAWN_EGG.get());
        }
    }
}
