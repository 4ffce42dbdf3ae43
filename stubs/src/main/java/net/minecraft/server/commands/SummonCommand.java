// Stand-in for the host (Minecraft 1.21.1): the vanilla /summon command (an entity of a type, at the source or a position).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There is no NBT argument here, unlike vanilla.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", ResourceArgument.resource(Registries.ENTITY_TYPE))
                        .executes(c -> summon(c.getSource(), ResourceArgument.getResource(c, "entity", Registries.ENTITY_TYPE), c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> summon(c.getSource(), ResourceArgument.getResource(c, "entity", Registries.ENTITY_TYPE), Vec3Argument.getVec3(c, "pos"))))));
    }

    private static int summon(CommandSourceStack source, Holder<EntityType<?>> type, Vec3 pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Entity entity = type.value().create(level);
        // Vanilla checks that the position is within spawnable bounds, not inside the world
        // border, and reports a bad position with its own error.
        if (entity == null || !level.getWorldBorder().isWithinBounds(BlockPos.containing(pos))) {
            source.sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        if (!level.addFreshEntity(entity)) {
            source.sendFailure(Component.literal("Unable to summon entity due to duplicate UUIDs"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }
}
