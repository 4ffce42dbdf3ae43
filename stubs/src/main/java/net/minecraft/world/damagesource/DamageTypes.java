// Stand-in for the host (Minecraft 1.21.1): keys of the vanilla damage types; loading it fills the damage type registry and its tags
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * The keys match the host's, but where the host reads damage types and their tags from data packs,
 * touching any key here registers every type into the built-in registry with only a message id and
 * exhaustion, and fills only the tags listed in these calls.
 */
public interface DamageTypes {
    ResourceKey<DamageType> LAVA = Bootstrap.register("lava", "lava", 0.1F, DamageTypeTags.IS_FIRE, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> IN_WALL = Bootstrap.register("in_wall", "inWall", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> CRAMMING = Bootstrap.register("cramming", "cramming", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> DROWN = Bootstrap.register("drown", "drown", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> FALL = Bootstrap.register("fall", "fall", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.IS_FALL, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = Bootstrap.register("out_of_world", "outOfWorld", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
            DamageTypeTags.BYPASSES_RESISTANCE, DamageTypeTags.BYPASSES_SHIELD, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> STARVE = Bootstrap.register("starve", "starve", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_EFFECTS, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> GENERIC = Bootstrap.register("generic", "generic", 0.0F, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> GENERIC_KILL = Bootstrap.register("generic_kill", "genericKill", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.BYPASSES_INVULNERABILITY,
            DamageTypeTags.BYPASSES_RESISTANCE, DamageTypeTags.BYPASSES_SHIELD, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> MAGIC = Bootstrap.register("magic", "magic", 0.0F, DamageTypeTags.BYPASSES_ARMOR, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> INDIRECT_MAGIC = Bootstrap.register("indirect_magic", "indirectMagic", 0.0F, DamageTypeTags.BYPASSES_ARMOR);
    ResourceKey<DamageType> LIGHTNING_BOLT = Bootstrap.register("lightning_bolt", "lightningBolt", 0.1F, DamageTypeTags.NO_KNOCKBACK);
    ResourceKey<DamageType> MOB_ATTACK = Bootstrap.register("mob_attack", "mob", 0.1F);
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = Bootstrap.register("mob_attack_no_aggro", "mob", 0.1F);
    ResourceKey<DamageType> PLAYER_ATTACK = Bootstrap.register("player_attack", "player", 0.1F);
    ResourceKey<DamageType> ARROW = Bootstrap.register("arrow", "arrow", 0.1F, DamageTypeTags.IS_PROJECTILE);
    ResourceKey<DamageType> TRIDENT = Bootstrap.register("trident", "trident", 0.1F, DamageTypeTags.IS_PROJECTILE);
    ResourceKey<DamageType> THROWN = Bootstrap.register("thrown", "thrown", 0.1F, DamageTypeTags.IS_PROJECTILE);

    final class Bootstrap {
        @SafeVarargs
        static ResourceKey<DamageType> register(String name, String msgId, float exhaustion, TagKey<DamageType>... tags) {
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
            MappedRegistry<DamageType> registry = (MappedRegistry<DamageType>) RegistryAccess.BUILTIN.<DamageType>registryOrThrow(Registries.DAMAGE_TYPE);
            registry.register(key, new DamageType(msgId, exhaustion));
            for (TagKey<DamageType> tag : List.of(tags)) registry.addToTag(tag, key);
            return key;
        }
    }
}
