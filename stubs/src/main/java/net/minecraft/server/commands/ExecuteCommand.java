// Stand-in for the host (Minecraft 1.21.1): the vanilla /execute command: as / at / positioned chains ending in run <command>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ExecuteCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> execute = dispatcher.register(Commands.literal("execute").requires(source -> source.hasPermission(2)));
        // Only run, as, at and positioned exist here. Vanilla also has if, unless, store, in,
        // facing, rotated, align, anchored, on and summon. Its "at" also copies the entity's
        // rotation, which this "at" does not.
        dispatcher.register(Commands.literal("execute").requires(source -> source.hasPermission(2))
                .then(Commands.literal("run").redirect(dispatcher.getRoot()))
                .then(Commands.literal("as").then(Commands.argument("targets", EntityArgument.entities()).fork(execute, c -> {
                    List<CommandSourceStack> sources = new ArrayList<>();
                    for (Entity e : EntityArgument.getEntities(c, "targets")) sources.add(c.getSource().withEntity(e));
                    return sources;
                })))
                .then(Commands.literal("at").then(Commands.argument("targets", EntityArgument.entities()).fork(execute, c -> {
                    List<CommandSourceStack> sources = new ArrayList<>();
                    for (Entity e : EntityArgument.getEntities(c, "targets"))
                        sources.add(c.getSource().withLevel((ServerLevel) e.level()).withPosition(e.position()));
                    return sources;
                })))
                .then(Commands.literal("positioned").then(Commands.argument("pos", Vec3Argument.vec3())
                        .redirect(execute, c -> c.getSource().withPosition(Vec3Argument.getVec3(c, "pos"))))));
    }
}
