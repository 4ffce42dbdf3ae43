package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * HIS HALF HEAD.
 *
 * Kill him and the only thing left is his half head, and only if a player
 * did it. The half head is a helmet, and it sits in the mod's own creative
 * tab next to his spawn egg.
 */
@PrefixGameTestTemplate(false)
@SuppressWarnings({"DataFlowIssue", "OptionalGetWithoutIsPresent"})
public final class HeadGameTests {
	private static final String NS = "herobrine_ascendant";

	private HeadGameTests() {}

	/** Roll his loot for a given killer; a null killer means no player did it. */
	private static List<ItemStack> loot(final GameTestHelper helper, final AscendantHerobrine boss,
			final MobTargetingGameTests.TestPlayer killer) {
		final ServerLevel level = helper.getLevel();
		final LootTable table = level.getServer().reloadableRegistries()
				.getLootTable(boss.getType().getDefaultLootTable());
		// Only a player attack carries a killer into the roll. With no killer a generic source
		// stands in, because DAMAGE_SOURCE is required either way.
		final DamageSource source = killer == null
				? boss.damageSources().generic()
				: boss.damageSources().playerAttack(killer);

		final LootParams.Builder builder = new LootParams.Builder(level)
				.withParameter(LootContextParams.THIS_ENTITY, boss)
				.withParameter(LootContextParams.ORIGIN, boss.position())
				.withParameter(LootContextParams.DAMAGE_SOURCE, source);
		// The attacker and last-damage-player parameters are set only for a player kill.
		// Player-kill loot conditions read LAST_DAMAGE_PLAYER, so leaving it out makes the null
		// case a kill nobody earned.
		if(killer != null) {
			builder.withOptionalParameter(LootContextParams.ATTACKING_ENTITY, killer)
					.withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, killer)
					.withOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER, killer);
		}
		// The ENTITY set requires THIS_ENTITY, ORIGIN and DAMAGE_SOURCE, and create throws if one
		// of them is missing.
		return table.getRandomItems(builder.create(LootContextParamSets.ENTITY));
	}

	/**
	 * A player who kills him walks away with exactly ONE thing, every roll,
	 * and it is his half head.
	 */
	@GameTest(templateNamespace = NS, template = "empty")
	public static void a_player_who_ends_him_is_left_his_half_head_and_nothing_else(final GameTestHelper helper) {
		final AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(2, 2, 2));
		final MobTargetingGameTests.TestPlayer killer =
				MobTargetingGameTests.player(helper, new Vec3(4, 2, 4), GameType.SURVIVAL);

		// Loot is rolled at random, so one roll proves little. Forty rolls make a chance-based
		// extra or missing drop likely to show.
		for(int round = 0; round < 40; round++) {
			final List<ItemStack> drops = loot(helper, boss, killer);
			helper.assertTrue(drops.size() == 1,
					"One thing is left, not " + drops.size() + ": " + drops);
			helper.assertTrue(drops.get(0).is(HerobrineAscendant.HALF_MASK.get()) && drops.get(0).getCount() == 1,
					"and it is his half head: " + drops.get(0));
		}

		// Both entities are removed before succeeding so they do not stay in the level.
		killer.discard();
		boss.dismiss();
		helper.succeed();
	}

	/**
	 * Without a player behind the kill, nothing is left at all.
	 */
	@GameTest(templateNamespace = NS, template = "empty")
	public static void nothing_is_left_when_no_player_ended_him(final GameTestHelper helper) {
		final AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), new Vec3(2, 2, 2));
		final List<ItemStack> drops = loot(helper, boss, null);
		helper.assertTrue(drops.isEmpty(), "Nobody earned it: " + drops);
		boss.dismiss();
		helper.succeed();
	}

	/**
	 * The half head is a helmet: it goes in the HEAD slot, and it does not
	 * stack.
	 */
	@GameTest(templateNamespace = NS, template = "empty")
	public static void the_half_head_is_worn_on_the_head(final GameTestHelper helper) {
		final ItemStack head = new ItemStack(HerobrineAscendant.HALF_MASK.get());
		helper.assertTrue(
				head.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == EquipmentSlot.HEAD,
				"It goes in the head slot");
		helper.assertTrue(head.getMaxStackSize() == 1, "One at a time");
		helper.succeed();
	}

	/**
	 * The mod's creative tab holds the spawn egg and the half head, no other
	 * items.
	 *
	 * The tab is BUILT the way Minecraft builds it, and then the assertion
	 * reaches the whole registry: the mod places exactly these two items in
	 * the game AT ALL. A test that only read the tab could never see a third
	 * item that was added to the game but forgotten in the tab.
	 */
	@GameTest(templateNamespace = NS, template = "empty")
	public static void the_mod_has_two_items_his_egg_and_his_half_head_and_a_tab_that_holds_them(
			final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		final CreativeModeTab tab = HerobrineAscendant.TAB.get();
		helper.assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)
				.equals(HerobrineAscendant.id("herobrine_ascendant")),
				"The tab is registered under the mod's name");

		// getDisplayItems is filled only by buildContents, so the tab must be built first. The
		// true flag builds it as for an operator, so no permission check hides an item.
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(level.enabledFeatures(), true, level.registryAccess()));
		final List<Item> shown = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
		// List equality is ordered: the egg must come before the half head.
		helper.assertTrue(shown.equals(List.of(HerobrineAscendant.SPAWN_EGG.get(), HerobrineAscendant.HALF_MASK.get())),
				"The tab holds his egg and his half head, and no more: " + shown);

		// and the game as a whole, leaving out items whose path starts with test_
		final List<Item> mine = BuiltInRegistries.ITEM.stream()
				.filter((final Item item) -> BuiltInRegistries.ITEM.getKey(item).getNamespace()
						.equals(NS))
				.filter((final Item item) -> !BuiltInRegistries.ITEM.getKey(item).getPath().startsWith("test_"))
				.toList();
		// The tab already equals exactly two items. So size 2 plus containsAll means the
		// registered items and the tab items are the same pair, with test_ items left out.
		helper.assertTrue(mine.size() == 2 && mine.containsAll(shown),
				"The mod registers two items and no other: " + mine);

		helper.assertTrue(tab.getIconItem().is(HerobrineAscendant.HALF_MASK.get()),
				"The half head is the tab's picture");
		helper.assertTrue(HerobrineAscendant.SPAWN_EGG.get() instanceof SpawnEggItem,
				"The egg is a spawn egg");
		helper.succeed();
	}
}
