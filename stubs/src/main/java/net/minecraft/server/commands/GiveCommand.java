// Stand-in for the host (Minecraft 1.21.1): the vanilla /give command (into the inventory; what does not fit is dropped).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla caps the count at 100 stacks of the item and accepts item components. There is
        // no cap here, and components are not accepted.
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("item", ResourceArgument.resource(Registries.ITEM))
                                .executes(c -> give(c.getSource(), EntityArgument.getEntities(c, "targets"), ResourceArgument.getResource(c, "item", Registries.ITEM), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                                ResourceArgument.getResource(c, "item", Registries.ITEM), IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, Holder<Item> item, int count) {
        int given = 0;
        for (Entity target : targets) {
            if (!(target instanceof ServerPlayer player)) continue;
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item.value(), Math.min(left, item.value().getDefaultMaxStackSize()));
                left -= stack.getCount();
                // Vanilla also clears the dropped item's pickup delay and sets the player as its
                // target.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            given++;
        }
        int players = given;
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + item.getRegisteredName() + "] to "
                + (players == 1 ? targets.iterator().next().getName().getString() : players + " players")), true);
        return given;
    }
}
