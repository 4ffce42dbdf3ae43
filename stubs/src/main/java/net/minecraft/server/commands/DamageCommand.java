// Stand-in for the host (Minecraft 1.21.1): the vanilla /damage command (an amount of a damage type, optionally dealt by an entity).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class DamageCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only "by <entity>" follows the damage type here. Vanilla also has an "at <location>"
        // form and a "from <cause>" after by.
        dispatcher.register(Commands.literal("damage").requires(source -> source.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F))
                                .executes(c -> damage(c.getSource(), EntityArgument.getEntity(c, "target"), FloatArgumentType.getFloat(c, "amount"),
                                        c.getSource().getLevel().damageSources().generic()))
                                .then(Commands.argument("damageType", ResourceArgument.resource(Registries.DAMAGE_TYPE))
                                        .executes(c -> damage(c.getSource(), EntityArgument.getEntity(c, "target"), FloatArgumentType.getFloat(c, "amount"),
                                                new DamageSource(type(c))))
                                        .then(Commands.literal("by").then(Commands.argument("entity", EntityArgument.entity())
                                                .executes(c -> damage(c.getSource(), EntityArgument.getEntity(c, "target"), FloatArgumentType.getFloat(c, "amount"),
                                                        new DamageSource(type(c), EntityArgument.getEntity(c, "entity"))))))))));
    }

    private static Holder<DamageType> type(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c) {
        return ResourceArgument.getResource(c, "damageType", Registries.DAMAGE_TYPE);
    }

    private static int damage(CommandSourceStack source, Entity target, float amount, DamageSource damage) {
        // Vanilla throws a command error here, where this stub sends a failure and returns 0.
        if (!target.hurt(damage, amount)) {
            source.sendFailure(Component.literal("Target either cannot take damage or is invulnerable to it"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
        return 1;
    }
}
