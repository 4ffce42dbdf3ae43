package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.entity.MaskPowers;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.LoggerFactory;

/**
 * HIS HALF HEAD.
 *
 * Worn, the mask holds THREE blades about its wearer that cut hostile
 * creatures and leave animals alone. Sneak and use it to loose a volley of
 * rockets. And it allows one extra jump in the air per leap. With the mask
 * off, none of this exists.
 */
@PrefixGameTestTemplate(false)
@SuppressWarnings({"DataFlowIssue", "OptionalGetWithoutIsPresent"})
public final class MaskGameTests {
	private MaskGameTests() {}

	private static final String NS = "herobrine_ascendant";

	// Stone at y 1 over x and z 0 to 23. Every spawn point below lies on it.
	private static void floor(final GameTestHelper helper) {
		for(int x = 0; x < 24; x++) {
			for(int z = 0; z < 24; z++) {
				helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
			}
		}
	}

	private static TestPlayer player(final GameTestHelper helper, final Vec3 at, final boolean mask) {
		final ServerLevel level = helper.getLevel();
		final TestPlayer p = new TestPlayer(level);
		p.setGameMode(GameType.SURVIVAL);
		p.setPos(helper.absoluteVec(at));
		// No gravity and the on-ground flag keep the player fixed at its spawn height. The double
		// jump test clears the ground flag itself.
		p.setNoGravity(true);
		p.setOnGround(true);
		// The player is ticked before it joins the level, then tickCount is pinned to 100 whatever
		// those ticks did.
		for(int i = 0; i < 61; i++) {
			p.tick();
		}
		p.tickCount = 100;
		p.setYRot(0);
		p.setXRot(0);
		if(mask) {
			// The mask goes on before the player is added, so it is worn from the player's first
			// tick in the level.
			p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(HerobrineAscendant.HALF_MASK.get()));
		}
		level.addNewPlayer(p);
		// Runs the player's full update once per test tick. The delays below are counted in these
		// ticks.
		helper.onEachTick(p::doTick);
		return p;
	}

	private static final class TestPlayer extends ServerPlayer {
		private TestPlayer(final ServerLevel level) {
			// The connection is taken from a fake player after construction, so code that sends to
			// this player has one to use.
			super(level.getServer(), level, new GameProfile(UUID.randomUUID(), "ha-mask-test"),
					ClientInformation.createDefault());
			// Borrows a fake player's connection.
			this.connection = new FakePlayer(level,
					new GameProfile(UUID.randomUUID(), "ha-mask-link")).connection;
		}

		@Override
		public boolean isFakePlayer() {
			return true;
		}
	}

	private static Husk husk(final GameTestHelper helper, final Vec3 at) {
		final Husk husk = helper.spawn(EntityType.HUSK, at);
		// With no AI the husk stays where it was placed, so the distances below hold.
		husk.setNoAi(true);
		return husk;
	}

	private static void cleanUp(final TestPlayer p) {
		// The mask's powers are released before the player is discarded.
		MaskPowers.release(p);
		p.discard();
	}

	// -- 1. THREE BLADES WHILE THE MASK IS WORN, NONE ONCE IT COMES OFF ----------------
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "half_mask")
	public static void wearing_the_mask_calls_three_swords_and_taking_it_off_sends_them_away(final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 2, 12), true);
		helper.runAfterDelay(25, () -> {
			helper.assertTrue(MaskPowers.blades(p) == 3,
					"Three blades hang about the wearer, not " + MaskPowers.blades(p));
			p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
		});
		// Fifteen ticks after the mask comes off at tick 25, the blades must be gone.
		helper.runAfterDelay(40, () -> {
			helper.assertTrue(MaskPowers.blades(p) == 0, "Without the mask there are no blades");
			cleanUp(p);
			helper.succeed();
		});
	}

	// -- 2. THE BLADES CUT MONSTERS, NOT ANIMALS ---------------------------------------
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "half_mask")
	public static void the_swords_cut_a_hostile_creature_and_leave_a_cow_alone(final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 2, 12), true);
		final Husk husk = husk(helper, new Vec3(12, 2, 16));
		final Cow cow = helper.spawn(EntityType.COW, new Vec3(8, 2, 12));
		cow.setNoAi(true);

		// The test only waits for the blades to find the husk.
		helper.succeedWhen(() -> {
			// Strictly more than 3 points of damage counts as a cut. The cow must lose nothing at
			// all.
			helper.assertTrue(husk.getHealth() < husk.getMaxHealth() - 3.0F,
					"The blades cut the husk (" + husk.getHealth() + ")");
			helper.assertTrue(cow.getHealth() == cow.getMaxHealth(), "The cow is untouched");
			cleanUp(p);
		});
	}

	// -- 3. PUNCHES WITH THE MASK ON ARE ONLY PUNCHES ----------------------------------
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "half_mask")
	public static void five_punches_with_the_mask_on_are_only_punches(final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 2, 12), true);
		p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// Swings every tick with an empty hand, about a hundred swings before the check.
		helper.onEachTick(() -> CombatEngine.playerSwing(p));

		helper.runAfterDelay(100, () -> {
			helper.assertTrue(MaskPowers.blades(p) == 3,
					"The blades are still the mask's");
			// Any MaskPowers method whose name contains "punch" or "flurry", in any case, fails
			// the test.
			for(final Method m : MaskPowers.class.getDeclaredMethods()) {
				final String n = m.getName().toLowerCase(Locale.ROOT);
				helper.assertFalse(n.contains("punch") || n.contains("flurry"),
						"The mask has no punch string any more: " + m.getName());
			}
			cleanUp(p);
			helper.succeed();
		});
	}

	// -- 4. NO BLADES WITHOUT THE MASK -------------------------------------------------
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 200, batch = "half_mask")
	public static void without_the_mask_there_are_no_blades(final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 2, 12), false);
		helper.runAfterDelay(60, () -> {
			helper.assertTrue(MaskPowers.blades(p) == 0, "No blades without the mask");
			cleanUp(p);
			helper.succeed();
		});
	}

	// -- 5. SNEAK + USE LOOSES A VOLLEY THAT HITS AND BLOWS ---------------------------
	// The test asserts that the rockets STRUCK and that the blast reached
	// further than the husk they hit.
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 300, batch = "half_mask")
	public static void sneak_and_use_looses_rockets_that_strike_and_explode_on_a_hostile_creature(
			final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 2, 4), true);
		final Husk husk = husk(helper, new Vec3(12, 2, 16));
		// Close enough that the blast takes it too.
		final Husk beside = husk(helper, new Vec3(14.6, 2, 16));
		final Cow cow = helper.spawn(EntityType.COW, new Vec3(12, 2, 19));
		cow.setNoAi(true);
		// One volley.
		helper.runAfterDelay(2, () -> MaskPowers.fireworks(p));

		helper.succeedWhen(() -> {
			// A dead husk passes, as well as one under half health.
			helper.assertTrue(!husk.isAlive() || husk.getHealth() < husk.getMaxHealth() * 0.5F,
					"The rockets struck the husk and blew it up (" + husk.getHealth() + ")");
			// Assert the bar is reached, not the exact hitpoints.
			helper.assertTrue(beside.getHealth() < beside.getMaxHealth() - 1.0F,
					"The blast reached the one beside it (" + beside.getHealth() + ")");
			helper.assertTrue(cow.getHealth() == cow.getMaxHealth(),
					"A cow behind them is not hurt");
			// The blast breaks no block: the ground under the husk stands.
			helper.assertTrue(helper.getBlockState(new BlockPos(12, 1, 16)).is(Blocks.STONE)
					&& helper.getBlockState(new BlockPos(13, 1, 16)).is(Blocks.STONE),
					"The ground is where it was: the blast breaks no block");
			// Math.max keeps a dead husk's health from printing below zero.
			LoggerFactory.getLogger("mask-tests").info(
					"[mask] one volley: the husk in front has {} of {}, the one 2.6 blocks beside it {} of {}, the cow {} of {}",
					Math.max(0, husk.getHealth()), husk.getMaxHealth(),
					beside.getHealth(), beside.getMaxHealth(), cow.getHealth(), cow.getMaxHealth());
			cleanUp(p);
		});
	}

	// -- 6. THE DOUBLE JUMP -----------------------------------------------------------
	@GameTest(templateNamespace = NS, template = "empty", timeoutTicks = 100, batch = "half_mask")
	public static void a_second_jump_in_the_air_is_allowed_once_per_leap(final GameTestHelper helper) {
		floor(helper);
		final TestPlayer p = player(helper, new Vec3(12, 4, 12), true);
		helper.runAfterDelay(3, () -> {
			// Airborne with a fall of 6. A jump that is taken resets fallDistance to 0, and a
			// refused one leaves it at 6.
			p.setOnGround(false);
			p.fallDistance = 6;
			MaskPowers.airJump(p);
			helper.assertTrue(p.fallDistance == 0, "The leap's fall is wiped");
			// Only one per leap: a further jump before landing is refused.
			p.fallDistance = 6;
			MaskPowers.airJump(p);
			helper.assertTrue(p.fallDistance == 6, "A third jump is refused until they land");
			cleanUp(p);
			helper.succeed();
		});
	}

}
