// Stand-in for the host (Minecraft 1.21.1): a loot table read from JSON: pools of rolls, item entries,
// the conditions killed_by_player / random_chance / inverted and the function set_count.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonArray());

    private final JsonArray pools;

    private LootTable(JsonArray pools) { this.pools = pools; }

    public static LootTable fromJson(JsonObject json) {
        return new LootTable(json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray());
    }

    /**
     * The raw JSON is walked again on every call and the stacks are returned unsplit, whereas the
     * game decodes a table once and splits stacks above the item's maximum stack size.
     */
    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<ItemStack> out = new ArrayList<>();
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditions(pool, params, random)) continue;
            // The pool's bonus_rolls is ignored here; the game adds it, scaled by luck.
            int rolls = number(pool.get("rolls"), random, 1);
            for (int i = 0; i < rolls; i++) roll(pool.getAsJsonArray("entries"), params, random, out);
        }
        return out;
    }

    private static void roll(JsonArray entries, LootParams params, RandomSource random, List<ItemStack> out) {
        List<JsonObject> open = new ArrayList<>();
        int total = 0;
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            if (!conditions(entry, params, random)) continue;
            open.add(entry);
            // The entry's quality and the roll's luck are ignored here, so the weight is the bare
            // weight field.
            total += entry.has("weight") ? entry.get("weight").getAsInt() : 1;
        }
        if (total <= 0) return;
        int pick = random.nextInt(total);
        for (JsonObject entry : open) {
            pick -= entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            if (pick >= 0) continue;
            if (!type(entry, "type").equals("item")) return;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
            ItemStack stack = new ItemStack(item);
            if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                JsonObject function = f.getAsJsonObject();
                // Functions other than set_count are skipped, and set_count's add flag is ignored,
                // unlike the game.
                if (type(function, "function").equals("set_count") && conditions(function, params, random))
                    stack.setCount(number(function.get("count"), random, 1));
            }
            if (!stack.isEmpty()) out.add(stack);
            return;
        }
    }

    private static boolean conditions(JsonObject owner, LootParams params, RandomSource random) {
        if (!owner.has("conditions")) return true;
        for (JsonElement c : owner.getAsJsonArray("conditions")) if (!test(c.getAsJsonObject(), params, random)) return false;
        return true;
    }

    private static boolean test(JsonObject condition, LootParams params, RandomSource random) {
        return switch (type(condition, "condition")) {
            case "killed_by_player" -> params.hasParam(LootContextParams.LAST_DAMAGE_PLAYER);
            case "random_chance" -> random.nextFloat() < condition.get("chance").getAsFloat();
            case "inverted" -> !test(condition.getAsJsonObject("term"), params, random);
            // An unknown condition fails here only when a roll reaches it; the game rejects it
            // when the table is loaded.
            default -> throw new IllegalArgumentException("Unknown loot condition " + condition);
        };
    }

    private static int number(JsonElement n, RandomSource random, int fallback) {
        if (n == null) return fallback;
        if (n.isJsonPrimitive()) return Math.round(n.getAsFloat());
        JsonObject range = n.getAsJsonObject();
        int min = Math.round(range.get("min").getAsFloat()), max = Math.round(range.get("max").getAsFloat());
        return min + random.nextInt(max - min + 1);
    }

    private static String type(JsonObject json, String field) {
        String t = json.get(field).getAsString();
        return t.startsWith("minecraft:") ? t.substring(10) : t;
    }
}
