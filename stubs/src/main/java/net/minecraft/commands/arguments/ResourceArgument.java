// Stand-in for the host (Minecraft 1.21.1): an argument naming an entry of a registry (an effect, a damage type, an entity type, a block, an item).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    private static final Dynamic2CommandExceptionType ERROR_UNKNOWN_RESOURCE = new Dynamic2CommandExceptionType(
            (id, type) -> new LiteralMessage("Can't find element '" + id + "' of type '" + type + "'"));

    private final ResourceKey<? extends Registry<T>> registryKey;

    private ResourceArgument(ResourceKey<? extends Registry<T>> registryKey) { this.registryKey = registryKey; }

    public static <T> ResourceArgument<T> resource(ResourceKey<? extends Registry<T>> registryKey) { return new ResourceArgument<>(registryKey); }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name, ResourceKey<Registry<T>> registryKey) {
        // The registryKey argument is ignored, and the holder is cast unchecked; the game instead
        // throws a syntax error when the holder comes from another registry.
        return (Holder.Reference<T>) context.getArgument(name, Holder.Reference.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(registryKey.location());
        var found = id == null ? java.util.Optional.<Holder.Reference<T>>empty() : registry.getHolder(ResourceKey.create(registryKey, id));
        if (found.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_RESOURCE.createWithContext(reader, text, registryKey.location());
        }
        return found.get();
    }
}
