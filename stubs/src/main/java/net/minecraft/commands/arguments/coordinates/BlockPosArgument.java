// Stand-in for the host (Minecraft 1.21.1): a block position argument ("x y z", "~ ~-1 ~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<WorldCoordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, WorldCoordinates.class).getBlockPos(context.getSource());
    }

    /**
     * Coordinates are read as decimals here, so an absolute "1.5" is accepted and floored, and "^"
     * local coordinates are rejected. The game's BlockPosArgument takes only whole absolute
     * numbers and also reads "^" coordinates relative to the source's facing.
     */
    @Override
    public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parse(reader, false); }
}
