// Stand-in for the host (Minecraft 1.21.1): a parsed entity selector (@s, @p, @a, @r, @e[...], a player name or a UUID) and its search.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));

    public enum Order { NEAREST, FURTHEST, RANDOM, ARBITRARY }

    private final int maxResults;
    private final boolean includesEntities;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final boolean usesSelector;

    EntitySelector(int maxResults, boolean includesEntities, Predicate<Entity> predicate, Double minDistance,
                   Double maxDistance, Order order, boolean currentEntity, String playerName, UUID entityUUID,
                   boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() { return maxResults; }

    /** The entities selected for the source (players only for @p, @a, @r and names), at most the limit. */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw ERROR_SELECTORS_NOT_ALLOWED.create();
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && predicate.test(self) && inRange(self, origin) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        // The search has no dx, dy or dz box, so only the distance range and the predicate narrow
        // it. The game's selector can also limit entities to such a box.
        Iterable<ServerLevel> levels = minDistance != null || maxDistance != null ? List.of(source.getLevel()) : source.getServer().getAllLevels();
        for (ServerLevel level : levels) {
            if (includesEntities) {
                for (Entity entity : level.getAllEntities()) if (entity.isAlive() && predicate.test(entity) && inRange(entity, origin)) found.add(entity);
            } else {
                for (ServerPlayer player : level.players()) if (player.isAlive() && predicate.test(player) && inRange(player, origin)) found.add(player);
            }
        }
        switch (order) {
            case NEAREST -> found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case FURTHEST -> found.sort(Comparator.comparingDouble((Entity e) -> e.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(found);
            case ARBITRARY -> { }
        }
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    private boolean inRange(Entity entity, Vec3 origin) {
        double d2 = entity.distanceToSqr(origin);
        return (minDistance == null || d2 >= minDistance * minDistance) && (maxDistance == null || d2 <= maxDistance * maxDistance);
    }
}
