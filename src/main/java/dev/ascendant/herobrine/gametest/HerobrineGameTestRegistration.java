/*
 * Registers the mod's game tests only when the system property herobrine.tests is true, and
 * otherwise registers nothing. The property herobrine.tests.only narrows the set: "crowd"
 * registers one class, "match:" registers single annotated methods whose names contain a listed
 * part, and any other value registers all sixteen classes.
 */
package dev.ascendant.herobrine.gametest;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.gametest.framework.GameTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/** Registers the game tests only when -Dherobrine.tests=true is set. */
@EventBusSubscriber(modid = "herobrine_ascendant", bus = EventBusSubscriber.Bus.MOD)
public final class HerobrineGameTestRegistration {
	private HerobrineGameTestRegistration() {}

	@SubscribeEvent
	public static void register(final RegisterGameTestsEvent event) {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so an
		// unset property registers nothing.
		if(Boolean.getBoolean("herobrine.tests")) {
			// The empty default matches neither filter and falls through to registering every
			// class.
			final String only = System.getProperty("herobrine.tests.only", "");
			if(only.equals("crowd")) {
				event.register(CrowdGameTests.class);
			} else if(only.startsWith("match:")) {
				// Registers only the tests whose method name contains one of the
				// comma-separated parts, e.g. herobrine.tests.only=match:blades,jump
				final String[] parts = only.substring(6).split(",");
				// The same sixteen classes as the else branch; a class added there must be added
				// here too, or match: can never find its tests.
				for(final Class<?> type : new Class<?>[] {
						HerobrineGameTests.class, RepertoireGameTests.class, PursuitGameTests.class,
						CrowdGameTests.class, MobTargetingGameTests.class, CommandDecreeGameTests.class,
						ModdedMonsterGameTests.class, UltimateGameTests.class, LastStandGameTests.class,
						ExecutionGameTests.class, MaskGameTests.class, PressureGameTests.class,
						RetributionGameTests.class, StrikeModsGameTests.class, HeadGameTests.class, SummoningGameTests.class
				}) {
					for(final Method method : type.getDeclaredMethods()) {
						// Blank parts are skipped because contains("") is always true, so
						// "match:jump," would otherwise register everything; trimmed "jump"
						// matches a_second_jump_in_the_air_is_allowed_once_per_leap.
						if(method.isAnnotationPresent(GameTest.class)
								&& Arrays.stream(parts).anyMatch(
										(final String part) -> !part.isBlank()
												&& method.getName().contains(part.trim()))) {
							event.register(method);
						}
					}
				}
			} else {
				event.register(CrowdGameTests.class);
				event.register(HerobrineGameTests.class);
				event.register(RepertoireGameTests.class);
				event.register(PursuitGameTests.class);
				event.register(MobTargetingGameTests.class);
				event.register(CommandDecreeGameTests.class);
				event.register(ModdedMonsterGameTests.class);
				event.register(UltimateGameTests.class);
				event.register(LastStandGameTests.class);
				event.register(ExecutionGameTests.class);
				event.register(MaskGameTests.class);
				event.register(PressureGameTests.class);
				event.register(RetributionGameTests.class);
				event.register(StrikeModsGameTests.class);
				event.register(HeadGameTests.class);
				event.register(SummoningGameTests.class);
			}
		}
	}
}
