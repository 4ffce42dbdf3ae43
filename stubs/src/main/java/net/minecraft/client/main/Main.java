// Stand-in for the host (Minecraft 1.21.1): the client's main class; boots the game and plays it from console lines
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

public class Main {
    private static final String HELP = "console: /command ... | tick N | key NAME [hold|release] | look YAW PITCH | entities [RADIUS] | frame [PARTIAL] | respawn | quit";

    /** Options: --gameDir DIR (default: a fresh temporary folder, run/client with --run); --gametest runs the game tests
     *  instead; --run runs the game loop from the title screen until the game stops, for whatever drives it (no console).
     *  The game's classes load through {@link MixinLaunch}, which applies the mods' mixins. */
    public static void main(String[] args) throws Throwable {
        if (!(Main.class.getClassLoader() instanceof MixinLaunch)) {
            MixinLaunch.launch(Main.class, args);
            return;
        }
        List<String> argv = List.of(args);
        int dir = argv.indexOf("--gameDir");
        boolean tool = argv.contains("--run");
        Path gameDir = dir >= 0 ? Path.of(argv.get(dir + 1)) : tool ? Path.of("run", "client") : Files.createTempDirectory("host");
        if (argv.contains("--gametest")) System.exit(Boot.runGameTests(gameDir));
        if (tool) {
            runUntilStopped(Boot.load(gameDir, Dist.CLIENT));
            return;
        }
        Boot boot = Boot.load(gameDir, Dist.CLIENT).startServer();
        System.out.println("Joined a flat world as " + boot.player.getGameProfile().getName() + " (operator). " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            try {
                console(boot, line.strip());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        boot.stop();
    }

    /** The title screen, then a server tick (once a world is open), a client tick and a frame at a time until the game stops. */
    private static void runUntilStopped(Boot boot) {
        boot.minecraft.setScreen(new TitleScreen());
        while (boot.minecraft.isRunning()) {
            boot.tick();
            boot.minecraft.renderFrame(1.0F);
        }
        if (boot.server != null) boot.stop();
    }

    private static void console(Boot boot, String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) boot.minecraft.typeInChat(line);
        else if (words[0].equals("tick")) for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) boot.tick();
        else if (words[0].equals("key") && words.length > 1) key(boot, words[1], words.length > 2 ? words[2] : "press");
        else if (words[0].equals("look") && words.length > 2) look(boot, Float.parseFloat(words[1]), Float.parseFloat(words[2]));
        else if (words[0].equals("entities")) entities(boot, words.length > 1 ? Double.parseDouble(words[1]) : 16.0);
        else if (words[0].equals("frame")) frame(boot, words.length > 1 ? Float.parseFloat(words[1]) : 1.0F);
        else if (words[0].equals("respawn")) boot.localPlayer.respawn();
        else System.out.println(HELP);
    }

    /** Presses (down for one tick), holds or releases a key mapping: vanilla's by short name, a mod's by its name or last part. */
    private static void key(Boot boot, String name, String mode) {
        Options o = boot.minecraft.options;
        Map<String, KeyMapping> vanilla = Map.of("attack", o.keyAttack, "use", o.keyUse, "jump", o.keyJump, "sneak", o.keyShift,
                "sprint", o.keySprint, "forward", o.keyUp, "back", o.keyDown, "left", o.keyLeft, "right", o.keyRight);
        KeyMapping mapping = vanilla.containsKey(name) ? vanilla.get(name) : boot.keyMappings.stream()
                .filter(k -> k.getName().equals(name) || k.getName().endsWith("." + name)).findFirst().orElse(null);
        if (mapping == null) {
            System.out.println("Unknown key " + name + " (vanilla: " + String.join(", ", vanilla.keySet().stream().sorted().toList()) + "; mods: "
                    + String.join(", ", boot.keyMappings.stream().map(KeyMapping::getName).toList()) + ")");
            return;
        }
        boot.minecraft.pressKey(mapping, mode);
        System.out.println(mapping.getName() + ": " + mode);
    }

    private static void look(Boot boot, float yaw, float pitch) {
        for (Entity e : List.<Entity>of(boot.player, boot.localPlayer)) {
            e.setYRot(yaw);
            e.setXRot(pitch);
            e.setYHeadRot(yaw);
        }
    }

    /** Id, type, position and health of the server's entities within the radius of the player, nearest first. */
    private static void entities(Boot boot, double radius) {
        Vec3 at = boot.player.position();
        List<Entity> near = boot.player.level().getEntities((Entity) null, AABB.ofSize(at, radius * 2, radius * 2, radius * 2),
                e -> e.distanceToSqr(at) <= radius * radius);
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        for (Entity e : near) {
            String health = e instanceof LivingEntity living ? String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth())
                    : e instanceof ItemEntity item ? " " + item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()) : "";
            System.out.println(String.format(Locale.ROOT, "%d %s (%.2f, %.2f, %.2f)%s", e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(), health));
        }
        System.out.println(near.size() + " entities within " + radius);
    }

    /** Renders one frame and prints what each renderer, layer, hand, HUD layer and screen drew. */
    private static void frame(Boot boot, float partialTick) {
        System.out.println(boot.minecraft.renderFrame(partialTick));
    }
}
