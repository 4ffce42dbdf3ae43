/*
 * Runs a client-side duel harness, switched on by the herobrine.playtest property, that opens or
 * creates an owned flat world, builds a stone arena, spawns the boss and appends combat state to
 * CSV files in a per-session folder. The client tick advances a state machine: 0 opens the world,
 * 1 waits for the player, 2 waits for arena preparation, 3 runs rounds and 4 means the world
 * closed. Round setup and tracing run on the integrated server thread and hand results back
 * through volatile flags. In automated mode a scripted bot presses keys, requests boss patterns
 * and captures screenshots while it steps through AUTO_SCENARIOS.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.HerobrineBrain;
import dev.ascendant.herobrine.entity.MasterCombatDirector;
import dev.ascendant.herobrine.network.ModNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * All state is static and shared between the client thread and the integrated server thread.
 * Fields written on one thread and read on the other, such as bossId, prepared, roundReady and
 * serverTick, are volatile.
 */
final class DuelPlaytest {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Read once at class load from -Dherobrine.playtest. When false, register installs no
     * listeners and tick returns at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("herobrine.playtest");
    private static final boolean AUTOMATED = Boolean.getBoolean("herobrine.playtest.auto");
    /**
     * Repertoire mode needs automation as well. Elsewhere it disables hotkeys, pattern requests
     * and forced phases.
     */
    private static final boolean REPERTOIRE = AUTOMATED
            && Boolean.getBoolean("herobrine.playtest.repertoire");
    /**
     * The scenario property defaults to "all". Pursuit mode needs automation and is ignored when
     * repertoire mode is on.
     */
    private static final boolean PURSUIT_ONLY = AUTOMATED && !REPERTOIRE
            && System.getProperty("herobrine.playtest.scenario", "all").equals("pursuit");
    private static final boolean EXIT = Boolean.getBoolean("herobrine.playtest.exit");
    /**
     * These scenario flags are not gated by AUTOMATED. In manual runs they still change player
     * setup in startRound, for example the starting distance when STORM_ONLY is set.
     */
    private static final boolean RIFT_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("rift");
    private static final boolean MASTER_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("master");
    private static final boolean HOMAGE_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("homage");
    private static final boolean BATTOU_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("battou");
    private static final boolean HINOKAMI_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("hinokami");
    private static final boolean FAST_ONLY = System.getProperty("herobrine.playtest.scenario", "all").equals("fast-swords");
    /**
     * KIMETSU_ONLY is also true for "fast-swords" and "hinokami", so every later KIMETSU_ONLY
     * check covers those two scenarios as well.
     */
    private static final boolean KIMETSU_ONLY = FAST_ONLY || HINOKAMI_ONLY || System.getProperty("herobrine.playtest.scenario", "all").equals("kimetsu10");
    /**
     * Uses startsWith, so "storm-observe" turns on both STORM_ONLY and STORM_OBSERVE.
     */
    private static final boolean STORM_ONLY = System.getProperty("herobrine.playtest.scenario", "all").startsWith("storm");
    private static final boolean STORM_OBSERVE = System.getProperty("herobrine.playtest.scenario", "all").equals("storm-observe");
    /**
     * The ternary order decides which list wins. FAST_ONLY and HINOKAMI_ONLY must come before
     * KIMETSU_ONLY, because KIMETSU_ONLY is true for them too. Repertoire and pursuit come first
     * because they take priority over any scenario. With no matching flag, the six-entry default
     * list is used.
     */
    private static final String[] AUTO_SCENARIOS = REPERTOIRE
            ? new String[] {"repertoire-close", "repertoire-strafe", "repertoire-retreat", "repertoire-guard"}
            : PURSUIT_ONLY ? new String[] {"pursuit-sprint", "pursuit-pearl", "pursuit-hook", "pursuit-draw"}
            : FAST_ONLY ? fastScenarios()
            : HINOKAMI_ONLY ? new String[] {"kimetsu-hinokami-open", "kimetsu-hinokami-guard"}
            : KIMETSU_ONLY ? new String[] {"kimetsu-hinokami-open", "kimetsu-clear-sky-open", "kimetsu-sun-halo-open",
                    "kimetsu-thunderclap-open", "kimetsu-sixfold-open", "kimetsu-water-wheel-open", "kimetsu-flowing-dragon-open",
                    "kimetsu-dead-calm-open", "kimetsu-flame-tiger-open", "kimetsu-rengoku-open",
                    "kimetsu-thunderclap-guard", "kimetsu-sixfold-guard", "kimetsu-dead-calm-guard"} :
            BATTOU_ONLY ? new String[]{"battou-open", "battou-guard"} :
            HOMAGE_ONLY ? new String[] {"homage-iai", "homage-water", "homage-three", "homage-gate", "homage-field", "homage-aegis", "homage-rupture"} :
            MASTER_ONLY ? new String[]{"master-guard", "master-retreat", "master-dodge"} :
                       STORM_ONLY ? new String[] {"storm-ring", "storm-fan", "storm-converge"} :
                       RIFT_ONLY ? new String[] {"rift-pressure", "rift-parry"}
                    : new String[] {"phase1", "phase2", "counter-and-catch", "pearl-assault", "rift-pressure", "rift-parry"};
    /**
     * Parallel to AUTO_SCENARIOS and indexed by autoStage, so both arrays must keep the same
     * length and order. Lengths count client ticks of automatedTick, except in repertoire and
     * pursuit modes, where they count server ticks since the boss spawned. For example, "phase2"
     * in the default list ends after 320 bot ticks.
     */
    private static final int[] AUTO_LENGTHS = REPERTOIRE ? new int[] {1200, 1200, 1200, 1200}
            : PURSUIT_ONLY ? new int[] {100, 100, 120, 100}
            : FAST_ONLY ? IntStream.range(0, AUTO_SCENARIOS.length).map(i -> 100).toArray()
            : HINOKAMI_ONLY ? new int[] {180, 180}
            : KIMETSU_ONLY ? new int[]{180,180,180,180,220,180,220,180,180,180,180,220,180}
            : BATTOU_ONLY ? new int[]{180,180}
            : HOMAGE_ONLY ? new int[]{100,100,120,240,240,140,130}
            : MASTER_ONLY ? new int[]{320,320,320}
            : STORM_ONLY ? new int[]{240, 240, 240}
            : RIFT_ONLY ? new int[]{320, 320}
            : new int[]{280, 320, 360, 420, 320, 320};
    /**
     * Save-folder name under run/client/saves. open refuses to touch an existing folder of this
     * name unless the OWNER marker matches exactly.
     */
    private static final String WORLD = "HerobrineAscendant-DuelPlaytest-v2";
    private static final String OWNER = "herobrine-ascendant input playtest v2\n";

    /**
     * Builds 18 "-open" names from the style list, for example "kimetsu-needle-open", and then
     * adds four guard rounds, 22 entries in all. AUTO_LENGTHS sizes its array from this result,
     * giving each round 100 ticks.
     */
    private static String[] fastScenarios() {
        return Stream.concat(Stream.of("hinokami", "clear-sky", "sun-halo", "thunderclap", "sixfold",
                "water-wheel", "flowing-dragon", "dead-calm", "flame-tiger", "rengoku",
                "quickdraw", "zigzag", "crosscut", "needle", "wheelback", "rising-spiral", "falling-star",
                "flowing-counter").map(s -> "kimetsu-" + s + "-open"), Stream.of(
                "kimetsu-hinokami-guard", "kimetsu-sixfold-guard", "kimetsu-needle-guard", "kimetsu-crosscut-guard"))
                .toArray(String[]::new);
    }

    /**
     * True while a screenshot is being written and verified. afterFrame sets it with
     * compareAndSet, so only one capture is in flight at a time, and it is cleared on the client
     * thread once the callback ends.
     */
    private static final AtomicBoolean CAPTURING = new AtomicBoolean();
    private static IntegratedServer server;
    private static Path game;
    private static Path world;
    private static Path session;
    private static UUID playerId;
    private static String sessionName;
    /**
     * Client state machine: 0 before any world, 1 waiting for the player, 2 waiting for server
     * preparation, 3 running rounds, 4 world closed. Nothing handles 4, so tick is a no-op after
     * that.
     */
    private static int state;
    private static int ticks;
    /**
     * Pending round request, or -1 for none. 0 is the empty creative arena, 1 a boss (forced to
     * phase one in pattern runs), 2 a phase-two boss, and 3 a phase-two boss that also starts the
     * dance.
     */
    private static int queued = -1;
    /**
     * Counts video frames whose PNG passed verification. It is advanced only in the capture
     * callback, on the client thread.
     */
    private static int frame;
    /**
     * Entity id of the current boss, or -1 when none is spawned. It is written on the server
     * thread and read by client traces and the bot.
     */
    private static volatile int bossId = -1;
    private static volatile boolean prepared;
    private static volatile boolean roundReady;
    private static boolean recording;
    private static boolean respawnRequested;
    private static boolean failed;
    private static boolean completionWritten;
    private static long lastCapture;
    private static long recordStart;
    private static long captureStartedNanos;
    /**
     * Copy of the overworld game time, refreshed by each server tick so client code can timestamp
     * inputs and compare against round deadlines.
     */
    private static volatile long serverTick;
    /**
     * Set by prepare to 80 server ticks after arena setup. No automatic round may start before
     * this warm-up ends.
     */
    private static volatile long firstRoundNotBefore;
    private static boolean automaticPreparationRequested;
    private static volatile boolean automaticPreparationReady;
    /**
     * Snapshot of whether the player's shield is on cooldown. It is refreshed every server tick
     * while automatic preparation is ready, and a new automatic round waits until it clears.
     */
    private static volatile boolean shieldCoolingDown;
    private static volatile long automaticRoundNotBefore;
    /**
     * Last combat.csv row body, kept so that unchanged "state" rows without footwork data are
     * skipped.
     */
    private static String previous = "";
    /**
     * Index into AUTO_SCENARIOS and AUTO_LENGTHS. It stays -1 until the automated run starts in
     * state 2, and reaching the array length marks completion.
     */
    private static int autoStage = -1;
    private static int autoTicks;
    private static int autoAttackCooldown;
    private static int autoExitTicks;
    private static boolean autoWaiting;
    private static boolean autoComplete;
    private static boolean autoCounterSwing;
    private static int autoWaitTicks;
    /**
     * Bot tick at which the catch-practice throw was sent, or -1 before it. Once set, no more
     * throws or guard requests are made that round.
     */
    private static int autoThrowTick = -1;
    /**
     * Set on the server thread when startRound finds the player dead. The client tick moves it
     * back into queued so the round is retried after respawn.
     */
    private static volatile int retryRound = -1;
    private static volatile boolean autoPearlAccepted;
    private static volatile boolean autoRiftAccepted;
    /**
     * Reused as the accepted flag for pursuit, homage, battou and kimetsu requests as well as
     * blade storms, so one accepted request stops further retries in any of those modes.
     */
    private static volatile boolean autoStormAccepted;
    private static volatile String activeScenario = "";
    /**
     * Starts at -100 so the 35-tick gap check for the first master dodge step passes at once.
     */
    private static int autoLastStep = -100;
    /**
     * Together with lastDirectorCount, these fields let directorTrace write a row only when the
     * director's decision count changes, and start over when the boss id changes.
     */
    private static int lastDirectorBoss = -1;
    private static int lastDirectorCount = -1;
    private static String lastPatternObservation = "";
    private static String lastExecutionObservation = "";
    private static volatile long repertoireRoundStartTick;
    /**
     * Shared tail of the combat.csv and feet-client.csv headers. feetTrace appends exactly these
     * 29 values, and rows without footwork pad to the same count, so the column order here must
     * match the append order there.
     */
    private static final String[] FEET_COLUMNS = {
            "feet_active", "feet_support", "feet_releases", "feet_stamp", "boss_y", "boss_facing",
            "feet_anchor_rx", "feet_anchor_ry", "feet_anchor_rz", "feet_anchor_lx", "feet_anchor_ly",
            "feet_anchor_lz", "feet_rig_rx", "feet_rig_ry", "feet_rig_rz", "feet_rig_lx", "feet_rig_ly",
            "feet_rig_lz", "feet_right_anchor_error", "feet_left_anchor_error", "feet_upper_error",
            "feet_blade_root_error", "feet_blade_tip_error", "feet_blade_edge_error", "feet_blade_normal_error",
            "feet_render_clock", "feet_render_x", "feet_render_z", "feet_support_at"
    };

    private DuelPlaytest() {}

    static boolean enabled() { return ENABLED; }

    /**
     * Subscribes the key, screen-key, render-frame and server-tick listeners only when enabled. It
     * throws before subscribing if CombatLab is also enabled, so both harnesses never run in the
     * same client.
     */
    static void register() {
        if (!ENABLED) return;
        if (CombatLab.enabled()) throw new IllegalStateException("Only one owned-world harness may run");
        NeoForge.EVENT_BUS.addListener(DuelPlaytest::key);
        NeoForge.EVENT_BUS.addListener(DuelPlaytest::screenKey);
        NeoForge.EVENT_BUS.addListener(DuelPlaytest::afterFrame);
        NeoForge.EVENT_BUS.addListener(DuelPlaytest::serverTick);
    }

    /**
     * Called once per client tick to advance the state machine. Any exception goes to fail, and
     * the failed flag makes every later call return at once, so the harness halts after the first
     * error.
     */
    static void tick() {
        if (!ENABLED || failed) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (state == 0) {
                // Refuses to start if a world is already loaded, so the harness only drives a
                // world that open loaded or created itself.
                if (mc.level != null) throw new IllegalStateException("Refusing to use an already open world");
                // Replaces the first-launch accessibility screen with the title screen, so open
                // runs on the next tick.
                if (mc.screen instanceof AccessibilityOnboardingScreen) {
                    mc.setScreen(new TitleScreen());
                } else if (mc.screen instanceof TitleScreen) {
                    open(mc);
                }
                return;
            }

            if (state == 1) {
                // Gives the world up to 4,800 client ticks to load, about four minutes at 20 ticks
                // per second.
                if (++ticks > 4_800) throw new IllegalStateException("World startup timed out");
                if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
                server = mc.getSingleplayerServer();
                // Checks that the running save is the exact path computed in open, so the harness
                // never drives a different world.
                if (!server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().equals(world)) {
                    throw new IllegalStateException("Unexpected world path");
                }
                if (!mc.player.isAlive()) {
                    // Sends the respawn packet only once; respawnRequested stops it being resent
                    // every tick while the death screen is up.
                    if (!respawnRequested) {
                        mc.player.connection.send(new ServerboundClientCommandPacket(
                                ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
                        respawnRequested = true;
                    }
                    return;
                }
                respawnRequested = false;
                // In automated mode, returns each tick until CombatLab reports the capture window
                // ready. The options below are applied only after that.
                if (AUTOMATED && !CombatLab.prepareCaptureWindow(mc)) return;
                // Lost window focus would otherwise pause an automated run, so pausing on focus
                // loss stays on only for manual play.
                mc.options.pauseOnLostFocus = !AUTOMATED;
                // These fixed view settings match the fov value written to session.json, so
                // captures from different sessions are comparable.
                mc.options.fov().set(70);
                mc.options.bobView().set(false);
                mc.options.renderDistance().set(6);
                mc.options.gamma().set(1.0);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Move attack from J back to the left mouse button.
                if (mc.options.keyAttack.getKey().getValue() == GLFW.GLFW_KEY_J) {
                    mc.options.keyAttack.setKey(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_LEFT));
                    // Rebuilds the key lookup after rebinding, so the left mouse button triggers
                    // attack from now on.
                    KeyMapping.resetMapping();
                }
                mc.getTutorial().setStep(TutorialSteps.NONE);
                playerId = mc.player.getUUID();
                // Moves to state 2 before arena setup is posted to the server thread. State 2 then
                // polls the prepared flag it sets.
                state = 2;
                ticks = 0;
                server.execute(DuelPlaytest::prepare);
                return;
            }

            if (state == 2) {
                // Waits up to 1,200 client ticks for prepare to finish.
                if (++ticks > 1_200) throw new IllegalStateException("Arena setup timed out");
                if (!prepared) return;
                if (AUTOMATED) CombatLab.requireCaptureFramebuffer(mc);
                state = 3;
                if (AUTOMATED) {
                    autoStage = 0;
                    autoWaiting = true;
                    // The first automated round uses request 1 for repertoire, pursuit and the
                    // default list, whose first entry is "phase1". The dedicated pattern sets
                    // start at phase two with request 2.
                    queued = REPERTOIRE ? 1 :
                            RIFT_ONLY || STORM_ONLY || MASTER_ONLY || HOMAGE_ONLY
                             || BATTOU_ONLY || KIMETSU_ONLY ? 2 : 1;
                    recording = false;
                    mc.setScreen(null);
                } else {
                    // Manual runs start paused over the empty arena built by prepare. F6 or F7
                    // then queue a boss.
                    mc.setScreen(new PauseScreen(true));
                }
                // Writes ready.txt with instructions for the current mode: repertoire, automated
                // with hotkeys, or manual.
                Files.writeString(session.resolve("ready.txt"), REPERTOIRE
                        ? "Automatic default-boss survival verification: close, strafe, retreat, and guard.\n"
                        + "Each round starts with normal 20 HP, a vanilla netherite sword and armor, and a shield.\n"
                        + "Fresh default boss; ordinary movement, attack clicks and shield inputs only. No phase or pattern requests.\n"
                        + "No HP or position restoration during a round. Ends on player death, missing boss, or 1200 server ticks.\n"
                        + "Practice and restart hotkeys are disabled for this verification.\n"
                        : AUTOMATED ? "F6 phase1, F7 phase2, F4 phase2 dance opening, F12 request dance preserving HP.\n"
                        + "Left mouse attacks; J feeds the native attack click queue. WASD double-tap is the native dodge, right mouse is shield.\n"
                        + "F8 recording, F9 preparation, F5 vanilla camera, Escape vanilla pause.\n"
                        + "Only setup and explicit practice-pattern requests are injected. No poses, damage, guard or parry outcomes are forced.\n"
                        : "Paused in an empty arena. F6 starts/restarts the default full-health boss; F7 is the same restart.\n"
                        + "Left mouse attacks; WASD double-tap dodges; right mouse uses the shield.\n"
                        + "F9 returns to the empty arena; F5 changes camera; Escape pauses.\n"
                        + "Normal 20 HP, vanilla netherite sword and armor, shield, and cooked beef.\n"
                        + "Human inputs only. No forced patterns, automatic combat, automatic recording, or automatic exit.\n");
                LOG.info("HEROBRINE_DUEL_PLAYTEST_READY: {}", session);
                if (!AUTOMATED) {
                    LOG.info("HEROBRINE_MANUAL_DUEL_READY: paused=true, arena=empty, start_key=F6, default_boss=true, auto=false, exit=false, session={}", session);
                }
                return;
            }

            if (state == 3) {
                // If the world was closed or the server changed, recording stops and the machine
                // parks in state 4.
                if (mc.level == null || mc.getSingleplayerServer() != server) {
                    recording = false;
                    state = 4;
                    return;
                }
                if (AUTOMATED) CombatLab.requireCaptureFramebuffer(mc);
                // A capture whose callback never returns would leave CAPTURING set for good, so
                // this turns a stall of over 15 seconds into a failure.
                if (CAPTURING.get() && System.nanoTime() - captureStartedNanos > 15_000_000_000L)
                    throw new IOException("Screenshot write/verification timed out after 15 seconds");
                // autoWaitTicks counts only while waiting between rounds, so respawn plus
                // preparation gets 600 client ticks.
                if (AUTOMATED && autoWaiting && !autoComplete && ++autoWaitTicks > 600)
                    throw new IllegalStateException("Automated respawn/round setup timed out");
                // Picks up a retry posted from the server thread. It is applied on the client
                // thread, where queued is owned.
                if (retryRound >= 0) {
                    queued = retryRound;
                    retryRound = -1;
                }
                if (queued >= 0) {
                    // Before any automated round the bot stops recording and lets go of every held
                    // key, so inputs from the last round can't carry into the next.
                    if (AUTOMATED) {
                        recording = false;
                        releaseBotKeys(mc);
                        mc.setScreen(null);
                    }
                    // queued is kept while the player is dead, so the same request runs after the
                    // respawn completes.
                    if (!mc.player.isAlive()) {
                        if (!respawnRequested) {
                            mc.player.connection.send(new ServerboundClientCommandPacket(
                                    ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
                            respawnRequested = true;
                        }
                        return;
                    }
                    if (AUTOMATED) {
                        // Two-step handshake. The first tick posts prepareAutomaticRound and
                        // returns. Later ticks wait until it reports ready, until server time
                        // reaches automaticRoundNotBefore, and until the shield cooldown ends.
                        // Both flags are then reset for the next round.
                        if (!automaticPreparationRequested) {
                            automaticPreparationRequested = true;
                            automaticPreparationReady = false;
                            server.execute(DuelPlaytest::prepareAutomaticRound);
                            return;
                        }
                        if (!automaticPreparationReady
                                || serverTick < automaticRoundNotBefore
                                || shieldCoolingDown) return;
                        automaticPreparationRequested = false;
                        automaticPreparationReady = false;
                    }
                    // The request is copied into a local before queued is cleared, because the
                    // lambda runs later on the server thread.
                    int request = queued;
                    queued = -1;
                    respawnRequested = false;
                    // Cleared before startRound is posted, so only the flag set by this round's
                    // startRound is consumed.
                    roundReady = false;
                    mc.setScreen(null);
                    server.execute(() -> startRound(request));
                }
                // roundReady is set by startRound on the server thread once the round is fully
                // built.
                if (roundReady) {
                    roundReady = false;
                    // A negative bossId means request 0 ran and the arena is empty, so the pause
                    // screen is shown again.
                    if (bossId < 0) {
                        mc.setScreen(new PauseScreen(true));
                    } else if (AUTOMATED) {
                        mc.options.setCameraType(CameraType.FIRST_PERSON);
                        recording = true;
                        mc.gui.getChat().clearMessages(false);
                        autoTicks = 0;
                        autoAttackCooldown = 0;
                        autoWaitTicks = 0;
                        autoThrowTick = -1;
                        autoLastStep = -100;
                        autoPearlAccepted = false;
                        autoRiftAccepted = false;
                        autoStormAccepted = false;
                        autoCounterSwing = false;
                        activeScenario = AUTO_SCENARIOS[autoStage];
                        autoWaiting = false;
                    }
                }
                // Runs every state-3 tick, including between rounds; automatedTick returns early
                // itself while waiting or while a request is queued.
                if (AUTOMATED) automatedTick(mc);
            }
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Runs once from the title screen. It checks the directory layout and world ownership, creates
     * the session folder, writes every CSV header, and then opens the owned world or creates it.
     */
    private static void open(Minecraft mc) throws Exception {
        game = mc.gameDirectory.toPath().toAbsolutePath().normalize();
        // The game directory must end in run/client. This keeps the harness out of any other game
        // directory.
        if (!game.endsWith(Path.of("run", "client"))) throw new IllegalStateException("Expected run/client");
        world = game.resolve("saves").resolve(WORLD).normalize();
        Path owner = game.resolve(".herobrine-duel-playtest-owner");
        // Symbolic links for the save or the saves folder are refused, so writes can't be
        // redirected outside the expected tree.
        if (Files.isSymbolicLink(world) || Files.isSymbolicLink(game.resolve("saves")))
            throw new IllegalStateException("Symlinked save");
        // An existing world is used only if the marker file holds exactly OWNER. A new world gets
        // the marker written just below, before creation.
        if (Files.exists(world) && (!Files.isRegularFile(owner) || !OWNER.equals(Files.readString(owner))))
            throw new IllegalStateException("Existing world has no ownership marker");
        Files.writeString(owner, OWNER, StandardCharsets.UTF_8);
        // The session folder is named by local time to the second, for example 20240102-030405 for
        // 03:04:05.
        sessionName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        session = game.resolve("duel-playtest").resolve(sessionName);
        Files.createDirectories(session);
        // Base time for the nanosecond columns in frames.csv and feet-client.csv.
        recordStart = System.nanoTime();
        // combat.csv has 26 fixed columns plus the 29 FEET_COLUMNS. trace writes the game time
        // followed by 25 formatted values, so both must change together.
        Files.writeString(session.resolve("combat.csv"),
                "server_tick,event,player_hp,boss_hp,player_move,player_tick,player_hitstop,boss_move,boss_tick,"
                + "boss_hitstop,player_outcome,boss_outcome,distance,player_x,player_z,boss_x,boss_z,"
                + "rift_stage,boss_mainhand,boss_offhand,rift_warps,rift_catches,storm_stage,storm_blades,"
                + "storm_hits,storm_recalled," + String.join(",", FEET_COLUMNS) + "\n");
        Files.writeString(session.resolve("feet-client.csv"),
                "frame,nanoseconds,server_tick,client_tick,partial,boss_move,boss_tick,boss_hitstop,"
                + String.join(",", FEET_COLUMNS) + "\n");
        Files.writeString(session.resolve("frames.csv"), "frame,nanoseconds,server_tick,file\n");
        Files.writeString(session.resolve("input.csv"), "wall_ms,server_tick,key\n");
        Files.writeString(session.resolve("director.csv"),
                "tick,scenario,action,reason,decisions,branches,distance,shieldTicks,repeatedDodges\n");
        Files.writeString(session.resolve("patterns.csv"),
                "tick,boss,pattern,beat,active,starts,completions,end_reason\n");
        Files.writeString(session.resolve("pursuit.csv"),
                "tick,scenario,boss,style,stage,active,starts,uses,pearl_casts,warps,hook_casts,hook_hits,pull_ticks,sprints,distance,mainhand,offhand,player_x,player_y,player_z,boss_x,boss_y,boss_z\n");
        // executed-actions.csv exists only in repertoire mode, the only mode that calls
        // repertoireTrace.
        if (REPERTOIRE) {
            Files.writeString(session.resolve("executed-actions.csv"),
                    "tick,scenario,event,boss,executed_action_count,last_executed_action,executed_actions,"
                            + "pattern,beat,entry_beat,active,starts,completions,end_reason\n");
        }
        Files.writeString(session.resolve("arsenal.csv"),
                "tick,scenario,blade_uuid,index,state,launch,recall,x,y,z\n");
        Files.writeString(session.resolve("fate.csv"), "tick,scenario,active,style,age,layers,blocked,pulses\n");
        // Records the run mode in session.json. The starting max health of 40 matches the
        // storm-observe rule in startRound, and the 80-tick warm-up matches firstRoundNotBefore.
        Files.writeString(session.resolve("session.json"), "{\"automated\":" + AUTOMATED
                + ",\"manual_playtest\":" + !AUTOMATED
                + ",\"default_repertoire_verification\":" + REPERTOIRE
                + ",\"fresh_default_boss\":" + (!AUTOMATED || REPERTOIRE || PURSUIT_ONLY)
                + ",\"forced_patterns_enabled\":" + (AUTOMATED && !REPERTOIRE)
                + ",\"requested_scenario\":\"" + System.getProperty("herobrine.playtest.scenario", "all") + "\""
                + ",\"tick_rate\":20,\"fov\":70,\"server_ai\":true,\"normal_damage\":true,"
                + "\"per_tick_hp_or_position_restore\":false,\"starting_player_max_health\":"
                + ((AUTOMATED && !REPERTOIRE && STORM_OBSERVE) ? 40 : 20)
                + ",\"startup_warmup_server_ticks\":" + (AUTOMATED ? 80 : 0)
                + ",\"capture_target_fps\":" + (AUTOMATED ? 30 : 0) + "}\n");
        // scenarios.csv is created only for automated runs, the only runs that call scenarioTrace.
        if (AUTOMATED) Files.writeString(session.resolve("scenarios.csv"),
                "server_tick,scenario,event,player_hp,boss_hp,pearl_casts,pearls_launched,pearl_warps,catches,"
                + "catch_releases,counter_parries,rift_active,rift_stage,rift_warps,rift_catches,storm_active,storm_stage,storm_blades,storm_hits,storm_recalled\n");
        // state is set to 1 before opening, so the startup timeout also covers a world that never
        // finishes loading.
        state = 1;
        // Reuses the saved world when level.dat exists. Otherwise it creates a flat, creative,
        // non-hardcore world with commands allowed, normal difficulty, a fixed seed, and no
        // structures or bonus chest.
        if (Files.isRegularFile(world.resolve("level.dat"))) {
            // A cancelled world opening is treated as a harness failure.
            mc.createWorldOpenFlows().openWorld(WORLD, () -> fail(new IllegalStateException("World opening canceled")));
        } else {
            LevelSettings settings = new LevelSettings("Herobrine duel playtest", GameType.CREATIVE, false,
                    Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
            mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(606_060L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value()
                            .createWorldDimensions(),
                    new TitleScreen());
        }
    }

    /**
     * Runs once on the server thread after the player is in. It sets game rules, builds the arena,
     * starts the empty round 0 and finally sets prepared.
     */
    private static void prepare() {
        try {
            ServerLevel level = server.overworld();
            // Command feedback is turned off before the tick-rate command, so that command prints
            // nothing in chat.
            level.getGameRules().getRule(GameRules.RULE_SENDCOMMANDFEEDBACK).set(false, server);
            // Forces 20 ticks per second, the tick_rate recorded in session.json.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "tick rate 20");
            level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
            level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
            level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
            level.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(true, server);
            // 6,000 is noon. With the daylight cycle off, the arena stays lit at that time.
            level.setDayTime(6_000);
            // Lays a 49 by 49 checkerboard floor at y 64, from -24 to 24 on both axes, and clears
            // the seven blocks above it. The parity test works for negative coordinates too: x -1,
            // z 0 gives -1 & 1 = 1, which is smooth stone. Flag 3 updates neighbours and sends the
            // change to clients.
            for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) {
                level.setBlock(new BlockPos(x, 64, z),
                        ((x + z) & 1) == 0 ? Blocks.STONE.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                for (int y = 65; y <= 71; y++)
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
            startRound(0);
            // Automatic rounds may not start until 80 server ticks after this point, the startup
            // warm-up.
            firstRoundNotBefore = level.getGameTime() + 80L;
            // prepared is set last, so the client sees it only after the arena and round 0 exist.
            prepared = true;
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Builds a round on the server thread. Request 0 leaves the arena empty in creative mode; any
     * positive request spawns a boss in survival mode. It ends by setting roundReady, which the
     * client tick consumes.
     */
    private static void startRound(int request) {
        try {
            ServerLevel level = server.overworld();
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p == null) throw new IllegalStateException("Player missing during round setup");
            // A dead player can't be reset, so the request is handed back through retryRound and
            // the client queues it again after respawn.
            if (!p.isAlive()) { retryRound = request; return; }

            // Old bosses are dismissed and the player's weapon and combat state are reset before
            // the new loadout is given.
            dismissRoundActors();
            CombatRegistry.releaseWeapon(p);
            CombatEngine.resetPlayer(p);
            p.setGameMode(request == 0 ? GameType.CREATIVE : GameType.SURVIVAL);
            // Storm-observe rounds start the player with 40 max health, and all other rounds with
            // 20. setHealth runs after this so the player starts at the new maximum.
            p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(
                    AUTOMATED && !REPERTOIRE && STORM_OBSERVE ? 40.0 : 20.0);
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(5.0F);
            p.removeAllEffects();
            p.setDeltaMovement(0, 0, 0);
            p.fallDistance = 0;
            // Homage stages from index 3 on are gate, field, aegis and rupture, which start the
            // player farther back.
            boolean rangedHomage = AUTOMATED && !REPERTOIRE && HOMAGE_ONLY && autoStage >= 3;
            // The boss spawns at z 0.5, so startZ sets the gap. Manual play starts 7 blocks away;
            // pursuit stages 0 to 3 start 7, 12, 9 and 3.5 away; storm and ranged homage rounds
            // start 6 away; every other automated round starts 2.5 away. Yaw 180 faces -Z, toward
            // the boss.
            double startZ = !AUTOMATED ? 7.5 : PURSUIT_ONLY ? switch (autoStage) {
                case 0 -> 7.5; case 1 -> 12.5; case 2 -> 9.5; default -> 4.0;
            } : !REPERTOIRE && (STORM_ONLY || rangedHomage) ? 6.5 : 3.0;
            p.teleportTo(level, 0.5, 65, startZ, 180F, 8F);
            // Manual, repertoire and pursuit rounds clear the inventory and give cooked beef.
            // Other automated rounds keep their inventory, which the keepInventory rule also
            // preserves across deaths.
            if (!AUTOMATED || REPERTOIRE || PURSUIT_ONLY) {
                p.stopUsingItem();
                p.clearFire();
                p.getInventory().clearContent();
                p.getInventory().selected = 0;
                p.getInventory().setItem(1, new ItemStack(Items.COOKED_BEEF, 64));
                if (!AUTOMATED) activeScenario = request > 0 ? "manual-default" : "";
            }
            // Forced-pattern automated runs use a diamond sword; manual and repertoire rounds use
            // netherite.
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(
                    AUTOMATED && !REPERTOIRE ? Items.DIAMOND_SWORD : Items.NETHERITE_SWORD));
            p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
            p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
            // The aegis homage round gives the player a bow and arrows instead of sword and shield.
            if (AUTOMATED && !REPERTOIRE && HOMAGE_ONLY && autoStage >= 0 && autoStage < AUTO_SCENARIOS.length && AUTO_SCENARIOS[autoStage].equals("homage-aegis")) {
                p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                p.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                p.getInventory().add(new ItemStack(Items.ARROW, 32));
            }
            if (request > 0) {
                AscendantHerobrine boss = HerobrineAscendant.HEROBRINE.get().create(level);
                if (boss == null) throw new IllegalStateException("Boss creation failed");
                // The boss spawns at the arena centre, facing yaw 0 toward +Z, where the player
                // stands.
                boss.moveTo(0.5, 65, 0.5, 0F, 0F);
                level.addFreshEntity(boss);
                // Phases are forced only in pattern-request runs: request 1 gives phase one, and
                // requests 2 and 3 give phase two.
                if (AUTOMATED && !REPERTOIRE && !PURSUIT_ONLY) boss.forcePhase(request == 1 ? 1 : 2);
                bossId = boss.getId();
                // Pursuit rounds are timed in server ticks from this spawn tick, as automatedTick
                // does for repertoire.
                if (PURSUIT_ONLY) repertoireRoundStartTick = level.getGameTime();
                // Request 3 starts the dance string at once. forcePhase has already set phase two,
                // which dance requires.
                if (AUTOMATED && !REPERTOIRE && request == 3) dance();
                if (REPERTOIRE) {
                    repertoireRoundStartTick = level.getGameTime();
                    activeScenario = AUTO_SCENARIOS[autoStage];
                    repertoireTrace(activeScenario, "round_started");
                    LOG.info(
                            "HEROBRINE_DEFAULT_REPERTOIRE_STARTED: scenario={}, boss={}, hp={}/{}, phase={}, "
                                    + "player_hp={}, default_constructor=true, forced_patterns=false",
                            activeScenario, bossId, boss.getHealth(), boss.getMaxHealth(),
                            boss.getPhase(), p.getHealth());
                }
                if (!AUTOMATED) {
                    LOG.info(
                            "HEROBRINE_MANUAL_DUEL_STARTED: boss={}, hp={}/{}, phase={}, player_hp={}, default_constructor=true",
                            bossId, boss.getHealth(), boss.getMaxHealth(), boss.getPhase(), p.getHealth());
                }
            }
            // Writes a round_N event row to combat.csv. Event rows are written even when the
            // values are unchanged.
            trace("round_" + request);
            // Set last, so the client starts the bot only after the boss id and loadout are in
            // place.
            roundReady = true;
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Removes bosses on the server thread. In manual and repertoire modes the tracked boss is
     * dismissed by id first. Then every boss inside the box from -64 to 64 horizontally and 50 to
     * 100 vertically is dismissed, which covers the arena floor at y 64.
     */
    private static void dismissRoundActors() {
        if ((!AUTOMATED || REPERTOIRE)
                && server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            boss.dismiss();
        }
        for (AscendantHerobrine boss : server.overworld().getEntitiesOfClass(AscendantHerobrine.class,
                new AABB(-64, 50, -64, 64, 100, 64))) boss.dismiss();
        // Resetting bossId makes all traces find no boss until the next spawn.
        bossId = -1;
    }

    /**
     * First half of the automatic round handshake, run on the server thread. It clears bosses,
     * stops any item use, and works out the earliest start tick. Example: at game time 1,000 with
     * firstRoundNotBefore 900, the round may start at 1,080.
     */
    private static void prepareAutomaticRound() {
        try {
            dismissRoundActors();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || !player.isAlive())
                throw new IllegalStateException("Player missing during automatic preparation");
            player.stopUsingItem();
            automaticRoundNotBefore = Math.max(firstRoundNotBefore, server.overworld().getGameTime() + 80L);
            // Snapshot of the shield cooldown. serverTick keeps refreshing it while
            // automaticPreparationReady is true.
            shieldCoolingDown = player.getCooldowns().isOnCooldown(Items.SHIELD);
            automaticPreparationReady = true;
            scenarioTrace(AUTO_SCENARIOS[autoStage], "preparation_wait");
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Asks a phase-two boss to play the four-move dance string. It does nothing in repertoire mode
     * or when the player or boss is missing.
     */
    private static void dance() {
        if (REPERTOIRE) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null || !player.isAlive()
                || !(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        // Only a phase-two boss accepts the dance string.
        if (boss.getPhase() != 2) return;
        boss.beginString(player, HerobrineMoves.DANCE_OPEN, HerobrineMoves.DANCE_RISE,
                HerobrineMoves.DANCE_CROSS, HerobrineMoves.DANCE_FINISH);
        trace("practice_dance_request");
    }

    /**
     * Drives the bot once per client tick. On completion it writes the result file once and may
     * exit. Otherwise it ends rounds on death, timeout or a missing boss, aims at the boss, and
     * hands off to the branch for the current mode.
     */
    private static void automatedTick(Minecraft mc) {
        if (autoComplete) {
            releaseBotKeys(mc);
            // Completion waits for any in-flight screenshot, so the frame count written below
            // includes it.
            if (CAPTURING.get()) return;
            if (!completionWritten) {
                try {
                    CombatLab.requireCaptureFramebuffer(mc);
                    // A run that verified no video frame is a failure, not a completion.
                    if (frame == 0) throw new IOException("Automatic capture finished without a verified video PNG");
                    Files.writeString(session.resolve("automatic.complete.json"),
                            "{\"status\":\"capture_complete\",\"automated\":true,\"manual_playtest\":false,"
                                    + "\"default_repertoire_verification\":" + REPERTOIRE + ","
                                    + "\"scenarios\":" + AUTO_SCENARIOS.length + ",\"tick_rate\":20,"
                                    + "\"verified_frames\":" + frame + ","
                                    + "\"note\":\"Inspect scenarios.csv and combat.csv for actual outcomes; "
                                    + "completion is not a pass assertion.\"}\n");
                    completionWritten = true;
                    LOG.info("HEROBRINE_AUTOMATED_DUEL_COMPLETE: {} ({} verified frames; inspect actual outcomes)",
                            session, frame);
                } catch (Exception error) {
                    fail(error);
                    return;
                }
            }
            // With the exit property set, the client stops 60 client ticks after completion, about
            // three seconds.
            if (EXIT && ++autoExitTicks >= 60) mc.stop();
            return;
        }
        if (autoWaiting || queued >= 0 || mc.player == null) return;
        // The first bot tick of a round logs "start" on the server thread. The scenario name is
        // captured first, because autoStage may change before the lambda runs.
        if (++autoTicks == 1) { String scenario = AUTO_SCENARIOS[autoStage]; server.execute(() -> scenarioTrace(scenario, "start")); }
        // Pattern rounds count bot ticks. Repertoire and pursuit rounds count server ticks since
        // spawn, so client lag doesn't shorten them.
        boolean durationComplete = !REPERTOIRE && !PURSUIT_ONLY ? autoTicks >= AUTO_LENGTHS[autoStage]
                : serverTick - repertoireRoundStartTick >= AUTO_LENGTHS[autoStage];
        if (!mc.player.isAlive() || durationComplete) {
            finishScenario(mc, mc.player.isAlive() ? "duration_complete" : "player_died");
            return;
        }
        // A boss not yet visible on the client gets 20 ticks of grace before the round ends as
        // boss_unavailable.
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss) || !boss.isAlive()) {
            if (autoTicks > 20) finishScenario(mc, "boss_unavailable");
            return;
        }
        if (mc.screen != null) mc.setScreen(null);
        if (autoAttackCooldown > 0) autoAttackCooldown--;

        // Horizontal distance only; height differences are ignored for range checks.
        double dx = boss.getX() - mc.player.getX();
        double dz = boss.getZ() - mc.player.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // RAD_TO_DEG turns radians into degrees. Subtracting 90 converts the atan2 angle to
        // Minecraft yaw. Example: a boss straight toward -Z (dx 0, dz -1) gives -90 - 90 = -180,
        // which faces -Z.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F;
        // Turns at most 18 degrees per tick toward the boss. A 90-degree error takes five ticks to
        // close.
        mc.player.setYRot(Mth.approachDegrees(mc.player.getYRot(), yaw, 18F));
        mc.player.setXRot(7F);
        // Default spacing: walk forward beyond 2.7 blocks and back off inside 1.25. Between the
        // two, neither key is held.
        mc.options.keyUp.setDown(distance > 2.7);
        mc.options.keyDown.setDown(distance < 1.25);
        // Only the first two stages strafe. Each 100-tick cycle holds left on ticks 65 to 77 and
        // right on ticks 82 to 94, 13 ticks each.
        mc.options.keyLeft.setDown(autoStage < 2 && autoTicks % 100 >= 65 && autoTicks % 100 < 78);
        mc.options.keyRight.setDown(autoStage < 2 && autoTicks % 100 >= 82 && autoTicks % 100 < 95);
        mc.options.keyJump.setDown(false);
        mc.options.keyUse.setDown(false);

        // peek may return null for either side; idle and incoming checks below treat null as no
        // move.
        Combatant enemy = CombatEngine.peek(boss);
        Combatant self = CombatEngine.peek(mc.player);
        // While the boss is in its catch move, the default branch neither attacks nor raises the
        // shield.
        boolean catching = enemy != null && enemy.move != null && enemy.move.id.equals("hb_catch");
        String scenario = AUTO_SCENARIOS[autoStage];
        if (REPERTOIRE) {
            automatedRepertoireTick(mc, self, distance, scenario);
            return;
        }
        // Pursuit rounds stand still with no input and ask the boss brain for the pursuit style
        // named after "pursuit-", for example "hook". The request is sent on ticks 3, 8 and so on
        // up to 58, twelve tries, until one is accepted.
        if (PURSUIT_ONLY) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false);
            mc.options.keyUse.setDown(false); mc.options.keyAttack.setDown(false);
            if (!autoStormAccepted && autoTicks >= 3 && autoTicks < 60 && autoTicks % 5 == 3)
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                        autoStormAccepted = b.brain().forcePursuit(p, scenario.substring("pursuit-".length()));
                        scenarioTrace(scenario, autoStormAccepted ? "pattern_request_accepted" : "pattern_request_rejected");
                    }
                });
            return;
        }
        // Homage, battou and kimetsu rounds stand still and only request a pattern. The shield is
        // held for guard scenarios, and for every homage scenario but aegis. In aegis the player
        // holds a bow, so the use key is released one tick in 24 to let the draw go.
        if (HOMAGE_ONLY || BATTOU_ONLY || KIMETSU_ONLY) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false);
            mc.options.keyUse.setDown(KIMETSU_ONLY ? scenario.endsWith("-guard") : BATTOU_ONLY ? scenario.equals("battou-guard") : !(scenario.equals("homage-aegis") && autoTicks % 24 == 23));
            // Requests are sent on ticks 5, 15 and so on up to 55, six tries, until accepted.
            if (!autoStormAccepted && autoTicks >= 5 && autoTicks < 65 && autoTicks % 10 == 5) server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                    // Kimetsu styles are the text between "kimetsu-" and the last hyphen, so
                    // "kimetsu-water-wheel-open" gives "water-wheel". Homage styles are the text
                    // after "homage-".
                    String style = KIMETSU_ONLY ? scenario.substring("kimetsu-".length(), scenario.lastIndexOf('-'))
                            : BATTOU_ONLY ? "battou" : scenario.substring("homage-".length());
                    // "gate" and "field" start a blade storm, "aegis" and "rupture" start a fate
                    // art, and every other style starts an anime assault.
                    autoStormAccepted = style.equals("gate") || style.equals("field")
                            ? b.forceBladeStorm(p, style)
                            : style.equals("aegis") || style.equals("rupture")
                            ? b.forceFateArt(p, style)
                            : b.forceAnimeAssault(p, style);
                    scenarioTrace(scenario, autoStormAccepted ? "pattern_request_accepted" : "pattern_request_rejected");
                }
            });
            return;
        }
        boolean rift = scenario.startsWith("rift-");
        boolean pressure = scenario.equals("rift-pressure");
        boolean storm = scenario.startsWith("storm-");
        boolean pearl = scenario.equals("pearl-assault");
        boolean catchRound = scenario.equals("counter-and-catch");
        // Catch practice covers the first 150 ticks of counter-and-catch; the counter string
        // follows at tick 160.
        boolean catchPractice = catchRound && autoTicks < 150;
        // Master scenarios are dispatched after the pursuit and pattern branches, so the movement
        // keys set above still apply until automatedMasterTick overrides them.
        if (scenario.startsWith("master-")) {
            automatedMasterTick(mc, self, enemy, distance, scenario);
            return;
        }

        // Storm rounds stand still behind a raised shield and request the storm named after
        // "storm-". Requests go out on ticks 10, 30 and so on up to 130, seven tries, until
        // accepted.
        if (storm) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false);
            mc.options.keyUse.setDown(true);
            if (!autoStormAccepted && autoTicks >= 10 && autoTicks <= 130 && autoTicks % 20 == 10)
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                        autoStormAccepted = b.forceBladeStorm(p, scenario.substring("storm-".length()));
                        scenarioTrace(scenario, autoStormAccepted ? "pattern_request_accepted" : "pattern_request_rejected");
                    }
                });
        }
        // Rift rounds stand still and request the rift assault on the same seven-try schedule. The
        // shield and attack choice for them comes from the shared logic below.
        if (rift) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false);
            if (!autoRiftAccepted && autoTicks >= 10 && autoTicks <= 130 && autoTicks % 20 == 10)
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                    if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                        autoRiftAccepted = b.forceRiftAssault(p);
                        scenarioTrace(scenario, autoRiftAccepted ? "pattern_request_accepted" : "pattern_request_rejected");
                    }
                });
        }
        if (pearl) { mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false); }
        // Pearl requests are sent on ticks 10, 30 and so on up to 110, six tries, until accepted.
        if (pearl && !autoPearlAccepted && autoTicks >= 10 && autoTicks <= 110 && autoTicks % 20 == 10)
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                    autoPearlAccepted = b.forcePearlAssault(p);
                    scenarioTrace("pearl-assault", autoPearlAccepted ? "pattern_request_accepted" : "pattern_request_rejected");
                }
            });
        // Asks the boss to start its guard move on ticks 10, 70 and 120, until the throw has been
        // sent.
        if (catchPractice && autoThrowTick < 0 && (autoTicks == 10 || autoTicks == 70 || autoTicks == 120))
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                    boolean accepted = b.beginString(p, HerobrineMoves.S_GUARD);
                    scenarioTrace("counter-and-catch", accepted ? "catch_guard_requested" : "catch_guard_request_rejected");
                }
            });
        // Throws once when the boss is within 3.5 blocks, in its guard move at tick 9 or earlier,
        // and the player holds a sword. Keys are released first, and recording autoThrowTick stops
        // further guard requests and throws.
        if (catchPractice && autoThrowTick < 0 && distance < 3.5 && enemy != null && enemy.move == HerobrineMoves.S_GUARD
                && enemy.tick <= 9 && mc.player.getMainHandItem().getItem() instanceof SwordItem) {
            releaseBotKeys(mc);
            ModNetwork.sendThrow();
            autoThrowTick = autoTicks;
            autoInput("AUTO_THROW");
            return;
        }
        // At tick 160 of counter-and-catch the boss is asked for the three-cut string that the bot
        // then counters.
        if (catchRound && autoTicks == 160)
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(playerId);
                if (p != null && server.overworld().getEntity(bossId) instanceof AscendantHerobrine b) {
                    boolean accepted = b.beginString(p, HerobrineMoves.CUT_1, HerobrineMoves.CUT_2, HerobrineMoves.CUT_3);
                    scenarioTrace("counter-and-catch", accepted ? "counter_string_requested" : "counter_string_request_rejected");
                }
            });
        // An incoming hit is a boss attack not in hitstop whose hit frame is 0 to 2 ticks away.
        // Example: hitFrom 12 at tick 10 leaves 2, so it counts.
        boolean incoming = enemy != null && enemy.attacking() && enemy.hitstop == 0
                && enemy.move.hitFrom - enemy.tick >= 0 && enemy.move.hitFrom - enemy.tick <= 2;
        boolean idle = self == null || self.move == null;
        // A boss bounce arms one counter swing, used as soon as the boss returns to no move.
        if (enemy != null && enemy.move == Moves.BOUNCE) autoCounterSwing = true;
        // The bot may swing when idle, or when its own move is cancellable at its current tick
        // outside hitstop. When not idle, self and its move are non-null.
        boolean canSwing = idle || (self.hitstop == 0 && self.move.cancellable(self.tick));
        boolean counterOpening = autoCounterSwing && (enemy == null || enemy.move == null);
        // Attacks only within 3.1 blocks and off cooldown. It swings into an incoming hit, on a
        // counter opening, or every 35 ticks when idle. Pattern rounds that need the shield never
        // swing here.
        boolean attack = !catching && !catchPractice && !pearl && !pressure && !storm && distance < 3.1 && autoAttackCooldown == 0
                && ((incoming && canSwing) || (counterOpening && canSwing) || (idle && autoTicks % 35 == 0));
        if (attack) {
            // KeyMapping.click queues a click as a real press would. The 9-tick cooldown spaces
            // out swings.
            KeyMapping.click(mc.options.keyAttack.getKey());
            autoCounterSwing = false; autoAttackCooldown = 9; autoInput("AUTO_ATTACK");
        } else if (!catching && !attack && (pearl || pressure || storm || catchPractice || autoTicks % 80 >= 55)) {
            mc.options.keyUse.setDown(true);
        }
    }

    /**
     * Repertoire bot. It uses only movement, shield and attack keys, with no pattern requests, so
     * the boss acts on its own choices.
     */
    private static void automatedRepertoireTick(Minecraft mc, Combatant self, double distance, String scenario) {
        boolean strafe = scenario.equals("repertoire-strafe");
        boolean retreat = scenario.equals("repertoire-retreat");
        boolean guard = scenario.equals("repertoire-guard");
        // Strafe direction flips every 80 ticks: left on ticks 0 to 79 of each cycle, right on
        // ticks 80 to 159.
        boolean left = strafe && ((autoTicks / 80) % 2 == 0);
        boolean right = strafe && !left;
        // Guard closes beyond 3.2 and never backs off. Retreat holds the gap between 8 and 10
        // blocks. Close and strafe approach beyond 2.35 and back off under 1.2.
        boolean forward = guard ? distance > 3.2 : retreat ? distance > 10.0 : distance > 2.35;
        boolean backward = retreat ? distance < 8.0 : !guard && distance < 1.2;
        // Beyond 17 blocks from the centre on either axis, inside the 24-block floor, the bot
        // steers home instead. It projects the inward direction onto its facing and right-hand
        // vectors. Example: at x 18, z 0 with yaw 0, facing +Z, ahead is 0 and sideways is -1, so
        // only the right key is held, moving toward -X.
        if (Math.max(Math.abs(mc.player.getX()), Math.abs(mc.player.getZ())) > 17.0) {
            Vec3 inward = new Vec3(-mc.player.getX(), 0, -mc.player.getZ()).normalize();
            double angle = Math.toRadians(mc.player.getYRot());
            double ahead = inward.dot(new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
            double sideways = inward.dot(new Vec3(Math.cos(angle), 0, Math.sin(angle)));
            forward = ahead > 0.25;
            backward = ahead < -0.25;
            left = sideways > 0.25;
            right = sideways < -0.25;
        }
        mc.options.keyUp.setDown(forward);
        mc.options.keyDown.setDown(backward);
        mc.options.keyLeft.setDown(left);
        mc.options.keyRight.setDown(right);
        mc.options.keyJump.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyUse.setDown(guard);
        mc.options.keyAttack.setDown(false);
        // Input state is logged on the first tick and every 40 ticks after, not every tick.
        if (autoTicks == 1 || autoTicks % 40 == 0)
            autoInput("REPERTOIRE_INPUT_" + scenario.substring("repertoire-".length()).toUpperCase(java.util.Locale.ROOT)
                    + "_FORWARD=" + forward + "_BACK=" + backward + "_LEFT=" + left
                    + "_RIGHT=" + right + "_SHIELD=" + guard);
        // The guard scenario never attacks, so it only tests blocking.
        if (guard) return;
        boolean idle = self == null || self.move == null;
        boolean canSwing = idle || (self.hitstop == 0 && self.move.cancellable(self.tick));
        // Attacks within 3.05 blocks whenever a swing is allowed, with a 10-tick cooldown.
        if (distance < 3.05 && autoAttackCooldown == 0 && canSwing) {
            KeyMapping.click(mc.options.keyAttack.getKey());
            autoAttackCooldown = 10;
            autoInput("REPERTOIRE_ATTACK_INPUT");
        }
    }

    /**
     * Master bot. For the first 100 ticks it guards, retreats or steps depending on the scenario,
     * and then it re-engages with the same swing rules as the default bot, idling on a 22-tick
     * rhythm.
     */
    private static void automatedMasterTick(Minecraft mc, Combatant self, Combatant enemy, double distance, String scenario) {
        mc.options.keyLeft.setDown(false); mc.options.keyRight.setDown(false);
        mc.options.keyUse.setDown(false); mc.options.keySprint.setDown(false);
        // master-guard walks in beyond 3.2 blocks with the shield up for 100 ticks.
        if (scenario.equals("master-guard") && autoTicks <= 100) {
            mc.options.keyUp.setDown(distance > 3.2); mc.options.keyDown.setDown(false); mc.options.keyUse.setDown(true);
            if (autoTicks == 1) autoInput("MASTER_HOLD_SHIELD"); return;
        }
        if (scenario.equals("master-retreat") && autoTicks <= 100) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(true);
            if (autoTicks == 1) autoInput("MASTER_RETREAT_INPUT"); return;
        }
        // Logged once for every master scenario, when the opening phase ends.
        if (autoTicks == 101) autoInput("MASTER_REENGAGE_INPUT");
        boolean dodge = scenario.equals("master-dodge");
        if (dodge && autoTicks <= 100) {
            mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false);
            if (autoTicks == 1) autoInput("MASTER_REPEAT_RIGHT_DODGE");
        }
        // Step requests go out from tick 15, at least 35 ticks apart, and only while grounded,
        // dry, unmounted, not flying, and when the combat engine allows a step. With no upper
        // bound they continue after tick 100, for example on ticks 15, 50, 85 and 120.
        if (dodge && autoTicks >= 15 && autoTicks - autoLastStep >= 35 && mc.player.onGround()
                && !mc.player.isInWater() && !mc.player.isPassenger()
                && !mc.player.getAbilities().flying
                && CombatEngine.canStep(CombatEngine.get(mc.player))) {
            CombatNet.sendStep(3);
            autoLastStep = autoTicks;
            autoInput("MASTER_STEP_RIGHT_REQUEST");
            return;
        }
        // During the dodge opening, ticks that didn't step send no other input.
        if (dodge && autoTicks <= 100) return;
        boolean idle = self == null || self.move == null;
        boolean canSwing = idle || (self.hitstop == 0 && self.move.cancellable(self.tick));
        boolean incoming = enemy != null && enemy.attacking() && enemy.hitstop == 0
                && enemy.move.hitFrom - enemy.tick >= 0 && enemy.move.hitFrom - enemy.tick <= 2;
        if (distance < 3.1 && autoAttackCooldown == 0 && canSwing && (incoming || (idle && autoTicks % 22 == 0))) {
            KeyMapping.click(mc.options.keyAttack.getKey());
            autoAttackCooldown = 9;
            autoInput("MASTER_ATTACK_INPUT");
        }
    }

    /**
     * Appends a row of wall time, server tick and label to input.csv. A write error fails the
     * whole run.
     */
    private static void autoInput(String key) {
        try {
            Files.writeString(session.resolve("input.csv"),
                    System.currentTimeMillis() + "," + serverTick + "," + key + "\n", StandardOpenOption.APPEND);
        } catch (Exception error) { fail(error); }
    }

    /**
     * Clears every key the bot may hold, so no movement, use or attack stays pressed between
     * rounds or after a failure.
     */
    private static void releaseBotKeys(Minecraft mc) {
        mc.options.keyUp.setDown(false);
        mc.options.keyDown.setDown(false);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keyUse.setDown(false);
        mc.options.keySprint.setDown(false);
        mc.options.keyAttack.setDown(false);
    }

    /**
     * Ends the current round. Logging and boss removal run on the server thread. The next stage is
     * queued with request 2, or the run is marked complete after the last stage.
     */
    private static void finishScenario(Minecraft mc, String reason) {
        releaseBotKeys(mc);
        recording = false;
        // The finished scenario name is captured before autoStage advances below, so the lambda
        // logs the right name.
        String finished = AUTO_SCENARIOS[autoStage];
        server.execute(() -> {
            scenarioTrace(finished, reason);
            if (REPERTOIRE) repertoireTrace(finished, reason);
            dismissRoundActors();
        });
        autoWaiting = true;
        autoWaitTicks = 0;
        activeScenario = "";
        if (++autoStage < AUTO_SCENARIOS.length) queued = 2;
        else { recording = false; autoComplete = true; }
    }

    /**
     * Runs on the server thread. It appends one 20-column row to scenarios.csv, using zeros or
     * NONE for a missing player or boss. Locale.ROOT keeps a dot as the decimal mark in every
     * locale.
     */
    private static void scenarioTrace(String scenario, String event) {
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        AscendantHerobrine boss = server.overworld().getEntity(bossId) instanceof AscendantHerobrine b ? b : null;
        String row = String.format(java.util.Locale.ROOT, "%d,%s,%s,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%s,%s,%d,%d,%s,%s,%d,%d,%d\n",
                server.overworld().getGameTime(), scenario, event,
                p == null ? 0F : p.getHealth(), boss == null ? 0F : boss.getHealth(),
                boss == null ? 0 : boss.getPearlCastCount(),
                boss == null ? 0 : boss.getPearlLaunchCount(),
                boss == null ? 0 : boss.getPearlWarpCount(),
                boss == null ? 0 : boss.getCatchCount(),
                boss == null ? 0 : boss.getCatchReleaseCount(),
                boss == null ? 0 : boss.getCounterParryCount(),
                boss != null && boss.isRiftAssaultActive(),
                boss == null ? "NONE" : boss.getRiftStage(),
                boss == null ? 0 : boss.getRiftWarpCount(),
                boss == null ? 0 : boss.getRiftCatchCount(),
                boss != null && boss.isBladeStormActive(),
                boss == null ? "NONE" : boss.getBladeStormStage(),
                boss == null ? 0 : boss.getBladeStormCount(),
                boss == null ? 0 : boss.getBladeStormHitCount(),
                boss == null ? 0 : boss.getBladeStormRecallCount());
        try { Files.writeString(session.resolve("scenarios.csv"), row, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Handles key presses only while no screen is open, so typing in a menu never triggers the
     * harness.
     */
    private static void key(InputEvent.Key event) {
        if (event.getAction() == GLFW.GLFW_PRESS && Minecraft.getInstance().screen == null) handle(event.getKey());
    }

    /**
     * In manual mode the hotkeys work only on the pause and death screens; in automated mode they
     * work on any screen. F4 and F6 to F9 are consumed when handled, so the screen doesn't also
     * act on them.
     */
    private static void screenKey(ScreenEvent.KeyPressed.Pre event) {
        if (!AUTOMATED && !(event.getScreen() instanceof PauseScreen)
                && !(event.getScreen() instanceof DeathScreen)) return;
        if ((event.getKeyCode() == GLFW.GLFW_KEY_F4
                || (event.getKeyCode() >= GLFW.GLFW_KEY_F6 && event.getKeyCode() <= GLFW.GLFW_KEY_F9))
                && handle(event.getKeyCode())) event.setCanceled(true);
    }

    /**
     * Maps a hotkey to an action. It returns true only if the key was used. It does nothing unless
     * rounds are running and the run hasn't failed, and nothing at all in repertoire mode.
     */
    private static boolean handle(int key) {
        if (state != 3 || failed) return false;
        if (REPERTOIRE) return false;
        if (!AUTOMATED) {
            // Manual play has only two actions: F6 and F7 both start a default boss round, and F9
            // returns to the empty arena.
            int request = switch (key) {
                case GLFW.GLFW_KEY_F6, GLFW.GLFW_KEY_F7 -> 1;
                case GLFW.GLFW_KEY_F9 -> 0;
                default -> -1;
            };
            if (request < 0) return false;
            // Keys are logged as their numeric GLFW codes, before the request is queued.
            try { Files.writeString(session.resolve("input.csv"),
                    System.currentTimeMillis() + "," + serverTick + "," + key + "\n", StandardOpenOption.APPEND); }
            catch (Exception error) { fail(error); return false; }
            queued = request;
            return true;
        }
        // Automated mode logs every key it receives, unmapped ones included, before the switch
        // decides whether to use it.
        try { Files.writeString(session.resolve("input.csv"),
                System.currentTimeMillis() + "," + serverTick + "," + key + "\n", StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
        switch (key) {
            case GLFW.GLFW_KEY_F6 -> queued = 1;
            case GLFW.GLFW_KEY_F7 -> queued = 2;
            case GLFW.GLFW_KEY_F4 -> queued = 3;
            case GLFW.GLFW_KEY_F9 -> queued = 0;
            // F8 toggles video recording, which afterFrame reads when choosing between video
            // frames and observation shots.
            case GLFW.GLFW_KEY_F8 -> recording = !recording;
            case GLFW.GLFW_KEY_J -> KeyMapping.click(Minecraft.getInstance().options.keyAttack.getKey());
            // The dance request is posted to the server thread, where the boss lives.
            case GLFW.GLFW_KEY_F12 -> server.execute(DuelPlaytest::dance);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Runs after each tick of the harness's own server once rounds are running. It updates
     * serverTick, refreshes the shield snapshot, and writes every trace file.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        if (!ENABLED || failed || state < 3 || event.getServer() != server) return;
        serverTick = server.overworld().getGameTime();
        if (AUTOMATED && automaticPreparationReady) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // A missing player counts as cooling down, so no automatic round starts without one.
            shieldCoolingDown = player == null || player.getCooldowns().isOnCooldown(Items.SHIELD);
        }
        trace("state");
        patternTrace();
        String scenario = activeScenario;
        // During an automated scenario, a snapshot row goes to scenarios.csv every 20 server
        // ticks, once per second.
        if (AUTOMATED && !scenario.isEmpty() && serverTick % 20 == 0) scenarioTrace(scenario, "observed");
        if (!scenario.isEmpty()) {
            pursuitTrace(scenario);
            directorTrace(scenario);
            if (REPERTOIRE) repertoireTrace(scenario, "state");
            // Blade positions are sampled every 5 server ticks, four times a second.
            if (serverTick % 5 == 0) arsenalTrace(scenario);
            fateTrace(scenario);
        }
    }

    /**
     * Appends one pursuit.csv row every server tick while the boss and player exist, with no
     * deduplication.
     */
    private static void pursuitTrace(String scenario) {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        var b = boss.brain();
        String row = serverTick + "," + csv(scenario) + "," + bossId + "," + csv(b.getPursuitStyle()) + ","
                + csv(b.getPursuitStage()) + "," + b.isPursuitActive() + "," + b.getPursuitStarts()
                + "," + csv(b.getPursuitUses().toString())
                + "," + b.getPursuitPearlCasts()
                + "," + b.getPursuitWarps() + "," + b.getPursuitHookCasts() + "," + b.getPursuitHookHits()
                + "," + b.getPursuitPullTicks() + "," + b.getPursuitSprints()
                + "," + boss.distanceTo(player) + "," + csv(boss.getMainHandItem().getItem().toString())
                + "," + csv(boss.getOffhandItem().getItem().toString())
                + "," + player.getX() + "," + player.getY() + "," + player.getZ()
                + "," + boss.getX() + "," + boss.getY() + "," + boss.getZ() + "\n";
        try { Files.writeString(session.resolve("pursuit.csv"), row, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Writes patterns.csv only when the boss id or the brain's pattern state changes. The tick is
     * left out of the comparison, so a steady pattern writes one row.
     */
    private static void patternTrace() {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        HerobrineBrain b = boss.brain();
        String state = bossId + "," + b.getPatternId() + "," + b.getPatternBeat() + "," + b.isPatternActive()
                + "," + b.getPatternStarts() + "," + b.getPatternCompletions() + "," + b.getPatternEndReason();
        if (state.equals(lastPatternObservation)) return;
        lastPatternObservation = state;
        try { Files.writeString(session.resolve("patterns.csv"), serverTick + "," + state + "\n",
                StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Rows for the "state" event are skipped when unchanged. Round-start and round-end events are
     * always written and also become the new baseline.
     */
    private static void repertoireTrace(String scenario, String event) {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        HerobrineBrain brain = boss.brain();
        String observation = bossId + "," + brain.getExecutedActionCount() + ","
                + csv(String.valueOf(brain.getLastExecutedAction())) + ","
                + csv(String.valueOf(brain.getExecutedActions())) + ","
                + csv(brain.getPatternId()) + "," + brain.getPatternBeat() + ","
                + brain.getPatternEntryBeat() + "," + brain.isPatternActive() + ","
                + brain.getPatternStarts() + "," + brain.getPatternCompletions() + ","
                + csv(brain.getPatternEndReason());
        if (event.equals("state") && observation.equals(lastExecutionObservation)) return;
        lastExecutionObservation = observation;
        String row = server.overworld().getGameTime() + "," + csv(scenario) + "," + csv(event)
                + "," + observation + "\n";
        try { Files.writeString(session.resolve("executed-actions.csv"), row, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Wraps a value in double quotes and doubles inner quotes, so commas stay in one field; a"b
     * becomes "a""b".
     */
    private static String csv(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes director.csv when the director's decision count moves. A new boss id resets the
     * count, and a count of zero is never written.
     */
    private static void directorTrace(String scenario) {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        MasterCombatDirector director = boss.brain().director();
        if (lastDirectorBoss != bossId) { lastDirectorBoss = bossId; lastDirectorCount = -1; }
        if (director.decisions() == lastDirectorCount) return;
        lastDirectorCount = director.decisions();
        // Zero decisions means the director hasn't acted yet, so there is nothing to report.
        if (lastDirectorCount == 0) return;
        String row = String.format(java.util.Locale.ROOT,
                "%d,%s,%s,%s,%d,%d,%.3f,%d,%d\n", serverTick, scenario, director.lastAction(),
                director.lastReason(), director.decisions(), director.branches(), player.distanceTo(boss),
                director.shieldTicks(), director.repeatedDodges());
        try { Files.writeString(session.resolve("director.csv"), row, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Writes one row per live blade of the boss's blade storm. With no such blades nothing is
     * appended, not even an empty write.
     */
    private static void arsenalTrace(String scenario) {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        StringBuilder rows = new StringBuilder();
        for (UUID id : boss.getBladeStormBladeIds()) {
            if (server.overworld().getEntity(id) instanceof ArsenalBlade blade && !blade.isRemoved()) {
                rows.append(String.format(java.util.Locale.ROOT, "%d,%s,%s,%d,%s,%d,%d,%.4f,%.4f,%.4f\n",
                        serverTick, scenario, id, blade.getBladeIndex(), blade.getBladeState(),
                        blade.getLaunchCount(), blade.getRecallCount(), blade.getX(), blade.getY(), blade.getZ()));
            }
        }
        if (rows.isEmpty()) return;
        try { Files.writeString(session.resolve("arsenal.csv"), rows, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    private static void fateTrace(String scenario) {
        if (!(server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        // Skips bosses whose fate art is inactive and whose age is zero. A finished art with
        // non-zero age still gets rows.
        if (!boss.isFateArtActive() && boss.getFateAge() == 0) return;
        String row = String.format(java.util.Locale.ROOT, "%d,%s,%s,%s,%d,%d,%d,%d\n",
                serverTick, scenario, boss.isFateArtActive(), boss.getFateStyle(), boss.getFateAge(),
                boss.getFateLayers(), boss.getFateBlocks(), boss.getFatePulses());
        try { Files.writeString(session.resolve("fate.csv"), row, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Appends a combat.csv row for the player and boss. It returns until the session and server
     * exist and while the player is absent.
     */
    private static void trace(String event) {
        if (session == null || server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        AscendantHerobrine boss = server.overworld().getEntity(bossId) instanceof AscendantHerobrine b ? b : null;
        Combatant pc = CombatEngine.get(player);
        // Without a boss, a fresh Combatant supplies idle move, zero ticks and default outcomes,
        // so the columns still fill.
        Combatant bc = boss == null ? new Combatant() : CombatEngine.get(boss);
        String value = String.format(java.util.Locale.ROOT,
                "%s,%.3f,%.3f,%s,%d,%d,%s,%d,%d,%s,%s,%.3f,%.3f,%.3f,%.3f,%.3f,%s,%s,%s,%d,%d,%s,%d,%d,%d", event,
                player.getHealth(), boss == null ? 0F : boss.getHealth(),
                pc.move == null ? "idle" : pc.move.id, pc.tick, pc.hitstop,
                bc.move == null ? "idle" : bc.move.id, bc.tick, bc.hitstop,
                pc.lastOutcome, bc.lastOutcome, boss == null ? -1F : player.distanceTo(boss),
                player.getX(), player.getZ(), boss == null ? 0 : boss.getX(), boss == null ? 0 : boss.getZ(),
                boss == null ? "NONE" : boss.getRiftStage(),
                boss == null ? "none" : boss.getMainHandItem().getItem(),
                boss == null ? "none" : boss.getOffhandItem().getItem(),
                boss == null ? 0 : boss.getRiftWarpCount(),
                boss == null ? 0 : boss.getRiftCatchCount(),
                boss == null ? "NONE" : boss.getBladeStormStage(),
                boss == null ? 0 : boss.getBladeStormCount(),
                boss == null ? 0 : boss.getBladeStormHitCount(),
                boss == null ? 0 : boss.getBladeStormRecallCount());
        // Footwork columns are filled only when the boss has footwork state and its current move
        // supports footwork.
        boolean feet = boss != null && bc.footwork != null && CombatFootwork.supports(bc.move);
        // Rows with footwork columns are written every tick, even when the rest of the row is unchanged.
        value += feet ? feetTrace(boss, bc, CombatEngine.poseAt(boss, bc.move, bc.tick), bc.move.sample(bc.tick),
                boss.position(), bc.facing, 1F) : ",false" + ",".repeat(FEET_COLUMNS.length - 1);
        // Only periodic "state" rows are deduplicated; named events and footwork rows are always
        // written.
        if (event.equals("state") && value.equals(previous) && !feet) return;
        previous = value;
        // Rows are stamped with the overworld game time read now, not the cached serverTick.
        try { Files.writeString(session.resolve("combat.csv"), server.overworld().getGameTime() + "," + value + "\n",
                StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Captures after each rendered frame in automated runs. While recording, unpaused and with no
     * screen open, it saves numbered video frames at about 30 per second, up to 7,200 in
     * repertoire mode and 3,000 otherwise. Otherwise it overwrites one observation shot every half
     * second.
     */
    private static void afterFrame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ENABLED || !AUTOMATED || failed || state != 3 || mc.level == null) return;
        long now = System.nanoTime();
        boolean video = recording && !mc.isPaused() && mc.screen == null
                          && frame < (REPERTOIRE ? 7_200 : 3_000);
        // 33,333,334 ns is one thirtieth of a second and 500,000,000 ns is half a second.
        // compareAndSet lets only one capture run at a time.
        if (now - lastCapture < (video ? 33_333_334L : 500_000_000L) || !CAPTURING.compareAndSet(false, true))
            return;
        captureStartedNanos = now;
        lastCapture = now;
        // The frame index and tick are copied, so the asynchronous callback records the values
        // from when the shot was requested.
        int index = frame;
        long tick = serverTick;
        try {
            CombatLab.requireCaptureFramebuffer(mc);
            if (video) clientFeetTrace(mc, index, now - recordStart, tick);
            String filename = video ? String.format(Locale.ROOT, "duel-%s-%05d.png", sessionName, index)
                    : "duel-observation.png";
            long requestedAt = System.currentTimeMillis();
            // The screenshot callback verifies the file CombatLab expects, updates the latest
            // preview, and logs the frame before releasing CAPTURING on the client thread.
            Screenshot.grab(mc.gameDirectory, filename, mc.getMainRenderTarget(), message -> {
                try {
                    Path source = game.resolve("screenshots").resolve(filename);
                    CombatLab.verifyCaptureFile(source, requestedAt);
                    // The latest.png preview is refreshed on every observation shot and on every
                    // 30th video frame, about once per second.
                    if (!video || index % 30 == 0) {
                        Files.copy(source, session.resolve("latest.png"), StandardCopyOption.REPLACE_EXISTING);
                        Files.writeString(session.resolve("latest.txt"),
                                "server_tick=" + tick + "\nwall_ms=" + System.currentTimeMillis() + "\n");
                    }
                    if (video) Files.writeString(session.resolve("frames.csv"),
                            index + "," + (now - recordStart) + "," + tick + ",screenshots/" + filename + "\n",
                            StandardOpenOption.APPEND);
                    // frame advances only after verification and only while the run hasn't failed,
                    // so the completion check counts verified frames.
                    mc.execute(() -> { if (video && !failed) frame++; CAPTURING.set(false); });
                } catch (Exception error) {
                    mc.execute(() -> { CAPTURING.set(false); fail(error); });
                }
            });
        } catch (Exception error) {
            // A synchronous error means no callback will run, so the flag is released here.
            CAPTURING.set(false);
            fail(error);
        }
    }

    /**
     * Logs the boss's footwork as rendered on the client for one video frame. It skips frames
     * where the last shown pose is more than 0.05 ticks from this render time. Example: tickCount
     * 200 with partial 0.4 is 200.4, so a pose shown at 200.38 qualifies.
     */
    private static void clientFeetTrace(Minecraft mc, int frameIndex, long nanos, long tick) {
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        Combatant c = CombatEngine.peek(boss);
        if (c == null || c.footwork == null || !CombatFootwork.supports(c.move)
                || c.lastShown == null || c.footworkSource == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        if (Math.abs(c.lastShownAt - (boss.tickCount + partial)) > 0.05F) return;
        float yaw = CombatFootwork.renderFacing(boss, partial);
        String value = frameIndex + "," + nanos + "," + tick + "," + boss.tickCount + "," + partial
                + "," + c.move.id + "," + c.tick + "," + c.hitstop
                + feetTrace(boss, c, c.lastShown, c.footworkSource, CombatFootwork.renderOrigin(boss, partial),
                    yaw, partial) + "\n";
        try { Files.writeString(session.resolve("feet-client.csv"), value, StandardOpenOption.APPEND); }
        catch (Exception error) { fail(error); }
    }

    /**
     * Builds the 29 footwork columns for one pose. It compares the posed skeleton and blade frame
     * against the source pose, and measures how far joints 11 and 14, offset into world space, sit
     * from the engine's right and left foot contacts.
     */
    private static String feetTrace(AscendantHerobrine boss, Combatant c, Pose actual, Pose source,
                                    Vec3 origin, float yaw, float partial) {
        CombatFootwork.State s = c.footwork;
        float reach = CombatEngine.reach(boss, c.move);
        Vector3f[] measured = Rig.skeleton(actual, Rig.HEROBRINE, yaw, reach);
        Vector3f[] baseline = Rig.skeleton(source, Rig.HEROBRINE, yaw, reach);
        Vec3 right = origin.add(measured[11].x, measured[11].y, measured[11].z);
        Vec3 left  = origin.add(measured[14].x, measured[14].y, measured[14].z);
        CombatFootwork.Contacts feet = CombatFootwork.contacts(boss, c, partial);
        Vec3 rightAnchor = feet.right();
        Vec3 leftAnchor = feet.left();
        float upper = 0F;
        // Upper-body error is the largest displacement over joints 0 to 8 between the posed and
        // source skeletons.
        for (int joint = 0; joint <= 8; joint++)
            upper = Math.max(upper, measured[joint].distance(baseline[joint]));
        Rig.BladeFrame blade = Rig.bladeFrame(actual, Rig.HEROBRINE, true, yaw, reach);
        Rig.BladeFrame original = Rig.bladeFrame(source, Rig.HEROBRINE, true, yaw, reach);
        // Value order here must match FEET_COLUMNS: active flag, support, releases, stamp, origin
        // y, facing, then the anchor and rig points, errors, render clock, origin x and z, and
        // supportAt.
        StringBuilder value = new StringBuilder(",true,")
                .append(feet.support()).append(',').append(s.releases)
                .append(',').append(s.stamp).append(',')
                .append(origin.y).append(',').append(yaw);
        appendPoint(value, rightAnchor); appendPoint(value, leftAnchor);
        appendPoint(value, right); appendPoint(value, left);
        return value.append(',').append(right.distanceTo(rightAnchor))
                .append(',').append(left.distanceTo(leftAnchor))
                .append(',').append(upper)
                .append(',').append(blade.root().distance(original.root()))
                .append(',').append(blade.tip().distance(original.tip()))
                .append(',').append(blade.edge().distance(original.edge()))
                .append(',').append(blade.normal().distance(original.normal()))
                .append(',').append(CombatFootwork.renderClock(boss, c, partial))
                .append(',').append(origin.x).append(',').append(origin.z)
                .append(',').append(s.supportAt).toString();
    }

    /**
     * Appends one point as three comma-led x, y, z values.
     */
    private static void appendPoint(StringBuilder row, Vec3 point) {
        row.append(',').append(point.x).append(',').append(point.y).append(',').append(point.z);
    }

    /**
     * Sets failed first, so tick, the server tracer and the frame hook stop at once. For automated
     * runs it replaces any completion file with automatic.failed.txt, ignoring write errors. It
     * then releases the bot's keys and, with the exit property set, stops the client on the client
     * thread.
     */
    private static void fail(Exception error) {
        failed = true;
        recording = false;
        LOG.error("HEROBRINE_DUEL_PLAYTEST_FAILED", error);
        if (AUTOMATED) try {
            if (session != null) {
                Files.deleteIfExists(session.resolve("automatic.complete.json"));
                Files.writeString(session.resolve("automatic.failed.txt"), error + "\n");
            }
        } catch (Exception ignored) {}
        if (AUTOMATED) Minecraft.getInstance().execute(() -> {
            releaseBotKeys(Minecraft.getInstance());
            if (EXIT) Minecraft.getInstance().stop();
        });
    }
}
