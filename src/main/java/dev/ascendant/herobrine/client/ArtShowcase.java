/*
 * Runs a scripted capture of boss arts on the client and the integrated server, one clip per art
 * and camera view, writing frame times, played sounds and a per-tick movement track for each clip.
 * plan builds the clip list from system properties and registers the sound and server-tick
 * listeners. tick is then called every client tick: it sets up a clip on the server (phase 0),
 * records it (phase 1) until the art ends, and writes the CSVs once screenshots are flushed (phase
 * 3). Client-thread code schedules server work through server.execute, and the server methods
 * report back through shared volatile flags (serverReady, artRunning, artEnded, artRefused). frame
 * places the camera every render frame and nextFrame names each screenshot, so both must only be
 * called while a clip is current.
 */
package dev.ascendant.herobrine.client;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Challenger;
import dev.ascendant.herobrine.server.HerobrineCommands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The scripted art gallery. Each clip is set up on the integrated server, the camera is placed for
 * its view, and frame times, every sound and a movement track are written beside the screenshots.
 */
final class ArtShowcase {

    private ArtShowcase() {
    }

    /** Capture: the art plus how the camera sees it — {@code duel}, {@code side}, {@code pov} (the player frame), {@code orbit} or {@code chase} (crowds). */
    private record Clip(String art, String view) {
        /**
         * crowd-, herd- and foe- names all count as crowds, so they share crowd timing, the
         * orbit/chase cameras and the crowd track columns; herd() and foe() narrow the kind
         * further.
         */
        boolean crowd() { return art.startsWith("crowd-") || art.startsWith("herd-") || art.startsWith("foe-"); }
        boolean stand() { return art.startsWith("stand-"); }
        /**
         * Only meaningful when stand() holds: "stand-fight" gives "fight", "stand-finale-release"
         * gives "finale-release".
         */
        String standArt() { return art.substring("stand-".length()); }
        boolean standFight() { return stand() && standArt().equals("fight"); }
        boolean standRelease() { return stand() && standArt().equals("finale-release"); }
        /**
         * True both for ward- names and for any registered art with the EXECUTION trait, which is
         * why tick tests ward() only after the more specific clip kinds.
         */
        boolean ward() { return art.startsWith("ward-") || execution(); }
        /** Execution arts need a mob to act on, so they run as ward clips. */
        private boolean execution() {
            // Arts.get yields null for names with no registered art, so unknown names are simply
            // not executions.
            Arts.Art found = Arts.get(art);
            return found != null && found.has(Arts.Trait.EXECUTION);
        }
        /** {@code ward-<type>} names the mob to stand in, with '@' for ':'; execution arts use a zombie. */
        String wardType() { return art.startsWith("ward-") ? art.substring("ward-".length()).replace('@', ':') : "minecraft:zombie"; }
        boolean foe() { return art.startsWith("foe-"); }
        /**
         * Same mapping as wardType: "foe-minecraft@husk" becomes "minecraft:husk".
         */
        String foeType() { return art.substring("foe-".length()).replace('@', ':'); }
        boolean herd() { return art.startsWith("herd-"); }
        /**
         * A sovereign- name counts as a kill attempt only when no art is registered under it; a
         * registered art with that name runs as an ordinary perform clip.
         */
        boolean sovereign() { return art.startsWith("sovereign-") && Arts.get(art) == null; }
        /**
         * Parses the text after the first hyphen: "crowd-100" gives 100 and "herd-40" gives 40. A
         * foe- suffix is a type id and would not parse, so tick only calls this for herd and crowd
         * clips.
         */
        int crowdSize() { return Integer.parseInt(art.substring(art.indexOf('-') + 1)); }
        boolean decree() { return art.startsWith("decree-"); }
        /**
         * "decree-6" gives 6; plan only admits variants 1, 6 and 7.
         */
        int decreeVariant() { return Integer.parseInt(art.substring("decree-".length())); }
        boolean duel() { return art.startsWith("duel-"); }
        /** The training partner a duel is fought against — {@code parry} or {@code shield}. */
        String duelBot() { return art.substring("duel-".length()); }
    }

    /** The fixed fight length. */
    private static final int DUEL_TICKS = Integer.getInteger("herobrine.combatlab.duelTicks", 640);
    /** The longest a crowd clip records; a crowd that is all killed ends sooner. */
    private static final int CROWD_TICKS = Integer.getInteger("herobrine.combatlab.crowdTicks", 700);
    /**
     * Marks every mob spawned by the ward, herd and foe setups, so counters, retargeting and later
     * cleanups act on exactly those mobs.
     */
    private static final String HERD_TAG = "lab_herd";
    /** Crowd tick at which the player steps into a herd clip. */
    private static final int HERD_PLAYER_AT = 130;
    /** Written on the server thread and read by the client camera. */
    private static volatile int crowdTicksLeft, crowdAlive, crowdKilled;
    /**
     * Countdown for stand-fight, duel and sovereign clips, set on the client when the art starts
     * and decremented once per server tick by beforeServerTick; the art ends at zero. For example,
     * 70 ticks is 3.5 seconds at 20 ticks a second.
     */
    private static volatile int timedTicks;
    /**
     * Fraction of a full turn in the crowd orbit view; reset to 0 for each crowd clip and advanced
     * every render frame.
     */
    private static float orbit;
    /**
     * Filled once by plan in selection order, with every requested view of an art next to each
     * other; index walks it.
     */
    private static final List<Clip> CLIPS = new ArrayList<>();
    /**
     * The z at which the boss stands in non-crowd clips; setup places the player at BOSS_Z +
     * distance and aimAt derives its focus from the same value, so the two must change together.
     */
    private static final double BOSS_Z = -1.0;

    /**
     * TIMES, SOUNDS and TRACK are per-clip CSV buffers, cleared with their header when a clip
     * starts and saved by write.
     */
    private static final StringBuilder TIMES = new StringBuilder();
    private static final StringBuilder SOUNDS = new StringBuilder();
    /**
     * TRACK is appended on the server thread and read by write on the client thread; StringBuffer
     * synchronizes each append and toString.
     */
    private static final StringBuffer TRACK = new StringBuffer();
    /**
     * index is -1 before the first clip. phase is 0 while waiting for setup, 1 while recording and
     * 3 when done. ticks counts client ticks within the phase, tail counts ticks since artEnded,
     * and frame numbers the screenshots.
     */
    private static int index = -1, phase, ticks, tail, frame;
    /**
     * True from the end of phase 0 until the tail runs out; onSound logs only while it is set.
     */
    private static boolean recording;
    /**
     * Flags written by server-thread code and polled by the client tick, hence volatile.
     * standReleased latches once the boss has formed its weapons; standArmed bridges standRelease
     * and the moment its art starts; decreeSeen latches that a decree has been active.
     */
    private static volatile boolean serverReady, artRunning, artEnded, artRefused, decreeSeen, standReleased, standArmed;
    /**
     * A marker entity created once, on first need, and reused as the camera for every view except
     * pov.
     */
    private static Entity camera;
    /**
     * The camera pose: set once per clip by aim/aimAt, or every render frame for duel and crowd
     * clips, and copied onto the marker in frame.
     */
    private static Vec3 eye = Vec3.ZERO;
    private static float yaw, pitch;
    /**
     * Smoothed look angles for the pov and chase cameras; while lookSet is false the next frame
     * snaps them to the target instead of easing.
     */
    private static float lookYaw, lookPitch;
    private static boolean lookSet;
    /**
     * Eased duel-camera state; duelSet false makes the next frame snap to the computed values.
     * duelAxis keeps the last fighter line for when the two stand nearly on top of each other.
     */
    private static Vec3 duelFocus = Vec3.ZERO, duelDir = new Vec3(-1, 0, 0), duelAxis = new Vec3(0, 0, 1);
    private static double duelReach;
    private static boolean duelSet;
    private static String prefix;
    private static Path shots;

    /**
     * Reads herobrine.combatlab.styles (empty means every art from Arts.ids()) and
     * herobrine.combatlab.views (empty means side and pov), validates each name, and adds one clip
     * per accepted art/view pair.
     */
    static void plan(String capturePrefix) {
        prefix = capturePrefix;
        String selection = System.getProperty("herobrine.combatlab.styles", "").trim();
        List<String> ids = selection.isEmpty() ? Arts.ids() : split(selection);
        String viewList = System.getProperty("herobrine.combatlab.views", "").trim();
        List<String> views = viewList.isEmpty() ? List.of("side", "pov") : split(viewList);
        for (String id : ids) {
            // The number must be digits: "crowd-12" is a crowd, "crowd-x" is not; any foe- suffix
            // is accepted here and only checked when the mob is spawned.
            boolean crowd = id.matches("(crowd|herd)-\\d+") || id.startsWith("foe-");
            // Only these four names are kill-attempt or decree clips; decree-2 for example falls
            // through to the art lookup.
            boolean attempt = id.equals("sovereign-parry") || id.equals("sovereign-ward") || id.matches("decree-[167]");
            // A stand clip needs either the fixed "stand-fight" or a registered art after the
            // prefix.
            boolean stand = id.startsWith("stand-") && (id.equals("stand-fight") || Arts.get(id.substring("stand-".length())) != null);
            boolean ward = id.startsWith("ward-");
            boolean duel = id.equals("duel-parry") || id.equals("duel-shield");
            // An unknown name throws before any listener is registered, so a bad selection stops
            // the run before any capture starts.
            if (!crowd && !attempt && !stand && !ward && !duel && Arts.get(id) == null) throw new IllegalArgumentException("Unknown art: " + id);
            // Example: with the default views, "crowd-50" yields no clip at all, since crowds only
            // accept orbit and chase, while "spin" yields spin/side and spin/pov.
            for (String view : views) {
                if (!List.of("duel", "side", "pov", "orbit", "chase").contains(view)) throw new IllegalArgumentException("Unknown view: " + view);
                // Crowd clips take only the orbit and chase views; every other clip takes only the rest.
                if (crowd != List.of("orbit", "chase").contains(view)) continue;
                CLIPS.add(new Clip(id, view));
            }
        }
        // Registered once here; the handlers themselves check index and artRunning, so they idle
        // between clips and after the last one.
        NeoForge.EVENT_BUS.addListener(ArtShowcase::onSound);
        NeoForge.EVENT_BUS.addListener(ArtShowcase::beforeServerTick);
        NeoForge.EVENT_BUS.addListener(ArtShowcase::afterServerTick);
    }

    static boolean recording() {
        return recording;
    }

    /** Hands are hidden in every view but {@code pov}. */
    static boolean hidesHands() {
        // Also false before the first clip and after the last, when index is out of range.
        return index >= 0 && index < CLIPS.size() && !CLIPS.get(index).view().equals("pov");
    }

    /**
     * Requires a current clip. Frames count from 0 per clip and each call logs its nanoTime under
     * the same number, so with prefix "run" frame 42 of spin/side is "run-spin-side-00042.png".
     */
    static String nextFrame() {
        Clip clip = CLIPS.get(index);
        int n = frame++;
        TIMES.append(n).append(',').append(System.nanoTime()).append('\n');
        return String.format(Locale.ROOT, "%s-%s-%s-%05d.png", prefix, clip.art(), clip.view(), n);
    }

    /** @return {@code true} once every requested capture is complete. */
    static boolean tick(Minecraft mc, IntegratedServer server, int bossId, Path screenshots, boolean imagesPending) throws IOException {
        // Kept for write, which runs on a later call.
        shots = screenshots;
        // A clip stays current while it is not done, and also while done but screenshots are
        // pending; only phase 3 with no pending images moves on.
        if (index >= 0 && (phase != 3 || imagesPending)) {
            Clip clip = CLIPS.get(index);
            ticks++;
            // The shield duel first presses use at tick 8 below; re-pressing it every later tick
            // keeps the shield raised until the fight ends.
            if (clip.duel() && clip.duelBot().equals("shield") && phase == 1 && ticks > 8 && !artEnded) {
                mc.options.keyUse.setDown(true);
            }
            // Checked every tick, so any server-side failure ends the whole run with this
            // exception instead of waiting for a timeout.
            if (artRefused) throw new IOException("The boss refused to perform " + clip.art());
            if (phase == 0) {
                // 400 ticks is 20 seconds at 20 ticks a second.
                if (!serverReady) {
                    if (ticks > 400) throw new IOException("Showcase setup timed out: " + clip);
                    return false;
                }
                // Stand clips wait until the boss has formed its weapons.
                if (clip.stand() && !clip.standRelease() && !standReleased) {
                    if (ticks > 400) throw new IOException("The release never ended: " + clip);
                    return false;
                }
                // After setup, 26 more ticks pass before recording so the scene has settled; ticks
                // restarts at 0 so phase 1 counts from the first recorded tick.
                if (ticks >= 26) {
                    phase = 1;
                    ticks = 0;
                    recording = true;
                }
            } else if (phase == 1) {
                // Starting the art 8 ticks into recording gives every clip a short lead-in of
                // frames.
                if (ticks == 8) {
                    if (clip.decree()) {
                        startDecree(mc, server, bossId, clip.decreeVariant());
                    } else if (clip.sovereign()) {
                        timedTicks = 70;
                        server.execute(() -> attempt(server, bossId, clip.art()));
                    } else if (clip.crowd()) {
                        crowdTicksLeft = CROWD_TICKS;
                        artRunning = true;
                    } else if (clip.standFight()) {
                        timedTicks = 520;
                        server.execute(() -> standFight(server, bossId));
                    } else if (clip.duel()) {
                        timedTicks = DUEL_TICKS;
                        if (clip.duelBot().equals("shield")) mc.options.keyUse.setDown(true);
                        server.execute(() -> duelFight(server, bossId, clip.duelBot()));
                    } else if (clip.standRelease()) {
                        server.execute(() -> standRelease(server, bossId));
                    } else if (clip.ward()) {
                        // A clip named after an execution art performs that art on the tagged mob;
                        // a ward-<type> clip performs execution-hundred-fists.
                        server.execute(() -> performWard(server, bossId));
                    } else {
                        // Stand clips perform the art named after "stand-", on a boss that setup
                        // already put into its last stand.
                        server.execute(() -> perform(server, bossId, clip.stand() ? clip.standArt() : clip.art()));
                    }
                }
                // Both logs fire on the single tick where tail is 12, that is the 13th tick after
                // the end, because tail is incremented only below. Decree clips reach phase 3 at
                // tail 9 and so never log.
                if (artEnded && tail == 12 && clip.duel()) {
                    // Log the boss's style trace once the duel is over.
                    server.execute(() -> {
                        Entity entity = server.overworld().getEntity(bossId);
                        if (entity instanceof AscendantHerobrine b) LogUtils.getLogger().info("[showcase] {} style: {} || {}", clip.art(), b.styleTrace(), b.masterStatus());
                    });
                }
                if (artEnded && tail == 12 && mc.level != null && mc.level.getEntity(bossId) instanceof AscendantHerobrine seen) {
                    // Log what the boss holds and which entities are still near it after the art.
                    StringBuilder near = new StringBuilder();
                    for (Entity e : mc.level.getEntities(seen, seen.getBoundingBox().inflate(5))) {
                        near.append(e.getType().toShortString()).append('@').append(String.format(Locale.ROOT, "%.1f,%.1f,%.1f ", e.getX() - seen.getX(), e.getY() - seen.getY(), e.getZ() - seen.getZ()));
                    }
                    LogUtils.getLogger().info("[showcase] {} ends: main={} off={} near={}", clip.art(), seen.getMainHandItem(), seen.getOffhandItem(), near);
                }
                // tail only grows once artEnded is set: decree clips stop recording 9 ticks after
                // the end, all others 25. Releasing use here drops the duel shield.
                if (artEnded && ++tail > (clip.decree() ? 8 : 24)) {
                    phase = 3;
                    recording = false;
                    mc.options.keyUse.setDown(false);
                }
                // Phase 1 limits: crowds 1100 ticks, duels 940, everything else 600.
                if (ticks > (clip.crowd() ? CROWD_TICKS + 400 : clip.duel() ? DUEL_TICKS + 300 : 600)) throw new IOException("Art did not finish: " + clip);
            }
            return false;
        }
        // Saves the finished clip's CSVs before advancing; on the very first call index is -1 and
        // nothing is written.
        if (index >= 0) write();
        if (++index >= CLIPS.size()) {
            mc.setCameraEntity(mc.player);
            return true;
        }
        Clip clip = CLIPS.get(index);
        // No single art frames crowd, sovereign, stand-fight and duel clips. Ward clips take their
        // distance from execution-hundred-fists, including clips named after another execution
        // art.
        Arts.Art art = clip.crowd() || clip.sovereign() || clip.standFight() || clip.duel() ? null : clip.ward() ? Arts.get("execution-hundred-fists") : Arts.get(clip.stand() ? clip.standArt() : clip.art());
        // Player distance from the boss. With no art: 6 for decrees, otherwise 0. A gap closer
        // with no pass offset uses 5.5; an art with range uses range + 0.05 (range 3.0 gives
        // 3.05); anything else uses 1.5.
        float distance = art == null ? (clip.decree() ? 6.0F : 0.0F) : art.has(Arts.Trait.GAP_CLOSER) && art.passOffset() == 0.0F
                ? 5.5F : art.range() > 0.0F ? art.range() + 0.05F : 1.5F;
        // Cleared before the server setup is scheduled, so the client can't act on values left
        // from the previous clip.
        artRefused = false;
        artEnded = false;
        artRunning = false;
        serverReady = false;
        // Exactly one setup is scheduled. The generic one gets 1.7 for sovereign clips, 4.0 for
        // stand-fight and duel, else the distance above, and puts the boss in its last stand for
        // stand clips other than the release.
        if (clip.foe()) server.execute(() -> setupFoe(server, bossId, clip.foeType()));
        else if (clip.herd()) server.execute(() -> setupHerd(server, bossId, clip.crowdSize()));
        else if (clip.crowd()) server.execute(() -> setupCrowd(server, bossId, clip.crowdSize()));
        else if (clip.ward()) server.execute(() -> setupWard(server, bossId, distance, clip.wardType()));
        else server.execute(() -> setup(server, bossId, clip.sovereign() ? 1.7F : (clip.standFight() || clip.duel() ? 4.0F : distance), clip.stand() && !clip.standRelease()));
        // The final else covers crowd clips, which get a per-frame camera, so only the field of
        // view and orbit start are set here.
        if (art != null) aim(mc, clip, art, distance);
        else if (clip.standFight()) aimAt(mc, clip, false, 4.0F, 6.2F);
        else if (clip.duel()) aimAt(mc, clip, false, 6.0F, 9.5F);
        else if (clip.sovereign()) aimAt(mc, clip, false, 1.7F);
        else if (clip.decree()) aimAt(mc, clip, false, 6.0F, 10.0F);
        else {
            mc.options.fov().set(clip.view().equals("orbit") ? 62 : 70);
            orbit = 0;
        }
        // Per-clip counters and camera snapping flags are reset only after the camera and setup
        // are chosen; phase 0 begins on the next call.
        frame = 0;
        tail = 0;
        ticks = 0;
        phase = 0;
        duelSet = false;
        lookSet = false;
        TIMES.setLength(0);
        TIMES.append("frame,nanos\n");
        SOUNDS.setLength(0);
        SOUNDS.append("nanos,event,file,volume,pitch,x,y,z,cam_x,cam_y,cam_z,cam_yaw,attenuation,relative\n");
        TRACK.setLength(0);
        // Crowd tracks log crowd size and server load; the rest log the boss's move against the
        // player.
        TRACK.append(clip.crowd()
                ? "nanos,tick,alive,killed,boss_health,tick_ms,status\n"
                : "nanos,move,tick,hitstop,hits,boss_x,boss_z,facing,player_x,player_z,distance,gap,struck,player_health\n");
        return false;
    }

    /**
     * Runs every render frame. Crowd clips use crowdCamera; pov turns the player itself; duel
     * recomputes the pose; every other view reuses the pose from aim/aimAt.
     */
    static void frame(Minecraft mc, int bossId) {
        if (index < 0 || index >= CLIPS.size() || mc.player == null || mc.level == null) return;
        Clip current = CLIPS.get(index);
        if (current.crowd()) { crowdCamera(mc, bossId, current); return; }
        if (CLIPS.get(index).view().equals("pov")) {
            if (mc.getCameraEntity() != mc.player) mc.setCameraEntity(mc.player);
            if (mc.level.getEntity(bossId) instanceof AscendantHerobrine boss) {
                // Turn the player toward the boss, limited per frame so the view stays smooth.
                float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
                Vec3 at = boss.getPosition(partial).add(0, 1.25, 0);
                Vec3 from = mc.player.getEyePosition(partial);
                Vec3 d = at.subtract(from);
                // Converts the direction into Minecraft yaw, where 0 faces +z: a target straight
                // along +z gives atan2(1, 0) = 90, minus 90 is 0. Pitch is negated because
                // Minecraft pitch is positive looking down.
                float y = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0F;
                float p = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
                // The first frame of a clip snaps to the boss, so easing never starts from the
                // last clip's angles.
                if (!lookSet) { lookYaw = y; lookPitch = p; lookSet = true; }
                // Eases at most 10 degrees of yaw and 6 of pitch per frame; wrapDegrees takes the
                // short way round, so going from 170 to -170 is +20, clamped to +10.
                lookYaw += Mth.clamp(Mth.wrapDegrees(y - lookYaw), -10, 10);
                lookPitch += Mth.clamp(p - lookPitch, -6, 6);
                mc.player.setYRot(lookYaw);
                mc.player.yRotO = lookYaw;
                mc.player.setXRot(lookPitch);
                mc.player.xRotO = lookPitch;
                mc.player.yHeadRot = mc.player.yHeadRotO = lookYaw;
            }
            return;
        }
        if (current.duel() && mc.level.getEntity(bossId) instanceof AscendantHerobrine opponent) {
            // The player faces the boss; the camera frames both fighters and eases toward their
            // midpoint, distance and viewing direction every render frame.
            Vec3 to = opponent.position().subtract(mc.player.position());
            // The player is turned to face the boss with a fixed 4-degree downward pitch, so the
            // player model looks engaged in every frame.
            float facing = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
            mc.player.setYRot(facing);
            mc.player.yRotO = facing;
            mc.player.setXRot(4.0F);
            mc.player.xRotO = 4.0F;
            mc.player.yHeadRot = mc.player.yHeadRotO = facing;
            float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
            Vec3 a = opponent.getPosition(partial);
            Vec3 b = mc.player.getPosition(partial);
            Vec3 mid = a.add(b).scale(.5).add(0, 1, 0);
            boolean side = current.view().equals("side");
            // Camera distance grows with the gap between fighters: 4 blocks apart in side view
            // gives 4 × 0.95 + 3 = 6.8, never below 4.4 (side) or 5 (other views).
            double reach = Math.max(side ? 4.4 : 5, a.distanceTo(b) * .95 + (side ? 3 : 3.6));
            Vec3 line = new Vec3(b.x - a.x, 0, b.z - a.z);
            // Below 0.2 blocks of horizontal separation (squared 0.04) the fighter line is too
            // short to normalize reliably, so the previous axis is kept.
            Vec3 axis = line.lengthSqr() > .04 ? line.normalize() : duelAxis;
            // The horizontal perpendicular to the fighter line; the side view looks along it, the
            // other view mixes in some of the axis and more height.
            Vec3 across = new Vec3(-axis.z, 0, axis.x);
            Vec3 aimed = (side ? across.add(0, .16, 0) : across.scale(.86).add(axis.scale(.26)).add(0, .46, 0)).normalize();
            duelAxis = axis;
            // Focus, distance and direction ease at 12%, 8% and 10% of the remaining difference
            // per frame.
            duelFocus = duelSet ? duelFocus.lerp(mid, .12) : mid;
            duelReach = duelSet ? duelReach + (reach - duelReach) * .08 : reach;
            duelDir = duelSet ? duelDir.lerp(aimed, .1).normalize() : aimed;
            duelSet = true;
            eye = duelFocus.add(duelDir.scale(duelReach));
            Vec3 look = duelFocus.subtract(eye);
            yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
            pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        }
        // Created lazily on the client level; if creation fails the frame leaves the camera as it
        // is.
        if (camera == null) camera = EntityType.MARKER.create(mc.level);
        if (camera == null) return;
        camera.setPos(eye.x, eye.y, eye.z);
        // Setting the old positions to the same values stops the renderer from interpolating the
        // marker between frames.
        camera.xo = camera.xOld = eye.x;
        camera.yo = camera.yOld = eye.y;
        camera.zo = camera.zOld = eye.z;
        camera.setYRot(yaw);
        camera.yRotO = yaw;
        camera.setXRot(pitch);
        camera.xRotO = pitch;
        // Switched only when needed, so repeated frames don't reset the camera entity.
        if (mc.getCameraEntity() != camera) mc.setCameraEntity(camera);
    }

    /**
     * The crowd camera. {@code orbit} circles the boss, pulling back and rising as more souls join
     * the fight; {@code chase} follows behind the boss's facing with a bounded turn rate.
     */
    private static void crowdCamera(Minecraft mc, int bossId, Clip clip) {
        // Without the boss loaded on the client there is nothing to frame, and the camera stays
        // where it was.
        if (!(mc.level.getEntity(bossId) instanceof AscendantHerobrine boss)) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 at = boss.getPosition(partial);
        Vec3 eyePoint, focus;
        if (clip.view().equals("orbit")) {
            // 0.0045 of a turn per frame gives one full circle about every 222 frames, starting at
            // 2.2 radians.
            orbit += 0.0045F;
            double angle = 2.2 + orbit * 6.2832;
            // The ring widens with the number of alive and killed souls.
            double ringRadius = 9 + Math.min(10, Math.sqrt(crowdAlive + crowdKilled) * .8);
            eyePoint = at.add(Math.cos(angle) * ringRadius, 5.5 + ringRadius * .3, Math.sin(angle) * ringRadius);
            focus = at.add(0, 1, 0);
        } else {
            // Follow behind the boss, turning at most 3.5 degrees a frame.
            float facing = Mth.rotLerp(partial, boss.yBodyRotO, boss.yBodyRot);
            // The first frame snaps to the boss's facing; after that the view turns at most 3.5
            // degrees a frame.
            lookYaw = lookSet ? lookYaw + Mth.clamp(Mth.wrapDegrees(facing - lookYaw), -3.5F, 3.5F) : facing;
            lookSet = true;
            double rad = Math.toRadians(lookYaw);
            // Facing vector for Minecraft yaw: yaw 0 gives (0, 0, 1), along +z, and right is
            // perpendicular to it.
            Vec3 forward = new Vec3(-Math.sin(rad), 0, Math.cos(rad)), right = new Vec3(-Math.cos(rad), 0, -Math.sin(rad));
            // The eye sits 4.6 blocks behind, 1.1 to the side and 3 up, looking at a point 3.2
            // blocks ahead of the boss.
            eyePoint = at.add(forward.scale(-4.6)).add(right.scale(1.1)).add(0, 3, 0);
            focus = at.add(forward.scale(3.2)).add(0, 1, 0);
        }
        Vec3 look = focus.subtract(eyePoint);
        eye = eyePoint;
        yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        if (camera == null) camera = EntityType.MARKER.create(mc.level);
        if (camera == null) return;
        camera.setPos(eye.x, eye.y, eye.z);
        camera.xo = camera.xOld = eye.x;
        camera.yo = camera.yOld = eye.y;
        camera.zo = camera.zOld = eye.z;
        camera.setYRot(yaw);
        camera.yRotO = yaw;
        camera.setXRot(pitch);
        camera.xRotO = pitch;
        if (mc.getCameraEntity() != camera) mc.setCameraEntity(camera);
    }

    /**
     * The non-pov finale-crossbow clip uses a fixed far, wide shot. Other arts count as dashes
     * when they pass the player, and arts with radius 4 or more set a minimum reach of radius ×
     * 1.8 (radius 5 gives 9).
     */
    private static void aim(Minecraft mc, Clip clip, Arts.Art art, float distance) {
        if (clip.stand() && clip.standArt().equals("finale-crossbow") && !clip.view().equals("pov")) {
            eye = new Vec3(-12.5, 67.2, .5);
            Vec3 look = new Vec3(.5, 72.5, 2).subtract(eye);
            yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
            pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
            mc.options.fov().set(84);
            return;
        }
        aimAt(mc, clip, art.passOffset() != 0.0F, distance,
                art.radius() >= 4.0F ? art.radius() * 1.8F : 0.0F);
    }

    private static void aimAt(Minecraft mc, Clip clip, boolean dash, float distance) {
        aimAt(mc, clip, dash, distance, 0.0F);
    }

    /**
     * Poses the camera once for the clip; pov only resets the field of view because the player's
     * own view is recorded.
     */
    private static void aimAt(Minecraft mc, Clip clip, boolean dash, float distance, float minimumReach) {

        if (clip.view().equals("pov")) {
            mc.options.fov().set(70);
            return; // the player frame is the camera; nothing to place
        }
        // Focus halfway between boss and player (past the player for dashes).
        double z = BOSS_Z + (dash ? (distance + 1.8) / 2 : distance / 2.0F);
        Vec3 focus = new Vec3(.5, 66, z);
        Vec3 dir = clip.view().equals("side")
                ? new Vec3(-1, .16, 0)           // side profile, slightly raised
                : new Vec3(-.86, .46, .26);      // high, readable three-quarter
        if (dash) {
            // For dashes the camera moves to the opposite side in x.
            dir = new Vec3(-dir.x, dir.y, dir.z);
        }
        double reach = dash ? 6.6 : clip.view().equals("side") ? 4.0 : 4.6;
        // Distant shots pull the camera back to keep both actors in frame.
        boolean far = distance > 6.0F;
        // Example: distance 8 makes reach at least 9.2.
        if (far) reach = Math.max(reach, distance * 1.15);
        reach = Math.max(reach, minimumReach);
        eye = focus.add(dir.normalize().scale(reach));
        Vec3 look = focus.subtract(eye);
        yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        pitch = (float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        mc.options.fov().set(dash ? 52 : far ? 60 : 55);
    }

    /**
     * Resets arena, leftovers, boss and player for a non-crowd clip on the server thread, then
     * sets serverReady. The boss faces yaw 0 (+z) and the player stands distance blocks along +z
     * at yaw 180, facing it.
     */
    private static void setup(IntegratedServer server, int bossId, float distance, boolean stand) {
        try {
            standArmed = false;
            standReleased = false;
            repairFloor(level0(server));
            ServerLevel level = server.overworld();
            // getFirst throws on an empty player list; like any runtime failure here it marks the
            // clip refused before the exception propagates.
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            if (!(level.getEntity(bossId) instanceof AscendantHerobrine boss)) {
                artRefused = true;
                return;
            }
            player.setGameMode(GameType.CREATIVE);
            player.setNoGravity(false);
            // Tagged mobs only inside the arena box are removed here; herd and foe setups clear a
            // wider box.
            for (Mob left : level.getEntitiesOfClass(Mob.class, new AABB(-60, 40, -60, 60, 120, 60), m -> m.getTags().contains(HERD_TAG))) {
                left.discard(); // a previous clip's crowd must not contaminate this sequence
            }
            for (Challenger old : level.getEntitiesOfClass(Challenger.class, new AABB(-300, 40, -300, 300, 120, 300))) {
                old.discard();
            }
            // Ongoing combat moves on both fighters are stopped before positions change.
            CombatEngine.stop(boss);
            CombatEngine.stop(player);
            boss.setNoAi(false);
            boss.setWeaponMaster(false);
            boss.setTarget(null);
            boss.setHealth(boss.getMaxHealth());
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            for (AbstractArrow stray : level.getEntitiesOfClass(AbstractArrow.class, new AABB(-60, 40, -60, 60, 120, 60))) {
                stray.discard();
            }
            player.setArrowCount(0);
            boss.teleportTo(.5, 65, BOSS_Z);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setYRot(0);
            boss.yBodyRot = 0;
            boss.setYHeadRot(0);
            // The combat engine keeps its own facing, reset and synced to clients along with the
            // body rotation.
            Combatant self = CombatEngine.get(boss);
            self.facing = 0;
            CombatNet.sync(boss, self);
            player.teleportTo(level, .5, 65, BOSS_Z + distance, 180, 4);
            player.setDeltaMovement(Vec3.ZERO);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            // Resistance amplifier 3 (level IV) with duration -1, which does not expire, and no
            // particles or icon.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false, false));
            // Stand clips start the boss in its last stand.
            boss.setLastStand(stand ? Boolean.TRUE : null);
            serverReady = true;
        } catch (RuntimeException e) {
            // Marking the refusal before rethrowing makes the client tick fail at once instead of
            // timing out.
            artRefused = true;
            throw e;
        }
    }

    private static ServerLevel level0(IntegratedServer server) {
        return server.overworld();
    }

    /**
     * Refills only the air in the arena floor and in the wall behind the boss, and clears dropped
     * items, so each clip starts from the same arena without flattening what is still intact.
     */
    private static void repairFloor(ServerLevel level) {
        // The arena is 69 × 69 blocks from -34 to 34; the top layer at y 64 takes the lab's floor
        // pattern and y 58 to 63 take stone. Flag 3 updates neighbours and sends the change to
        // clients.
        net.minecraft.world.level.block.state.BlockState stone = net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
        for (int x = -34; x <= 34; x++) {
            for (int z = -34; z <= 34; z++) {
                BlockPos top = new BlockPos(x, 64, z);
                if (level.getBlockState(top).isAir()) {
                    level.setBlock(top, CombatLab.arenaFloor(x, z), 3);
                }
                for (int y = 58; y < 64; y++) {
                    BlockPos under = new BlockPos(x, y, z);
                    if (level.getBlockState(under).isAir()) {
                        level.setBlock(under, stone, 3);
                    }
                }
            }
        }
        // Rebuild the broken parts of the wall at z = -5.
        for (int x = -8; x <= 8; x++) {
            for (int y = 65; y <= 70; y++) {
                BlockPos wall = new BlockPos(x, y, -5);
                if (level.getBlockState(wall).isAir()) {
                    level.setBlock(wall, net.minecraft.world.level.block.Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
                }
            }
        }
        // Items dropped during an earlier clip must not outlive it.
        for (net.minecraft.world.entity.item.ItemEntity drop : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(-60, 40, -60, 60, 120, 60))) {
            drop.discard();
        }
    }

    /** The boss fights the player in survival for a fixed time. */
    private static void standFight(IntegratedServer server, int bossId) {
        // Runs on the server thread; artRunning is set only when the boss exists, which starts the
        // timedTicks countdown.
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        if (server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            player.setGameMode(GameType.SURVIVAL);
            boss.setWeaponMaster(true);
            artRunning = true;
        } else {
            artRefused = true;
        }
    }

    /**
     * The duel: the player gets a netherite sword (and a shield against the shield bot) in survival,
     * and the boss fights as weapon master.
     */
    private static void duelFight(IntegratedServer server, int bossId, String bot) {
        // The shield goes in the offhand, where the use key held by the client tick raises it.
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        if (server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            player.setGameMode(GameType.SURVIVAL);
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
            player.setItemSlot(EquipmentSlot.OFFHAND, bot.equals("shield") ? new ItemStack(Items.SHIELD) : ItemStack.EMPTY);
            boss.setWeaponMaster(true);
            artRunning = true;
        } else {
            artRefused = true;
        }
    }

    /** Keeps the player alive and, for the parry bot, swings just before each parryable hit. */
    private static void duelBotTick(MinecraftServer server, String bot) {
        // Called every server tick of a duel by beforeServerTick.
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        // Healing below 12 health keeps the player alive for the whole timed duel.
        if (player.getHealth() < 12) {
            player.setHealth(player.getMaxHealth()); // a training dummy that can die ends the cut
        }
        if (!bot.equals("parry")) return;
        for (AscendantHerobrine boss : server.overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-30, 50, -30, 30, 90, 30))) {
            Combatant bc = CombatEngine.peek(boss);
            Combatant pc = CombatEngine.peek(player);
            // Swings only on the single tick two before a parryable, non-stance attack opens its
            // hit window, while the boss isn't in hitstop, the player has no move of its own and
            // is within 4.2 blocks.
            if (bc != null && bc.move != null && bc.hitstop == 0 && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()
                    && bc.move.parryable && bc.tick == bc.move.hitFrom - 2 && pc != null && pc.move == null && boss.distanceTo(player) < 4.2F) {
                CombatEngine.playerSwing(player); // two ticks before the hit window opens
            }
        }
    }

    /** Puts the boss into its last stand; the clip starts once its art is active. */
    private static void standRelease(IntegratedServer server, int bossId) {
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        if (server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            player.setGameMode(GameType.SURVIVAL);
            boss.setLastStand(Boolean.TRUE);
            // beforeServerTick turns standArmed into artRunning once the boss's art becomes
            // active.
            standArmed = true;
        } else {
            artRefused = true;
        }
    }

    private static void setupCrowd(IntegratedServer server, int bossId, int count) {
        try {
            ServerLevel level = server.overworld();
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            if (!(level.getEntity(bossId) instanceof AscendantHerobrine boss)) {
                artRefused = true;
                return;
            }
            // The field grows with the crowd: 100 souls give 44 + 10 × 2 = 64, a floor from -64 to
            // 64.
            int reach = 44 + (int) Math.sqrt(count) * 2; // a hundred souls need a field, not the duel box
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = new BlockPos(x, 64, z);
                    // Outside the central box (x -10 to 10, z -8 to 10) the floor is always
                    // rewritten; inside it only missing blocks are filled.
                    if (level.getBlockState(pos).isAir() || x < -10 || x > 10 || z < -8 || z > 10) {
                        level.setBlock(pos, CombatLab.arenaFloor(x, z), 3);
                    }
                }
            }
            for (int x = -8; x <= 8; x++) {
                for (int y = 65; y <= 70; y++) {
                    level.setBlock(new BlockPos(x, y, -5), Blocks.AIR.defaultBlockState(), 3); // a crowd crossing walls is not a capture
                }
            }
            for (Challenger old : level.getEntitiesOfClass(Challenger.class, new AABB(-300, 40, -300, 300, 120, 300))) {
                old.discard(); // a previous clip's loser must never walk into this gallery
            }
            // Creative with no gravity at y 80 keeps the player out of the crowd fight.
            player.setGameMode(GameType.CREATIVE); // the player hovers above as an observer
            player.teleportTo(level, .5, 80, .5, 0, 0);
            player.setNoGravity(true);
            CombatEngine.stop(boss);
            boss.setNoAi(false);
            boss.setTarget(null);
            boss.setHealth(boss.getMaxHealth());
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            boss.teleportTo(.5, 65, .5);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setWeaponMaster(true);
            crowdKilled = 0;
            // crowdAlive starts at the count reported by HerobrineCommands.challengers, from which
            // kills are counted.
            crowdAlive = HerobrineCommands.challengers(server.createCommandSourceStack().withLevel(level).withPosition(new Vec3(.5, 65, .5)), count, 6);
            serverReady = true;
        } catch (RuntimeException e) {
            artRefused = true;
            throw e;
        }
    }

    /**
     * Opens chat with a kill command aimed at the boss, shows the decree words, and lets the boss
     * answer the command on the server with its defiance and decree.
     */
    private static void startDecree(Minecraft mc, IntegratedServer server, int bossId, int variant) {
        // The command text is only shown in chat and handed to ClientFx; the kill itself is played
        // out by the boss's own handlers on the server.
        String command = "/kill @e[type=herobrine_ascendant:herobrine,sort=nearest,limit=1]";
        ChatScreen chat = new ChatScreen(command);
        mc.setScreen(chat);
        ClientFx.captureCommand(chat, command);
        ClientFx.receive(bossId, variant, "");
        // decreeSeen is cleared before artRunning is set, so the server watch waits for this
        // decree to start before looking for its end.
        decreeSeen = false;
        artRunning = true;
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            Entity entity = server.overworld().getEntity(bossId);
            // The decree runs only if the boss first accepts the defiance; otherwise the clip is
            // refused.
            if (entity instanceof AscendantHerobrine boss && boss.onCommandDefiance(player)) {
                boss.onCommandDecree(player);
            } else {
                artRefused = true;
            }
        });
    }

    /**
     * Tries to end the boss outright: a maximal player blow for {@code sovereign-parry}, a direct
     * kill otherwise.
     */
    private static void attempt(IntegratedServer server, int bossId, String kind) {
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        if (server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            boss.setWeaponMaster(false);
            artRunning = true;
            if (kind.equals("sovereign-parry")) {
                player.setGameMode(GameType.SURVIVAL);
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
                // Float.MAX_VALUE damage attributed to the player, wielding a netherite sword in
                // survival.
                boss.hurt(boss.damageSources().playerAttack(player), Float.MAX_VALUE);
            } else {
                boss.setHealth(0);
                boss.kill();
            }
        } else {
            artRefused = true;
        }
    }

    /** Makes the boss perform the named art on the player; the clip fails if it refuses. */
    private static void perform(IntegratedServer server, int bossId, String art) {
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        if (server.overworld().getEntity(bossId) instanceof AscendantHerobrine boss) {
            // The player must be in survival while the art is forced; on refusal the mode goes
            // back to creative before the flag is set.
            player.setGameMode(GameType.SURVIVAL);
            if (boss.forceArt(player, art)) {
                artRunning = true;
            } else {
                player.setGameMode(GameType.CREATIVE);
                artRefused = true;
            }
        } else {
            artRefused = true;
        }
    }

    /**
     * Places a frozen, invulnerable, glowing mob of the given type where the player would stand;
     * the player is moved out of the way.
     */
    private static void setupWard(IntegratedServer server, int bossId, float distance, String typeId) {
        try {
            // Runs the generic setup first, which also removes earlier tagged mobs, then moves the
            // player 13.5 blocks out so the mob can take its place.
            setup(server, bossId, distance, false);
            ServerLevel level = server.overworld();
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            player.teleportTo(level, .5, 65, 13.5, 180, 0);
            // ResourceLocation.parse throws on a malformed id, which the catch turns into a
            // refusal.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(typeId));
            if (!(type.create(level) instanceof Mob mob)) {
                artRefused = true;
                return;
            }
            mob.moveTo(.5, 65, BOSS_Z + distance, 180, 0);
            mob.setPersistenceRequired();
            mob.addTag(HERD_TAG);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
            // Equipment is set after finalizeSpawn, which may pick its own gear, so the helmet is
            // what stays.
            mob.setNoAi(true);
            if (mob instanceof Zombie || mob instanceof Skeleton) {
                mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            }
            mob.setInvulnerable(true);
            mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 4, false, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, -1, 4, false, false, false));
            // Resistance, absorption and invulnerability together keep the mob standing through
            // the art; beforeServerTick strips the glow once it stops being invulnerable.
            mob.setAbsorptionAmount(40);
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
            level.addFreshEntity(mob);
            serverReady = true;
        } catch (RuntimeException e) {
            artRefused = true;
            throw e;
        }
    }

    /** The boss performs the execution art on the first living tagged mob. */
    private static void performWard(IntegratedServer server, int bossId) {
        ServerLevel level = server.overworld();
        if (level.getEntity(bossId) instanceof AscendantHerobrine boss) {
            List<Mob> foes = level.getEntitiesOfClass(Mob.class, new AABB(-60, 40, -60, 60, 120, 60),
                    m -> m.isAlive() && m.getTags().contains(HERD_TAG));
            // ward- clips always perform execution-hundred-fists; clips named after an execution
            // art perform that art.
            String art = CLIPS.get(index).art().startsWith("ward-") ? "execution-hundred-fists" : CLIPS.get(index).art();
            // The art is aimed at the first living tagged mob in the arena box.
            if (!foes.isEmpty() && boss.forceArt(foes.getFirst(), art)) {
                artRunning = true;
            } else {
                artRefused = true;
            }
        } else {
            artRefused = true;
        }
    }

    /** Rings the boss with a mixed herd of tagged mobs; the player joins the field later. */
    private static void setupHerd(IntegratedServer server, int bossId, int count) {
        try {
            ServerLevel level = server.overworld();
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            if (!(level.getEntity(bossId) instanceof AscendantHerobrine boss)) {
                artRefused = true;
                return;
            }
            int reach = 40;
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = new BlockPos(x, 64, z);
                    if (level.getBlockState(pos).isAir() || x < -10 || x > 10 || z < -8 || z > 10) {
                        level.setBlock(pos, CombatLab.arenaFloor(x, z), 3);
                    }
                }
            }
            for (int x = -8; x <= 8; x++) {
                for (int y = 65; y <= 70; y++) {
                    level.setBlock(new BlockPos(x, y, -5), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            for (Mob old : level.getEntitiesOfClass(Mob.class, new AABB(-300, 40, -300, 300, 120, 300), m -> m.getTags().contains(HERD_TAG))) {
                old.discard();
            }
            player.setGameMode(GameType.CREATIVE); // the player hovers above until it enters the herd
            player.teleportTo(level, .5, 80, .5, 0, 0);
            player.setNoGravity(true);
            CombatEngine.stop(boss);
            boss.setNoAi(false);
            boss.setTarget(null);
            boss.setHealth(boss.getMaxHealth());
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            boss.teleportTo(.5, 65, .5);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setWeaponMaster(true);
            // A herd of many kinds in concentric rings about 2.2 blocks apart.
            net.minecraft.world.entity.EntityType<?>[] kinds = {
                EntityType.COW, EntityType.ZOMBIE, EntityType.PIG, EntityType.SKELETON,
                EntityType.SHEEP, EntityType.CHICKEN, EntityType.ZOMBIE, EntityType.SPIDER, EntityType.COW, EntityType.PIG};
            double ring = 5.0;
            int spawned = 0;
            // Fills rings outward until count mobs are placed. Ring 5 holds max(5, (int)(2π × 5 /
            // 2.2)) = 14, ring 6.8 holds 19 and ring 8.6 holds 24, so 40 mobs fill 14 + 19 + 7.
            while (spawned < count) {
                int around = Math.max(5, (int) (2 * Math.PI * ring / 2.2));
                for (int i = 0; i < around && spawned < count; i++, spawned++) {
                    // The ring * .5 offset rotates each ring's start so neighbouring rings don't
                    // line up.
                    double angle = 2 * Math.PI * i / around + ring * .5;
                    if (kinds[spawned % kinds.length].create(level) instanceof Mob mob) {
                        // Yaw angle + 90 degrees points each mob toward the centre where the boss
                        // stands.
                        mob.moveTo(.5 + Math.cos(angle) * ring, 65, .5 + Math.sin(angle) * ring, (float) Math.toDegrees(angle) + 90, 0);
                        mob.setPersistenceRequired();
                        mob.addTag(HERD_TAG);
                        if (mob instanceof net.minecraft.world.entity.monster.Zombie || mob instanceof net.minecraft.world.entity.monster.Skeleton) {
                            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
                        }
                        level.addFreshEntity(mob);
                    }
                }
                ring += 1.8;
            }
            // The server tick counts deaths from the full herd onwards.
            crowdKilled = 0;
            // Kills are then counted from the full herd downward by beforeServerTick.
            crowdAlive = count;
            serverReady = true;
        } catch (RuntimeException e) {
            artRefused = true;
            throw e;
        }
    }

    /** The player steps into the herd in survival, healed and with resistance. */
    private static void herdPlayerEnters(MinecraftServer server) {
        ServerLevel level = server.overworld();
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(false);
        // Placed 9 blocks east of the boss at yaw 90, facing -x toward it.
        player.teleportTo(level, 9.5, 65, 3.5, 90, 0);
        player.setHealth(player.getMaxHealth());
        player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false, false));
    }

    /** Spawns a single mob of the given type that hunts the boss. */
    private static void setupFoe(IntegratedServer server, int bossId, String typeId) {
        try {
            ServerLevel level = server.overworld();
            ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
            if (!(level.getEntity(bossId) instanceof AscendantHerobrine boss)) {
                artRefused = true;
                return;
            }
            int reach = 40;
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    BlockPos pos = new BlockPos(x, 64, z);
                    if (level.getBlockState(pos).isAir() || x < -10 || x > 10 || z < -8 || z > 10) {
                        level.setBlock(pos, CombatLab.arenaFloor(x, z), 3);
                    }
                }
            }
            for (int x = -8; x <= 8; x++) {
                for (int y = 65; y <= 70; y++) {
                    level.setBlock(new BlockPos(x, y, -5), Blocks.AIR.defaultBlockState(), 3);
                }
            }
            for (Mob old : level.getEntitiesOfClass(Mob.class, new AABB(-300, 40, -300, 300, 120, 300), m -> m.getTags().contains(HERD_TAG))) {
                old.discard();
            }
            player.setGameMode(GameType.CREATIVE);
            player.teleportTo(level, .5, 80, .5, 0, 0);
            player.setNoGravity(true);
            CombatEngine.stop(boss);
            boss.setNoAi(false);
            boss.setTarget(null);
            boss.setHealth(boss.getMaxHealth());
            boss.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            boss.teleportTo(.5, 65, .5);
            boss.setDeltaMovement(Vec3.ZERO);
            boss.setWeaponMaster(true);
            var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(typeId));
            if (type.create(level) instanceof Mob mob) {
                mob.moveTo(.5, 65, 13.5, 180, 0);
                mob.setPersistenceRequired();
                mob.addTag(HERD_TAG);
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
                level.addFreshEntity(mob);
                // Targeting is set after the mob is in the level; foeKeepsAtIt renews it later.
                mob.setTarget(boss);
            } else {
                artRefused = true;
                return;
            }
            crowdKilled = 0;
            // A single foe: its death or the boss's death ends the clip.
            crowdAlive = 1;
            serverReady = true;
        } catch (RuntimeException e) {
            artRefused = true;
            throw e;
        }
    }

    /** Ends the clip once the boss is gone; otherwise points every tagged foe at the boss once a second. */
    private static void foeKeepsAtIt(MinecraftServer server) {
        // Called every server tick of a foe clip, before crowdTicksLeft is decremented.
        ServerLevel level = server.overworld();
        var bosses = level.getEntitiesOfClass(AscendantHerobrine.class, new AABB(-300, 40, -300, 300, 120, 300), LivingEntity::isAlive);
        if (bosses.isEmpty()) {
            artRunning = false;
            artEnded = true;
            return;
        }
        // Starting from 700, the first tick (700 is a multiple of 20) retargets, then every 20
        // ticks.
        if (crowdTicksLeft % 20 != 0) return;
        for (Mob foe : level.getEntitiesOfClass(Mob.class, new AABB(-300, 40, -300, 300, 120, 300), m -> m.isAlive() && m.getTags().contains(HERD_TAG))) {
            if (foe.getTarget() != bosses.getFirst()) {
                foe.setTarget(bosses.getFirst());
            }
        }
    }

    /** Watches the running clip on the server and decides when its art has ended. */
    private static void beforeServerTick(ServerTickEvent.Pre event) {
        // The stand watch runs while artRunning is still false, since it is what makes stand clips
        // start.
        if (!artRunning && index >= 0 && index < CLIPS.size() && CLIPS.get(index).stand()) {
            for (AscendantHerobrine boss : event.getServer().overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-30, 50, -30, 30, 90, 30))) {
                // The boss counts as released once in its last stand with at least 6 spirit
                // weapons and no art active; the release clip itself never sets this.
                if (serverReady && !standReleased && !CLIPS.get(index).standRelease() && boss.lastStand() && boss.spiritWeapons() >= 6 && !boss.isArtActive()) {
                    standReleased = true;
                }
                if (standArmed && boss.isArtActive()) {
                    standArmed = false;
                    artRunning = true;
                }
            }
        }
        if (!artRunning) return;
        MinecraftServer server = event.getServer();
        // Ward clips only drop the glow here and then fall through to the generic end check at the
        // bottom.
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).ward()) {
            // Mobs no longer invulnerable lose their glow.
            for (Mob warded : server.overworld().getEntitiesOfClass(Mob.class, new AABB(-60, 40, -60, 60, 120, 60),
                    m -> m.getTags().contains(HERD_TAG) && !m.isInvulnerable() && m.hasEffect(MobEffects.GLOWING))) {
                warded.removeEffect(MobEffects.GLOWING);
            }
        }
        // The branches below are exclusive: each clip kind ends its watch with return, and only
        // perform and ward clips reach the generic art check.
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).standFight()) {
            if (--timedTicks <= 0) {
                artRunning = false;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) p.setGameMode(GameType.CREATIVE);
                artEnded = true;
            }
            return;
        }
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).duel()) {
            duelBotTick(server, CLIPS.get(index).duelBot());
            if (--timedTicks <= 0) {
                artRunning = false;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) p.setGameMode(GameType.CREATIVE);
                artEnded = true;
            }
            return;
        }
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).decree()) {
            boolean active = server.overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-60, 40, -60, 60, 120, 60), AscendantHerobrine::decreeActive).size() > 0;
            // Latches on the first tick a decree is active; the clip ends on the first later tick
            // with none active.
            decreeSeen |= active;
            if (decreeSeen && !active) {
                artRunning = false;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) p.setGameMode(GameType.CREATIVE);
                artEnded = true;
            }
            return;
        }
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).sovereign()) {
            if (--timedTicks <= 0) {
                artRunning = false;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) p.setGameMode(GameType.CREATIVE);
                artEnded = true;
            }
            return;
        }
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).crowd()) {
            boolean herd = CLIPS.get(index).herd();
            if (CLIPS.get(index).foe()) foeKeepsAtIt(server);
            // The check runs before the decrement, so the player enters once exactly 130 ticks
            // into the crowd count.
            if (herd && CROWD_TICKS - crowdTicksLeft == HERD_PLAYER_AT) herdPlayerEnters(server);
            int alive = herd || CLIPS.get(index).foe()
                    ? server.overworld().getEntitiesOfClass(Mob.class, new AABB(-300, 40, -300, 300, 120, 300), m -> m.isAlive() && m.getTags().contains(HERD_TAG)).size()
                    : server.overworld().getEntitiesOfClass(Challenger.class, new AABB(-300, 40, -300, 300, 120, 300), LivingEntity::isAlive).size();
            // Any drop in the living count is added to kills: 100 alive last tick and 97 now adds
            // 3.
            crowdKilled += Math.max(0, crowdAlive - alive);
            crowdAlive = alive;
            // A crowd or foe clip ends early when nobody is left; a herd always runs the full
            // count.
            if (--crowdTicksLeft <= 0 || (alive == 0 && !herd)) { // a crowd that is all killed ends early; a herd never does
                artRunning = false;
                artEnded = true;
            }
            return;
        }
        boolean active = false;
        // The art is over once no boss in the box has one active; the player then returns to
        // creative.
        for (AscendantHerobrine boss : server.overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-30, 50, -30, 30, 90, 30))) {
            active |= boss.isArtActive();
        }
        if (active) return;
        artRunning = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.setGameMode(GameType.CREATIVE);
        artEnded = true;
    }

    /** Appends one row per server tick to the clip's movement track. */
    private static void afterServerTick(ServerTickEvent.Post event) {
        if (!artRunning) return;
        MinecraftServer server = event.getServer();
        // Sovereign clips record no track.
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).sovereign()) return;
        if (index >= 0 && index < CLIPS.size() && CLIPS.get(index).crowd()) {
            // One crowd row per boss per tick; commas in the master status become semicolons so
            // the CSV columns stay aligned.
            for (AscendantHerobrine boss : server.overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-60, 50, -60, 60, 100, 60))) {
                TRACK.append(System.nanoTime()).append(',').append(CROWD_TICKS - crowdTicksLeft).append(',')
                        .append(crowdAlive).append(',').append(crowdKilled).append(',')
                        .append(String.format(Locale.ROOT, "%.1f", boss.getHealth())).append(',')
                        .append(String.format(Locale.ROOT, "%.2f", server.getAverageTickTimeNanos() / 1_000_000F)).append(',')
                        .append(boss.masterStatus().replace(',', ';')).append('\n');
            }
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
        for (AscendantHerobrine boss : server.overworld().getEntitiesOfClass(AscendantHerobrine.class, new AABB(-30, 50, -30, 30, 90, 30))) {
            Combatant c = CombatEngine.peek(boss);
            // Ticks where the boss has no move leave no row.
            if (c == null || c.move == null) continue;
            Rig.Segment seg = CombatEngine.segmentAt(boss, c, c.move, c.tick);
            Vec3 root = boss.position().add(seg.root().x, seg.root().y, seg.root().z);
            Vec3 tip = boss.position().add(seg.tip().x, seg.tip().y, seg.tip().z);
            // Smallest distance from the weapon segment's surface to the player's box.
            net.minecraft.world.phys.AABB box = player.getBoundingBox();
            double gap = Double.MAX_VALUE;
            // Samples 13 evenly spaced points along the weapon segment and takes each point's
            // distance to the player's box minus the segment radius; a negative gap means the
            // weapon overlaps the player.
            for (int k = 0; k <= 12; k++) {
                Vec3 p = root.lerp(tip, k / 12.0);
                double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
                double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
                double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
                gap = Math.min(gap, Math.sqrt(dx * dx + dy * dy + dz * dz) - seg.radius());
            }
            TRACK.append(System.nanoTime()).append(',').append(c.move.id).append(',').append(c.tick).append(',')
                    .append(c.hitstop).append(',').append(c.move.hits(c.tick)).append(',')
                    .append(String.format(Locale.ROOT, "%.3f,%.3f,%.1f,%.3f,%.3f,%.3f,%.3f",
                            boss.getX(), boss.getZ(), c.facing, player.getX(), player.getZ(), boss.distanceTo(player), gap))
                    .append(',').append(c.hitIds.contains(player.getId())).append(',').append(player.getHealth()).append('\n');
        }
    }

    private static void onSound(PlaySoundEvent event) {
        if (!recording || event.getSound() == null) return;
        Minecraft mc = Minecraft.getInstance();
        SoundInstance s = event.getSound();
        // resolve must run before getSound can return the chosen variant; sounds that resolve to
        // nothing are skipped.
        if (s.resolve(mc.getSoundManager()) == null) return;
        Sound sound = s.getSound();
        if (sound == null || sound == SoundManager.EMPTY_SOUND || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) return;
        net.minecraft.client.Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 c = cam.getPosition();
        // Logs the source position with the camera's position and yaw at play time, so later
        // processing can place each sound relative to the view.
        SOUNDS.append(System.nanoTime()).append(',').append(s.getLocation()).append(',')
                .append(sound.getPath()).append(',').append(s.getVolume()).append(',').append(s.getPitch()).append(',')
                .append(s.getX()).append(',').append(s.getY()).append(',').append(s.getZ()).append(',')
                .append(c.x).append(',').append(c.y).append(',').append(c.z).append(',')
                .append(cam.getYRot()).append(',').append(sound.getAttenuationDistance()).append(',')
                .append(s.isRelative()).append('\n');
    }

    private static void write() throws IOException {
        Clip clip = CLIPS.get(index);
        // One file set per clip, e.g. "<prefix>-spin-side.csv", "-sounds.csv" and "-track.csv";
        // Files.writeString replaces any existing file.
        String base = prefix + "-" + clip.art() + "-" + clip.view();
        Files.writeString(shots.resolve(base + ".csv"), TIMES.toString(), StandardCharsets.UTF_8);
        Files.writeString(shots.resolve(base + "-sounds.csv"), SOUNDS.toString(), StandardCharsets.UTF_8);
        Files.writeString(shots.resolve(base + "-track.csv"), TRACK.toString(), StandardCharsets.UTF_8);
    }

    private static List<String> split(String list) {
        // Trims entries, drops blanks and keeps the first of each duplicate: "a, b,,a" gives [a,
        // b].
        return Arrays.stream(list.split(",")).map(String::trim).filter(v -> !v.isEmpty()).distinct().toList();
    }
}
