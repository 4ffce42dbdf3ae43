/*
 * Checks what the mod's registration left behind, using the shared boot from HostFixture: its
 * entity types, the half mask and spawn egg with their creative tabs, the herobrine command's
 * subcommands, and the client hooks. Every check reads global registries or the boot's server and
 * client, so it depends on HostFixture having loaded the mod once in this JVM. The expected lists
 * are compared in sorted order, so the order in which things were registered does not matter.
 */
package dev.ascendant.herobrine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.tree.CommandNode;

import dev.ascendant.herobrine.core.client.JointedPlayerModel;

import java.util.List;

import net.minecraft.client.main.Boot;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Boots the mod through the host start and checks what its registration produced. */
class HostStartTest {
    @Test
    void hostStartRegistersTheMod() throws Exception {
        Boot boot = HostFixture.boot();
        {
            // Only ids in the mod's namespace are kept, reduced to their paths and sorted. A
            // missing, extra or renamed entity type fails here, and the expected list must stay
            // alphabetical.
            assertEquals(List.of("arsenal_blade", "art_rocket", "assault_pearl", "challenger", "gate_blade", "herobrine",
                    "light_beam", "mask_sword", "pursuit_hook", "returning_blade", "rift_blade", "sky_crossbow", "slash_wave",
                    "spirit_weapon"), BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                    .filter(id -> id.getNamespace().equals(HerobrineAscendant.MOD_ID)).map(ResourceLocation::getPath).sorted().toList());
            Item mask = HerobrineAscendant.HALF_MASK.get(), egg = HerobrineAscendant.SPAWN_EGG.get();
            // assertSame, not assertEquals: the registry must hold the very object that HALF_MASK
            // yields.
            assertSame(mask, BuiltInRegistries.ITEM.get(HerobrineAscendant.id("half_mask")));
            assertSame(egg, BuiltInRegistries.ITEM.get(HerobrineAscendant.id("herobrine_spawn_egg")));
            // The mod's own tab must list the egg before the mask, so the order here is part of
            // the check.
            assertEquals(List.of(egg, mask), HerobrineAscendant.TAB.get().getDisplayItems().stream().map(ItemStack::getItem).toList());
            // The vanilla combat tab holds many other entries, so only the presence of both items
            // is checked.
            assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.COMBAT).getDisplayItems().stream()
                    .map(ItemStack::getItem).toList().containsAll(List.of(mask, egg)));

            // The root child named herobrine is the mod's command; orElseThrow fails the test if
            // it was never registered.
            CommandNode<?> herobrine = boot.server.getCommands().getDispatcher().getRoot().getChildren().stream()
                    .filter(node -> node.getName().equals("herobrine")).findFirst().orElseThrow();
            assertEquals(List.of("art", "challengers", "dismiss", "homage", "kit", "move", "pattern", "pearl", "pursuit", "rift",
                    "status", "storm", "summon"), herobrine.getChildren().stream().map(CommandNode::getName).sorted().toList());

            // The joins made in HerobrineClient: the posture HUD layer and the jointed player models.
            assertTrue(boot.guiLayers.containsKey(HerobrineAscendant.id("posture")));
            // The cast throws a ClassCastException if any skin's renderer is not a PlayerRenderer,
            // which also fails the test.
            boot.minecraft.getEntityRenderDispatcher().getSkinMap().values()
                    .forEach(renderer -> assertInstanceOf(JointedPlayerModel.class, ((PlayerRenderer) renderer).getModel()));
        }
    }
}
