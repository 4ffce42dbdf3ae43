package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.AscendantConfig;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks which players recently used modded items or commands, so that damage from a mod can be
 * blamed on a player to pursue.
 */
public final class Retribution {
    /**
     * Static holder only; the maps below live for the server session, so removed players must be
     * passed to forget.
     */
    private Retribution() {
    }

    /** How long, in ticks, an item use still implicates its mod. */
    static final int REMEMBERED = 2_400;
    /** Distance beyond which a valid opponent must be sought out. */
    static final double NEAR = 20.0;
    /** Chunk ticket keeping the area around the boss loaded. */
    static final TicketType<ChunkPos> TICKET = TicketType.create(
            "herobrine_ascendant:retribution", Comparator.comparingLong(ChunkPos::toLong), 400);
    /** Ticks of patience granted to a creative offender hurt by a modded damage source. */
    static final int PATIENCE = 220;

    /** Last use tick per player and mod namespace; kept in memory only. */
    private static final Map<UUID, Map<String, Integer>> USED = new HashMap<>();
    /** Tick at which each player last ran a command. */
    private static final Map<UUID, Integer> COMMANDED = new HashMap<>();

    /**
     * Records the tick of a non-vanilla item use under the item's registry namespace. A later use
     * of the same mod overwrites the earlier tick.
     */
    public static void note(@Nullable ServerPlayer who, ItemStack used) {
        if (who == null || used.isEmpty()) return;
        String mod = namespace(used);
        if (mod.equals("minecraft")) return;
        // Keyed by UUID rather than player object, so the entry outlives relogs until forget or
        // clear runs.
        USED.computeIfAbsent(who.getUUID(), player -> new HashMap<>())
                .put(mod, who.server.getTickCount());
    }

    /** Record the tick at which the player ran a command. */
    public static void noteCommand(@Nullable ServerPlayer who) {
        if (who != null) COMMANDED.put(who.getUUID(), who.server.getTickCount());
    }

    public static void forget(UUID player) {
        USED.remove(player);
        COMMANDED.remove(player);
    }

    public static void clear() {
        USED.clear();
        COMMANDED.clear();
    }

    private static String namespace(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
    }

    static String namespace(DamageSource source) {
        // A damage type with no registry key yields an empty namespace, which culprit treats as
        // any mod.
        return source.typeHolder().unwrapKey()
                .map(key -> key.location().getNamespace()).orElse("");
    }

    /**
     * Pick the living, non-spectator player with the most recent evidence of using {@code mod}.
     *
     * <p>An empty namespace matches any recorded use. Returns null for vanilla damage or when no
     * player is implicated.
     */
    @Nullable
    public static ServerPlayer culprit(ServerLevel level, String mod) {
        // Players with no evidence score Integer.MIN_VALUE and never pass the strict comparison,
        // so the result is null when nobody is implicated.
        if (mod.equals("minecraft")) return null;
        int now = level.getServer().getTickCount();
        ServerPlayer who = null;
        int at = Integer.MIN_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            int used = lastUse(player, mod, now);
            // Strict comparison, so on equal ticks the first player in level order is kept.
            if (used > at) {
                at = used;
                who = player;
            }
        }
        return who;
    }

    private static int lastUse(ServerPlayer player, String mod, int now) {
        int at = Integer.MIN_VALUE;
        Map<String, Integer> used = USED.get(player.getUUID());
        if (used != null) {
            for (var entry : used.entrySet()) {
                // Uses older than REMEMBERED ticks are ignored; with now 10000, a use at 7500 is
                // 2500 ticks old and skipped.
                if (now - entry.getValue() > REMEMBERED) continue;
                // An empty mod matches any recorded use.
                if (!mod.isEmpty() && !mod.equals(entry.getKey())) continue;
                at = Math.max(at, entry.getValue());
            }
        }
        // Items of the mod still on cooldown count as just used.
        if (!mod.isEmpty()) {
            // now - 1 ranks a cooldown just below a use recorded on this very tick.
            for (ItemStack stack : player.getInventory().items)
                if (!stack.isEmpty() && mod.equals(namespace(stack))
                        && player.getCooldowns().isOnCooldown(stack.getItem()))
                    at = Math.max(at, now - 1);
            for (ItemStack stack : player.getInventory().offhand)
                if (!stack.isEmpty() && mod.equals(namespace(stack))
                        && player.getCooldowns().isOnCooldown(stack.getItem()))
                    at = Math.max(at, now - 1);
        }
        // The command fallback applies only when no item evidence was found, for any mod including
        // the empty one.
        if (at == Integer.MIN_VALUE) {
            Integer commanded = COMMANDED.get(player.getUUID());
            // Without other evidence, a recent command counts, dated back so that real use wins.
            if (commanded != null && now - commanded <= REMEMBERED) at = commanded - 1_200;
        }
        return at;
    }

    /**
     * Whether the offender, alive in the boss's level, must be pursued: a valid opponent that is
     * far away, or a creative player while the command decree is enabled.
     */
    static boolean mustBeSought(AscendantHerobrine boss, ServerPlayer offender) {
        if (!offender.isAlive() || offender.level() != boss.level()) return false;
        // A valid opponent is sought only beyond NEAR blocks, compared squared (400) to avoid a
        // square root.
        if (AscendantHerobrine.validOpponent(offender))
            return offender.distanceToSqr(boss) > NEAR * NEAR;
        return offender.isCreative() && AscendantConfig.commandDecree();
    }

    /** Patience granted to a creative offender whose damage came from a non-vanilla source. */
    static int patience(ServerPlayer offender, @Nullable DamageSource cause) {
        // Non-creative offenders and unknown causes get no patience. A keyless source has an empty
        // namespace, so it does get patience.
        if (!offender.isCreative() || cause == null) return 0;
        return namespace(cause).equals("minecraft") ? 0 : PATIENCE;
    }

    /** Keep the chunks around the boss loaded. */
    static void hold(AscendantHerobrine boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        ChunkPos around = boss.chunkPosition();
        // Radius 3 in chunks around the boss's chunk. The ticket type expires after 400 ticks, so
        // the hold must be renewed while needed.
        level.getChunkSource().addRegionTicket(TICKET, around, 3, around);
    }
}
