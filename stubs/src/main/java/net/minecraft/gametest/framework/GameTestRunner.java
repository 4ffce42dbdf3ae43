// Stand-in for the host (Minecraft 1.21.1): the game-test run: collects the registered tests, places each template on a fresh area of the overworld and ticks the server until each test is done.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestRunner {
    /** Tests stand one after another along +z, this far apart, beyond the spawn. */
    private static final int SPACING = 512, FIRST_Z = 1024;

    /** Posts RegisterGameTestsEvent on the mod bus, runs every registered test one at a time, prints each failure and the tally; returns the failures. */
    public static int run(MinecraftServer server, IEventBus modBus) {
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        modBus.post(event);
        List<Method> tests = new ArrayList<>(event.getTestMethods());
        // Batches run in the order they first appear; inside a batch, tests keep their registration order.
        List<String> batches = new ArrayList<>();
        for (Method m : tests) if (!batches.contains(batch(m))) batches.add(batch(m));
        tests.sort((a, b) -> Integer.compare(batches.indexOf(batch(a)), batches.indexOf(batch(b))));
        ServerLevel level = server.overworld();
        List<String> failures = new ArrayList<>();
        long began = System.nanoTime();
        for (int i = 0; i < tests.size(); i++) {
            Method method = tests.get(i);
            String name = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." + method.getName();
            long start = System.nanoTime();
            int ticks = server.getTickCount();
            Throwable error = runOne(server, level, method, i);
            String why = error == null ? "" : error instanceof GameTestAssertException ? error.getMessage() : error.toString();
            System.out.printf(Locale.ROOT, "[gametest] %d/%d %s: %s (%d ticks, %.1f s)%s%n", i + 1, tests.size(), name,
                    error == null ? "passed" : "FAILED", server.getTickCount() - ticks, (System.nanoTime() - start) / 1e9,
                    error == null ? "" : ": " + why);
            if (error == null) continue;
            failures.add(name + ": " + why);
            if (!(error instanceof GameTestAssertException))
                for (StackTraceElement frame : List.of(error.getStackTrace()).subList(0, Math.min(20, error.getStackTrace().length)))
                    System.out.println("    at " + frame);
        }
        System.out.printf(Locale.ROOT, "[gametest] %d tests in %.0f s%n", tests.size(), (System.nanoTime() - began) / 1e9);
        for (String failure : failures) System.out.println("FAILED " + failure);
        System.out.println((tests.size() - failures.size()) + " passed, " + failures.size() + " failed");
        return failures.size();
    }

    private static String batch(Method method) { return method.getAnnotation(GameTest.class).batch(); }

    /** One test on its own fresh area; what the test left in the level is removed afterwards. */
    private static Throwable runOne(MinecraftServer server, ServerLevel level, Method method, int index) {
        GameTest spec = method.getAnnotation(GameTest.class);
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class)
                : method.getDeclaringClass().getAnnotation(PrefixGameTestTemplate.class);
        String template = (prefix == null || prefix.value() ? method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." : "")
                + (spec.template().isEmpty() ? method.getName() : spec.template());
        int z = FIRST_Z + index * SPACING;
        // Relative y 0 and 1 are the top two layers of the ground; y 2 is where one stands.
        BlockPos origin = new BlockPos(0, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, z) - 2, z);
        Set<Entity> before = new HashSet<>();
        level.getAllEntities().forEach(before::add);
        GameTestHelper helper = new GameTestHelper(level, origin, spec.timeoutTicks());
        if (!place(level, origin, template))
            return new GameTestAssertException("Missing test structure: " + spec.templateNamespace() + ":" + template);
        helper.start(() -> {
            try {
                method.invoke(null, helper);
            } catch (InvocationTargetException e) {
                GameTestRunner.<RuntimeException>rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Throwable error = null;
        while (!helper.isDone() && error == null) {
            try {
                server.tickServer(() -> true);
                helper.tick();
            } catch (Throwable t) {
                error = t;
            }
        }
        if (error == null) error = helper.getError();
        for (Entity e : level.getAllEntities()) {
            if (before.contains(e)) continue;
            if (e instanceof ServerPlayer player) level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            else e.discard();
        }
        return error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T { throw (T) t; }

    /** The templates, on the ground: "empty" is air (32 wide); "arena" is 97 by 97 with two floor layers (dirt, grass) under air. */
    private static boolean place(ServerLevel level, BlockPos origin, String template) {
        int size = switch (template) {
            case "empty" -> 32;
            case "arena" -> 97;
            default -> 0;
        };
        if (size == 0) return false;
        boolean floor = size == 97;
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                for (int y = floor ? 0 : 2; y < 32; y++) {
                    BlockState state = !floor || y > 1 ? Blocks.AIR.defaultBlockState()
                            : (y == 0 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
                    level.setBlock(origin.offset(x, y, z), state, 2);
                }
        return true;
    }
}
