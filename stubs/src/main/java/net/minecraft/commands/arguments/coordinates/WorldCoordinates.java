// Stand-in for the host (Minecraft 1.21.1): three typed coordinates, each absolute or relative (~) to the command source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double x, double y, double z, boolean relativeX, boolean relativeY, boolean relativeZ) {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /** Reads "x y z"; with centerCorrect a whole absolute x or z names the middle of its block (as Vec3Argument does). */
    static WorldCoordinates parse(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
            relative[i] = reader.peek() == '~';
            if (relative[i]) reader.skip();
            int start = reader.getCursor();
            if (relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
            value[i] = reader.readDouble();
            String text = reader.getString().substring(start, reader.getCursor());
            if (!relative[i] && centerCorrect && i != 1 && !text.contains(".")) value[i] += 0.5;
        }
        return new WorldCoordinates(value[0], value[1], value[2], relative[0], relative[1], relative[2]);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(relativeX ? at.x + x : x, relativeY ? at.y + y : y, relativeZ ? at.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.containing(getPosition(source)); }
}
