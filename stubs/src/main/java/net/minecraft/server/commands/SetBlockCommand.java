// Stand-in for the host (Minecraft 1.21.1): the vanilla /setblock command (a block, in its default state, at a position).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla also accepts block states and NBT and the destroy, keep and replace modes. It
        // requires a loaded position and throws, rather than sends, its failure.
        dispatcher.register(Commands.literal("setblock").requires(source -> source.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ResourceArgument.resource(Registries.BLOCK)).executes(c -> {
                            BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                            BlockState state = ResourceArgument.getResource(c, "block", Registries.BLOCK).value().defaultBlockState();
                            if (c.getSource().getLevel().getBlockState(pos) == state || !c.getSource().getLevel().setBlock(pos, state, Block.UPDATE_ALL)) {
                                c.getSource().sendFailure(Component.literal("Could not set the block"));
                                return 0;
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                            return 1;
                        }))));
    }
}
