// Stand-in for the host (Minecraft 1.21.1): the vanilla /fill command (a box of one block, in its default state).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FillCommand {
    /**
     * This limit is fixed here. Vanilla reads it from the commandModificationBlockLimit game rule,
     * whose default is 32768.
     */
    private static final int LIMIT = 32768;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla also takes block states and NBT, plus the destroy, hollow, keep, outline and
        // replace modes. None of these exist here, and failures are messages rather than thrown
        // errors.
        dispatcher.register(Commands.literal("fill").requires(source -> source.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ResourceArgument.resource(Registries.BLOCK)).executes(c -> {
                            BlockPos a = BlockPosArgument.getBlockPos(c, "from"), b = BlockPosArgument.getBlockPos(c, "to");
                            BlockState state = ResourceArgument.getResource(c, "block", Registries.BLOCK).value().defaultBlockState();
                            long volume = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
                            if (volume > LIMIT) {
                                c.getSource().sendFailure(Component.literal("Too many blocks in the specified area (maximum " + LIMIT + ", specified " + volume + ")"));
                                return 0;
                            }
                            ServerLevel level = c.getSource().getLevel();
                            int changed = 0;
                            for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                                for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                                    for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                                        BlockPos pos = new BlockPos(x, y, z);
                                        if (level.getBlockState(pos) != state && level.setBlock(pos, state, Block.UPDATE_ALL)) changed++;
                                    }
                            if (changed == 0) {
                                c.getSource().sendFailure(Component.literal("No blocks were filled"));
                                return 0;
                            }
                            int total = changed;
                            c.getSource().sendSuccess(() -> Component.literal("Successfully filled " + total + " block(s)"), true);
                            return changed;
                        })))));
    }
}
