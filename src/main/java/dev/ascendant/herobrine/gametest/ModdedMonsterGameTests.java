package dev.ascendant.herobrine.gametest;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Arena fights of the Ascendant against entity types from installed content mods,
 * for gauging how dangerous each one is against the sovereign weapon master.
 *
 * Off by default. When {@code herobrine.modfight} names entity ids, one fight runs
 * per id, in order: the Ascendant in sovereign weapon-master form against the entity
 * on the open arena floor. The summary reports how long each fight ran and how much
 * of the Ascendant's health survived.
 *
 * {@code herobrine.modfight} takes a comma separated list of namespaced ids. The
 * reserved value {@code ?} lists every registered non-vanilla entity type with its
 * category, health and size and fights nothing. An optional
 * {@code herobrine.modfight.repeat} runs each id that many times back to back.
 */
@PrefixGameTestTemplate(false)
public final class ModdedMonsterGameTests {

    private ModdedMonsterGameTests() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * 3600 ticks at 20 ticks per second is 180 s.
     */
    private static final int LONGEST_FIGHT = 3600; // 3 minutes

    private static Fight active;
    private static boolean listening;

    /** Per entity type, across repeats: [0]=ascendant won, [1]=monster won,
     *  [2]=no result, [3]=summed tick age, [4]=summed boss health remaining. */
    private static final Map<ResourceLocation, double[]> TALLY = new LinkedHashMap<>();

    private static void summary() {
        TALLY.forEach((id, t) -> {
            // n is never zero, because an entry exists only after a fight has recorded a result
            // into it. Tick ages are divided by 20 for seconds: two fights totalling 7200 ticks
            // give 3600 ticks on average, or 180 s.
            double n = t[0] + t[1] + t[2];
            LOG.info(String.format(Locale.ROOT,
                "[modfight] SUMMARY %s: %d won, %d lost, %d no result; "
                    + "average %.0f s, boss health left on average %.0f",
                id, (int) t[0], (int) t[1], (int) t[2], t[3] / n / 20.0, t[4] / n));
        });
    }

    private static void listen() {
        if (listening) return;
        listening = true;
        // LOWEST priority makes these listeners run after every other listener, so they see
        // amounts other mods have already changed. The listening flag keeps them from being
        // registered twice when the test runs again in the same server.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ModdedMonsterGameTests::incoming);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ModdedMonsterGameTests::dealt);
    }

    private static void incoming(LivingIncomingDamageEvent event) {
        // Events count only while a fight is active. Between fights, and during a fight whose type
        // is not a mob, active is null and every event is ignored.
        if (active != null) active.offered(event.getEntity(), event.getAmount(), event.isCanceled());
    }

    private static void dealt(LivingDamageEvent.Post event) {
        if (active != null) active.landed(event.getEntity(), event.getNewDamage());
    }

    /** The chosen fights, run one after another in one arena. Quietly passes when
     *  nothing is chosen so a default suite run ignores it. */
    @GameTest(templateNamespace = NS, template = "arena", batch = "modded_fights",
              timeoutTicks = 400000)
    public static void modded_monsters_fight_the_weapon_master(GameTestHelper helper) {
        String choice = System.getProperty("herobrine.modfight", "").trim();
        if (choice.isEmpty()) { helper.succeed(); return; }

        if (choice.equals("?")) {
            list();
            helper.succeed();
            return;
        }

        List<EntityType<?>> foes = new ArrayList<>();
        // A missing or unparseable value falls back to 1. Zero or negative values still run each
        // id once.
        int repeat = Math.max(1, Integer.getInteger("herobrine.modfight.repeat", 1));
        // Insertion order keeps the summary in the order the ids were first fought.
        TALLY.clear();
        for (String key : choice.split(",")) {
            ResourceLocation id = ResourceLocation.tryParse(key.trim());
            EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null) { LOG.warn("[modfight] unknown entity type {}", key); continue; }
            // Repeats sit next to each other, so "a,b" with repeat 2 fights a, a, b, b. If every
            // id is unknown the list is empty, and the first tick prints an empty summary and
            // passes.
            for (int r = 0; r < repeat; r++) foes.add(type);
        }
        listen();

        // Keep the chunks around the arena loaded for the whole run.
        ServerLevel level = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(48, 1, 48));
        // A 9 by 9 block of chunks, 144 blocks wide, centred on the chunk of the arena centre. The
        // cleared arena spans 68 blocks, from 14 to 82.
        force(level, c, true);

        // The lambda can only capture effectively final locals, so it keeps its mutable state in
        // one-element arrays.
        final Fight[] current = { null };
        final int[] next = { 0 };
        helper.onEachTick(() -> {
            try {
                if (current[0] == null) {
                    if (next[0] >= foes.size()) { summary(); force(level, c, false); helper.succeed(); return; }
                    // A new fight is built and ticked on the same server tick, one tick after the
                    // previous fight ends.
                    current[0] = new Fight(helper, foes.get(next[0]++));
                }
                if (current[0].tick()) current[0] = null;
            } catch (RuntimeException e) {
                force(level, c, false);
                throw e;
            }
        });
    }

    private static void force(ServerLevel level, BlockPos c, boolean forced) {
        for (int cx = -4; cx <= 4; cx++)
            for (int cz = -4; cz <= 4; cz++)
                level.setChunkForced((c.getX() >> 4) + cx, (c.getZ() >> 4) + cz, forced);
    }

    /** Prints every registered entity type outside vanilla and this mod with enough
     *  figures to pick the interesting ones: its id and category, its maximum health
     *  from the mob default attributes where it has any, and its size. Used with
     *  the {@code ?} value of {@code herobrine.modfight}. */
    private static void list() {
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id.getNamespace().equals("minecraft") || id.getNamespace().equals(NS)) continue;
            String health = "-";
            try {
                // Because of erasure this cast never fails. Types without default attributes, or
                // any that throw, keep "-" as their health.
                @SuppressWarnings("unchecked")
                EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
                if (DefaultAttributes.hasSupplier(living))
                    health = String.format(Locale.ROOT, "%.0f",
                        DefaultAttributes.getSupplier(living).getBaseValue(Attributes.MAX_HEALTH));
            } catch (RuntimeException ignored) {
            }
            LOG.info("[modfight-list] {} category={} health={} size={}x{}",
                id, type.getCategory().getName(), health, type.getWidth(), type.getHeight());
        }
    }

    private static final class Fight {
        private final GameTestHelper helper;
        private final EntityType<?> type;
        private final ResourceLocation id;
        private final AscendantHerobrine boss;
        private final Mob foe;
        private final List<LivingEntity> others = new ArrayList<>();
        private int age;
        private int wardFlares, lastWard;
        private float bossLowest, foeStart;
        private final int bossStart;
        private String lastArt = "";

        // Blow accounting, fed by the damage events. Offered is the incoming amount
        // before reductions; landed is what actually changed a health bar.
        private int foeOffered, foeLanded, bossOffered, bossLanded;
        /**
         * The max fields hold the largest single blow that landed.
         */
        private double foeRaw, foeFinal, foeMax;
        private double bossRaw, bossFinal, bossMax;

        void offered(LivingEntity victim, float amount, boolean cancelled) {
            if (victim == foe) { foeOffered++; foeRaw += amount; }
            else if (victim == boss) { bossOffered++; bossRaw += amount; }
        }

        void landed(LivingEntity victim, float amount) {
            if (victim == foe) { foeLanded++; foeFinal += amount; foeMax = Math.max(foeMax, amount); }
            else if (victim == boss) { bossLanded++; bossFinal += amount; bossMax = Math.max(bossMax, amount); }
        }

        /** Clears the arena interior to air, fills any gaps in the floor with stone,
         *  and removes whatever the previous fight left behind. */
        private static void freshArena(GameTestHelper helper) {
            ServerLevel level = helper.getLevel();
            BlockPos lowFrom = helper.absolutePos(new BlockPos(14, 2, 14));
            BlockPos highTo = helper.absolutePos(new BlockPos(82, 19, 82));
            BlockState air = Blocks.AIR.defaultBlockState();
            for (BlockPos p : BlockPos.betweenClosed(lowFrom, highTo))
                if (!level.getBlockState(p).isAir()) level.setBlock(p, air, 18);
            // The two floor layers keep the blocks they have. Only holes are filled with stone.
            BlockPos dirtLow = helper.absolutePos(new BlockPos(14, 0, 14));
            BlockPos dirtHigh = helper.absolutePos(new BlockPos(82, 1, 82));
            BlockState stone = Blocks.STONE.defaultBlockState();
            for (BlockPos p : BlockPos.betweenClosed(dirtLow, dirtHigh))
                if (level.getBlockState(p).isAir()) level.setBlock(p, stone, 18);

            // The Ascendant is excluded here. The previous boss has already been dismissed, and
            // the new one is spawned after this call.
            for (Mob m : level.getEntitiesOfClass(Mob.class,
                    new AABB(lowFrom.getX(), lowFrom.getY() - 2, lowFrom.getZ(),
                        highTo.getX() + 1, highTo.getY() + 4, highTo.getZ() + 1),
                    m -> !(m instanceof AscendantHerobrine)))
                m.discard();
            for (Entity e : level.getEntitiesOfClass(Entity.class,
                    new AABB(lowFrom.getX(), lowFrom.getY() - 2, lowFrom.getZ(),
                        highTo.getX() + 1, highTo.getY() + 4, highTo.getZ() + 1),
                    e -> !(e instanceof LivingEntity) && !(e instanceof Player)))
                e.discard();
        }

        Fight(GameTestHelper helper, EntityType<?> type) {
            this.helper = helper;
            this.type = type;
            this.id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            freshArena(helper);

            ServerLevel level = helper.getLevel();
            // helper.spawn takes arena-relative coordinates. The floor top is at y 2, so 2.05
            // places the boss just above it, at the centre.
            boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(),
                new Vec3(48.0, 2.05, 48.0));
            boss.setWeaponMaster(true);
            boss.setSovereign(true);
            // Seed from the entity id so every fight against the same type starts
            // from the same random state.
            boss.getRandom().setSeed(id.hashCode());

            // moveTo takes world coordinates, so this converts with absoluteVec. The foe starts 12
            // blocks along Z from the boss, and yaw 180 faces it toward lower Z, where the boss
            // stands.
            Vec3 spot = helper.absoluteVec(new Vec3(48.0, 2.0, 60.0));
            Mob mob = type.create(level) instanceof Mob m ? m : null;
            // The boss is already spawned here, so the first tick must dismiss it. No tally is
            // recorded, and the id is left out of the summary.
            if (mob == null) { this.foe = null; bossStart = 0; return; }
            mob.moveTo(spot.x, spot.y, spot.z, 180.0F, 0.0F);
            // Prevents the foe from despawning partway through a fight.
            mob.setPersistenceRequired();
            // finalizeSpawn must run before addFreshEntity so the mob enters the world already
            // equipped as a command spawn would be.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.COMMAND, null);
            level.addFreshEntity(mob);
            this.foe = mob;
            active = this;

            foe.setTarget(boss);
            foeStart = foe.getHealth();
            bossLowest = boss.getHealth();
            bossStart = (int) boss.getHealth();
            // wardFlares counts the ticks on which the ward tick changed. Several flares within one
            // tick count as one.
            lastWard = boss.getWardTick();
            LOG.info("[modfight] {} begins: foe health {}/{} size {}x{}", id,
                foe.getHealth(), foe.getMaxHealth(), foe.getBbWidth(), foe.getBbHeight());
        }

        private String state() {
            Combatant combatant = CombatEngine.peek(boss);
            return "move=" + (combatant == null || combatant.move == null
                    ? "none" : combatant.move.id + "@" + combatant.tick)
                + " art=" + boss.isArtActive()
                + " staggered=" + boss.isStaggered()
                + " awakening=" + boss.isAwakening()
                + " posture=" + Math.round(boss.getPosture());
        }

        private String between() {
            BlockHitResult hit = boss.level().clip(new ClipContext(
                boss.getEyePosition(), foe.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, boss));
            return hit.getType() == HitResult.Type.MISS
                ? "nothing" : boss.level().getBlockState(hit.getBlockPos()).getBlock().getDescriptionId()
                + "@" + hit.getBlockPos().toShortString();
        }

        /** Returns true once the fight is over. */
        boolean tick() {
            if (foe == null) {
                LOG.warn("[modfight] {} is not a mob", id);
                boss.dismiss();
                return true;
            }
            age++;
            bossLowest = Math.min(bossLowest, boss.getHealth());
            if (boss.getWardTick() != lastWard) { wardFlares++; lastWard = boss.getWardTick(); }

            // Once a second, turn the foe back onto the boss if it is targeting anything else.
            if (age % 20 == 0 && foe.isAlive() && foe.getTarget() != boss) foe.setTarget(boss);

            // Remember the latest mastery status for the reports.
            lastArt = boss.masterStatus();
            // Every 200 ticks is a status line every 10 s.
            if (age % 200 == 0) {
                LOG.info(String.format(Locale.ROOT,
                    "[modfight] %s t=%d boss=%.0f/%.0f foe=%.0f/%.0f distance=%.1f wardflares=%d %s | "
                        + "at (%.1f,%.1f,%.1f) foe (%.1f,%.1f,%.1f) sight=%s/%s inv=%s between=%s %s "
                        + "ground=%b/%b target=%s",
                    id, age, boss.getHealth(), boss.getMaxHealth(), foe.getHealth(), foe.getMaxHealth(),
                    foe.distanceTo(boss), wardFlares, lastArt,
                    boss.getX(), boss.getY(), boss.getZ(), foe.getX(), foe.getY(), foe.getZ(),
                    boss.hasLineOfSight(foe), boss.canSee(foe), foe.isInvulnerable(), between(), state(),
                    boss.onGround(), foe.onGround(),
                    boss.getTarget() == null ? "none" : boss.getTarget().getType().toShortString()));
            }

            boolean ended = !foe.isAlive() || foe.isRemoved() || !boss.isAlive() || boss.isRemoved()
                || age >= LONGEST_FIGHT;
            if (!ended) return false;

            boolean bossFell = !boss.isAlive() || boss.isRemoved();
            boolean foeFell = !foe.isAlive() || foe.isRemoved();
            // When both fall in the same tick, the tally counts the fight as no result.
            String result = foeFell && bossFell ? "both fell"
                : foeFell ? "HEROBRINE WINS"
                : bossFell ? "MONSTER WINS" : "no result (time)";
            LOG.info(String.format(Locale.ROOT,
                "[modfight] RESULT %s: %s after %d ticks (%.1f s); boss %d -> %.0f (lowest %.0f), "
                    + "foe %.0f -> %.0f; ward flares %d; last %s",
                id, result, age, age / 20.0, bossStart, boss.getHealth(), bossLowest,
                foeStart, foe.getHealth(), wardFlares, lastArt));
            LOG.info(String.format(Locale.ROOT,
                "[modfight] BLOWS %s: he offered %d (raw %.0f), %d landed (%.0f, largest %.1f); "
                    + "it offered %d (raw %.0f), %d landed (%.0f, largest %.1f)",
                id, foeOffered, foeRaw, foeLanded, foeFinal, foeMax,
                bossOffered, bossRaw, bossLanded, bossFinal, bossMax));
            double[] tally = TALLY.computeIfAbsent(id, k -> new double[5]);
            tally[foeFell && !bossFell ? 0 : bossFell && !foeFell ? 1 : 2]++;
            tally[3] += age;
            // Health below zero is counted as zero.
            tally[4] += Math.max(0.0F, boss.getHealth());
            // Cleared before the cleanup, so nothing removed here feeds the blow counts.
            active = null;

            // Clear everything living around the boss, such as anything the foe
            // summoned, so it does not carry into the next fight.
            for (LivingEntity e : helper.getLevel().getEntitiesOfClass(LivingEntity.class,
                    boss.getBoundingBox().inflate(90, 40, 90), e -> e != boss && !(e instanceof Player)))
                e.discard();
            foe.discard();
            boss.dismiss();
            return true;
        }
    }
    private static final String NS = "herobrine_ascendant";
}
