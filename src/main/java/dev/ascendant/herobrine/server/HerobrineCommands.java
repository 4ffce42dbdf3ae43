/*
 * Registers the operator-only "herobrine" command tree, whose subcommands either drive the nearest
 * living boss or spawn, equip and clear helper entities. Most boss subcommands get the executing
 * player, take the first entry of near's distance-sorted list and call a force or begin method on
 * that boss or its brain. When the list is empty or the boss refuses, they send a failure message
 * and return 0. storm serves both the storm subcommand and the gate/field homage styles, while
 * challengers places Challenger entities in rings around a centre.
 */
package dev.ascendant.herobrine.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrinePatternCatalog;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class HerobrineCommands {
    /**
     * The permission check sits on the root literal, so every subcommand below needs permission
     * level 2.
     */
    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("herobrine")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("summon").executes(c -> {
                    CommandSourceStack s = c.getSource();
                    ServerPlayer p = s.getPlayer();
                    // multiply(3, 0, 3) drops the vertical part of the look vector, so the point
                    // is up to three blocks ahead at the source's height. Facing along +x gives an
                    // offset of (3, 0, 0). A console source has no player and summons at its own
                    // position.
                    Vec3 pos = s.getPosition().add(p == null ? Vec3.ZERO : p.getLookAngle().multiply(3, 0, 3));
                    String result = SummoningRitual.summon(s.getLevel(), pos, p);
                    // The result string becomes a translation-key suffix, so each value
                    // SummoningRitual.summon can return needs a matching message key.
                    s.sendSuccess(() -> Component.translatable("message.herobrine_ascendant." + result), false);
                    // Only the "summoned" result counts as success; every other result still sends
                    // its message but returns 0.
                    return result.equals("summoned") ? 1 : 0;
                }))
                .then(Commands.literal("dismiss").executes(c -> {
                    // Every living boss inside near's search box is dismissed, not just the
                    // closest one, and the count is both reported and returned.
                    var bosses = near(c.getSource());
                    bosses.forEach(AscendantHerobrine::dismiss);
                    c.getSource().sendSuccess(() -> Component.literal("Herobrine dismissed: " + bosses.size()), false);
                    return bosses.size();
                }))
                .then(Commands.literal("pearl").executes(c -> {
                    // getPlayerOrException throws a CommandSyntaxException for non-player sources,
                    // so this subcommand cannot run from the console.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    var bosses = near(c.getSource());
                    // The || short-circuits, so forcePearlAssault is only called when a boss
                    // exists, and only on the nearest one.
                    if (bosses.isEmpty() || !bosses.get(0).forcePearlAssault(p)) {
                        c.getSource().sendFailure(Component.literal("A grounded boss and three safe arrival points are required."));
                        return 0;
                    }
                    return 1;
                }))
                .then(Commands.literal("pursuit").then(Commands.argument("style", StringArgumentType.word())
                        .suggests((c, b) -> { List.of("sprint", "pearl", "hook", "draw").forEach(b::suggest); return b.buildFuture(); })
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            var bosses = near(c.getSource());
                            // The suggestions are only hints: any single word reaches
                            // forcePursuit, which decides whether the style is known.
                            if (!bosses.isEmpty() && bosses.getFirst().brain().forcePursuit(p,
                                    StringArgumentType.getString(c, "style"))) return 1;
                            c.getSource().sendFailure(Component.literal("No nearby grounded boss, or an unknown pursuit style."));
                            return 0;
                        })))
                .then(Commands.literal("rift").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    var bosses = near(c.getSource());
                    if (bosses.isEmpty() || !bosses.get(0).forceRiftAssault(p)) {
                        c.getSource().sendFailure(Component.literal("A grounded boss with a sword and safe flank/origin is required."));
                        return 0;
                    }
                    return 1;
                }))
                .then(Commands.literal("storm").executes(c -> storm(c.getSource(), "ring"))
                        .then(Commands.argument("formation", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("ring"); b.suggest("fan"); b.suggest("converge"); b.suggest("gate"); b.suggest("field"); return b.buildFuture(); })
                                .executes(c -> storm(c.getSource(), StringArgumentType.getString(c, "formation")))))
                .then(Commands.literal("pattern").then(Commands.argument("pattern", StringArgumentType.word())
                        .suggests((c, b) -> { HerobrinePatternCatalog.all().forEach(p -> b.suggest(p.id())); return b.buildFuture(); })
                        .executes(c -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            var bosses = near(c.getSource());
                            String id = StringArgumentType.getString(c, "pattern");
                            // The pattern id is passed unchecked, and forcePattern returning false
                            // covers both unknown ids and a boss that cannot start the pattern.
                            if (!bosses.isEmpty() && bosses.getFirst().brain().forcePattern(player, id)) return 1;
                            c.getSource().sendFailure(Component.literal("No nearby boss, unknown pattern, or the boss cannot start it now."));
                            return 0;
                        })))
                .then(Commands.literal("homage").then(Commands.argument("style", StringArgumentType.word())
                        .suggests((c, b) -> { for (String id : new String[] { "battou", "iai", "water", "three", "gate", "field", "aegis", "rupture" }) b.suggest(id);
                            // The offered words combine the fixed homage list with every style
                            // from HerobrineSwordPhrases.
                            dev.ascendant.herobrine.core.HerobrineSwordPhrases.styles().forEach(b::suggest); return b.buildFuture(); })
                        .executes(c -> {
                            String style = StringArgumentType.getString(c, "style");
                            // "gate" and "field" are sent to the blade storm with the same word as
                            // the formation, so they never reach forceAnimeAssault.
                            if (style.equals("gate") || style.equals("field")) return storm(c.getSource(), style);
                            var bosses = near(c.getSource()); ServerPlayer player = c.getSource().getPlayerOrException();
                            // "aegis" and "rupture" go to forceFateArt; every other word goes to
                            // forceAnimeAssault.
                            boolean fate = style.equals("aegis") || style.equals("rupture");
                            if (!bosses.isEmpty() && (fate ? bosses.get(0).forceFateArt(player, style)
                                    : bosses.get(0).forceAnimeAssault(player, style))) return 1;
                            c.getSource().sendFailure(Component.literal("No nearby grounded boss, or an unknown homage style."));
                            return 0;
                        })))
                .then(Commands.literal("art").then(Commands.argument("art", StringArgumentType.word())
                        .suggests((c, b) -> { dev.ascendant.herobrine.core.Arts.ids().forEach(b::suggest);
                            return b.buildFuture(); })
                        .executes(c -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            var bosses = near(c.getSource());
                            String id = StringArgumentType.getString(c, "art");
                            var requested = dev.ascendant.herobrine.core.Arts.get(id);
                            // Arts with the EXECUTION trait target a mob rather than the executing
                            // player. An id that Arts.get does not know yields null, skips this
                            // branch and falls through to the player path below.
                            if (requested != null && requested.has(dev.ascendant.herobrine.core.Arts.Trait.EXECUTION)) {
                                if (bosses.isEmpty()) {
                                    c.getSource().sendFailure(Component.literal("No nearby boss."));
                                    return 0;
                                }
                                AscendantHerobrine boss = bosses.get(0);
                                // inflate(16) widens the boss's box by 16 blocks on every side.
                                // Among the mobs there that pass validOpponent, the one with the
                                // smallest squared distance to the boss is chosen.
                                Mob prey = boss.level().getEntitiesOfClass(Mob.class,
                                        boss.getBoundingBox().inflate(16), AscendantHerobrine::validOpponent).stream()
                                        .min(Comparator.comparingDouble(m -> m.distanceToSqr(boss)))
                                        .orElse(null);
                                if (prey == null || !boss.forceArt(prey, id)) {
                                    c.getSource().sendFailure(Component.literal("The hundred fists need a hostile creature (or a giant) within sixteen blocks of him; they are never turned on a player."));
                                    return 0;
                                }
                                return 1;
                            }
                            // All other ids, unknown ones included, are handed to forceArt against
                            // the executing player.
                            if (bosses.isEmpty() || !bosses.get(0).forceArt(player, id)) {
                                c.getSource().sendFailure(Component.literal("No nearby boss, unknown art, or the boss cannot start it now."));
                                return 0;
                            }
                            return 1;
                        })))
                .then(Commands.literal("move").then(Commands.argument("move", StringArgumentType.word())
                        .suggests((c, b) -> { for (Move m : Moves.all()) if (m.id.startsWith("hb_")) b.suggest(m.id); return b.buildFuture(); })
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            var bosses = near(c.getSource());
                            // The suggestions list only ids starting with "hb_", but any id that
                            // Moves.byId resolves is accepted. An unresolved id gives null and
                            // fails.
                            Move move = Moves.byId(StringArgumentType.getString(c, "move"));
                            if (move == null || bosses.isEmpty() || !bosses.get(0).beginMove(move, p)) {
                                c.getSource().sendFailure(Component.literal("No nearby boss or unknown move."));
                                return 0;
                            }
                            return 1;
                        })))
                .then(Commands.literal("challengers").then(Commands.literal("clear").executes(c -> {
                    // The clear uses a 512×256×512 box centred on the source, reaching 256 blocks
                    // out horizontally and 128 vertically. It is independent of where any boss
                    // stands.
                    var all = c.getSource().getLevel()
                            .getEntitiesOfClass(Challenger.class, AABB.ofSize(c.getSource().getPosition(), 512, 256, 512));
                    all.forEach(Entity::discard);
                    c.getSource().sendSuccess(() -> Component.literal("Challengers cleared: " + all.size()), false);
                    return all.size();
                })).then(Commands.argument("count", IntegerArgumentType.integer(1, 2000)).executes(
                        c -> challengers(c.getSource(), IntegerArgumentType.getInteger(c, "count"), 8))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(3, 64)).executes(c ->
                                challengers(c.getSource(), IntegerArgumentType.getInteger(c, "count"),
                                        IntegerArgumentType.getInteger(c, "radius"))))))
                .then(Commands.literal("kit").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Each piece goes through give, so items that do not fit are dropped at the
                    // player instead of being lost.
                    give(p, new ItemStack(Items.DIAMOND_SWORD));
                    give(p, new ItemStack(Items.NETHERITE_SWORD));
                    give(p, new ItemStack(Items.NETHERITE_HELMET)); give(p, new ItemStack(Items.NETHERITE_CHESTPLATE));
                    give(p, new ItemStack(Items.NETHERITE_LEGGINGS)); give(p, new ItemStack(Items.NETHERITE_BOOTS));
                    give(p, new ItemStack(Items.SHIELD)); give(p, new ItemStack(Items.COOKED_BEEF, 32));
                    p.sendSystemMessage(Component.translatable("message.herobrine_ascendant.kit"));
                    return 1;
                }))
                .then(Commands.literal("status").executes(c -> {
                    // One line is sent per boss in range, nearest first. The command returns 1
                    // even when no boss is found and nothing is printed.
                    for (AscendantHerobrine b : near(c.getSource())) {
                        c.getSource().sendSuccess(() -> Component.literal(describe(b)
                                + " | HP " + b.getHealth() + "/" + b.getMaxHealth()
                                + " | posture " + b.getPosture() + " | poise " + Math.round(b.poise())
                                + " | style " + b.fightStyle() + " (" + b.styleSwitches()
                                + " changes, " + b.styleDraws() + " draws, " + b.guardsRaised() + " guards)"
                                + " | " + "pattern " + b.brain().getPatternId() + ":" + b.brain().getPatternBeat()), false);
                    }
                    return 1;
                })));
    }

    /** Places challengers in widening rings around the nearest boss (or the source), facing the centre. */
    public static int challengers(CommandSourceStack s, int count, int radius) {
        ServerLevel level = s.getLevel();
        var bosses = near(s);
        Vec3 center = bosses.isEmpty() ? s.getPosition() : bosses.getFirst().position();
        int placed = 0;
        for (double ring = radius; placed < count; ring += 1.6) {
            int around = Math.max(6, (int) (Math.PI * 2 * ring / 1.3));
            for (int i = 0; i < around && placed < count; i++, placed++) {
                // Offsetting each ring's start angle by ring·0.37 radians keeps successive rings
                // from lining up along the same spokes.
                double angle = Math.PI * 2 * i / around + ring * .37;
                double x = center.x + Math.cos(angle) * ring;
                double z = center.z + Math.sin(angle) * ring;
                BlockPos p = BlockPos.containing(x, center.y, z);
                // The spawn height comes from the column's motion-blocking, non-leaf heightmap, so
                // challengers stand on the surface rather than at the centre's height.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
                Challenger challenger = HerobrineAscendant.CHALLENGER.get().create(level);
                // If the entity type cannot create an instance, the method stops with the count
                // placed so far and sends no success message.
                if (challenger == null) return placed;
                // Subtracting 90° from the atan2 heading converts it to Minecraft yaw, whose zero
                // faces +z. The result points each challenger at the centre.
                challenger.moveTo(x, y, z, (float) Math.toDegrees(Math.atan2(center.z - z, center.x - x)) - 90f, 0);
                challenger.equip(level.getRandom());
                // The target is set only when a boss was found; around the bare source position
                // challengers get no target.
                if (!bosses.isEmpty()) challenger.setTarget(bosses.getFirst());
                level.addFreshEntity(challenger);
            }
        }
        // placed changes inside the loops, so an effectively final copy is needed for the message
        // lambda. The message is also broadcast to operators.
        int total = placed;
        s.sendSuccess(() -> Component.literal("Challengers: " + total), true);
        return placed;
    }

    /**
     * Gives "idle" when CombatEngine tracks no combatant for the boss, or that combatant has no
     * move. Otherwise it gives "moveId@tick".
     */
    private static String describe(AscendantHerobrine b) {
        Combatant c = CombatEngine.peek(b);
        return c == null || c.move == null ? "idle" : c.move.id + "@" + c.tick;
    }

    /**
     * Throws for non-player sources. The formation word is not checked here: forceBladeStorm
     * returning false covers unknown formations as well as missing floor.
     */
    private static int storm(CommandSourceStack source, String formation) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        var bosses = near(source);
        if (bosses.isEmpty() || !bosses.get(0).forceBladeStorm(player, formation)) {
            source.sendFailure(Component.literal("A grounded boss, clear nearby floor and a supported formation are required."));
            return 0;
        }
        return 1;
    }

    /**
     * Searches a 256×192×256 box around the source, 128 blocks out horizontally and 96 vertically,
     * for living bosses. It sorts them by squared distance, so index 0 is always the nearest.
     */
    private static List<AscendantHerobrine> near(CommandSourceStack s) {
        var bosses = s.getLevel().getEntitiesOfClass(AscendantHerobrine.class,
                AABB.ofSize(s.getPosition(), 256, 192, 256), AscendantHerobrine::isAlive);
        bosses.sort(Comparator.comparingDouble(b -> b.distanceToSqr(s.getPosition())));
        return bosses;
    }

    /**
     * Inventory.add can insert only part of a stack and shrink it. Dropping when add fails or the
     * stack is not empty puts any remainder on the ground.
     */
    private static void give(ServerPlayer p, ItemStack s) {
        if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
    }
}
