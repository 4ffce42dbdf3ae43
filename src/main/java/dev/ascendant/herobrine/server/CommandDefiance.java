/*
 * Intercepts commands from players with permission level 2 when they aim to control a living
 * ascendant Herobrine within 64 blocks, cancels them and lets the boss react. Regexes classify the
 * raw text, and the entity selectors parsed at each context level resolve what the command hits.
 * Function calls and control commands aimed at the player or at nothing fall back to the nearest
 * boss. REACTED marks players whose command was cancelled here, so ModNetwork can read and consume
 * that flag after dispatching.
 */
package dev.ascendant.herobrine.server;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ascendant.herobrine.AscendantConfig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.network.ModNetwork;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.CommandEvent;

public final class CommandDefiance {
    private static final Pattern CONTROL = Pattern.compile("(?i)(?:^|\\brun\\s+)(?:minecraft:)?(kill|tp|teleport|data|attribute|effect|gamemode|damage|function)\\b");
    private static final Pattern KILL = Pattern.compile("(?i)(?:^|\\brun\\s+)(?:minecraft:)?kill\\b");
    /**
     * Storing a command result into an entity counts as control even when no listed command
     * appears.
     */
    private static final Pattern STORE = Pattern.compile("(?i)\\bstore\\s+(result|success)\\s+entity\\b");
    private static final Pattern FUNCTION = Pattern.compile("(?i)(?:^|\\brun\\s+)(?:minecraft:)?function\\b");
    private static final Set<UUID> REACTED = new HashSet<>();

    public static void clearReaction(ServerPlayer player) {
        REACTED.remove(player.getUUID());
    }

    public static boolean didReact(ServerPlayer player) {
        // Set.remove returns whether the UUID was present, so this reads and clears the flag in
        // one step.
        return REACTED.remove(player.getUUID());
    }

    public static void logout(UUID id) {
        REACTED.remove(id);
    }

    public static void handle(CommandEvent event) {
        if (!AscendantConfig.COMMAND_DEFIANCE.get()) return;
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        ServerPlayer player = source.getPlayer();
        // Non-player sources and players below permission level 2 pass through untouched.
        if (player == null || !source.hasPermission(2)) return;
        String command = event.getParseResults().getReader().getString().strip();
        if (command.startsWith("/")) command = command.substring(1);
        boolean functionBearing = FUNCTION.matcher(command).find();
        boolean controlAttempt = CONTROL.matcher(command).find() || STORE.matcher(command).find();
        if (!controlAttempt) return;
        // The inflated box is a coarse prefilter, and the predicate then keeps living bosses
        // within true distance 64, since 4096 is 64 squared.
        List<AscendantHerobrine> nearby = player.serverLevel().getEntitiesOfClass(
                AscendantHerobrine.class,
                player.getBoundingBox().inflate(64.0),
                e -> e.isAlive() && e.distanceToSqr(player) <= 4_096D);
        if (nearby.isEmpty()) return;
        Set<Entity> selected = new HashSet<>();
        CommandContextBuilder<CommandSourceStack> context = event.getParseResults().getContext();
        // Walks the chain through getChild because redirecting commands such as execute leave
        // later arguments in child contexts; selectors that throw while resolving are skipped.
        while (context != null) {
            for (ParsedArgument<CommandSourceStack, ?> argument : context.getArguments().values()) {
                if (argument.getResult() instanceof EntitySelector selector) {
                    try {
                        selected.addAll(selector.findEntities(source));
                    } catch (CommandSyntaxException ignored) {
                    }
                }
            }
            context = context.getChild();
        }
        // Takes the first boss a selector actually hit, in getEntitiesOfClass order rather than by
        // distance.
        AscendantHerobrine target = nearby.stream().filter(selected::contains).findFirst().orElse(null);
        // A listed control command that selects the player or has no selector, such as gamemode
        // creative, still counts against the nearest boss; kill and data are absent, so they
        // trigger only when a selector hits a boss.
        boolean manyEntityFunctionShortcut = (selected.contains(player) || selected.isEmpty())
                && command.matches("(?i).*(?:^|\\brun\\s+)(?:minecraft:)?(gamemode|tp|teleport|effect|attribute|damage)\\b.*");
        if (target == null && (functionBearing || manyEntityFunctionShortcut)) {
            target = nearby.stream()
                    .min(java.util.Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);
        }
        if (target == null) return;
        // The command is blocked and the player is marked as having drawn a reaction.
        event.setCanceled(true);
        REACTED.add(player.getUUID());
        // When the boss declines, the command stays cancelled and REACTED stays set, but the
        // player receives kind 4 instead of a reaction effect.
        if (!target.onCommandDefiance(player)) {
            ModNetwork.fx(player, target.getId(), 4, "");
            return;
        }
        boolean lethalIntent = KILL.matcher(command).find();
        // A kill draws a random effect from variant, a damage command gives 1, and any other
        // control command gives 6.
        int effect = lethalIntent
                ? variant(player.getRandom())
                : command.matches("(?i).*(?:^|\\brun\\s+)(?:minecraft:)?damage\\b.*")
                        ? 1
                        : 6;
        ModNetwork.fx(player, target.getId(), effect, "");
        // Kill commands additionally trigger the boss's decree response.
        if (lethalIntent) target.onCommandDecree(player);
    }

    /**
     * nextInt(3) yields 0, 1 or 2, so this returns 1, 6 or 7 with equal odds.
     */
    public static int variant(RandomSource random) {
        return switch (random.nextInt(3)) {
            case 0 -> 1;
            case 1 -> 6;
            default -> 7;
        };
    }
}
