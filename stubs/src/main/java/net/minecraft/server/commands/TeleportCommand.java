// Stand-in for the host (Minecraft 1.21.1): the vanilla /teleport command and its /tp alias (to a position or to an entity).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the position and entity forms exist here; vanilla also accepts rotation and facing
        // arguments.
        LiteralCommandNode<CommandSourceStack> teleport = dispatcher.register(Commands.literal("teleport").requires(source -> source.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c.getSource(), self(c.getSource()), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(c -> toEntity(c.getSource(), self(c.getSource()), EntityArgument.getEntity(c, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(c -> toEntity(c.getSource(), EntityArgument.getEntities(c, "targets"), EntityArgument.getEntity(c, "destination"))))));
        dispatcher.register(Commands.literal("tp").requires(source -> source.hasPermission(2)).redirect(teleport));
    }

    private static Collection<Entity> self(CommandSourceStack source) throws CommandSyntaxException {
        return List.of(source.getEntityOrException());
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        // Unlike vanilla, neither form zeroes falling speed, sets the entity on the ground or
        // stops its pathfinding.
        for (Entity target : targets) target.teleportTo((ServerLevel) destination.level(), destination.getX(), destination.getY(), destination.getZ(), Set.of(), destination.getYRot(), destination.getXRot());
        source.sendSuccess(() -> Component.literal("Teleported " + names(targets) + " to " + destination.getName().getString()), true);
        return targets.size();
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 to) {
        // Vanilla rejects positions outside spawnable bounds; this stub does not.
        for (Entity target : targets) target.teleportTo(level, to.x, to.y, to.z, Set.of(), target.getYRot(), target.getXRot());
        // Vanilla sends translatable text; this is fixed English.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", names(targets), to.x, to.y, to.z)), true);
        return targets.size();
    }

    static String names(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " entities";
    }
}
