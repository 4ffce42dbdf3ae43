/*
 * Fires real strikes from two mods, found by class name and invoked reflectively, at a spawned
 * boss from a test player standing east of him. Across the ticks that follow, it checks that he
 * survives, loses little or nothing, and closes on whoever fired. Each test builds a Scene, which
 * spawns the boss, places and registers the caster and forces chunks. It then registers one
 * per-tick lambda wrapped by Scene.guarded: the lambda holds the caster, fires at a fixed tick,
 * watches the boss, and waits until the caster has been hurt before asserting, cleaning up and
 * succeeding. Every waiting branch asserts a tick limit below the test's timeout, so a stalled run
 * fails with a logged report.
 */
package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The strikes of the two strike mods, fired at the real boss by a real
/// player and reached by reflection.
///
/// Offsets differ so two casters can never need the same chunks.
@PrefixGameTestTemplate(false)
public final class StrikeModsGameTests {

    /**
     * Template namespace shared by every test here, each of which uses the "empty" template.
     */
    private static final String NS = "herobrine_ascendant";

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private StrikeModsGameTests() {
    }

    /**
     * Every message goes through this logger with a "[strikes]" prefix, which makes one run's
     * trace easy to pick out of the server log.
     */
    private static final Logger LOG = LoggerFactory.getLogger("strikes");

    /**
     * Mod ids serve two purposes: the ModList check in absent, and the namespace of item ids, as
     * in STAR + ":stellar_remote".
     */
    private static final String STAR = "shooting_star_demo";
    private static final String GUN = "orbital_railgun";
    /**
     * Package prefixes that are concatenated with a relative class name, so STAR_PKG +
     * "magic.Casting" gives the fully qualified name handed to cls.
     */
    private static final String STAR_PKG = "dev.aek.shootingstardemo.mc1211.";
    private static final String GUN_PKG = "com.github.nxkoo.orbitalrailgunneoforge.";

    /**
     * Loads and initialises the class through the loader of this mod's main class, so it resolves
     * classes of other loaded mods. A missing class becomes an unchecked IllegalStateException,
     * which fails the test through guarded.
     */
    private static Class<?> cls(final String name) {
        try {
            return Class.forName(name, true, HerobrineAscendant.class.getClassLoader());
        } catch (final ClassNotFoundException stripped) {
            throw new IllegalStateException(name + " is not there", stripped);
        }
    }

    /**
     * Invokes a public static method, since the receiver is null and getMethod sees only public
     * members. A RuntimeException thrown inside the target is rethrown unchanged, so
     * assertion-style failures keep their type. Any other cause, checked or an Error, is wrapped
     * in IllegalStateException, as are lookup and access failures.
     */
    private static Object call(final Class<?> type, final String method,
                               final Class<?>[] signature, final Object... arguments) {
        try {
            return type.getMethod(method, signature).invoke(null, arguments);
        } catch (final InvocationTargetException thrown) {
            throw thrown.getCause() instanceof RuntimeException runtime
                    ? runtime
                    : new IllegalStateException(thrown.getCause());
        } catch (final ReflectiveOperationException reflective) {
            throw new IllegalStateException(method + " of " + type.getName(), reflective);
        }
    }

    /// Passes the test when one of the mods is not loaded.
    private static boolean absent(final GameTestHelper helper, final String... mods) {
        // Checks the mods in order, and the first one not loaded marks the test passed and stops
        // the loop. The caller must return at once when this yields true. With no mods given it
        // always yields false.
        for (final String mod : mods) {
            if (!ModList.get().isLoaded(mod)) {
                LOG.info("[strikes] {} is not loaded: nothing to fire", mod);
                helper.succeed();
                return true;
            }
        }
        return false;
    }

    /**
     * Looks an item up by its full "namespace:path" id in the built-in item registry.
     */
    private static Item item(final String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Reads the public static field named by skill from StarSkill, as with "GUNGNIR", and passes
     * it to Casting.cast(ServerPlayer, Skill). Both classes are resolved again on every call.
     */
    private static void cast(final ServerPlayer caster, final String skill) {
        try {
            final Object value = cls(STAR_PKG + "star.StarSkill").getField(skill).get(null);
            call(cls(STAR_PKG + "magic.Casting"), "cast",
                    new Class[]{ServerPlayer.class, cls(STAR_PKG + "magic.Skill")}, caster, value);
        } catch (final ReflectiveOperationException reflective) {
            throw new IllegalStateException(reflective);
        }
    }

    /**
     * Asks SpellEngine.running(Skill, UUID) whether the caster's spell of this skill is still
     * active. The tests poll this every tick to tell when a strike has ended.
     */
    private static boolean spellRunning(final ServerPlayer caster, final String skill) {
        try {
            final Object value = cls(STAR_PKG + "star.StarSkill").getField(skill).get(null);
            return (Boolean) call(cls(STAR_PKG + "spell.SpellEngine"), "running",
                    new Class[]{cls(STAR_PKG + "magic.Skill"), UUID.class}, value, caster.getUUID());
        } catch (final ReflectiveOperationException reflective) {
            throw new IllegalStateException(reflective);
        }
    }

    /// One strike's setup: the boss, the caster standing east of him, the
    /// ground to measure the cut by, and what is watched every tick.
    private static final class Scene {
        /**
         * The fields below are filled once by the constructor. Only closest, lowest, attacks,
         * pinned and the forced list change while the test runs.
         */
        final GameTestHelper helper;
        final ServerLevel level;
        final BlockPos ground;
        final AscendantHerobrine boss;
        final MobTargetingGameTests.TestPlayer caster;
        /**
         * Feet position of the caster's stand: the boss's spawn point moved distance blocks along
         * +X. hold puts the caster back on its X and Z every tick while pinned.
         */
        final Vec3 casterAt;
        /**
         * Every chunk this scene has forced, with no duplicates. cleanUp walks this list to
         * release them, so a chunk forced any other way would stay forced.
         */
        final List<ChunkPos> forced = new ArrayList<>();

        /**
         * Running extremes start at the type's maximum, so the first watch call replaces them with
         * real readings.
         */
        double closest = Double.MAX_VALUE;
        float lowest = Float.MAX_VALUE;
        int attacks;

        /// @param distance how far out the caster stands, east of the boss
        Scene(final GameTestHelper helper, final int offset, final double distance,
              final GameType mode) {
            this.helper = helper;
            this.level = helper.getLevel();
            // The offset shifts the scene along X only. With offset 4000 and the test's origin at
            // x 100, the boss column is x 4100.
            final BlockPos origin = helper.absolutePos(BlockPos.ZERO).offset(offset, 0, 0);
            // Four blocks above the world's lowest build height. In a level whose minimum is -64,
            // top is -60, and both boss and caster stand at that height.
            final int top = this.level.getMinBuildHeight() + 4;
            this.ground = new BlockPos(origin.getX(), top, origin.getZ());
            // The chunks around the boss stay loaded.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    force(origin.getX() + dx * 16, origin.getZ() + dz * 16);
                }
            }

            // Centres the boss on the ground block. With ground at (4100, -60, 0), he stands at
            // (4100.5, -60, 0.5).
            final Vec3 where = new Vec3(this.ground.getX() + 0.5, top, this.ground.getZ() + 0.5);
            this.boss = HerobrineAscendant.HEROBRINE.get().create(this.level);
            this.boss.moveTo(where.x, where.y, where.z, 0.0F, 0.0F);
            // Fixed flags and a fixed random seed make the boss's choices repeat from run to run.
            this.boss.setWeaponMaster(true);
            this.boss.setSovereign(true);
            this.boss.getRandom().setSeed(3571L);
            this.level.addFreshEntity(this.boss);

            // With distance 250, the stand is at x 4350.5, about sixteen chunks east, so it gets
            // its own 5 by 5 forced square.
            this.casterAt = where.add(distance, 0.0, 0.0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    force((int) this.casterAt.x + dx * 16, (int) this.casterAt.z + dz * 16);
                }
            }
            // The fighter factory takes coordinates relative to the test structure, so the
            // absolute stand is converted back before the call.
            this.caster = PressureGameTests.fighter(helper, helper.relativeVec(this.casterAt));
            this.caster.setGameMode(mode);
            // A yaw of 90 faces toward -X, back toward the boss. The same angles are reapplied in
            // hold while pinned.
            this.caster.setYRot(90.0F);
            this.caster.setYHeadRot(90.0F);
            this.caster.setXRot(0.0F);
            // Registration must follow the caster's creation and precede any tick, so that lookups
            // by UUID during the first cast already find the caster.
            enlist();
        }

        /// Registers the caster among the server's players by UUID, so that
        /// lookups of the caster find them.
        private void enlist() {
            // Reaches the private playersByUUID map of the server's player list and inserts the
            // caster directly, without adding it to the ordinary player list. An earlier entry
            // with the same UUID would be replaced.
            final PlayerList list = this.level.getServer().getPlayerList();
            final Map<UUID, ServerPlayer> byId = ObfuscationReflectionHelper.getPrivateValue(
                    PlayerList.class, list, "playersByUUID");
            byId.put(this.caster.getUUID(), this.caster);
        }

        /// Gives the caster a connection of their own.
        void ownConnection() {
            // Replaces whatever connection the fighter had. Only the creative lift test calls
            // this, before its first tick, so that teleports issued through the connection move
            // the caster.
            this.caster.connection = new Linked(this.level.getServer(), this.caster);
        }

        /// A connection with nowhere to write: packets are dropped and
        /// teleports move the player directly.
        private static final class Linked extends ServerGamePacketListenerImpl {

            /**
             * One shared client-bound Connection with no channel behind it, used by every Linked
             * instance.
             */
            private static final Connection NOWHERE = new Connection(PacketFlow.CLIENTBOUND);

            Linked(final MinecraftServer server, final ServerPlayer player) {
                // Builds the listener with an initial cookie from the caster's own profile and
                // false for the second flag.
                super(server, NOWHERE, player,
                        CommonListenerCookie.createInitial(player.getGameProfile(), false));
            }

            /**
             * The empty tick skips the listener's per-tick work for this caster.
             */
            @Override
            public void tick() {
            }

            /**
             * The empty resetPosition leaves the caster wherever the last teleport or tick put
             * them.
             */
            @Override
            public void resetPosition() {
            }

            /**
             * Both send overloads drop every packet, so nothing is written to the channel-less
             * connection.
             */
            @Override
            public void send(final Packet<?> packet) {
            }

            @Override
            public void send(final Packet<?> packet, final @Nullable PacketSendListener sent) {
            }

            /**
             * Applies a teleport at once instead of waiting for a client to confirm it. Each axis
             * marked relative is added to the current coordinate, and the rest are taken as
             * absolute. For example, with the player at x 10 and X relative, x 3 moves them to 13,
             * while absolute y 200 sets y to 200.
             */
            @Override
            public void teleport(final double x, final double y, final double z,
                                 final float yaw, final float pitch,
                                 final Set<RelativeMovement> relative) {
                this.player.absMoveTo(
                        relative.contains(RelativeMovement.X) ? this.player.getX() + x : x,
                        relative.contains(RelativeMovement.Y) ? this.player.getY() + y : y,
                        relative.contains(RelativeMovement.Z) ? this.player.getZ() + z : z,
                        yaw, pitch);
            }
        }

        /**
         * Undoes enlist by removing the caster's UUID from the same private map. It runs first in
         * cleanUp so no lookup finds a discarded player.
         */
        private void discharge() {
            final PlayerList list = this.level.getServer().getPlayerList();
            final Map<UUID, ServerPlayer> byId = ObfuscationReflectionHelper.getPrivateValue(
                    PlayerList.class, list, "playersByUUID");
            byId.remove(this.caster.getUUID());
        }

        /// Uses the item in the main hand through the player's game mode, as
        /// a click would, not by a call into the item.
        void use(final ItemStack stack) {
            // The stack is put in the main hand first because the game mode's useItem acts on the
            // held item in the given hand.
            this.caster.setItemInHand(InteractionHand.MAIN_HAND, stack);
            this.caster.gameMode.useItem(this.caster, this.level, stack, InteractionHand.MAIN_HAND);
        }

        /// Forces the chunk holding the block, once, and remembers it.
        private void force(final int blockX, final int blockZ) {
            // Shifting right by four floors to the chunk index, so block x 17 is chunk 1 and block
            // x -1 is chunk -1. The contains check keeps overlapping squares from being forced or
            // recorded twice.
            final ChunkPos at = new ChunkPos(blockX >> 4, blockZ >> 4);
            if (!this.forced.contains(at)) {
                this.level.setChunkForced(at.x, at.z, true);
                this.forced.add(at);
            }
        }

        /// Whether the caster is held on their stand.
        boolean pinned = true;

        /// Ticks the caster. While pinned they are kept on their stand facing
        /// the boss; otherwise the chunks around them are kept loaded.
        void hold() {
            // The caster is ticked by hand here each test tick. Then, if unpinned, a 3 by 3 square
            // around wherever the mod has moved them is forced, so they never stand in an unloaded
            // chunk.
            this.caster.doTick();
            if (!this.pinned) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        force((int) this.caster.getX() + dx * 16, (int) this.caster.getZ() + dz * 16);
                    }
                }

                return;
            }
            // Only X and Z are reset and horizontal motion zeroed. Y and vertical motion are left
            // alone, so gravity, knockback upward and lifts still act on a pinned caster.
            this.caster.setPos(this.casterAt.x, this.caster.getY(), this.casterAt.z);
            this.caster.setDeltaMovement(0.0, this.caster.getDeltaMovement().y, 0.0);
            this.caster.setYRot(90.0F);
            this.caster.setYHeadRot(90.0F);
            this.caster.setXRot(0.0F);
        }

        /**
         * Fails the test on any tick the boss is dead or removed. Otherwise it folds this tick's
         * distance and health into the running minimums.
         */
        void watch() {
            this.helper.assertTrue(this.boss.isAlive() && !this.boss.isRemoved(),
                    "He is alive (health " + this.boss.getHealth() + ")");
            this.closest = Math.min(this.closest, this.boss.distanceTo(this.caster));
            this.lowest = Math.min(this.lowest, this.boss.getHealth());
            // Counts the ticks he is in an attack move within six blocks of
            // the caster.
            final Combatant self = CombatEngine.peek(this.boss);
            // A null combatant or move, a non-attack move or a stance move does not count. For
            // example, ten attack ticks at 3 blocks add ten, while attack ticks at 7 blocks add
            // none.
            if (self != null && self.move != null && self.move.kind == Move.Kind.ATTACK
                    && !self.move.stance() && this.boss.distanceTo(this.caster) < 6.0F) {
                this.attacks++;
            }
        }

        /**
         * One line of the boss's and caster's state. The closest distance is rounded to a tenth,
         * so 3.46 shows as 3.5, and health and current distance are rounded to whole numbers.
         */
        String report() {
            return "boss " + this.boss.position()
                    + " hp " + Math.round(this.boss.getHealth())
                    + " retributions " + this.boss.retributions()
                    + " ward " + this.boss.getWardTick()
                    + "; caster " + this.caster.gameMode.getGameModeForPlayer()
                    + " hp " + Math.round(this.caster.getHealth())
                    + " at " + Math.round(this.boss.distanceTo(this.caster))
                    + " blocks; closest " + Math.round(this.closest * 10.0) / 10.0
                    + ", lowest hp " + Math.round(this.lowest)
                    + ", attack ticks near them " + this.attacks;
        }

        /**
         * Order matters: the caster is unregistered before being discarded, the boss is dismissed,
         * and then every chunk this scene forced is released and the list cleared, so a second
         * call releases nothing.
         */
        void cleanUp() {
            discharge();
            this.caster.discard();
            this.boss.dismiss();
            for (final ChunkPos at : this.forced) {
                this.level.setChunkForced(at.x, at.z, false);
            }
            this.forced.clear();
        }

        /// Logs the scene and cleans up when the body fails, then rethrows.
        Runnable guarded(final Runnable body) {
            // A failed GameTestHelper assertion throws a RuntimeException, so this catch also sees
            // ordinary test failures. It logs the scene, frees the chunks and entities, and
            // rethrows so the framework still records the failure.
            return () -> {
                try {
                    body.run();
                } catch (final RuntimeException failure) {
                    LOG.info("[strikes] FAILED: {}", report());
                    cleanUp();
                    throw failure;
                }
            };
        }
    }

    /// Logs the scene every hundred ticks.
    private static void report(final Scene s, final long t, final String what) {
        // Logs only on ticks that are multiples of 100, such as 0, 100 and 200, to keep long runs
        // readable.
        if (t % 100 == 0) {
            LOG.info("[strikes] t={} {} | {}", t, what, s.report());
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_a", timeoutTicks = 3600)
    public static void real_strikes_the_shooting_star_beam_erases_nothing_and_he_goes_to_the_caster(final GameTestHelper helper) {
        if (absent(helper, STAR)) return;
        // A survival caster 250 blocks east, with the scene shifted 4000 blocks so its chunks do
        // not overlap the other tests'.
        final Scene s = new Scene(helper, 4000, 250.0, GameType.SURVIVAL);
        final BlockPos under = s.ground.below();
        // Single-element arrays serve as mutable holders, because the tick lambda may only capture
        // effectively final locals.
        final boolean[] carved = new boolean[1];

        helper.onEachTick(s.guarded(() -> {
            s.hold();
            final long t = helper.getTick();
            // The remote is used through the game mode before the skill is cast. The spell must
            // report running on this same tick, or the test fails at once.
            if (t == 20) {
                s.use(new ItemStack(item(STAR + ":stellar_remote")));
                cast(s.caster, "THE_SHOOTING_STAR");
                helper.assertTrue(spellRunning(s.caster, "THE_SHOOTING_STAR"),
                        "The beam is on its way");
            }
            s.watch();
            // Latches the first tick the block under the boss's stand is air and logs it once.
            // Later checks read only the flag.
            if (!carved[0] && s.level.getBlockState(under).isAir()) {
                carved[0] = true;
                LOG.info("[strikes] the ground under him is gone at t={}", t);
            }
            report(s, t, carved[0] ? "carved" : "waiting");

            // Up to tick 20 and while the spell runs, the test only waits, failing if tick 3300 is
            // reached first.
            if (t <= 20 || spellRunning(s.caster, "THE_SHOOTING_STAR")) {
                helper.assertTrue(t < 3300, "He survives, reaches the caster and fights: "
                        + s.report());
                return;
            }
            // The beam is over; the run is judged once the caster has been hurt.
            if (s.caster.getHealth() >= s.caster.getMaxHealth() - 2.0f) {
                helper.assertTrue(t < 3300, "He survives, reaches the caster and fights: "
                        + s.report());
                return;
            }
            // These checks run only once the spell is over and the caster has been hurt, so they
            // judge the whole strike and the fight after it.
            helper.assertTrue(carved[0], "The beam did cut the world away under him: "
                    + s.report());
            helper.assertTrue(s.boss.getWardTick() > 0,
                    "It tried to erase him and the ward swallowed it: " + s.report());
            helper.assertTrue(s.lowest > s.boss.getMaxHealth() - 1.0f, "He lost nothing: "
                    + s.report());
            helper.assertTrue(s.boss.retributions() >= 1, "He went for the caster: "
                    + s.report());
            helper.assertTrue(s.closest < 4.5,
                    "and reached them, across the world the beam cut away: " + s.report());
            helper.assertTrue(s.attacks > 5,
                    "and attacked (the first blow that lands is what ends this run): "
                            + s.report());
            LOG.info("[strikes] SS-01 done: {}", s.report());
            // Cleanup comes before succeed so chunks and entities are released on success as well
            // as on failure.
            s.cleanUp();
            helper.succeed();
        }));
    }

    /// The Shooting Star cast by a creative caster: the mod lifts the caster
    /// out, and once they are made mortal and back on the ground he fights
    /// them.
    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_f", timeoutTicks = 3600)
    public static void real_strikes_the_shooting_star_beam_cast_in_creative_lifts_the_caster_out_and_he_waits_below_and_fights(final GameTestHelper helper) {
        if (absent(helper, STAR)) return;
        // A creative caster 100 blocks east, in a scene shifted 24000 blocks.
        final Scene s = new Scene(helper, 24000, 100.0, GameType.CREATIVE);
        // An own connection is installed before any tick, so teleports sent to the caster move
        // them through Linked.teleport.
        s.ownConnection();
        final BlockPos under = s.ground.below();
        final boolean[] carved = new boolean[1];
        // The tick the caster was made survival, or -1.
        final long[] mortalAt = {-1};
        // Greatest height of the caster's feet above the ground block seen so far.
        final double[] highest = {0.0};
        helper.onEachTick(s.guarded(() -> {
            s.hold();
            final long t = helper.getTick();
            if (t == 20) {
                s.use(new ItemStack(item(STAR + ":stellar_remote")));
                cast(s.caster, "THE_SHOOTING_STAR");
                // The mod moves the caster from here on.
                s.pinned = false;
            }
            s.watch();
            // Logs on ticks 30, 40 and so on up to 80, six lines in all.
            if (t >= 30 && t <= 80 && t % 10 == 0) {
                // Traces the caster while the mod lifts them.
                LOG.info("[strikes] t={} the caster: at {} tags {} noGravity {} flying {} mode {}",
                        t, s.caster.position(), s.caster.getTags(),
                        s.caster.isNoGravity(), s.caster.getAbilities().flying,
                        s.caster.gameMode.getGameModeForPlayer());
            }
            // A caster lifted to y -20 over ground at -60 records 40, which passes the later check
            // of more than 30.
            highest[0] = Math.max(highest[0], s.caster.getY() - s.ground.getY());
            if (!carved[0] && s.level.getBlockState(under).isAir()) {
                carved[0] = true;
                LOG.info("[strikes] the ground under him is gone at t={}", t);
            }
            report(s, t, "creative SS-01 caster at " + s.caster.position());
            // The first tick the caster is in survival is recorded, and later ticks leave it
            // unchanged.
            if (mortalAt[0] < 0
                    && s.caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
                mortalAt[0] = t;
                LOG.info("[strikes] the creative caster made mortal at t={} at {} blocks above the ground",
                        t, Math.round(s.caster.getY() - s.ground.getY()));
            }

            helper.assertTrue(s.caster.isAlive(), "The caster lives: " + s.report());

            // Judgment waits for all three signs: the caster has been made mortal, the boss has
            // spent more than five attack ticks near them, and they have lost more than two
            // health.
            if (mortalAt[0] > 0 && s.attacks > 5
                    && s.caster.getHealth() < s.caster.getMaxHealth() - 2.0f) {
                helper.assertTrue(highest[0] > 30.0,
                        "The mod lifted the caster out of the zone: " + highest[0]);
                helper.assertTrue(carved[0], "and cut the world away under him: " + s.report());
                helper.assertTrue(s.boss.getWardTick() > 0
                                && s.lowest > s.boss.getMaxHealth() - 1.0f,
                        "He lost nothing: " + s.report());
                helper.assertTrue(s.boss.retributions() >= 1 && s.closest < 4.5,
                        "He went to the caster, and met them on the ground: " + s.report());
                LOG.info("[strikes] SS-01 in creative done: {}", s.report());
                s.cleanUp();
                helper.succeed();
                return;
            }
            // Until judgment, the only limit is the tick count. At tick 3300 the test fails with a
            // report, ahead of the 3600-tick timeout.
            helper.assertTrue(t < 3300,
                    "He survives, waits below, the cut is made, they come down and he fights: "
                            + s.report());
        }));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_b", timeoutTicks = 3600)
    public static void real_strikes_the_shooting_star_gungnir_and_a_creative_caster_is_made_mortal_when_it_is_over(final GameTestHelper helper) {
        // Offsets 8000 and 12000 keep the two skill tests' scenes in separate chunks.
        creativeCaster(helper, "GUNGNIR", 8000);
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_c", timeoutTicks = 3600)
    public static void real_strikes_the_shooting_star_seven_stars_and_a_creative_caster_is_made_mortal_when_it_is_over(final GameTestHelper helper) {
        creativeCaster(helper, "SEVEN_STARS", 12000);
    }

    /// A creative caster fires the skill; he must bear it, and fight them
    /// once they are made mortal.
    private static void creativeCaster(final GameTestHelper helper, final String skill,
                                       final int offset) {
        // Unlike the lift test, the caster stays pinned and keeps the connection the fighter was
        // made with.
        if (absent(helper, STAR)) return;
        // The caster stands 40 blocks east, closer than in the other star tests.
        final Scene s = new Scene(helper, offset, 40.0, GameType.CREATIVE);
        // The tick the caster was made survival, or -1.
        final long[] mortalAt = {-1};
        helper.onEachTick(s.guarded(() -> {
            s.hold();
            final long t = helper.getTick();
            if (t == 20) {
                s.use(new ItemStack(item(STAR + ":stellar_remote")));
                cast(s.caster, skill);
                helper.assertTrue(spellRunning(s.caster, skill), "The strike is on its way");
            }
            s.watch();
            report(s, t, skill);
            if (mortalAt[0] < 0
                    && s.caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL) {
                mortalAt[0] = t;
                LOG.info("[strikes] {} made mortal at t={} (the spell is {}running)",
                        skill, t, spellRunning(s.caster, skill) ? "" : "no longer ");
            }

            helper.assertTrue(s.caster.isAlive(), "The caster lives (the cut did not hand "
                    + "them to their own strike): " + s.report());
            // The same three-part readiness test as the lift case. Until it holds, only the tick
            // limit below is checked.
            if (mortalAt[0] > 0 && s.caster.isAlive() && s.attacks > 5
                    && s.caster.getHealth() < s.caster.getMaxHealth() - 2.0f) {
                helper.assertTrue(s.boss.getWardTick() > 0, "It tried to erase him: " + s.report());
                helper.assertTrue(s.lowest > s.boss.getMaxHealth() - 1.0f, "He lost nothing: "
                        + s.report());
                helper.assertTrue(s.boss.retributions() >= 1 && s.closest < 4.5,
                        "He went to them: " + s.report());
                LOG.info("[strikes] {} done: {}", skill, s.report());
                s.cleanUp();
                helper.succeed();
                return;
            }
            helper.assertTrue(t < 3300, "He survives, comes to them, the cut is made "
                    + "once it is over, and he fights: " + s.report());
        }));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_d", timeoutTicks = 3000)
    public static void real_strikes_the_orbital_railgun_shot_is_borne_and_he_goes_to_the_one_who_fired(final GameTestHelper helper) {
        // Both railgun tests share railgunShot and differ only in offset and game mode.
        railgunShot(helper, 16000, GameType.SURVIVAL);
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_g", timeoutTicks = 3000)
    public static void real_strikes_the_orbital_railgun_shot_by_a_creative_player_is_borne_and_they_are_made_mortal_and_fought(final GameTestHelper helper) {
        railgunShot(helper, 28000, GameType.CREATIVE);
    }

    private static void railgunShot(final GameTestHelper helper, final int offset,
                                    final GameType mode) {
        // A caster 80 blocks east, with the gun item looked up once and reused every tick.
        if (absent(helper, GUN)) return;
        final boolean creative = mode == GameType.CREATIVE;
        final Scene s = new Scene(helper, offset, 80.0, mode);
        final var gun = item(GUN + ":orbital_railgun");
        final BlockPos under = s.ground.below();
        final boolean[] pit = new boolean[1];
        final long[] mortalAt = {-1};
        helper.onEachTick(s.guarded(() -> {
            s.hold();
            final long t = helper.getTick();
            // Firing happens at tick 10. The item is used through the game mode, its cooldown is
            // applied through its public applyCooldown(Player), and then the strike manager starts
            // a strike.
            if (t == 10) {
                s.use(new ItemStack(gun));
                // Puts the gun on cooldown, then starts the strike on the
                // surface above the boss.
                try {
                    gun.getClass().getMethod("applyCooldown", Player.class).invoke(gun, s.caster);
                } catch (final ReflectiveOperationException reflective) {
                    throw new IllegalStateException(reflective);
                }
                // Highest motion-blocking block in the boss's column, so the strike is aimed at
                // the surface above him, not at his feet.
                final int surface = s.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        s.ground.getX(), s.ground.getZ());
                call(cls(GUN_PKG + "util.OrbitalRailgunStrikeManager"), "startStrike",
                        new Class[]{ServerPlayer.class, BlockPos.class}, s.caster,
                        new BlockPos(s.ground.getX(), surface, s.ground.getZ()));
            }
            s.watch();
            if (!pit[0] && s.level.getBlockState(under).isAir()) {
                pit[0] = true;
                LOG.info("[strikes] the ground under him is gone at t={}", t);
            }
            report(s, t, pit[0] ? "pit" : "waiting");
            // Only a creative shooter is tracked here. For a survival shooter mortalAt stays -1
            // and plays no part below.
            if (mortalAt[0] < 0
                    && s.caster.gameMode.getGameModeForPlayer() == GameType.SURVIVAL && creative) {
                mortalAt[0] = t;
                LOG.info("[strikes] the creative railgun shooter made mortal at t={}", t);
            }

            // Keeps waiting through tick 700, while the shooter has lost two health or less, and,
            // for a creative shooter, until they are made mortal and the boss has more than five
            // attack ticks near them. The limit of 2700 ticks stays under the 3000-tick timeout.
            if (t <= 700 || s.caster.getHealth() >= s.caster.getMaxHealth() - 2.0f
                    || (creative && (mortalAt[0] <= 0 || s.attacks <= 5))) {
                helper.assertTrue(t < 2700, "He bears it, goes to the one who fired and fights: "
                        + s.report());
                return;
            }
            helper.assertTrue(pit[0], "The strike did cut the cylinder: " + s.report());
            // The boss's lowest health must have dropped by more than 5 but less than 120. With a
            // maximum of 300, any lowest between 180 and 295 passes.
            helper.assertTrue(s.lowest < s.boss.getMaxHealth() - 5.0f
                            && s.lowest > s.boss.getMaxHealth() - 120.0f,
                    "He bore a capped share of the blow: " + s.report());
            // A survival shooter is gone for exactly once, a creative one at
            // least once.
            helper.assertTrue(creative ? s.boss.retributions() >= 1 : s.boss.retributions() == 1,
                    "He went for the one who fired the gun: " + s.report());
            helper.assertTrue(s.closest < 4.5, "and reached them: " + s.report());
            LOG.info("[strikes] railgun {} done: {}", mode, s.report());
            s.cleanUp();
            helper.succeed();
        }));
    }

    /// The strike command at full power: the ward swallows it and he goes
    /// for the one who typed it.
    @GameTest(templateNamespace = NS, template = "empty", batch = "real_strikes_e", timeoutTicks = 3000)
    public static void real_strikes_the_orbital_railgun_command_at_full_power_is_swallowed_and_he_goes_to_the_one_who_typed_it(final GameTestHelper helper) {
        // A survival caster 110 blocks east, in a scene shifted 20000 blocks.
        if (absent(helper, GUN)) return;
        final Scene s = new Scene(helper, 20000, 110.0, GameType.SURVIVAL);
        final BlockPos under = s.ground.below();
        final boolean[] pit = new boolean[1];
        final float[] before = {-1.0f};
        final float[] after = {Float.MAX_VALUE};
        helper.onEachTick(s.guarded(() -> {
            s.hold();
            final long t = helper.getTick();
            if (t == 10) {
                // Runs the command as the caster with permission level 2, naming the ground
                // block's X and Z, followed by the two fixed arguments.
                s.caster.getServer().getCommands().performPrefixedCommand(
                        s.caster.createCommandSourceStack().withPermission(2),
                        "orbitalstrike " + s.ground.getX() + " " + s.ground.getZ() + " 20 40");
            }
            // His health at tick 709, and the lowest after it, judge the
            // blow itself.
            if (t == 709) {
                // Health is sampled once at tick 709, and the minimum is taken over every later
                // tick.
                before[0] = s.boss.getHealth();
            }
            if (t > 709) {
                after[0] = Math.min(after[0], s.boss.getHealth());
            }
            s.watch();
            if (!pit[0] && s.level.getBlockState(under).isAir()) {
                pit[0] = true;
                LOG.info("[strikes] the ground under him is gone at t={}", t);
            }
            report(s, t, pit[0] ? "pit" : "waiting");

            // The same waiting rule as the survival railgun shot: past tick 700, and only after
            // the caster has lost more than two health.
            if (t <= 700 || s.caster.getHealth() >= s.caster.getMaxHealth() - 2.0f) {
                helper.assertTrue(t < 2700, "He survives, goes to the one who typed it and "
                        + "fights: " + s.report());
                return;
            }
            helper.assertTrue(pit[0], "The strike did cut the cylinder: " + s.report());
            helper.assertTrue(s.boss.getWardTick() > 0,
                    "Sixteen hundred is an erasure: the ward swallowed it: " + s.report());
            // Passes when the later minimum stays within one of the sampled health. For example,
            // 300 then 299.5 passes, while 300 then 298 fails.
            helper.assertTrue(after[0] > before[0] - 1.0f,
                    "He lost nothing to the blow itself: " + before[0] + " -> " + after[0]
                            + " " + s.report());
            helper.assertTrue(s.boss.retributions() == 1,
                    "He went for the one who typed the command: " + s.report());
            helper.assertTrue(s.closest < 4.5, "and reached them: " + s.report());
            LOG.info("[strikes] railgun command done: {}", s.report());
            s.cleanUp();
            helper.succeed();
        }));
    }
}
