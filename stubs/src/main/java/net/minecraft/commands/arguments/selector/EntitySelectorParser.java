// Stand-in for the host (Minecraft 1.21.1): reads an entity selector: @p @a @r @s @e with [type=, sort=, limit=, distance=, name=], a player name or a UUID.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntitySelectorParser {
    private static final SimpleCommandExceptionType INVALID_NAME_OR_UUID = simple("Invalid name or UUID");
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR = dynamic("Unknown selector type '%s'");
    private static final SimpleCommandExceptionType MISSING_SELECTOR = simple("Missing selector type");
    private static final DynamicCommandExceptionType UNKNOWN_OPTION = dynamic("Unknown option '%s'");
    private static final DynamicCommandExceptionType INVALID_OPTION = dynamic("Invalid value for option '%s'");
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY = dynamic("Unknown entity: %s");
    private static final SimpleCommandExceptionType EXPECTED_END = simple("Expected end of options");

    private final StringReader reader;
    private int maxResults;
    private boolean includesEntities;
    private Predicate<Entity> predicate = e -> true;
    private Double minDistance;
    private Double maxDistance;
    private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
    private boolean currentEntity;

    public EntitySelectorParser(StringReader reader) { this.reader = reader; }

    public EntitySelector parse() throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw MISSING_SELECTOR.createWithContext(reader);
            int start = reader.getCursor();
            char kind = reader.read();
            switch (kind) {
                case 'p' -> { maxResults = 1; order = EntitySelector.Order.NEAREST; }
                case 'a' -> maxResults = Integer.MAX_VALUE;
                case 'r' -> { maxResults = 1; order = EntitySelector.Order.RANDOM; }
                case 's' -> { maxResults = 1; includesEntities = true; currentEntity = true; }
                case 'e' -> { maxResults = Integer.MAX_VALUE; includesEntities = true; }
                // @n, the game's nearest-entity selector, is not known here and fails as an
                // unknown selector.
                default -> {
                    reader.setCursor(start);
                    throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
                }
            }
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                parseOptions();
            }
            return build(null, null, true);
        }
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        try {
            return build(null, UUID.fromString(name), false);
        } catch (IllegalArgumentException notUuid) {
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            maxResults = 1;
            return build(name, null, false);
        }
    }

    private EntitySelector build(String playerName, UUID uuid, boolean usesSelector) {
        return new EntitySelector(maxResults, includesEntities, predicate, minDistance, maxDistance, order,
                currentEntity, playerName, uuid, usesSelector);
    }

    private void parseOptions() throws CommandSyntaxException {
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String key = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            int valueAt = reader.getCursor();
            // Options are not checked for repeats or for fit with the selector kind, unlike the
            // game, which for example refuses type on @a, limit on @s or sort on @p; here a later
            // limit, sort or distance overwrites an earlier one, and a later name or type narrows
            // the predicate.
            switch (key) {
                // A #tag is not read as an entity type tag here, unlike the game, which accepts
                // tags for type.
                case "type" -> type();
                case "sort" -> order = switch (reader.readUnquotedString()) {
                    case "nearest" -> EntitySelector.Order.NEAREST;
                    case "furthest" -> EntitySelector.Order.FURTHEST;
                    case "random" -> EntitySelector.Order.RANDOM;
                    case "arbitrary" -> EntitySelector.Order.ARBITRARY;
                    default -> throw invalid(valueAt, key);
                };
                case "limit" -> {
                    maxResults = reader.readInt();
                    if (maxResults < 1) throw invalid(valueAt, key);
                }
                case "distance" -> distance(valueAt);
                case "name" -> {
                    boolean not = negation();
                    String wanted = reader.readString();
                    predicate = predicate.and(e -> e.getName().getString().equals(wanted) != not);
                }
                // Only these five options exist here; x, y, z, dx, tag, team, gamemode, scores,
                // nbt and the game's other options all fail as unknown.
                default -> {
                    reader.setCursor(start);
                    throw UNKNOWN_OPTION.createWithContext(reader, key);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw EXPECTED_END.createWithContext(reader);
            }
        }
        if (!reader.canRead()) throw EXPECTED_END.createWithContext(reader);
        reader.skip();
    }

    private void type() throws CommandSyntaxException {
        boolean not = negation();
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN_ENTITY.createWithContext(reader, text);
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        predicate = predicate.and(e -> (e.getType() == type) != not);
        if (!not) includesEntities = true;
    }

    /** distance=R, =..R, =R.. or =A..B */
    private void distance(int valueAt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            int dots = text.indexOf("..");
            if (dots < 0) {
                minDistance = maxDistance = Double.parseDouble(text);
            } else {
                String low = text.substring(0, dots), high = text.substring(dots + 2);
                minDistance = low.isEmpty() ? null : Double.parseDouble(low);
                maxDistance = high.isEmpty() ? null : Double.parseDouble(high);
            }
        } catch (NumberFormatException e) {
            throw invalid(valueAt, "distance");
        }
        // Only negative bounds are refused; a minimum above the maximum, which the game rejects,
        // passes here.
        if (minDistance != null && minDistance < 0 || maxDistance != null && maxDistance < 0) throw invalid(valueAt, "distance");
    }

    private boolean negation() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private CommandSyntaxException invalid(int at, String option) {
        reader.setCursor(at);
        return INVALID_OPTION.createWithContext(reader, option.toLowerCase(Locale.ROOT));
    }

    private static SimpleCommandExceptionType simple(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(arg -> new LiteralMessage(String.format(format, arg)));
    }
}
