/*
 * Drives a client-side capture fixture that opens its own flat world, spawns a Herobrine mannequin
 * with no AI, poses it and the player, and writes checked PNG screenshots plus CSV audits.
 * register builds the SHOTS and REELS plans from the mode property and hooks four event listeners.
 * tick then walks a state machine: 0 title screen, 1 entering the world, 2 server setup, 3 stills,
 * 4 finished, 5 reels, 6 showcase. The render listeners pin the scene before each frame and
 * capture after it. Server work is handed over with server.execute and reports back through
 * volatile fields such as bossId, serverPrepared and serverPhaseConfirmed, while every error goes
 * through fail, which halts the run and writes a failure marker.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineBattouMoves;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.core.client.JointedHumanoidModel;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Dev-only client fixture for visual capture. It is enabled only by
 * {@code -Dherobrine.combatlab=true}; the mannequin it spawns has no AI and
 * no challenger is spawned.
 */
final class CombatLab {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Save folder name under saves. openOwnWorld reuses a folder of this name only when the owner
     * marker beside it holds OWNER_TEXT.
     */
    private static final String WORLD = "HerobrineAscendant-CombatLab-v1";
    /**
     * Exact text written to the .herobrine-combatlab-owner file and compared with it. Any
     * difference, even in whitespace, makes an existing lab world count as someone else's.
     */
    private static final String OWNER_TEXT = "herobrine-ascendant combat lab v1\n";

    /**
     * Read once when the class loads. Each entry point checks it, so without the flag register
     * returns at once and no listener is ever added.
     */
    private static final boolean ENABLED = Boolean.getBoolean("herobrine.combatlab");

    /**
     * One still: which entity acts (the player when onPlayer, else the mannequin), the move id and
     * tick to freeze at, the camera and player angles, the boss phase, and the field of view. An
     * empty move id means idle.
     */
    private record Shot(String name, boolean onPlayer, String move, int tick,
            float bossYaw, CameraType camera, float playerYaw, float playerPitch,
            boolean phaseTwo, int fov) {
        /**
         * Shorthand that fills fov with 70 degrees.
         */
        Shot(String name, boolean onPlayer, String move, int tick, float bossYaw,
                CameraType camera, float playerYaw, float playerPitch, boolean phaseTwo) {
            this(name, onPlayer, move, tick, bossYaw, camera, playerYaw, playerPitch, phaseTwo, 70);
        }
    }

    /**
     * Ordered still plan walked by index in advance. Most modes clear it first and then add their
     * own shots.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * Extra data for grip-mode shots, keyed by shot name: the hand that holds the item, the item
     * itself, and which of three 45-degree camera steps to use.
     */
    private record GripShot(boolean right, Item item, int angle) {}

    /**
     * Camera placement computed by anchorGrip for the current grip shot. renderedShotReady
     * compares the live camera against it before it allows a capture.
     */
    private record GripCamera(Vec3 eye, float yaw, float pitch) {}

    /**
     * Filled only by gripViews. Shot names must be unique in grip mode, because a later put with
     * the same name replaces the earlier entry.
     */
    private static final Map<String, GripShot> GRIP_SHOTS = new HashMap<>();
    private static GripCamera gripCamera;

    /**
     * One animated sequence. Its moves play back to back on the chosen actor while each rendered
     * frame is captured. When firstLinkTick is zero or more, the second move may start once the
     * first reaches that tick, even if the first is not yet cancellable.
     */
    private record Reel(String name, boolean onPlayer, List<String> moves,
        float bossYaw, CameraType camera, float playerYaw, float playerPitch, boolean phaseTwo,
        int firstLinkTick) {
        /**
         * Shorthand with firstLinkTick set to -1, which turns the early link off.
         */
        Reel(String name, boolean onPlayer, List<String> moves, float bossYaw,
                CameraType camera, float playerYaw, float playerPitch, boolean phaseTwo) {
            this(name, onPlayer, moves, bossYaw, camera, playerYaw, playerPitch, phaseTwo, -1);
        }
    }

    /**
     * Reels run after all stills, in list order, one at a time.
     */
    private static final List<Reel> REELS = new ArrayList<>();
    /**
     * Picks which plan register builds. Any value not matched below keeps the default plan: the
     * fixed side, front, close-up and player shots plus five reels.
     */
    private static final String MODE = System.getProperty("herobrine.combatlab.mode", "all");
    /**
     * When set, configure drops particles to minimal. The value is also reported in the completion
     * JSON.
     */
    private static final boolean CLEAN_POSE = Boolean.getBoolean("herobrine.combatlab.clean");
    /** dusk = blackstone courtyard floor at dusk; anything else = plain checkered stone. */
    static final String SCENE = System.getProperty("herobrine.combatlab.scene", "plain");

    /**
     * Floor block for world column (x, z) at y 64. prepare lays it, and fixtureStateReady compares
     * the block at 0,64,0 with arenaFloor(0, 0), so both must keep using this one function.
     */
    static BlockState arenaFloor(int x, int z) {
        // Plain scene is a checkerboard. Because + binds tighter than &, this tests the parity of
        // x+z: (0,0) gives smooth stone and (1,0) gives stone, and negative sums work the same way
        // in two's complement.
        if (!SCENE.equals("dusk")) {
            return (x + z & 1) == 0 ? Blocks.SMOOTH_STONE.defaultBlockState()
                    : Blocks.STONE.defaultBlockState();
        }
        // hashed pattern of black tiles with occasional cracked and crying-obsidian blocks
        int h = (x * 73856093) ^ (z * 19349663);
        // Folds the high bits down and keeps five bits, so h lies in 0..31. Of those 32 values, 0
        // picks crying obsidian, 1 to 3 cracked bricks, 4 to 13 bricks, and 14 to 31 plain
        // polished blackstone.
        h = (h ^ (h >>> 13)) & 0x1F;
        if (h == 0) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
        if (h < 4) return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if (h < 14) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    }
    /**
     * Prefix for capture names and output files. Any character other than a letter, digit,
     * underscore or hyphen becomes an underscore, so a value such as a/b turns into a_b. The
     * default depends on whether MODE is guards.
     */
    private static final String CAPTURE_PREFIX = System.getProperty(
            "herobrine.combatlab.prefix", MODE.equals("guards") ? "061-guard-new" : "061-pose-reset")
            .replaceAll("[^A-Za-z0-9_-]", "_");
    /**
     * Server tick rate used while reels play, clamped to 1..20. A property of 0 gives 1, 50 gives
     * 20, and the default is 5.
     */
    private static final int REEL_TICK_RATE = Math.max(1,
            Math.min(20, Integer.getInteger("herobrine.combatlab.tps", 5)));

    /**
     * Reel cursor state. reelIndex is the current reel (-1 before the first), reelTicks counts
     * client ticks since setup, reelCursor is the move now playing, reelTail counts ticks after
     * the last move, and reelFrame is the next file number.
     */
    private static int reelIndex = -1, reelTicks, reelCursor, reelTail, reelFrame;
    private static boolean reelRunning;
    /**
     * Per-reel CSV of frame number and System.nanoTime at capture. It is reset when each reel is
     * set up and written by writeReelTimes.
     */
    private static final StringBuilder REEL_TIMES = new StringBuilder();
    /**
     * Per-reel rig trace, filled only when rigTraceEnabled, with one row of joint positions and
     * blade data per traced frame.
     */
    private static final StringBuilder REEL_RIG = new StringBuilder();
    /**
     * Whole-run CSV of how the baked item mesh lines up with Rig's blade frame, per capture, item
     * and hand. complete writes it only when rig tracing is on.
     */
    private static final StringBuilder NATIVE_MESH_AUDIT = new StringBuilder(
        "capture,move,tick,item,hand,root_error,tip_error,edge_abs_dot,face_abs_dot,broad_face_quads,mesh_z_min,mesh_z_max\n");
    /**
     * Whole-run CSV comparing the model parts' hand and foot matrices with Rig's, plus sole
     * corners, trunk points and some pose angles. It has one row per capture, item and hand.
     */
    private static final StringBuilder NATIVE_ARTICULATION_AUDIT = new StringBuilder(
            "capture,move,tick,item,side,hand_frame_error,foot_corner_error,"
            + "grip_relative_matrix_error,sole_min_y,sole_max_y,sole_normal_up,"
            + "sole_center_x,sole_center_y,sole_center_z,"
            + "heel_outer_x,heel_outer_y,heel_outer_z,"
            + "heel_inner_x,heel_inner_y,heel_inner_z,"
            + "toe_inner_x,toe_inner_y,toe_inner_z,"
            + "toe_outer_x,toe_outer_y,toe_outer_z,"
            + "pelvis_x,pelvis_y,pelvis_z,trunk_proxy_x,trunk_proxy_y,trunk_proxy_z,"
            + "hip_yaw,torso_yaw,shoulder_yaw,elbow,wrist_flex,blade_roll\n");
    /**
     * First hand-relative item matrix seen for each item and hand key. Later captures are compared
     * with it to show how far the grip drifts across poses.
     */
    private static final Map<String, Matrix4f> INITIAL_GRIPS = new HashMap<>();
    /**
     * Filled once per run by nativeSlimSkinAudit from a freshly baked slim player model, not from
     * the mannequin's own model.
     */
    private static final StringBuilder NATIVE_SLIM_SKIN_AUDIT = new StringBuilder(
            "fixture,pose,item,hand,skin_frame_error,foot_frame_error,"
            + "item_root_error,item_tip_error,grip_relative_matrix_error,"
            + "glove_frame_error,shoe_frame_error\n");
    /**
     * Makes the slim skin audit run only on the first mesh audit of the run.
     */
    private static boolean slimSkinAudited;
    /**
     * Blade centre, hand and time from the previous traced reel frame, used to derive blade speed.
     * They are reset for each reel, and the centre is also dropped when the traced hand changes.
     */
    private static Vector3f previousBladeCenter;
    private static boolean previousBladeRight = true;
    private static long previousBladeNanos;

    /**
     * Still-shot and state-machine counters. index points into SHOTS (-1 before the first), frames
     * is the settle count, state is the tick phase, waitTicks is the per-phase timeout, exitTicks
     * is the delay before stopping, and readyRenderFrames counts consecutive frames that passed
     * every check.
     */
    private static int index = -1, frames, state, waitTicks, exitTicks, readyRenderFrames;
    /**
     * Written on the server thread in prepare and read by the client, hence volatile. It stays -1
     * until the mannequin is spawned.
     */
    private static volatile int bossId = -1;
    private static volatile boolean serverPrepared, failed;
    /**
     * Phase the client last asked for. serverPhaseConfirmed is the phase the server task read back
     * from the mannequin, and fixtureStateReady waits until both match the phase wanted.
     */
    private static volatile int phaseApplied = 1;
    private static volatile int serverPhaseConfirmed = 1;
    /**
     * registered blocks a second registration. pendingCapture is set by beforeFrame and cleared by
     * the capture callback. captureWindowRequested records that the window resize was already
     * asked for.
     */
    private static boolean registered, pendingCapture, captureWindowRequested;
    /**
     * Maps each screenshot name to the System.nanoTime of its request. Insertion order is kept, so
     * the first entry is always the oldest pending one.
     */
    private static final Map<String, Long> PENDING_IMAGES = new LinkedHashMap<>();
    /**
     * captureWindowWait counts checks since the resize request, and captureWindowStable counts
     * consecutive good checks. captureWidth and captureHeight hold the framebuffer size that every
     * later check and PNG must match.
     */
    private static int captureWindowWait, captureWindowStable, captureWidth, captureHeight;
    /**
     * Counts screenshots whose file passed verifyCaptureFile. complete refuses to finish while it
     * is zero.
     */
    private static int verifiedImages;
    private static Path gamePath, worldPath;
    private static IntegratedServer server;

    /**
     * User options captured once by configure and written back by restoreOptions. optionsSaved
     * stops a second configure from overwriting the originals with lab values.
     */
    private static boolean optionsSaved, savedPause, savedHideGui, savedVsync;
    private static int savedFps, savedRender;
    private static double savedMusic, savedGamma, savedFov, savedFovEffect;
    private static boolean savedBob;

    private CombatLab() {
    }

    static boolean enabled() {
        return ENABLED;
    }

    /** Restores a 1280x720 window and waits until its framebuffer holds steady for three checks. */
    static boolean prepareCaptureWindow(Minecraft mc) throws IOException {
        // Once three consecutive checks have passed, later calls only confirm that the size still
        // holds, and they throw if it has changed.
        if (captureWindowStable >= 3) {
            requireCaptureFramebuffer(mc);
            return true;
        }
        Window window = mc.getWindow();
        long handle = window.getWindow();
        // The first call only asks GLFW and the game window for 1280x720 and then returns false,
        // giving the window at least one tick to apply it.
        if (!captureWindowRequested) {
            captureWindowRequested = true;
            GLFW.glfwRestoreWindow(handle);
            window.setWindowed(1280, 720);
            GLFW.glfwSetWindowSize(handle, 1280, 720);
            return false;
        }
        // Counts every call after the request until the window is stable. Called once per tick,
        // the 201st unstable call throws, which is the 200-tick limit.
        if (++captureWindowWait > 200) {
            throw new IOException("Capture window did not restore to a valid 1280x720 window "
                    + "within 200 ticks: " + captureDimensions(mc));
        }
        int[] width = new int[1];
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(handle, width, height);
        RenderTarget target = mc.getMainRenderTarget();
        // Ready needs a window that is not minimized, a 1280x720 logical size, a framebuffer of at
        // least 640x360, and a main render target the same size as that framebuffer. A framebuffer
        // larger than 1280x720 still passes as long as the target matches it.
        boolean ready = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_FALSE
                && window.getScreenWidth() == 1280 && window.getScreenHeight() == 720
                && width[0] >= 640 && height[0] >= 360
                && target.width == width[0] && target.height == height[0];
        // Any failed check restarts the stability count, so the three good checks must come back
        // to back.
        if (!ready) {
            captureWindowStable = 0;
            return false;
        }
        // The framebuffer size, not the logical window size, becomes the expected size for every
        // later check and every PNG.
        captureWidth = width[0];
        captureHeight = height[0];
        // Returns true on the third consecutive ready call.
        return ++captureWindowStable >= 3;
    }

    /** Throws if the window or framebuffer no longer matches the validated capture size. */
    static void requireCaptureFramebuffer(Minecraft mc) throws IOException {
        int[] width = new int[1];
        int[] height = new int[1];
        long handle = mc.getWindow().getWindow();
        GLFW.glfwGetFramebufferSize(handle, width, height);
        RenderTarget target = mc.getMainRenderTarget();
        // A captureWidth below 640 also covers the case where prepareCaptureWindow never recorded
        // a size, since the fields start at zero.
        if (captureWidth < 640 || captureHeight < 360
                || GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != GLFW.GLFW_FALSE
                || width[0] != captureWidth || height[0] != captureHeight
                || target.width != captureWidth || target.height != captureHeight) {
            throw new IOException("Capture aborted: minimized/resized/invalid framebuffer; expected "
                    + captureWidth + "x" + captureHeight + ", " + captureDimensions(mc));
        }
    }

    /**
     * Builds the diagnostic text used in error messages: the GLFW framebuffer, render target and
     * logical window sizes.
     */
    private static String captureDimensions(Minecraft mc) {
        int[] width = new int[1];
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(mc.getWindow().getWindow(), width, height);
        RenderTarget target = mc.getMainRenderTarget();
        return "native=" + width[0] + "x" + height[0] + ", target=" + target.width + "x"
                + target.height + ", window=" + mc.getWindow().getScreenWidth() + "x"
                + mc.getWindow().getScreenHeight();
    }

    static void verifyCaptureFile(Path file, long requestedAt) throws IOException {
        // The file must exist and be modified no earlier than one second before the request. This
        // rejects a same-named file left over from an earlier run.
        if (!Files.isRegularFile(file)
                || Files.getLastModifiedTime(file).toMillis() < requestedAt - 1_000L) {
            throw new IOException("Capture output missing or stale: " + file);
        }
        try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
            // Reads a fixed eight-byte signature, a first chunk length of 13 and the fixed chunk
            // type the message calls IHDR. In the PNG layout the next two ints are the image width
            // and height.
            if (input.readLong() != -8552249625308161526L
                    || input.readInt() != 13
                    || input.readInt() != 0x49484452) {
                throw new IOException("Capture output has no valid PNG IHDR: " + file);
            }
            int width = input.readInt();
            int height = input.readInt();
            // The image must match the framebuffer size recorded by prepareCaptureWindow exactly.
            // Being at least 640x360 is not enough.
            if (width < 640 || height < 360 || width != captureWidth || height != captureHeight) {
                throw new IOException("Capture output rejected: " + width + "x" + height
                        + "; expected " + captureWidth + "x" + captureHeight + ": " + file);
            }
        }
    }

    static void register() {
        // Must run before tick does anything, since tick returns early until registered is true. A
        // second call is ignored.
        if (!ENABLED || registered) return;
        registered = true;
        // Default plan: side views at boss yaw -90, each with the move name and the tick to freeze
        // at. The last argument picks phase two.
        side("01-side-idle-p1", "", 0, false);
        side("02-side-sword1-load", "sword_1", 3, true);
        side("03-side-sword1-contact", "sword_1", 6, true);
        side("04-side-sword1-finish", "sword_1", 8, true);
        side("05-side-sword2-contact", "sword_2", 6, true);
        side("06-side-sword3-load", "sword_3", 5, true);
        side("07-side-sword3-contact", "sword_3", 8, true);
        side("08-side-thrust", "hb_thrust", 8, true);
        side("09-side-jab", "fist_jab", 3, false);
        side("10-side-cross", "fist_cross", 4, false);
        side("11-side-kick", "hb_kick", 5, false);
        side("12-side-sweep", "hb_sweep", 8, false);
        side("13-side-pick-overhead", "hb_overhead", 12, false);
        side("14-side-deflected", "react_deflected", 4, true);
        side("15-side-step-back", "step_b", 3, true);

        front("16-front-sword1-contact", "sword_1", 6);
        // close-up side shots at a narrow field of view
        for (String[] close : new String[][]{
            {"sword_1", "3"}, {"sword_1", "6"}, {"sword_1", "8"},
            {"sword_2", "6"}, {"sword_3", "5"}, {"sword_3", "8"},
            {"hb_thrust", "8"}, {"hb_pick_hook", "8"}}) {
            // Names carry the move and tick, for example 30-close-sword_1-t3. Each close-up is
            // taken at 30 degrees, and all use phase two except hb_pick_hook.
            SHOTS.add(new Shot("30-close-" + close[0] + "-t" + close[1], false,
                close[0], Integer.parseInt(close[1]), -90F,
                CameraType.FIRST_PERSON, 180F, 9F, !close[0].startsWith("hb_pick"), 30));
        }
        front("17-front-sword2-contact", "sword_2", 6);
        front("18-front-sword3-contact", "sword_3", 8);

        // Player-acted shots: onPlayer makes the player play the move while the mannequin is held
        // idle. renderedShotReady expects a third-person front camera at the player yaw plus 180.
        SHOTS.add(new Shot("19-player3p-idle", true, "", 0, 0F,
                CameraType.THIRD_PERSON_FRONT, 90F, 10F, true));
        SHOTS.add(new Shot("20-player3p-sword1-contact", true, "sword_1", 6, 0F,
                CameraType.THIRD_PERSON_FRONT, 90F, 10F, true));
        SHOTS.add(new Shot("21-player3p-kick", true, "fist_kick", 5, 0F,
                CameraType.THIRD_PERSON_FRONT, 90F, 10F, true));
        SHOTS.add(new Shot("22-player3p-back-sword3", true, "sword_3", 8, 0F,
                CameraType.THIRD_PERSON_BACK, 180F, 10F, true));
        /*third-person front views of later sword beats*/
        SHOTS.add(new Shot("22b-player3p-front-sword2", true, "sword_2", 6, 0F,
            CameraType.THIRD_PERSON_FRONT, 90F, 10F, true));
        SHOTS.add(new Shot("22c-player3p-front-sword3-load", true, "sword_3", 6, 0F,
            CameraType.THIRD_PERSON_FRONT, 90F, 10F, true));
        SHOTS.add(new Shot("23-fp-sword1-load", true, "sword_1", 3, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("24-fp-sword1-contact", true, "sword_1", 6, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("25-fp-sword1-finish", true, "sword_1", 8, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("26-fp-sword2-contact", true, "sword_2", 6, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("27-fp-sword3-load", true, "sword_3", 5, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("28-fp-sword3-contact", true, "sword_3", 8, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        /*first-person frames: sword poses at t5 and a jab at t3*/
        SHOTS.add(new Shot("28b-fp-sword1-t5", true, "sword_1", 5, 0F,
            CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("28c-fp-sword2-t5", true, "sword_2", 5, 0F,
            CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("28d-fp-jab", true, "fist_jab", 3, 0F,
            CameraType.FIRST_PERSON, 180F, 8F, true));
        SHOTS.add(new Shot("29-fp-idle-vanilla", true, "", 0, 0F,
                CameraType.FIRST_PERSON, 180F, 8F, true));
        // Boss reels use the first-person camera from the player's spot, at player yaw 180 and
        // pitch 6.
        reel("reel-boss-sword-string", false, List.of("hb_cut_1", "hb_cut_2", "hb_cut_3"),
                -90F, true);
        reel("reel-boss-brawl-string", false,
                List.of("hb_jab", "hb_pick_hook", "hb_kick", "hb_overhead"), -90F, false);
        reel("reel-player-sword-chain", false, List.of("sword_1", "sword_2", "sword_3"),
                -90F, true);
        /*the boss sword string seen from the front*/
        reel("reel-boss-sword-front", false,
            List.of("hb_cut_1", "hb_cut_2", "hb_cut_3"), 0F, true);
        // The only reel acted by the player, seen in first person.
        REELS.add(new Reel("reel-fp-sword-chain", true, List.of("sword_1", "sword_2", "sword_3"),
                0F, CameraType.FIRST_PERSON, 180F, 8F, true));
        // reels mode keeps only the reels and stills mode keeps only the stills. The modes below
        // replace both lists outright.
        if (MODE.equals("reels")) SHOTS.clear();
        if (MODE.equals("stills")) REELS.clear();
        if (MODE.equals("dance")) {
            SHOTS.clear();
            REELS.clear();
            List<String> dance = List.of(
                    "hb_dance_open", "hb_dance_rise", "hb_dance_cross", "hb_dance_finish");
            reel("060-reel-dance-front", false, dance, 0F, true);
            reel("060-reel-dance-three-quarter", false, dance, -45F, true);
            reel("060-reel-dance-side", false, dance, -90F, true);
        }
        // guards, pose-reset and research share idle views in both phases. pose-reset and research
        // add cut inspect frames and reels from three angles.
        if (MODE.equals("guards") || MODE.equals("pose-reset") || MODE.equals("research")) {
            SHOTS.clear();
            REELS.clear();
            neutralViews();
            if (MODE.equals("pose-reset") || MODE.equals("research")) {
                Move cut = HerobrineMoves.CUT_1;
                // Frames of the same cut at tick 3, at its hitFrom and at its cancelFrom, each
                // from three angles.
                cutViews("cut1-load", cut.id, 3);
                cutViews("cut1-contact", cut.id, cut.hitFrom);
                cutViews("cut1-end", cut.id, cut.cancelFrom);
                List<String> standard = List.of("hb_cut_1", "hb_cut_2", "hb_cut_3");
                List<String> dance = List.of("hb_dance_open", "hb_dance_rise", "hb_dance_cross",
                        "hb_dance_finish");
                // Angle steps 0, 1 and 2 map to boss yaw 0, -45 and -90 and to the names front,
                // three-quarter and side.
                for (int angle = 0; angle < 3; angle++) {
                    String view = viewName(angle);
                    reel(CAPTURE_PREFIX + "-reel-standard-" + view, false, standard,
                            -45F * angle, true);
                    reel(CAPTURE_PREFIX + "-reel-dance-" + view, false, dance,
                            -45F * angle, true);
                }
                if (MODE.equals("research")) {
                    for (String move : List.of("hb_catch", "hb_pearl_cast", "hb_pearl_recover")) {
                        Move action = Moves.byId(move);
                        // Missing research moves are skipped here, whereas the rift and homage
                        // modes throw for a missing move.
                        if (action == null) continue;
                        cutViews(move + "-start", move, 0);
                        // Release frame at tick 10, or at the move's end when it is shorter. A
                        // move of length 7 gives tick 7.
                        cutViews(move + "-release", move, Math.min(10, action.length));
                        cutViews(move + "-end", move, action.length);
                        for (int angle = 0; angle < 3; angle++) {
                            reel(CAPTURE_PREFIX + "-reel-" + move + "-" + viewName(angle),
                                    false, List.of(move), -45F * angle, true);
                        }
                    }
                }
            }
        }
        if (MODE.equals("rift")) {
            SHOTS.clear();
            REELS.clear();
            String[] moves = {
                "hb_rift_heavy_1", "hb_rift_heavy_2", "hb_rift_throw", "hb_rift_draw",
                "hb_rift_mark", "hb_rift_catch", "hb_rift_iai", "hb_rift_recover"};
            for (String id : moves) {
                Move move = Moves.byId(id);
                // A missing rift move throws during registration, before any world is opened.
                if (move == null) throw new IllegalStateException("Missing rift move " + id);
                // Load frame at tick 3, or at the move length if that is shorter.
                cutViews(id + "-load", id, Math.min(3, move.length));
                // Contact frame at hitFrom when it is zero or more. When hitFrom is negative, tick
                // 4 is used, capped at the move length.
                cutViews(id + "-contact", id, move.hitFrom >= 0 ? move.hitFrom : Math.min(4, move.length));
            }
            for (int angle = 0; angle < 3; angle++) {
                // All eight rift moves play as one reel per angle.
                reel(CAPTURE_PREFIX + "-reel-rift-" + viewName(angle),
                    false, List.of(moves), -45F * angle, true);
            }
        }
        if (MODE.equals("homage")) {
            SHOTS.clear();
            REELS.clear();
            List<List<String>> phrases = List.of(
                    List.of("hb_anime_iai_load", "hb_anime_iai_pass",
                            "hb_anime_iai_return", "hb_anime_iai_recover"),
                    List.of("hb_anime_water_coil", "hb_anime_water_flow", "hb_anime_water_settle"),
                    List.of("hb_three_windmill", "hb_three_cross_right",
                            "hb_three_cross_left", "hb_three_finish"));
            String[] names = {"iai", "water", "three"};
            for (int phrase = 0; phrase < phrases.size(); phrase++) {
                for (String id : phrases.get(phrase)) {
                    Move move = Moves.byId(id);
                    if (move == null) throw new IllegalStateException("Missing homage move " + id);
                    cutViews(id + "-load", id, Math.min(3, move.length));
                    // Contact frame at hitFrom, or at cancelFrom when hitFrom is negative.
                    cutViews(id + "-contact", id,
                            move.hitFrom >= 0 ? move.hitFrom : move.cancelFrom);
                }
                for (int angle = 0; angle < 3; angle++) {
                    reel(CAPTURE_PREFIX + "-reel-" + names[phrase] + "-" + viewName(angle),
                            false, phrases.get(phrase), -45F * angle, true);
                }
            }
            // Field pickup frames at tick 5 and tick 8. From tick 8 on, fixtureEquipment puts the
            // sword in the mannequin's hand.
            cutViews("hb_anime_field_pickup-reach", "hb_anime_field_pickup", 5);
            cutViews("hb_anime_field_pickup-grip", "hb_anime_field_pickup", 8);
        }
        // These modes build their own plans, and each of their methods clears SHOTS and REELS
        // first.
        if (MODE.equals("correction")) correctionViews();
        if (MODE.equals("edge-scene")) edgeSceneViews();
        if (MODE.equals("long-battou")) longBattouViews();
        if (MODE.equals("kimetsu-ten")) kimetsuTenViews();
        if (MODE.equals("arts")) artViews();
        if (MODE.equals("grip")) gripViews();
        if (MODE.equals("showcase")) {
            SHOTS.clear();
            REELS.clear();
            // Showcase takes no stills or reels here. ArtShowcase plans its own frames and takes
            // over in state 6.
            ArtShowcase.plan(CAPTURE_PREFIX);
        }

        // beforeFrame pins the scene before rendering and afterFrame captures after it.
        // hideFixtureHands runs at highest priority to cancel hand rendering, and afterCombatTick
        // uses low priority so it runs after normal-priority listeners of the same event.
        NeoForge.EVENT_BUS.addListener(CombatLab::beforeFrame);
        NeoForge.EVENT_BUS.addListener(CombatLab::afterFrame);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, CombatLab::hideFixtureHands);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, CombatLab::afterCombatTick);
        LOGGER.info("HEROBRINE_COMBATLAB_ENABLED: {} shots", SHOTS.size());
        LOGGER.info("HEROBRINE_COMBATLAB_FIXTURE: mode={}, reels={}, AI disabled, {} TPS, "
                + "client-driven animation; not live combat",
                MODE, REELS.size(), REEL_TICK_RATE);
    }

    /** Three-quarter and side reels plus inspect frames for the phrases under review. */
    private static void correctionViews() {
        SHOTS.clear();
        REELS.clear();
        List<List<String>> phrases = List.of(
                List.of("hb_cut_1", "hb_cut_2", "hb_cut_3"),
                List.of("hb_s_guard", "hb_s_counter"),
                List.of("hb_dance_open", "hb_dance_rise",
                        "hb_dance_cross", "hb_dance_finish"),
                List.of("hb_anime_iai_load", "hb_anime_iai_pass",
                        "hb_anime_iai_return", "hb_anime_iai_recover"));
        String[] names = {"standard", "parry-counter", "dance", "iai"};
        // Only angle steps 1 and 2 are used: three-quarter and side.
        for (int angle = 1; angle <= 2; angle++) {
            String view = viewName(angle);
            for (int phrase = 0; phrase < phrases.size(); phrase++) {
                for (String id : phrases.get(phrase)) {
                    if (Moves.byId(id) == null) {
                        throw new IllegalStateException("Missing correction move " + id);
                    }
                }
                // The parry-counter phrase (index 1) gets firstLinkTick 13, so the counter starts
                // once the guard reaches tick 13 instead of waiting until the guard is
                // cancellable.
                REELS.add(new Reel(CAPTURE_PREFIX + "-reel-" + names[phrase] + "-" + view,
                    false, phrases.get(phrase), -45F * angle,
                    CameraType.FIRST_PERSON, 180F, 6F, true,
                    phrase == 1 ? 13 : -1));
            }
            /*Inspect frames at the contact tick, or at tick 13 for the guard.*/
            for (String id : List.of("hb_cut_1", "hb_s_guard", "hb_s_counter",
                    "hb_anime_iai_load", "hb_anime_iai_pass", "hb_anime_iai_return")) {
                // byId does not return null here, because every id in this list appears in the
                // phrases checked above.
                Move move = Moves.byId(id);
                int tick = id.equals("hb_s_guard") ? 13
                        : move.hitFrom >= 0 ? move.hitFrom : move.cancelFrom;
                SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + id + "-inspect-" + view, false,
                        id, tick, -45F * angle, CameraType.FIRST_PERSON,
                        180F, 6F, true, 70));
            }
        }
    }

    /*Modes that pin the player and the mannequin to one fixed position.*/
    private static boolean isolatedPoseView() {
        // The same list drives anchorIsolatedView, fixtureEquipment, riftReserveVisible,
        // hideFixtureHands and the prefix-named completion file.
        return MODE.equals("homage") || MODE.equals("correction")
                || MODE.equals("edge-scene") || MODE.equals("long-battou")
                || MODE.equals("kimetsu-ten") || MODE.equals("grip")
                || MODE.equals("arts");
    }

    /**
     * Battou reels and inspect frames from all three angles. The standard-cut reels and edge
     * frames skip the front angle, and the quick and three-blade reels are taken only at
     * three-quarter.
     */
    private static void edgeSceneViews() {
        SHOTS.clear();
        REELS.clear();
        List<String> battou = HerobrineBattouMoves.ids();
        List<String> standard = List.of("hb_cut_1", "hb_cut_2", "hb_cut_3");
        // Every battou id is checked once before any plan is built, so a missing move fails at
        // registration rather than partway through the run.
        for (String id : battou) {
            if (Moves.byId(id) == null) {
                throw new IllegalStateException("Missing battou scene move " + id);
            }
        }
        for (int angle = 0; angle < 3; angle++) {
            String view = viewName(angle);
            reel(CAPTURE_PREFIX + "-reel-battou-" + view, false,
                    battou, -45F * angle, true);
            if (angle > 0) {
                reel(CAPTURE_PREFIX + "-reel-standard-edge-" + view, false,
                    standard, -45F * angle, true);
            }
            if (angle == 1) {
                reel(CAPTURE_PREFIX + "-reel-quick-edge-three-quarter", false,
                    List.of("hb_cut_q"), -45F, true);
                reel(CAPTURE_PREFIX + "-reel-three-edge-three-quarter", false,
                    List.of("hb_three_windmill", "hb_three_cross_right",
                            "hb_three_cross_left", "hb_three_finish"), -45F, true);
            }
            for (String id : battou) {
                Move move = Moves.byId(id);
                // Inspect frames use hitFrom, or cancelFrom when hitFrom is negative.
                int tick = move.hitFrom >= 0 ? move.hitFrom : move.cancelFrom;
                SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + id + "-inspect-" + view,
                        false, id, tick, -45F * angle, CameraType.FIRST_PERSON,
                        180F, 6F, true, 70));
            }
            if (angle > 0) {
                for (String id : standard) {
                    Move move = Moves.byId(id);
                    SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + id + "-edge-" + view,
                            false, id, move.hitFrom, -45F * angle,
                            CameraType.FIRST_PERSON, 180F, 6F, true, 70));
                }
            }
        }
    }

    /**
     * One battou reel per angle, plus a contact still for each phrase move with a hitFrom of zero
     * or more.
     */
    private static void longBattouViews() {
        SHOTS.clear();
        REELS.clear();
        List<String> phrase = HerobrineBattouMoves.ids();
        for (int angle = 0; angle < 3; angle++) {
            String view = viewName(angle);
            reel(CAPTURE_PREFIX + "-reel-battou-" + view, false,
                    phrase, -45F * angle, true);
            for (Move move : HerobrineBattouMoves.phrase()) {
                if (move.hitFrom >= 0) {
                    SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + move.id
                                    + "-contact-" + view, false, move.id,
                            move.hitFrom, -45F * angle, CameraType.FIRST_PERSON,
                            180F, 6F, true, 70));
                }
            }
        }
    }

    /**
     * Modes that record rig CSVs and mesh audits and that clear the mannequin's move before each
     * reel. They are the isolated modes minus homage and arts.
     */
    private static boolean rigTraceEnabled() {
        return MODE.equals("correction") || MODE.equals("edge-scene")
                || MODE.equals("long-battou") || MODE.equals("kimetsu-ten")
                || MODE.equals("grip");
    }

    /** Three poses, both hands, three blades and three camera angles. */
    private static void gripViews() {
        SHOTS.clear();
        REELS.clear();
        GRIP_SHOTS.clear();
        // Takes the first move with a hit in each named phrase. orElseThrow fails registration if
        // a phrase has none.
        Move thunder = HerobrineSwordPhrases.phrase("thunderclap").stream()
                .filter(move -> move.hitFrom >= 0).findFirst().orElseThrow();
        Move calm = HerobrineSwordPhrases.phrase("dead-calm").stream()
                .filter(move -> move.hitFrom >= 0).findFirst().orElseThrow();
        String[] names = {"guard", "thunderclap-contact", "dead-calm-contact"};
        String[] moves = {"", thunder.id, calm.id};
        int[] ticks = {0, thunder.hitFrom, calm.hitFrom};
        Item[] items = {Items.DIAMOND_SWORD, Items.IRON_SWORD, Items.NETHERITE_SWORD};
        String[] itemNames = {"diamond", "iron", "netherite"};
        // 3 poses x 2 hands x 3 items x 3 angles gives 54 shots, all at 35 degrees with boss yaw
        // 0. Here the angle moves the grip camera, not the mannequin.
        for (int pose = 0; pose < names.length; pose++) {
            for (boolean right : new boolean[]{true, false}) {
                for (int item = 0; item < items.length; item++) {
                    for (int angle = 0; angle < 3; angle++) {
                        String name = CAPTURE_PREFIX + "-grip-" + names[pose]
                                + "-" + (right ? "right" : "left")
                                + "-" + itemNames[item] + "-" + viewName(angle);
                        // The guard pose uses an empty move id, which anchorGrip turns into
                        // PoseLib's sword guard.
                        SHOTS.add(new Shot(name, false, moves[pose], ticks[pose],
                                0F, CameraType.FIRST_PERSON, 180F, 0F,
                                true, 35));
                        GRIP_SHOTS.put(name, new GripShot(right, items[item], angle));
                    }
                }
            }
        }
    }

    private static void kimetsuTenViews() {
        SHOTS.clear();
        REELS.clear();
        String selection = System.getProperty("herobrine.combatlab.styles", "").trim();
        // Styles come from a comma-separated property: each entry is trimmed, blanks are dropped
        // and duplicates removed, with order kept. An empty property means every style.
        List<String> styles = selection.isEmpty()
                ? HerobrineSwordPhrases.styles()
                : Arrays.stream(selection.split(","))
                        .map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
        // A property of only commas or spaces leaves the list empty and throws.
        if (styles.isEmpty()) {
            throw new IllegalArgumentException("A Kimetsu capture must select at least one style");
        }
        for (String style : styles) {
            if (!HerobrineSwordPhrases.contains(style)) {
                throw new IllegalArgumentException("Unknown Kimetsu capture style: " + style);
            }
            List<Move> phrase = HerobrineSwordPhrases.phrase(style);
            List<String> ids = phrase.stream().map(move -> move.id).toList();
            // reduce keeps the last move with a hit, so the contact still shows the phrase's final
            // cut.
            Move contact = phrase.stream().filter(move -> move.hitFrom >= 0)
                    .reduce((first, second) -> second)
                    .orElseThrow(() -> new IllegalStateException("Missing Kimetsu cut: " + style));
            for (int angle = 1; angle <= 2; angle++) {
                String view = viewName(angle);
                reel(CAPTURE_PREFIX + "-reel-" + style + "-" + view, false,
                        ids, -45F * angle, true);
                SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + style
                        + "-contact-" + view, false, contact.id,
                    contact.hitFrom, -45F * angle, CameraType.FIRST_PERSON,
                    180F, 6F, true, 70));
            }
        }
    }

    private static void artViews() {
        SHOTS.clear();
        REELS.clear();
        String selection = System.getProperty("herobrine.combatlab.styles", "").trim();
        // Same selection rules as kimetsuTenViews, but an empty result after filtering builds no
        // plan. complete then fails because no capture was verified.
        List<String> ids = selection.isEmpty() ? Arts.ids()
                : Arrays.stream(selection.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
        for (String id : ids) {
            Arts.Art art = Arts.get(id);
            // Unknown art ids throw during registration.
            if (art == null) throw new IllegalArgumentException("Unknown art: " + id);
            List<String> moveIds = art.moves().stream().map(move -> move.id).toList();
            for (int angle = 1; angle <= 2; angle++) {
                String view = viewName(angle);
                reel(CAPTURE_PREFIX + "-reel-" + id + "-" + view, false, moveIds,
                        -45F * angle, true);
                for (Move m : art.moves()) {
                    // Each art move with a hitFrom of zero or more gets a contact still per angle.
                    if (m.hitFrom >= 0)
                        SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + m.id + "-contact-" + view,
                                false, m.id, m.hitFrom, -45F * angle,
                                CameraType.FIRST_PERSON, 180F, 6F, true, 70));
                }
            }
        }
    }

    /**
     * Boss reel helper: first-person camera, player yaw 180 and pitch 6, no early link.
     */
    private static void reel(String name, boolean onPlayer, List<String> moves,
            float bossYaw, boolean phaseTwo) {
        REELS.add(new Reel(name, onPlayer, moves, bossYaw, CameraType.FIRST_PERSON,
                180F, 6F, phaseTwo));
    }

    private static String viewName(int angle) {
        // Any angle other than 0 or 1 is named side.
        return switch (angle) {
            case 0 -> "front";
            case 1 -> "three-quarter";
            default -> "side";
        };
    }

    /**
     * Idle stills in phase 1 and phase 2 from three angles. research uses a 70-degree field of
     * view and the other modes use 50.
     */
    private static void neutralViews() {
        for (int phase = 1; phase <= 2; phase++) {
            for (int angle = 0; angle < 3; angle++) {
                SHOTS.add(new Shot(CAPTURE_PREFIX + "-idle-p" + phase + "-"
                        + viewName(angle), false, "", 0, -45F * angle,
                        CameraType.FIRST_PERSON, 180F, 6F, phase == 2,
                        MODE.equals("research") ? 70 : 50));
            }
        }
    }

    /**
     * Three stills of one move at one tick, named prefix-name-front, -three-quarter and -side.
     */
    private static void cutViews(String name, String move, int tick) {
        for (int angle = 0; angle < 3; angle++) {
            SHOTS.add(new Shot(CAPTURE_PREFIX + "-" + name + "-" + viewName(angle),
                    false, move, tick, -45F * angle, CameraType.FIRST_PERSON,
                    180F, 6F, true, MODE.equals("research") || MODE.equals("rift")
                            || MODE.equals("homage") ? 70 : 50));
        }
    }

    private static void side(String name, String move, int tick, boolean phaseTwo) {
        SHOTS.add(new Shot(name, false, move, tick, -90F, CameraType.FIRST_PERSON, 180F, 6F, phaseTwo));
    }

    private static void front(String name, String move, int tick) {
        SHOTS.add(new Shot(name, false, move, tick, 0F, CameraType.FIRST_PERSON, 180F, 6F, true));
    }

    static void tick() {
        // Runs once per client tick. After fail sets failed, nothing here moves again.
        if (!enabled() || !registered || failed) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            // The first entry is the oldest pending screenshot. If its verification takes more
            // than 15 seconds, the run fails.
            if (!PENDING_IMAGES.isEmpty()) {
                var oldest = PENDING_IMAGES.entrySet().iterator().next();
                if (System.nanoTime() - oldest.getValue() > 15_000_000_000L) {
                    throw new IOException("Screenshot write/verification timed out after 15 seconds: "
                            + oldest.getKey());
                }
            }
            switch (state) {
                case 0 -> {
                    // State 0 refuses to run when a world is already loaded, so the lab only
                    // drives a world it opened itself.
                    if (mc.level != null) { fail("A world was already open; refusing to touch it"); return; }
                    // The first-launch onboarding screen is replaced by the title screen, which is
                    // where openOwnWorld is called.
                    if (mc.screen instanceof AccessibilityOnboardingScreen) {
                        mc.setScreen(new TitleScreen());
                        return;
                    }
                    if (mc.screen instanceof TitleScreen) openOwnWorld(mc);
                }
                case 1 -> {
                    // 4,800 client ticks is four minutes at 20 ticks per second.
                    if (++waitTicks > 4_800) { fail("Timed out entering the lab world"); return; }
                    if (mc.player != null && mc.level != null && mc.getSingleplayerServer() != null) {
                        server = mc.getSingleplayerServer();
                        Path actual = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                        // The server's world folder must equal the path openOwnWorld chose, so a
                        // different world is never prepared.
                        if (!actual.equals(worldPath)) { fail("Opened world does not match the lab path: " + actual); return; }
                        // Options are configured and server setup is queued only after the window
                        // passes its size checks.
                        if (!prepareCaptureWindow(mc)) return;
                        configure(mc);
                        UUID id = mc.player.getUUID();
                        state = 2;
                        waitTicks = 0;
                        // state moves to 2 before the task is queued, and the player UUID is read
                        // on the client before prepare runs on the server thread.
                        server.execute(() -> prepare(id));
                    }
                }
                case 2 -> {
                    if (++waitTicks > 1_200) { fail("Timed out preparing the lab"); return; }
                    // Waits until the spawned mannequin is visible on the client and the fixture
                    // is ready for the starting phase.
                    if (mc.level.getEntity(bossId) instanceof AscendantHerobrine boss
                            && fixtureStateReady(mc, boss, phaseApplied)) {
                        if (mc.screen != null) mc.setScreen(null);
                        requireCaptureFramebuffer(mc);
                        // Clears chat so earlier messages are gone before the first capture.
                        mc.gui.getChat().clearMessages(false);
                        state = 3;
                        waitTicks = 0;
                    }
                }
                // Each stills tick re-checks the framebuffer first, so a resized or minimized
                // window throws and fails the run.
                case 3 -> { requireCaptureFramebuffer(mc); advance(mc); }
                case 4 -> {
                    // In guards mode, or with the visualtest exit flag, options are restored and
                    // the game stops 40 ticks after completion. Otherwise state 4 just idles.
                    if ((MODE.equals("guards") || Boolean.getBoolean("herobrine.visualtest.exit"))
                            && ++exitTicks == 40) {
                        restoreOptions(mc);
                        mc.stop();
                    }
                }
                case 6 -> {
                    requireCaptureFramebuffer(mc);
                    // ArtShowcase drives its own frames and returns true when it is done. The last
                    // argument tells it that captures are still awaiting verification.
                    if (ArtShowcase.tick(mc, server, bossId, gamePath.resolve("screenshots"),
                            !PENDING_IMAGES.isEmpty())) complete();
                }
            }
        } catch (Exception e) {
            // Any exception, including the IOException from the framebuffer checks, ends the run
            // through fail.
            LOGGER.error("HEROBRINE_COMBATLAB_EXCEPTION", e);
            fail(e.toString());
        }
    }

    /*Advances the running reel once per client tick, after combat has ticked.*/
    private static void afterCombatTick(ClientTickEvent.Post event) {
        // Only state 5 uses this. Ticks while paused or without a world are skipped, so reel
        // timing does not advance.
        if (!enabled() || registered == false || failed || state != 5) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        try {
            requireCaptureFramebuffer(mc);
            advanceReel(mc);
        } catch (Exception e) {
            LOGGER.error("HEROBRINE_COMBATLAB_EXCEPTION", e);
            fail(e.toString());
        }
    }

    /**
     * Steps the still sequence once per tick. frames climbs from 0 to 8 and holds there while
     * beforeFrame flags the capture. The capture callback sets frames to 9, after which three more
     * ticks bring it to 12 and the next call moves to the next shot.
     */
    private static void advance(Minecraft mc) {
        /*Restart the settle count whenever the fixture drifts out of its ready state.*/
        if (index >= 0 && index < SHOTS.size() && frames < 9) {
            if (++waitTicks > 1_200) {
                fail("Timed out waiting for the actual rendered shot: " + SHOTS.get(index).name());
                return;
            }
            if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)
                    || !fixtureStateReady(mc, boss, SHOTS.get(index).phaseTwo() ? 2 : 1)) {
                // Drift restarts settling from frame 0 and drops any flagged capture.
                readyRenderFrames = 0;
                frames = 0;
                pendingCapture = false;
                return;
            }
        }
        // Waits while a capture flagged by beforeFrame has not yet been confirmed.
        if (pendingCapture) return;
        // For example, one shot needs at least 8 settle ticks, then the capture, then 3 ticks
        // before the next shot starts.
        if (index >= 0 && frames < 12) {
            /*Wait for the actual render event after the required settled frames.*/
            if (frames != 8) frames++;
            return;
        }
        // New shot: counters reset so it settles from scratch.
        index++;
        waitTicks = 0;
        readyRenderFrames = 0;
        frames = 0;
        if (index >= SHOTS.size()) {
            /*All stills are done: move on to the showcase, the reels, or finish.*/
            if (MODE.equals("showcase")) {
                state = 6;
                return;
            }
            if (REELS.isEmpty()) {
                complete();
            } else {
                state = 5;
                // Reels run at REEL_TICK_RATE through a server command. advanceReel sets 20 again
                // after the last reel.
                setFixtureTickRate(REEL_TICK_RATE);
            }
            return;
        }
        Shot shot = SHOTS.get(index);
        int phase = shot.phaseTwo() ? 2 : 1;
        // A phase change is sent to the server only when it differs from the last request. The
        // server task writes back what the mannequin reports, and fixtureStateReady waits for that
        // value.
        if (phase != phaseApplied) {
            phaseApplied = phase;
            server.execute(() -> {
                Entity target = server.overworld().getEntity(bossId);
                if (target instanceof AscendantHerobrine phaseBoss) {
                    phaseBoss.forcePhase(phase);
                    serverPhaseConfirmed = phaseBoss.getPhase();
                }
            });
        }
        mc.options.setCameraType(shot.camera());
        // Field of view is clamped to 30..110, so a shot at 35 keeps 35.
        mc.options.fov().set(Math.max(30, Math.min(110, shot.fov())));
    }

    /**
     * Called once per tick in state 5. The first branch plays the current reel, and the second
     * sets up the next reel once every screenshot of the current one is verified.
     */
    private static void advanceReel(Minecraft mc) {
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        /*Play the current reel until its tail runs out; then, once every pending
         * screenshot is verified, write its CSVs and set up the next reel.*/
        if (reelIndex >= 0 && (reelRunning || reelTail <= 30)) {
            Reel reel = REELS.get(reelIndex);
            LivingEntity actor = reel.onPlayer() ? mc.player : boss;
            Combatant c = CombatEngine.get(actor);
            reelTicks++;
            // The first move starts on the eighth tick after setup. afterFrame already captures
            // from reelTicks 4, so a few idle frames lead in.
            if (reelTicks == 8) {
                reelRunning = true;
                ClientCombat.labPlay(actor, Moves.byId(reel.moves().get(0)));
                return;
            }
            if (reelRunning) {
                // The early link applies only while the first move plays, and only when the reel
                // sets firstLinkTick. With 13, the second move starts as soon as the first reaches
                // tick 13.
                boolean receivingInterrupt = reelCursor == 0 && reel.firstLinkTick() >= 0
                        && c.move != null && c.tick >= reel.firstLinkTick();
                // Moves to the next move when one remains and the current move has ended, is
                // cancellable at its tick, or meets the early link.
                if (reelCursor + 1 < reel.moves().size()
                        && (receivingInterrupt || c.move == null || c.move.cancellable(c.tick))) {
                    ClientCombat.labPlay(actor, Moves.byId(reel.moves().get(++reelCursor)));
                } else if (c.move == null && reelCursor + 1 >= reel.moves().size() && ++reelTail > 3) {
                    reelRunning = false;
                }
            } else if (reelTicks > 8) {
                reelTail++;
            }
            return;
        }
        // The next reel waits until every screenshot of the current one is verified, so its CSVs
        // are written after its frames.
        if (!PENDING_IMAGES.isEmpty()) return;
        if (reelIndex >= 0) writeReelTimes();
        reelIndex++;
        // After the last reel, the server returns to 20 ticks per second and the run completes.
        if (reelIndex >= REELS.size()) { setFixtureTickRate(20); complete(); return; }
        Reel reel = REELS.get(reelIndex);
        /*Clear any move left active by the previous reel before this reel starts.*/
        if (rigTraceEnabled())
            ClientCombat.labFreeze(boss, null, 0);
        int phase = reel.phaseTwo() ? 2 : 1;
        if (phase != phaseApplied) {
            phaseApplied = phase;
            server.execute(() -> {
                Entity target = server.overworld().getEntity(bossId);
                if (target instanceof AscendantHerobrine phaseBoss) {
                    phaseBoss.forcePhase(phase);
                    serverPhaseConfirmed = phaseBoss.getPhase();
                }
            });
        }
        mc.options.setCameraType(reel.camera());
        // Reels use 50 degrees in pose-reset mode and 70 otherwise, the same as configure.
        mc.options.fov().set(MODE.equals("pose-reset") ? 50 : 70);
        reelTicks = reelCursor = reelTail = reelFrame = 0;
        reelRunning = false;
        REEL_TIMES.setLength(0);
        REEL_TIMES.append("frame,nanos\n");
        REEL_RIG.setLength(0);
        // Blade speed restarts, so the reel's first traced row reports 0 rather than a jump from
        // the previous reel.
        previousBladeCenter = null;
        previousBladeNanos = 0;
        if (rigTraceEnabled()) {
            // Header order: frame, time, move, tick and shown time, then three columns per
            // Rig.BONES entry, then blade rolls and blade-frame columns. renderedRigTrace must
            // append its values in this same order.
            REEL_RIG.append("frame,nanos,move,tick,shown_at");
            for (String bone : Rig.BONES)
                REEL_RIG.append(',').append(bone).append("_x,")
                        .append(bone).append("_y,").append(bone).append("_z");
            REEL_RIG.append(",right_blade_roll,left_blade_roll,"
                    + "edge_x,edge_y,edge_z,face_normal_x,face_normal_y,face_normal_z,"
                    + "transverse_x,transverse_y,transverse_z,"
                    + "edge_alignment,flat_alignment,transverse_blocks_per_second");
            REEL_RIG.append('\n');
        }
    }

    private static void writeReelTimes() {
        // Writes the CSVs under the current reel's name. It is called before reelIndex moves on,
        // so the name matches the frames just captured, and a write error fails the run.
        try {
            java.nio.file.Files.writeString(gamePath.resolve("screenshots")
                    .resolve(REELS.get(reelIndex).name() + ".csv"),
                    REEL_TIMES.toString(), StandardCharsets.UTF_8);
            if (rigTraceEnabled())
                java.nio.file.Files.writeString(gamePath.resolve("screenshots")
                        .resolve(REELS.get(reelIndex).name() + "-rig.csv"),
                        REEL_RIG.toString(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) { fail(e.toString()); }
    }

    /**
     * Runs before each rendered frame. In state 6 ArtShowcase poses the scene, and in state 5
     * reelFrame pins orientation. In state 3 the current shot's angles, frozen move and equipment
     * are applied again every frame, so ticking or interpolation cannot change them before the
     * capture.
     */
    private static void beforeFrame(RenderFrameEvent.Pre event) {
        if (state == 6) {
            ArtShowcase.frame(Minecraft.getInstance(), bossId);
            return;
        }
        /*Reel frames pin orientation too.*/
        if (state == 5 && reelIndex >= 0 && reelIndex < REELS.size()) {
            reelFrame();
            return;
        }
        if (!enabled() || failed || state != 3 || index < 0 || index >= SHOTS.size()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || !(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        Shot shot = SHOTS.get(index);
        // Nothing is pinned until the fixture is ready for the shot's phase.
        if (!fixtureStateReady(mc, boss, shot.phaseTwo() ? 2 : 1)) return;
        /*isolated pose views hold player and mannequin at one fixed position*/
        if (isolatedPoseView()) anchorIsolatedView(mc, boss);

        // Both current and previous rotation fields are set, so render interpolation has nothing
        // to blend and the frame shows exactly the shot's angles.
        mc.player.setYRot(shot.playerYaw());
        mc.player.yRotO = shot.playerYaw();
        mc.player.setXRot(shot.playerPitch());
        mc.player.xRotO = shot.playerPitch();
        mc.player.yHeadRot = mc.player.yHeadRotO = shot.playerYaw();
        mc.player.yBodyRot = mc.player.yBodyRotO = shot.playerYaw();
        boss.yBodyRot = boss.yBodyRotO = shot.bossYaw();
        boss.yHeadRot = boss.yHeadRotO = shot.bossYaw();
        boss.setYRot(shot.bossYaw());
        // The actor is frozen at the shot's move and tick, and the other entity is held with no
        // move.
        freeze(shot.onPlayer() ? mc.player : boss, shot.move(), shot.tick());
        freeze(shot.onPlayer() ? boss : mc.player, "", 0);
        // Rift and isolated modes set the mannequin's hands to suit the frozen move and tick.
        if (MODE.equals("rift") || isolatedPoseView()) fixtureEquipment(boss, shot.move(), shot.tick());
        // anchorGrip runs after anchorIsolatedView, so its player position and field of view
        // override those.
        if (MODE.equals("grip")) anchorGrip(mc, boss, shot);
        // Flags the capture only once the settle count has reached 8. afterFrame still needs three
        // consecutive ready frames before it grabs.
        if (frames == 8 && !pendingCapture) pendingCapture = true;
    }

    /**
     * Pins position and angles for a reel frame like beforeFrame does for stills, but freezes no
     * move, so the reel animation plays. Equipment follows the mannequin's current move and tick.
     */
    private static void reelFrame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || !(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        Reel reel = REELS.get(reelIndex);
        if (isolatedPoseView()) anchorIsolatedView(mc, boss);
        mc.player.setYRot(reel.playerYaw());
        mc.player.yRotO = reel.playerYaw();
        mc.player.setXRot(reel.playerPitch());
        mc.player.xRotO = reel.playerPitch();
        mc.player.yHeadRot = mc.player.yHeadRotO = reel.playerYaw();
        boss.yBodyRot = boss.yBodyRotO = reel.bossYaw();
        boss.yHeadRot = boss.yHeadRotO = reel.bossYaw();
        boss.setYRot(reel.bossYaw());
        if (MODE.equals("rift") || isolatedPoseView()) {
            Combatant actor = CombatEngine.get(boss);
            fixtureEquipment(boss, actor.move == null ? "" : actor.move.id, actor.tick);
        }
    }

    /**
     * Sets the mannequin's hands for a move id and tick. Isolated views and the rift sequence have
     * separate rules.
     */
    private static void fixtureEquipment(AscendantHerobrine boss, String id, int tick) {
        if (isolatedPoseView()) {
            // When Arts.of returns null, or the art does not use fists, the mannequin keeps the
            // diamond sword.
            Arts.Art art = Arts.of(Moves.byId(id));
            boolean fists = art != null && art.hands() == Arts.Hands.FISTS;
            /*the field pickup only holds the sword from tick 8 on*/
            boss.setItemSlot(EquipmentSlot.MAINHAND,
                    !fists && (!id.equals("hb_anime_field_pickup") || tick >= 8)
                    ? new ItemStack(Items.DIAMOND_SWORD)
                    : ItemStack.EMPTY);
            /*the three-blade phrase holds a second blade in the off-hand*/
            boss.setItemSlot(EquipmentSlot.OFFHAND,
                    id.startsWith("hb_three_") ? new ItemStack(Items.IRON_SWORD) : ItemStack.EMPTY);
            return;
        }
        // Rift main hand is empty from throw tick 4, through all of draw and mark, and through
        // catch ticks 0 to 2. At catch tick 3 the sword returns.
        boolean thrown = (id.equals("hb_rift_throw") && tick >= 4)
                || id.equals("hb_rift_draw") || id.equals("hb_rift_mark")
                || (id.equals("hb_rift_catch") && tick < 3);
        // Rift off-hand holds a sword from draw tick 3, through mark, catch and iai, until recover
        // tick 12. These are the same ticks for which riftReserveVisible hides the reserve blade.
        boolean drawn = (id.equals("hb_rift_draw") && tick >= 3)
                || id.equals("hb_rift_mark") || id.equals("hb_rift_catch")
                || id.equals("hb_rift_iai")
                || (id.equals("hb_rift_recover") && tick < 12);
        boss.setItemSlot(EquipmentSlot.MAINHAND,
                thrown ? ItemStack.EMPTY : new ItemStack(Items.DIAMOND_SWORD));
        // Before throw tick 4 the off-hand holds an ender pearl.
        boss.setItemSlot(EquipmentSlot.OFFHAND,
                drawn ? new ItemStack(Items.DIAMOND_SWORD)
                : id.equals("hb_rift_throw") && tick < 4
                ? new ItemStack(Items.ENDER_PEARL) : ItemStack.EMPTY);
        // During mark ticks 0 and 1 the empty main hand is overridden with a pearl.
        if (id.equals("hb_rift_mark") && tick < 2)
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL));
    }

    /**
     * Puts the player at (0.5, 65, 4.3) and the mannequin at (0.5, 65, 0.5). These are the spots
     * prepare uses and fixtureStateReady checks. It also forces first person at 70 degrees with no
     * field-of-view effect.
     */
    private static void anchorIsolatedView(Minecraft mc, AscendantHerobrine boss) {
        anchorEntity(mc.player, 0.5D, 65D, 4.3D);
        anchorEntity(boss, 0.5D, 65D, 0.5D);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.options.fov().set(70);
        mc.options.fovEffectScale().set(0D);
    }

    /**
     * Aims a close camera at the mannequin's palm. The palm is the point 2/64 up the hand frame
     * from Rig.handFrame, added to the mannequin position.
     */
    private static void anchorGrip(Minecraft mc, AscendantHerobrine boss, Shot shot) {
        GripShot grip = GRIP_SHOTS.get(shot.name());
        Pose pose = shot.move().isEmpty()
                ? PoseLib.herobrineSwordGuard()
                : Moves.byId(shot.move()).sample(shot.tick());
        Vector3f palm = Rig.handFrame(pose, Rig.HEROBRINE, grip.right(), shot.bossYaw())
                .transformPosition(new Vector3f(0F, 2F / 64F, 0F));
        Vec3 focus = boss.position().add(palm.x, palm.y, palm.z);
        // The eye sits 0.95 blocks from the palm horizontally and 0.10 above it, turned by steps
        // of 45 degrees. Step 0 puts it straight along +z, and step 2 puts it 0.95 along -x for
        // the right hand or +x for the left.
        double angle = Math.toRadians(grip.angle() * 45D);
        Vec3 eye = focus.add((grip.right() ? -1D : 1D) * Math.sin(angle) * 0.95D,
                0.10D, Math.cos(angle) * 0.95D);
        Vec3 direction = focus.subtract(eye);
        // Yaw is atan2(-dx, dz) and pitch is negative when looking up. For example, a direction
        // along +z gives yaw 0 and along +x gives yaw -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(
                direction.y, direction.horizontalDistance()));
        gripCamera = new GripCamera(eye, yaw, pitch);
        // Feet are placed one eye height below the eye, so the camera lands on gripCamera.eye,
        // which renderedShotReady checks to within 1e-5 squared distance.
        anchorEntity(mc.player, eye.x, eye.y - mc.player.getEyeHeight(), eye.z);
        mc.player.setYRot(yaw);
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        mc.player.yHeadRot = mc.player.yHeadRotO = yaw;
        mc.player.yBodyRot = mc.player.yBodyRotO = yaw;
        mc.options.fov().set(shot.fov());
        mc.options.hideGui = true;
        // Only the shot's hand holds the item and the other is emptied, as renderedShotReady
        // requires.
        boss.setItemSlot(EquipmentSlot.MAINHAND,
                grip.right() ? new ItemStack(grip.item()) : ItemStack.EMPTY);
        boss.setItemSlot(EquipmentSlot.OFFHAND,
                grip.right() ? ItemStack.EMPTY : new ItemStack(grip.item()));
    }

    /**
     * Sets the position, both pairs of previous-position fields and zero motion, so interpolation
     * and movement leave the entity exactly on the anchor.
     */
    private static void anchorEntity(LivingEntity entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        entity.xOld = x;
        entity.xo = x;
        entity.yOld = y;
        entity.yo = y;
        entity.zOld = z;
        entity.zo = z;
        entity.setDeltaMovement(0D, 0D, 0D);
    }

    private static void hideFixtureHands(RenderHandEvent event) {
        /*the fixture views render no first-person hands*/
        if (enabled() && !failed && ((isolatedPoseView() && (state == 3 || state == 5))
                || (state == 6 && ArtShowcase.hidesHands()))) {
            event.setCanceled(true);
        }
    }

    /*Whether the fixture mannequin shows its reserve blade. Isolated pose views
     *never show it; the rift fixture hides it while the move holds it; outside
     *the lab the caller's default is returned unchanged.*/
    static boolean riftReserveVisible(AscendantHerobrine boss, boolean productionDefault) {
        if (enabled() && isolatedPoseView() && boss.getId() == bossId) return false;
        if (!enabled() || !MODE.equals("rift") || boss.getId() != bossId)
            return productionDefault;
        // With no combat state, or an idle mannequin, the reserve blade shows.
        Combatant c = CombatEngine.peek(boss);
        if (c == null || c.move == null) return true;
        String id = c.move.id;
        /*hidden from draw tick 3 until recover tick 12*/
        return !(id.equals("hb_rift_draw") && c.tick >= 3)
                && !id.equals("hb_rift_mark")
                && !id.equals("hb_rift_catch")
                && !id.equals("hb_rift_iai")
                && !(id.equals("hb_rift_recover") && c.tick < 12);
    }

    private static void freeze(LivingEntity e, String id, int tick) {
        // An empty id freezes with no move. An unknown id fails the run and freezes nothing.
        Move m = id.isEmpty() ? null : Moves.byId(id);
        if (!id.isEmpty() && m == null) { fail("Unknown move " + id); return; }
        ClientCombat.labFreeze(e, m, tick);
    }

    /**
     * Runs after each rendered frame and performs every capture. In states 3, 5 and 6 the
     * framebuffer must still match first.
     */
    private static void afterFrame(RenderFrameEvent.Post event) {
        if (!enabled() || failed) return;
        Minecraft mc = Minecraft.getInstance();
        if (state == 3 || state == 5 || state == 6) {
            try { requireCaptureFramebuffer(mc); }
            catch (IOException error) { fail(error.toString()); return; }
        }
        // Stills wait until nothing is pending. Reels and the showcase skip frames while 8
        // screenshots await verification.
        if ((state == 3 && !PENDING_IMAGES.isEmpty())
                || ((state == 5 || state == 6) && PENDING_IMAGES.size() >= 8)) return;
        if (state == 6) {
            if (ArtShowcase.recording()) captureVerified(mc, ArtShowcase.nextFrame(), () -> { });
            return;
        }
        // Reel capture saves each rendered frame from reelTicks 4 until the tail ends, with a
        // five-digit number such as name-00042.png. Its time goes to REEL_TIMES and, when tracing,
        // a rig row is added.
        if (enabled() && !failed && state == 5 && reelIndex >= 0 && reelIndex < REELS.size()
                && reelTicks >= 4 && (reelRunning || reelTail <= 30)) {
            // reelFrame counts only captured frames, so file numbers stay consecutive even when
            // frames are skipped for pending verification.
            int frame = reelFrame++;
            long nanos = System.nanoTime();
            REEL_TIMES.append(frame).append(',').append(nanos).append('\n');
            if (rigTraceEnabled()) renderedRigTrace(mc, frame, nanos);
            String filename = String.format(Locale.ROOT, "%s-%05d.png",
                    REELS.get(reelIndex).name(), frame);
            captureVerified(mc, filename, () -> { });
            return;
        }
        if (!enabled() || failed || state != 3 || !pendingCapture) return;
        Shot shot = SHOTS.get(index);
        // A still is taken only after three consecutive rendered frames pass the fixture and
        // camera checks. Any failing frame restarts that count.
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)
                || !fixtureStateReady(mc, boss, shot.phaseTwo() ? 2 : 1)
                || !renderedShotReady(mc, boss, shot)) {
            readyRenderFrames = 0;
            return;
        }
        if (++readyRenderFrames < 3) return;
        String filename = "combatlab-" + SHOTS.get(index).name() + ".png";
        // The mesh audit runs on the same rendered pose as the capture, and its label is the
        // still's file name.
        if (rigTraceEnabled()) nativeMeshAudit(mc, boss, filename);
        // On verification the callback clears the flag and sets frames to 9, which lets advance
        // move past its hold at 8.
        captureVerified(mc, filename, () -> {
            pendingCapture = false;
            frames = 9;
            LOGGER.info("HEROBRINE_COMBATLAB_CAPTURED: {}", filename);
        });
    }

    /**
     * Grabs the main render target and checks the written file inside the grab's callback. The
     * outcome is handed to the client thread through mc.execute, where the pending entry is
     * removed and either confirmed runs or the run fails.
     */
    private static void captureVerified(Minecraft mc, String filename, Runnable confirmed) {
        // Registered before the grab so the 15-second timeout in tick covers the write.
        PENDING_IMAGES.put(filename, System.nanoTime());
        // Wall-clock time for comparing with the file's modification time. The nanoTime stored
        // above only drives the timeout.
        long requestedAt = System.currentTimeMillis();
        try {
            requireCaptureFramebuffer(mc);
            Screenshot.grab(mc.gameDirectory, filename, mc.getMainRenderTarget(), message ->
                    {
                        try {
                            verifyCaptureFile(gamePath.resolve("screenshots").resolve(filename), requestedAt);
                            mc.execute(() -> {
                                PENDING_IMAGES.remove(filename);
                                // Once the run has failed, a late verification still clears its
                                // entry but no longer counts or confirms.
                                if (!failed) {
                                    verifiedImages++;
                                    confirmed.run();
                                }
                            });
                        } catch (Exception verifyError) {
                            mc.execute(() -> {
                                PENDING_IMAGES.remove(filename);
                                fail(verifyError.toString());
                            });
                        }
                    });
        } catch (Exception error) {
            // If grabbing itself throws, the entry is dropped at once and the run fails.
            PENDING_IMAGES.remove(filename);
            fail(error.toString());
        }
    }

    /**
     * Scene readiness for a phase: server setup done, phase confirmed on the server and on the
     * client mannequin, and loaded chunks with the expected floor and backdrop blocks.
     */
    private static boolean fixtureStateReady(Minecraft mc, AscendantHerobrine boss, int phase) {
        BlockPos floor = new BlockPos(0, 64, 0);
        BlockPos backdrop = new BlockPos(0, 65, -5);
        return serverPrepared && mc.player != null && mc.level != null
                && serverPhaseConfirmed == phase
                && boss.getPhase() == phase
                && (MODE.equals("grip")
                || mc.player.distanceToSqr(0.5D, 65D, 4.3D) < 0.25D)
                && boss.distanceToSqr(0.5D, 65D, 0.5D) < 0.04D
                && mc.level.hasChunkAt(floor) && mc.level.hasChunkAt(backdrop)
                && mc.level.getBlockState(floor).is(arenaFloor(0, 0).getBlock())
                && mc.level.getBlockState(backdrop).is(Blocks.POLISHED_DEEPSLATE);
    }

    /**
     * Checks the camera of the frame just rendered. It must be initialized, attached to the
     * player, with the sections at the mannequin and the backdrop compiled, and within 0.1 degree
     * of the expected angles.
     */
    private static boolean renderedShotReady(Minecraft mc, AscendantHerobrine boss, Shot shot) {
        Camera camera = mc.gameRenderer.getMainCamera();
        if (!camera.isInitialized() || camera.getEntity() != mc.player
                || !mc.levelRenderer.isSectionCompiled(boss.blockPosition())
                || !mc.levelRenderer.isSectionCompiled(new BlockPos(0, 65, -5))) return false;
        // A front third-person camera looks back at the player, so the expected yaw is the player
        // yaw plus 180 and the pitch is negated. Player yaw 90 and pitch 10 expect camera yaw 270
        // and pitch -10.
        boolean front = shot.camera() == CameraType.THIRD_PERSON_FRONT;
        float yaw = shot.playerYaw() + (front ? 180F : 0F);
        float pitch = front ? -shot.playerPitch() : shot.playerPitch();
        /*grip shots render from the placed grip camera: check its position and
         *angles, and that the mannequin holds the shot's item in the shot's hand*/
        if (MODE.equals("grip")) {
            if (gripCamera == null
                    || camera.getPosition().distanceToSqr(gripCamera.eye()) > 1.0e-5D) return false;
            yaw = gripCamera.yaw();
            pitch = gripCamera.pitch();
            GripShot grip = GRIP_SHOTS.get(shot.name());
            if (!(grip.right() ? boss.getMainHandItem() : boss.getOffhandItem())
                            .is(grip.item())
                    || !(grip.right() ? boss.getOffhandItem() : boss.getMainHandItem())
                            .isEmpty()) return false;
        }
        // wrapDegrees makes 270 and -90 count as equal.
        if (Math.abs(Mth.wrapDegrees(camera.getYRot() - yaw)) > 0.1F
                || Math.abs(camera.getXRot() - pitch) > 0.1F) return false;
        Combatant shown = CombatEngine.peek(boss);
        // Player-acted shots skip this check. Otherwise the mannequin's combat state must hold a
        // pose that was already shown.
        return shot.onPlayer() || (shown != null && shown.lastShown != null);
    }

    /**
     * Runs the tick rate command on the server with its output suppressed, then clears client chat
     * on the client thread.
     */
    private static void setFixtureTickRate(int ticks) {
        server.execute(() -> {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(),
                    "tick rate " + ticks);
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.getChat().clearMessages(false));
        });
    }

    /*Appends the pose last shown by the renderer to the rig trace.*/
    private static void renderedRigTrace(Minecraft mc, int frame, long nanos) {
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        Combatant c = CombatEngine.peek(boss);
        // Frames before any pose was shown write no rig row, so the rig CSV can hold fewer rows
        // than REEL_TIMES.
        if (c == null || c.lastShown == null) return;
        Pose pose = c.lastShown;
        // The mesh audit for reels is labelled with the reel name and frame number.
        nativeMeshAudit(mc, boss, REELS.get(reelIndex).name() + ":" + frame);
        REEL_RIG.append(frame).append(',').append(nanos).append(',')
                .append(c.move == null ? "idle" : c.move.id).append(',')
                .append(c.tick).append(',').append(c.lastShownAt);
        // The right blade is traced unless the current move is a left-side weapon move. An idle
        // mannequin counts as right.
        boolean right = c.move == null
                || c.move.striker != Striker.WEAPON || c.move.rightSide;
        Rig.BladeFrame blade = Rig.bladeFrame(pose, Rig.HEROBRINE, right, boss.yBodyRot, 1F);
        Vector3f[] skeleton = Rig.skeleton(pose, Rig.HEROBRINE, boss.yBodyRot, 1F);
        // Skeleton entries 15 and 16 are overwritten with the blade root and tip before they are
        // written.
        skeleton[15] = blade.root();
        skeleton[16] = blade.tip();
        // Joints are relative to the mannequin, so its world position is added to each one.
        for (Vector3f joint : skeleton)
            REEL_RIG.append(',').append(joint.x + boss.getX()).append(',')
                    .append(joint.y + boss.getY()).append(',')
                    .append(joint.z + boss.getZ());
        // A change of hand drops the previous centre, so no speed is measured across hands.
        if (right != previousBladeRight) previousBladeCenter = null;
        // The tracked point lies 72% of the way from root to tip.
        Vector3f center = new Vector3f(blade.root()).lerp(blade.tip(), 0.72F);
        Vector3f transverse = previousBladeCenter == null
                ? new Vector3f() : new Vector3f(center).sub(previousBladeCenter);
        // Removes the part of the motion along the blade and keeps only sideways travel. For
        // example, a motion of (0,1,0) with the blade pointing along y leaves zero.
        transverse.fma(-transverse.dot(blade.direction()), blade.direction());
        float distance = transverse.length();
        // Seconds since the previous traced frame, or 0 for the first one.
        double seconds = previousBladeNanos == 0
                ? 0 : (nanos - previousBladeNanos) / 1.0e9;
        float edge = Float.NaN;
        float flat = Float.NaN;
        // When sideways travel exceeds 1e-6, edge and flat give the absolute cosines, 0 to 1, of
        // that travel with the blade edge and with the face normal. Otherwise both stay NaN.
        if (distance > 1.0e-6F) {
            transverse.div(distance);
            edge = Math.abs(transverse.dot(blade.edge()));
            flat = Math.abs(transverse.dot(blade.normal()));
        }
        REEL_RIG.append(',').append(pose.rbladeRoll).append(',').append(pose.lbladeRoll);
        appendVector(blade.edge());
        appendVector(blade.normal());
        appendVector(transverse);
        // The last column is sideways blade speed in blocks per second, or 0 without an earlier
        // frame. For example, 0.2 blocks in 0.05 s gives 4.
        REEL_RIG.append(',').append(edge).append(',').append(flat).append(',')
                .append(seconds > 0 ? distance / seconds : 0D);
        REEL_RIG.append('\n');
        previousBladeCenter = center;
        previousBladeNanos = nanos;
        previousBladeRight = right;
    }

    private static void appendVector(Vector3f v) {
        REEL_RIG.append(',').append(v.x).append(',').append(v.y).append(',').append(v.z);
    }

    /**
     * For three swords in both hands, rebuilds the held item's transform on the mannequin model's
     * hand and compares it with Rig.bladeFrame for the last shown pose. Root and tip errors use
     * fixed item-space points, the dot columns compare the mesh's broad face with the blade frame,
     * and the z range spans the broad faces. Each row also runs an articulation audit.
     */
    private static void nativeMeshAudit(Minecraft mc, AscendantHerobrine boss, String capture) {
        Combatant combat = CombatEngine.peek(boss);
        if (combat == null || combat.lastShown == null
                || !(mc.getEntityRenderDispatcher().getRenderer(boss)
                instanceof AscendantHerobrineRenderer renderer)) return;
        if (!slimSkinAudited) {
            nativeSlimSkinAudit(mc, boss);
            slimSkinAudited = true;
        }
        ItemStack[] items = {
                new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.NETHERITE_SWORD)};
        String[] names = {"diamond_sword", "iron_sword", "netherite_sword"};
        for (int item = 0; item < items.length; item++) {
            for (boolean right : new boolean[]{true, false}) {
                boolean left = !right;
                PoseStack hand = new PoseStack();
                renderer.getModel()
                        .translateToHand(right ? HumanoidArm.RIGHT : HumanoidArm.LEFT, hand);
                // The same rotations and the one-sixteenth sideways shift the held item receives
                // are applied here, with the shift negated for the left hand.
                hand.mulPose(Axis.XP.rotationDegrees(-90F));
                hand.mulPose(Axis.YP.rotationDegrees(180F));
                hand.translate((left ? -1F : 1F) / 16F, 0.125F, -0.625F);
                BakedModel model = mc.getItemRenderer()
                        .getModel(items[item], boss.level(), boss, boss.getId());
                model = ClientHooks.handleCameraTransforms(hand, model,
                        left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, left);
                // Moves the origin to the centre of the unit item cube, after the camera
                // transform.
                hand.translate(-0.5F, -0.5F, -0.5F);
                Matrix4f nativeItem = Rig.modelMatrix(boss.yBodyRot, 1F)
                        .mul(hand.last().pose());
                Rig.BladeFrame frame = Rig.bladeFrame(combat.lastShown, Rig.HEROBRINE,
                        right, boss.yBodyRot, 1F);
                // Root and tip are fixed points at (0.30, 0.30) and (0.95, 0.95) on the item
                // cube's z mid-plane, mapped through the item matrix.
                Vector3f root = nativeItem.transformPosition(new Vector3f(0.30F, 0.30F, 0.5F));
                Vector3f tip = nativeItem.transformPosition(new Vector3f(0.95F, 0.95F, 0.5F));
                Vector3f axis = new Vector3f(tip).sub(root).normalize();
                /*Only quads facing along the model's z axis count as broad faces.*/
                Vector3f nativeFace = null;
                int broadFaces = 0;
                float minZ = Float.POSITIVE_INFINITY;
                float maxZ = Float.NEGATIVE_INFINITY;
                RandomSource random = RandomSource.create(42L);
                // Loops over each Direction plus one extra pass with null for quads without a cull
                // face. The random source is reseeded to 42 before each pass, so the quads come
                // back the same each time.
                for (int face = 0; face <= Direction.values().length; face++) {
                    random.setSeed(42L);
                    for (BakedQuad quad : model.getQuads(null,
                            face == Direction.values().length ? null : Direction.values()[face],
                            random)) {
                        int[] vertices = quad.getVertices();
                        // Each quad holds four vertices of equal stride. The first three ints of a
                        // vertex are the bits of its x, y and z floats.
                        int stride = vertices.length / 4;
                        Vector3f a = vertex(vertices, 0);
                        Vector3f b = vertex(vertices, stride);
                        Vector3f d = vertex(vertices, stride * 2);
                        // The normal comes from the first three vertices, and quads with a
                        // near-zero normal are skipped.
                        Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
                        if (normal.lengthSquared() < 1e-10F) continue;
                        normal.normalize();
                        // Keeps only faces whose normal lies within about 2.6 degrees of the z
                        // axis.
                        if (Math.abs(normal.z) < 0.999F) continue;
                        broadFaces++;
                        for (int v = 0; v < 4; v++) {
                            float z = Float.intBitsToFloat(vertices[v * stride + 2]);
                            minZ = Math.min(minZ, z);
                            maxZ = Math.max(maxZ, z);
                        }
                        // The last broad face found is the one compared, turned into world
                        // directions by the item matrix.
                        nativeFace = nativeItem.transformDirection(normal).normalize();
                    }
                }
                float faceDot = nativeFace == null ? Float.NaN
                        : Math.abs(nativeFace.dot(frame.normal()));
                // The face normal crossed with the root-to-tip axis gives the across-blade
                // direction in the blade plane. Comparing it with the frame's edge gives 1 when
                // they are aligned.
                float edgeDot = nativeFace == null ? Float.NaN
                        : Math.abs(new Vector3f(nativeFace).cross(axis).normalize().dot(frame.edge()));
                NATIVE_MESH_AUDIT.append(capture).append(',')
                        .append(combat.move == null ? "idle" : combat.move.id).append(',')
                        .append(combat.tick).append(',').append(names[item]).append(',')
                        .append(right ? "right" : "left").append(',')
                        .append(root.distance(frame.root())).append(',')
                        .append(tip.distance(frame.tip())).append(',')
                        .append(edgeDot).append(',').append(faceDot).append(',')
                        .append(broadFaces).append(',').append(minZ).append(',')
                        .append(maxZ).append('\n');
                nativeArticulationAudit(renderer, boss, combat, capture, names[item],
                        right, nativeItem);
            }
        }
    }

    /**
     * Compares one hand and one foot with Rig. Hand error is the largest distance between model
     * and Rig placements of four probe points: the origin and 1/8 along each axis. Foot error does
     * the same over four sole corners, and grip error is the largest entry change of the
     * item-in-hand matrix since the first capture for this item and hand.
     */
    private static void nativeArticulationAudit(
            AscendantHerobrineRenderer renderer, AscendantHerobrine boss,
            Combatant combat, String capture, String item, boolean right, Matrix4f nativeItem) {
        HerobrineModel model = renderer.getModel();
        PoseStack hand = new PoseStack();
        (right ? model.rightArm : model.leftArm).translateAndRotate(hand);
        model.forearm(right).translateAndRotate(hand);
        model.hand(right).translateAndRotate(hand);
        Matrix4f nativeHand = Rig.modelMatrix(boss.yBodyRot, 1F).mul(hand.last().pose());
        PoseStack foot = new PoseStack();
        (right ? model.rightLeg : model.leftLeg).translateAndRotate(foot);
        model.calf(right).translateAndRotate(foot);
        model.foot(right).translateAndRotate(foot);
        Matrix4f nativeFoot = Rig.modelMatrix(boss.yBodyRot, 1F).mul(foot.last().pose());
        Matrix4f mathHand = Rig.handFrame(combat.lastShown, Rig.HEROBRINE, right, boss.yBodyRot);
        Matrix4f mathFoot = Rig.footFrame(combat.lastShown, Rig.HEROBRINE, right, boss.yBodyRot);
        // Item transform expressed in the hand's frame.
        Matrix4f relativeGrip = new Matrix4f(nativeHand).invert().mul(nativeItem);
        // The first call for a key stores the current grip, so that row reports 0.
        Matrix4f initialGrip = INITIAL_GRIPS.computeIfAbsent(item + ":" + right,
                ignored -> new Matrix4f(relativeGrip));
        float gripError = matrixDifference(relativeGrip, initialGrip);
        float handError = 0F;
        for (Vector3f probe : new Vector3f[]{
                new Vector3f(), new Vector3f(0.125F, 0F, 0F),
                new Vector3f(0F, 0.125F, 0F), new Vector3f(0F, 0F, 0.125F)}) {
            handError = Math.max(handError, nativeHand.transformPosition(new Vector3f(probe))
                    .distance(mathHand.transformPosition(new Vector3f(probe))));
        }
        // Sole corners at local y 0.125, 0.125 out in x and z. Outer is -x for the right foot and
        // +x for the left, and the corner order follows the heel_outer, heel_inner, toe_inner and
        // toe_outer columns.
        float outer = right ? -0.125F : 0.125F;
        Vector3f[] localSole = {
                new Vector3f(outer, 0.125F, 0.125F),
                new Vector3f(-outer, 0.125F, 0.125F),
                new Vector3f(-outer, 0.125F, -0.125F),
                new Vector3f(outer, 0.125F, -0.125F)};
        Vector3f[] sole = new Vector3f[4];
        float footError = 0F;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int n = 0; n < localSole.length; n++) {
            sole[n] = nativeFoot.transformPosition(new Vector3f(localSole[n]));
            footError = Math.max(footError, sole[n].distance(
                    mathFoot.transformPosition(new Vector3f(localSole[n]))));
            // World position is added only after the error check, since both frames are relative
            // to the mannequin.
            sole[n].add((float) boss.getX(), (float) boss.getY(), (float) boss.getZ());
            minY = Math.min(minY, sole[n].y);
            maxY = Math.max(maxY, sole[n].y);
        }
        Vector3f center = new Vector3f();
        for (Vector3f corner : sole) center.add(corner);
        center.div(4F);
        // Records the foot's local -y direction in world space; its y component fills the
        // sole_normal_up column.
        Vector3f normal = nativeFoot.transformDirection(
                new Vector3f(0F, -1F, 0F)).normalize();
        Vector3f[] skeleton = Rig.skeleton(combat.lastShown, Rig.HEROBRINE,
                boss.yBodyRot, 1F);
        Vector3f origin = new Vector3f((float) boss.getX(), (float) boss.getY(),
                (float) boss.getZ());
        Vector3f pelvis = new Vector3f(skeleton[0]).add(origin);
        // Trunk proxy mixes the first three skeleton points at weights 0.45, 0.40 and 0.15, then
        // adds the mannequin's position.
        Vector3f trunkProxy = new Vector3f(skeleton[0]).mul(0.45F)
                .fma(0.40F, skeleton[1]).fma(0.15F, skeleton[2]).add(origin);

        Pose p = combat.lastShown;
        NATIVE_ARTICULATION_AUDIT.append(capture).append(',')
                .append(combat.move == null ? "idle" : combat.move.id).append(',')
                .append(combat.tick).append(',').append(item).append(',')
                .append(right ? "right" : "left").append(',').append(handError).append(',')
                .append(footError).append(',').append(gripError).append(',')
                .append(minY).append(',').append(maxY).append(',').append(normal.y);
        appendVector(NATIVE_ARTICULATION_AUDIT, center);
        for (Vector3f corner : sole) appendVector(NATIVE_ARTICULATION_AUDIT, corner);
        appendVector(NATIVE_ARTICULATION_AUDIT, pelvis);
        appendVector(NATIVE_ARTICULATION_AUDIT, trunkProxy);
        // Pose angles for the side audited: hip yaw, body yaw, then shoulder, elbow, wrist flex
        // and blade roll of that hand.
        NATIVE_ARTICULATION_AUDIT.append(',').append(p.hipYaw).append(',')
                .append(p.by).append(',').append(right ? p.ry : p.ly).append(',')
                .append(right ? p.re : p.le).append(',').append(right ? p.rwx : p.lwx)
                .append(',').append(right ? p.rbladeRoll : p.lbladeRoll).append('\n');
    }

    /**
     * Largest absolute difference between corresponding entries of two matrices, which is 0 for
     * equal ones.
     */
    private static float matrixDifference(Matrix4f a, Matrix4f b) {
        float[] aa = a.get(new float[16]);
        float[] bb = b.get(new float[16]);
        float error = 0F;
        for (int n = 0; n < aa.length; n++) {
            error = Math.max(error, Math.abs(aa[n] - bb[n]));
        }
        return error;
    }

    /**
     * Bakes a separate slim player model and checks six poses for both hands and three swords. It
     * compares skin hand and foot frames with Rig, item root and tip with the blade frame, grip
     * drift against the first pose, and sleeve and pants frames against the arm and leg. The
     * mannequin is used only to look up item models.
     */
    private static void nativeSlimSkinAudit(
            Minecraft mc, AscendantHerobrine itemOwner) {
        JointedHumanoidModel<net.minecraft.world.entity.LivingEntity> model =
                new JointedHumanoidModel<>(mc.getEntityModels()
                        .bakeLayer(ModelLayers.PLAYER_SLIM), true);
        float yaw = 37F;
        float scale = Rig.PLAYER_SLIM.scale();
        Pose mixed = new Pose().body(37F, 19F, -14F)
                .base(0.23F, 0.70F, -0.34F, 24F)
                .right(-86F, 31F, -22F, -67F).rightWrist(29F, -18F).rightFlex(95F)
                .left(-49F, -36F, 19F, -74F).leftWrist(-21F, 38F).leftFlex(-65F);
        // The same pose with only the blade rolls changed, so roll is tested apart from the other
        // joints.
        Pose pronated = mixed.copy();
        pronated.rbladeRoll = 135F;
        pronated.lbladeRoll = -160F;
        List<Move> thunder = HerobrineSwordPhrases.phrase("thunderclap");
        List<Move> calm = HerobrineSwordPhrases.phrase("dead-calm");
        Move flash = thunder.stream().filter(move -> move.hitFrom >= 0)
                .findFirst().orElseThrow();
        Move receive = calm.stream().filter(move -> move.hitFrom >= 0)
                .findFirst().orElseThrow();
        // thunder_load samples the phrase's first move at its cancelFrom. The contact poses sample
        // each phrase's first hit move at its hitFrom.
        Pose[] poses = {
                new Pose(), mixed, pronated,
                thunder.getFirst().sample(thunder.getFirst().cancelFrom),
                flash.sample(flash.hitFrom), receive.sample(receive.hitFrom)};
        String[] labels = {"neutral", "mixed_flex", "mixed_pronation",
                "thunder_load", "thunder_contact", "dead_calm_contact"};
        ItemStack[] items = {
                new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.NETHERITE_SWORD)};
        String[] names = {"diamond_sword", "iron_sword", "netherite_sword"};
        Map<String, Matrix4f> grips = new HashMap<>();

        for (int poseIndex = 0; poseIndex < poses.length; poseIndex++) {
            Pose pose = poses[poseIndex];
            // Each pose starts from a straightened model and applies the solved joints. copyWear
            // then copies them to the sleeves and pants that the glove and shoe columns compare.
            model.straighten();
            model.applyJoints(Rig.solve(pose, Rig.PLAYER_SLIM, 0F, 0F), 1F);
            model.copyWear();
            for (boolean right : new boolean[]{true, false}) {
                ModelPart arm = right ? model.rightArm : model.leftArm;
                ModelPart leg = right ? model.rightLeg : model.leftLeg;
                ModelPart sleeve = right ? model.rightSleeve : model.leftSleeve;
                ModelPart pants = right ? model.rightPants : model.leftPants;
                Matrix4f skin = nativePartFrame(arm, model.forearm(right),
                        model.hand(right), yaw, scale);
                Matrix4f foot = nativePartFrame(leg, model.calf(right),
                        model.foot(right), yaw, scale);
                Matrix4f glove = nativePartFrame(sleeve,
                        sleeve.getChild("forearm"),
                        sleeve.getChild("forearm").getChild("hand"), yaw, scale);
                Matrix4f shoe = nativePartFrame(pants,
                        pants.getChild("calf"),
                        pants.getChild("calf").getChild("foot"), yaw, scale);
                Matrix4f mathSkin = Rig.handFrame(pose, Rig.PLAYER_SLIM, right, yaw);
                Matrix4f mathFoot = Rig.footFrame(pose, Rig.PLAYER_SLIM, right, yaw);

                for (int item = 0; item < items.length; item++) {
                    PoseStack held = new PoseStack();
                    model.translateToHand(
                            right ? HumanoidArm.RIGHT : HumanoidArm.LEFT, held);
                    held.mulPose(Axis.XP.rotationDegrees(-90F));
                    held.mulPose(Axis.YP.rotationDegrees(180F));
                    held.translate((right ? 1F : -1F) / 16F, 0.125F, -0.625F);
                    BakedModel baked = mc.getItemRenderer().getModel(
                            items[item], itemOwner.level(), itemOwner, itemOwner.getId());
                    // The returned model is not kept. The transform this call applies to held is
                    // what the audit measures.
                    ClientHooks.handleCameraTransforms(held, baked,
                            right ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                                    : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                            !right);
                    held.translate(-0.5F, -0.5F, -0.5F);
                    Matrix4f nativeItem = Rig.modelMatrix(yaw, scale)
                            .mul(held.last().pose());
                    Rig.BladeFrame blade = Rig.bladeFrame(
                            pose, Rig.PLAYER_SLIM, right, yaw, 1F);
                    Matrix4f relative = new Matrix4f(skin).invert().mul(nativeItem);
                    // The first pose for each item and hand becomes the reference, so the neutral
                    // pose reports 0.
                    Matrix4f reference = grips.computeIfAbsent(names[item] + ":" + right,
                            ignored -> new Matrix4f(relative));
                    NATIVE_SLIM_SKIN_AUDIT.append("baked_slim_player_modelparts,")
                            .append(labels[poseIndex]).append(',').append(names[item])
                            .append(',').append(right ? "right" : "left").append(',')
                            .append(matrixDifference(skin, mathSkin)).append(',')
                            .append(matrixDifference(foot, mathFoot)).append(',')
                            .append(nativeItem.transformPosition(
                                    new Vector3f(0.30F, 0.30F, 0.50F)).distance(blade.root()))
                            .append(',')
                            .append(nativeItem.transformPosition(
                                    new Vector3f(0.95F, 0.95F, 0.50F)).distance(blade.tip()))
                            .append(',')
                            .append(matrixDifference(relative, reference)).append(',')
                            .append(matrixDifference(skin, glove)).append(',')
                            .append(matrixDifference(foot, shoe))
                            .append('\n');
                }
            }
        }
    }

    /**
     * Chains three parts' transforms in order from parent to terminal, after the model matrix for
     * the given yaw and scale.
     */
    private static Matrix4f nativePartFrame(ModelPart parent, ModelPart middle,
            ModelPart terminal, float yaw, float scale) {
        PoseStack stack = new PoseStack();
        parent.translateAndRotate(stack);
        middle.translateAndRotate(stack);
        terminal.translateAndRotate(stack);
        return Rig.modelMatrix(yaw, scale).mul(stack.last().pose());
    }

    private static void appendVector(StringBuilder target, Vector3f v) {
        target.append(',').append(v.x).append(',').append(v.y).append(',').append(v.z);
    }

    /**
     * Reads the x, y and z float bits that start at index at.
     */
    private static Vector3f vertex(int[] vertices, int at) {
        return new Vector3f(Float.intBitsToFloat(vertices[at]),
                Float.intBitsToFloat(vertices[at + 1]),
                Float.intBitsToFloat(vertices[at + 2]));
    }

    /**
     * Opens or creates the lab world. It works only inside a game directory ending in run/client
     * and only when neither saves nor the world folder is a symbolic link.
     */
    private static void openOwnWorld(Minecraft mc) throws IOException {
        gamePath = mc.gameDirectory.toPath().toAbsolutePath().normalize();
        if (!gamePath.endsWith(Path.of("run", "client"))) {
            fail("Expected run/client, got " + gamePath); return;
        }
        Path owner = gamePath.resolve(".herobrine-combatlab-owner");
        worldPath = gamePath.resolve("saves").resolve(WORLD).normalize();
        if (Files.isSymbolicLink(worldPath) || Files.isSymbolicLink(gamePath.resolve("saves"))) {
            fail("Refusing symlinked saves"); return;
        }
        boolean exists = Files.exists(worldPath);
        // An existing folder must have the owner marker holding exactly OWNER_TEXT. The marker is
        // then written again before state moves to 1.
        if (exists && (!Files.isRegularFile(owner)
                || !OWNER_TEXT.equals(Files.readString(owner, StandardCharsets.UTF_8)))) {
            fail("A lab world directory exists without our ownership marker"); return;
        }
        Files.writeString(owner, OWNER_TEXT, StandardCharsets.UTF_8);
        state = 1;
        waitTicks = 0;
        // A folder without level.dat counts as new, and a fresh flat creative world with a fixed
        // seed and normal difficulty is created.
        if (exists && Files.isRegularFile(worldPath.resolve("level.dat"))) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> fail("Opening the lab world was canceled"));
        } else {
            LevelSettings settings = new LevelSettings(
                    "Herobrine combat lab", GameType.CREATIVE, false, Difficulty.NORMAL, true,
                    new GameRules(), WorldDataConfiguration.DEFAULT);
            mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(505050L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET)
                            .getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(), new TitleScreen());
        }
    }

    /**
     * Saved particle setting. It starts as ALL and is restored only if configure ran.
     */
    private static ParticleStatus savedParticles = ParticleStatus.ALL;

    private static void restoreOptions(Minecraft mc) {
        // Does nothing unless configure saved the options, and it clears the flag, so a second
        // call is a no-op.
        if (!optionsSaved) return;
        optionsSaved = false;
        mc.options.pauseOnLostFocus = savedPause;
        mc.options.hideGui = savedHideGui;
        mc.options.enableVsync().set(savedVsync);
        mc.options.framerateLimit().set(savedFps);
        mc.options.renderDistance().set(savedRender);
        mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(savedMusic);
        mc.options.gamma().set(savedGamma);
        // The field of view was saved as a double and is cast back to int.
        mc.options.fov().set((int) savedFov);
        mc.options.fovEffectScale().set(savedFovEffect);
        mc.options.bobView().set(savedBob);
        mc.options.particles().set(savedParticles);
        mc.options.save();
    }

    /**
     * Saves user options once, then applies capture settings: no pausing on focus loss, no view
     * bobbing, gamma 1, render distance 6, and a field of view of 50 in pose-reset or 70
     * otherwise. Showcase also turns vsync off, caps frames at 30 and mutes music.
     */
    private static void configure(Minecraft mc) {
        if (!optionsSaved) {
            optionsSaved = true;
            savedPause = mc.options.pauseOnLostFocus;
            savedHideGui = mc.options.hideGui;
            savedVsync = mc.options.enableVsync().get();
            savedFps = mc.options.framerateLimit().get();
            savedRender = mc.options.renderDistance().get();
            savedMusic = mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).get();
            savedGamma = mc.options.gamma().get();
            savedFov = mc.options.fov().get();
            savedFovEffect = mc.options.fovEffectScale().get();
            savedBob = mc.options.bobView().get();
            savedParticles = mc.options.particles().get();
        }
        mc.options.pauseOnLostFocus = false;
        /*grip and showcase captures hide the HUD*/
        mc.options.hideGui = MODE.equals("grip") || MODE.equals("showcase");
        if (MODE.equals("showcase")) {
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(30);
            mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(0D);
        }
        mc.options.fov().set(MODE.equals("pose-reset") ? 50 : 70);
        mc.options.bobView().set(false);
        mc.options.gamma().set(1D);
        mc.options.renderDistance().set(6);
        mc.options.particles().set(CLEAN_POSE
                ? ParticleStatus.MINIMAL
                : ParticleStatus.ALL);
        mc.getTutorial().setStep(TutorialSteps.NONE);
    }

    /**
     * Runs on the server thread. It freezes the game rules, lays the floor and backdrop, clears
     * old mannequins and stray entities, spawns a new mannequin with AI off, and places and equips
     * the player.
     */
    private static void prepare(UUID playerId) {
        try {
        ServerLevel level = server.overworld();
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) { fail("Lab player not found"); return; }
        /*Freeze time, weather and mob spawning; silence command feedback.*/
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        level.getGameRules().getRule(GameRules.RULE_SENDCOMMANDFEEDBACK).set(false, server);
        /*the dusk scene sets the sun low and lays a wider blackstone floor*/
        level.setDayTime(SCENE.equals("dusk") ? 12700L : 6000L);
        int fx = SCENE.equals("dusk") ? 34 : 10;
        int fz = SCENE.equals("dusk") ? 34 : 8;
        for (int x = -fx; x <= fx; x++) {
            for (int z = -fz; z <= (SCENE.equals("dusk") ? 34 : 10); z++) {
                BlockPos pos = new BlockPos(x, 64, z);
                level.setBlock(pos, arenaFloor(x, z), 3);
            }
        }
        /*polished deepslate backdrop wall behind the mannequin*/
        for (int x = -8; x <= 8; x++) {
            for (int y = 65; y <= 70; y++) {
                level.setBlock(new BlockPos(x, y, -5),
                        Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
            }
        }
        // Mannequins within 20 blocks are dismissed rather than discarded.
        for (AscendantHerobrine old : level.getEntitiesOfClass(AscendantHerobrine.class,
                new AABB(-20D, 60D, -20D, 20D, 80D, 20D))) old.dismiss();
        /*the wide query removes stale challengers and arrows left in the lab world*/
        AABB wide = new AABB(-400D, 40D, -400D, 400D, 140D, 400D);
        for (Challenger stale : level.getEntitiesOfClass(Challenger.class, wide)) stale.discard();
        for (AbstractArrow stale : level.getEntitiesOfClass(AbstractArrow.class, wide)) stale.discard();

        AscendantHerobrine boss = HerobrineAscendant.HEROBRINE.get().create(level);
        if (boss == null) { fail("Could not create the mannequin"); return; }
        boss.moveTo(0.5D, 65D, 0.5D, -90F, 0F);
        boss.setNoAi(true);
        // The starting phase comes from the first still, or from the first reel when there are no
        // stills, and is 1 otherwise. The phase fields are set to match, so fixtureStateReady can
        // pass without a phase request.
        int initialPhase = !SHOTS.isEmpty()
                ? SHOTS.getFirst().phaseTwo() ? 2 : 1
                : !REELS.isEmpty() && REELS.getFirst().phaseTwo() ? 2 : 1;
        boss.forcePhase(initialPhase);
        serverPhaseConfirmed = initialPhase;
        phaseApplied = initialPhase;
        level.addFreshEntity(boss);
        // bossId is published only after the entity has been added to the level.
        bossId = boss.getId();
        // Grip mode puts the player in spectator. fixtureStateReady skips its position check in
        // that mode.
        player.setGameMode(MODE.equals("grip") ? GameType.SPECTATOR : GameType.CREATIVE);
        player.teleportTo(level, 0.5D, 65D, 4.3D, 180F, 6F);
        /*player loadout: sword, shield and full netherite armor*/
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.NETHERITE_BOOTS));
        // Set last, after all world changes, because the client waits on it in state 2.
        serverPrepared = true;
        } catch (Exception e) {
            LOGGER.error("HEROBRINE_COMBATLAB_SETUP_EXCEPTION", e);
            fail(e.toString());
        }
    }

    /**
     * Finishes only when nothing is pending and at least one image was verified. It moves to state
     * 4 before writing the summary JSON, the rig-trace CSVs and, for the listed modes, a
     * prefix-named copy of the JSON.
     */
    private static void complete() {
        if (failed || !PENDING_IMAGES.isEmpty()) return;
        if (verifiedImages == 0) { fail("No valid PNG captures were confirmed"); return; }
        try { requireCaptureFramebuffer(Minecraft.getInstance()); }
        catch (IOException error) { fail(error.toString()); return; }
        state = 4;
        try {
            String result = "{\"status\":\"complete\",\"mode\":\"" + MODE
                    + "\",\"capture_prefix\":\"" + CAPTURE_PREFIX
                    + "\",\"screenshots\":" + SHOTS.size()
                    + ",\"verified_images\":" + verifiedImages
                    + ",\"reels\":" + REELS.size()
                    + ",\"animation_fixture\":true,\"reel_tick_rate\":" + REEL_TICK_RATE
                    + ",\"live_combat\":false,\"clean_pose\":" + CLEAN_POSE + "}\n";
            Files.writeString(gamePath.resolve("herobrine-combatlab.complete.json"),
                    result, StandardCharsets.UTF_8);
            if (rigTraceEnabled())
                Files.writeString(gamePath.resolve("screenshots")
                        .resolve(CAPTURE_PREFIX + "-native-mesh-audit.csv"),
                        NATIVE_MESH_AUDIT.toString(), StandardCharsets.UTF_8);
            if (rigTraceEnabled())
                Files.writeString(gamePath.resolve("screenshots")
                        .resolve(CAPTURE_PREFIX + "-native-articulation-audit.csv"),
                        NATIVE_ARTICULATION_AUDIT.toString(), StandardCharsets.UTF_8);
            if (rigTraceEnabled())
                Files.writeString(gamePath.resolve("screenshots")
                        .resolve(CAPTURE_PREFIX + "-native-slim-skin-audit.csv"),
                        NATIVE_SLIM_SKIN_AUDIT.toString(), StandardCharsets.UTF_8);
            if (MODE.equals("guards") || MODE.equals("pose-reset")
                    || MODE.equals("research") || MODE.equals("rift")
                    || MODE.equals("showcase") || isolatedPoseView())
                Files.writeString(gamePath.resolve(CAPTURE_PREFIX + ".complete.json"),
                        result, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("HEROBRINE_COMBATLAB_MARKER", e);
            fail(e.toString());
            return;
        }
        LOGGER.info("HEROBRINE_COMBATLAB_COMPLETE: {} shots", SHOTS.size());
    }

    /**
     * Marks the run failed, which halts tick, the listeners and any later confirmations. It
     * deletes both completion markers and writes the reason to herobrine-combatlab.failed.txt,
     * ignoring file errors.
     */
    static void fail(String reason) {
        failed = true;
        LOGGER.error("HEROBRINE_COMBATLAB_FAILED: {}", reason);
        try {
            if (gamePath != null) {
                Files.deleteIfExists(gamePath.resolve("herobrine-combatlab.complete.json"));
                Files.deleteIfExists(gamePath.resolve(CAPTURE_PREFIX + ".complete.json"));
                Files.writeString(gamePath.resolve("herobrine-combatlab.failed.txt"),
                        reason + "\n", StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
        // With the visualtest exit flag, the user options are restored and the game stops.
        if (Boolean.getBoolean("herobrine.visualtest.exit")) {
            restoreOptions(Minecraft.getInstance());
            Minecraft.getInstance().stop();
        }
    }
}
