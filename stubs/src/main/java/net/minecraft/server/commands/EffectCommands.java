// Stand-in for the host (Minecraft 1.21.1): the vanilla /effect command (give an effect for some seconds at an amplifier; clear one or all).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EffectCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla's infinite duration and its hideParticles argument do not exist here.
        dispatcher.register(Commands.literal("effect").requires(source -> source.hasPermission(2))
                .then(Commands.literal("clear")
                        .executes(c -> clear(c.getSource(), List.of(c.getSource().getEntityOrException()), null))
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .executes(c -> clear(c.getSource(), EntityArgument.getEntities(c, "targets"), null))
                                .then(Commands.argument("effect", ResourceArgument.resource(Registries.MOB_EFFECT))
                                        .executes(c -> clear(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                                ResourceArgument.getResource(c, "effect", Registries.MOB_EFFECT))))))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ResourceArgument.resource(Registries.MOB_EFFECT))
                                .executes(c -> give(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                        ResourceArgument.getResource(c, "effect", Registries.MOB_EFFECT), 30, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> give(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                                ResourceArgument.getResource(c, "effect", Registries.MOB_EFFECT), IntegerArgumentType.getInteger(c, "seconds"), 0))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> give(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                                        ResourceArgument.getResource(c, "effect", Registries.MOB_EFFECT), IntegerArgumentType.getInteger(c, "seconds"),
                                                        IntegerArgumentType.getInteger(c, "amplifier")))))))));
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, Holder<MobEffect> effect, int seconds, int amplifier) {
        int done = 0;
        // Seconds are always multiplied by 20 here. Vanilla gives instant effects the seconds
        // value as ticks, and with no duration gives them 1 tick.
        for (Entity target : targets)
            if (target instanceof LivingEntity living && living.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier, false, true), source.getEntity())) done++;
        if (done == 0) {
            source.sendFailure(Component.literal("Unable to apply this effect (target is either immune to effects, or has something stronger)"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Applied effect " + effect.getRegisteredName() + " to " + TeleportCommand.names(targets)), true);
        return done;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, Holder<MobEffect> effect) {
        int done = 0;
        for (Entity target : targets)
            if (target instanceof LivingEntity living && (effect == null ? living.removeAllEffects() : living.removeEffect(effect))) done++;
        if (done == 0) {
            source.sendFailure(Component.literal("Target has no effect to remove"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Removed " + (effect == null ? "every effect" : "effect " + effect.getRegisteredName())
                + " from " + TeleportCommand.names(targets)), true);
        return done;
    }
}
