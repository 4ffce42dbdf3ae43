/*
 * Drives the shared boot as a player would: key presses, chat commands and rendered frames go
 * through boot.minecraft. Assertions then read both the server player and entities and their
 * client copies in mc.level. freshWorld runs before and after every test, because the boot, its
 * world and its player are shared across the JVM. Time moves only through boot.tick, so each check
 * states how many ticks a job may take; frames also folds each frame's vertex counts into a
 * per-label maximum. The mixin test instead runs a separate JVM from a stdin script and parses its
 * printed output.
 */
package dev.ascendant.herobrine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.HostFixture;
import dev.ascendant.herobrine.combat.CombatRegistry;
import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.entity.ArtRocket;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.MaskPowers;
import dev.ascendant.herobrine.entity.MaskSword;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Boot;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs as a player does them: keys, chat and frames through the stand-in client and the mod's client code. */
class ClientJobsTest {
    /**
     * Counts ExplosionEvent.Detonate events for the whole JVM; it is never reset, so tests compare
     * the count before and after an action.
     */
    private static final AtomicInteger EXPLOSIONS = new AtomicInteger();
    private static Boot boot;
    private static Minecraft mc;

    /**
     * Runs once per class, so the listener is added only once and each explosion is counted a
     * single time.
     */
    @BeforeAll
    static void start() {
        boot = HostFixture.boot();
        mc = boot.minecraft;
        NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> EXPLOSIONS.incrementAndGet());
    }

    /** Keys up, no screen, no one else in the world, the player alive, empty-handed, at the origin looking along +Z. */
    @BeforeEach
    @AfterEach
    void freshWorld() {
        // Releases every key a test may press or hold, so a held forward or sneak never carries
        // into the next test.
        for (String key : List.of("attack", "use", "jump", "sneak", "sprint", "forward", "back", "left", "right", "throw"))
            mc.pressKey(mc.key(key), "release");
        mc.setScreen(null);
        boot.runCommand("herobrine dismiss");
        // Discards every non-player entity left on the server overworld, including thrown blades,
        // rockets and zombies.
        for (Entity e : boot.server.overworld().getAllEntities()) if (!(e instanceof Player)) e.discard();
        // A test may end with the player dead; after the respawn, one tick passes before the
        // player is reset below.
        if (!boot.player.isAlive()) {
            boot.localPlayer.respawn();
            ticks(1);
        }
        boot.player.setGameMode(GameType.SURVIVAL);
        boot.player.getInventory().clearContent();
        boot.player.removeAllEffects();
        boot.player.setHealth(boot.player.getMaxHealth());
        // Block centre of the origin at y -60, which spawn uses and the air-jump check measures
        // from.
        boot.player.teleportTo(0.5, -60.0, 0.5);
        boot.player.setDeltaMovement(0, 0, 0);
        boot.localPlayer.setYRot(0.0F);
        boot.localPlayer.setXRot(0.0F);
        // Forty ticks let the reset settle on both server and client before the test body runs.
        ticks(40);
    }

    @Test
    void attackKeySwingsThroughClientCombatAndADoubleTapSteps() {
        // The kit arms the player; the throw test later expects a diamond sword in the main hand.
        mc.typeInChat("/herobrine kit");
        AscendantHerobrine boss = summon();
        boss.setNoAi(true); // he stands; his guard still answers blows
        ticks(2);
        press("attack");
        ticks(1);
        // One tick after the press, mc.player already holds an attack move. The client predicts
        // the swing, and the server's copy is checked a tick later.
        assertEquals(Move.Kind.ATTACK, CombatEngine.peek(mc.player).move.kind, "ClientCombat predicts the swing");
        ticks(1);
        assertEquals(Move.Kind.ATTACK, CombatEngine.peek(boot.player).move.kind, "the swing reached the server");
        // Up to ten tries: wait 14 ticks, walk forward until within 2 blocks of him (at most 40
        // ticks), then swing again. The loop stops as soon as he has lost any health.
        for (int i = 0; i < 10 && boss.getHealth() == boss.getMaxHealth(); i++) {
            ticks(14);
            // his counters knock the player back: walk up to him again
            mc.pressKey(mc.key("forward"), "hold");
            for (int t = 0; t < 40 && boot.player.distanceTo(boss) > 2.0; t++) ticks(1);
            mc.pressKey(mc.key("forward"), "release");
            press("attack");
        }
        ticks(10);
        assertTrue(boss.getHealth() < boss.getMaxHealth(), "a landed swing hurts him");

        ticks(40);
        double x = boot.player.getX();
        // Two left presses two ticks apart form a double tap, which starts a STEP move, checked on
        // the client.
        press("left");
        ticks(2);
        press("left");
        ticks(1);
        assertEquals(Move.Kind.STEP, CombatEngine.peek(mc.player).move.kind, "a double tap steps");
        ticks(6);
        // With yaw 0 the player faces +Z, so left is +X; six ticks after the tap, X must have
        // grown by more than one block.
        assertTrue(boot.player.getX() - x > 1.0, "the step carried the player left: " + (boot.player.getX() - x));
    }

    @Test
    void throwKeyThrowsTheSwordWhichHurtsAndReturnsAndHeCatchesIt() {
        mc.typeInChat("/herobrine kit");
        // Six blocks straight ahead along +Z, in the line of the throw; with its AI off, the
        // zombie stays there.
        Zombie zombie = spawn(EntityType.ZOMBIE, 0.5, 6.5);
        zombie.setNoAi(true);
        ticks(1);
        press("throw");
        boolean flew = false;
        // Ticks until the zombie is hurt, for at most 20 ticks, noting whether the client level
        // ever held a ReturningBlade nearby.
        for (int i = 0; i < 20 && zombie.getHealth() == zombie.getMaxHealth(); i++) {
            ticks(1);
            flew |= !mc.level.getEntitiesOfClass(ReturningBlade.class, around(16)).isEmpty();
        }
        assertTrue(flew, "the client saw the blade fly");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the blade hurt the zombie");
        ticks(1);
        // One tick after the hit, CombatRegistry must no longer reserve the weapon, meaning the
        // blade has returned.
        assertFalse(CombatRegistry.isWeaponReserved(boot.player), "the sword came back");
        assertTrue(mc.player.getMainHandItem().is(Items.DIAMOND_SWORD));
        zombie.discard();
        ticks(20); // the throw's cooldown

        AscendantHerobrine boss = summon();
        ticks(2);
        press("throw");
        boolean caught = false;
        // All forty ticks are watched, since the catch can happen at any point; the catch shows as
        // isHeld on the client copy.
        for (int i = 0; i < 40; i++) {
            ticks(1);
            caught |= mc.level.getEntitiesOfClass(ReturningBlade.class, around(16)).stream().anyMatch(ReturningBlade::isHeld);
        }
        assertTrue(caught, "he caught the blade (as his client copy shows)");
        // He caught the blade instead of being hit by it, so his health is untouched.
        assertEquals(boss.getMaxHealth(), boss.getHealth());
        assertFalse(CombatRegistry.isWeaponReserved(boot.player), "he gave the sword back");
    }

    @Test
    void halfMaskBladesStrikeSneakUseLoosesTheVolleyAndJumpAgainInTheAir() {
        boot.player.getInventory().setItem(0, new ItemStack(HerobrineAscendant.HALF_MASK.get()));
        ticks(1);
        press("use");
        ticks(1);
        // Wearing must hold on both the server player and mc.player, showing the mask state
        // reached the client.
        assertTrue(MaskPowers.wearing(boot.player) && MaskPowers.wearing(mc.player), "use put the mask on");
        ticks(20);
        // Twenty ticks after putting the mask on, the client sees exactly three MaskSword entities
        // within 6 blocks.
        assertEquals(3, mc.level.getEntitiesOfClass(MaskSword.class, around(6)).size(), "three blades orbit");
        // A zombie with its AI on, about four blocks off on both X and Z; the blades get up to 100
        // ticks to strike it.
        Zombie near = spawn(EntityType.ZOMBIE, 4.5, 4.5);
        for (int i = 0; i < 100 && near.getHealth() == near.getMaxHealth(); i++) ticks(1);
        assertTrue(near.getHealth() < near.getMaxHealth(), "a blade struck the zombie");
        near.discard();

        // Twenty blocks ahead, out of the blades' reach, so only the rockets can hurt it.
        Zombie far = spawn(EntityType.ZOMBIE, 0.5, 20.5);
        far.setNoAi(true);
        mc.pressKey(mc.key("sneak"), "hold");
        ticks(1);
        int explosions = EXPLOSIONS.get();
        press("use");
        Set<Integer> rockets = new HashSet<>();
        // Rocket ids go into a set so that a rocket seen on many ticks counts once; the total must
        // equal MaskPowers.VOLLEY.
        for (int i = 0; i < 40; i++) {
            ticks(1);
            mc.level.getEntitiesOfClass(ArtRocket.class, around(40)).forEach(r -> rockets.add(r.getId()));
        }
        mc.pressKey(mc.key("sneak"), "release");
        assertEquals(MaskPowers.VOLLEY, rockets.size(), "sneak + use loosed the volley");
        assertTrue(EXPLOSIONS.get() > explosions, "the rockets exploded");
        assertTrue(far.getHealth() < far.getMaxHealth(), "the rockets struck the zombie");
        far.discard();

        ticks(10);
        press("jump");
        ticks(4);
        // Four ticks into the first jump the player must be airborne, so the second press is a
        // jump in the air.
        assertFalse(boot.player.onGround());
        press("jump");
        double top = boot.player.getY();
        for (int i = 0; i < 12; i++) {
            ticks(1);
            top = Math.max(top, boot.player.getY());
        }
        // top starts at the height at the second press and tracks the peak over twelve ticks. It
        // must pass -58.4, which is 1.6 blocks above the floor at -60.
        assertTrue(top > -60.0 + 1.6, "the air jump lifted the player above one jump's height: " + (top + 60.0));

        // 4000 ticks are 200 seconds at 20 ticks a second; the three blades must still be within 6
        // blocks.
        ticks(4000);
        assertEquals(3, mc.level.getEntitiesOfClass(MaskSword.class, around(6)).size(), "the blades still show after 200 seconds");
    }

    @Test
    void theSpawnEggBringsHimWhereThePlayerLooks() {
        boot.player.getInventory().setItem(0, new ItemStack(HerobrineAscendant.SPAWN_EGG.get(), 2));
        // Pitch 60 looks down, so the looked-at block is one ahead of the origin, and his z is
        // expected to be 1.5.
        boot.localPlayer.setXRot(60.0F);
        ticks(1);
        press("use");
        ticks(1);
        // getFirst throws if the egg spawned no one within 4 blocks on the server.
        AscendantHerobrine boss = boot.server.overworld().getEntitiesOfClass(AscendantHerobrine.class, around(4)).getFirst();
        assertEquals(1.5, boss.getZ(), 0.01, "he stands on the looked-at block, a block ahead");
        // Two eggs were given, so exactly one must remain after a single use.
        assertEquals(1, boot.player.getMainHandItem().getCount(), "the egg was spent");
    }

    @Test
    void aControlCommandNearHimIsCrushedOnScreen() {
        AscendantHerobrine boss = summon();
        ticks(5);
        mc.typeInChat("/kill @e[type=herobrine_ascendant:herobrine]");
        // From tick 1 through 59, the crush screen must be open on every tick; the 60th tick,
        // after the frame below, closes it.
        for (int i = 1; i < 60; i++) {
            ticks(1);
            assertInstanceOf(CommandCrushScreen.class, mc.screen, "the crush screen at tick " + i);
        }
        // A frame drawn while the screen is open must have no chat layer and a crush screen with
        // vertices.
        Map<String, Minecraft.Drawn> drawn = mc.renderFrame(0.5F).drawn();
        assertFalse(drawn.containsKey("gui minecraft:chat"), "chat is hidden under the crush screen");
        assertTrue(drawn.get("screen CommandCrushScreen").vertices() > 0);
        ticks(1);
        assertNull(mc.screen, "the crush screen closed after its 60 ticks");
        // The kill command did not remove him.
        assertTrue(boss.isAlive());
    }

    @Test
    void hisClientCopyShowsHisMoveFeetContactsAndThePlayersPosture() {
        boot.player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 2)); // to outlast his first blows
        AscendantHerobrine boss = summon();
        // His client copy, looked up in mc.level by the server entity's id.
        AscendantHerobrine copy = (AscendantHerobrine) mc.level.getEntity(boss.getId());
        ticks(1);
        mc.typeInChat("/herobrine art trident-tempest"); // its spinning moves carry footwork
        boolean move = false, feet = false, shake = false, sparks = false;
        float posture = 0.0F;
        // Runs up to 600 ticks, stopping early once all five signs have been seen or if the player
        // dies.
        for (int i = 0; i < 600 && !(move && feet && shake && sparks && posture > 0.0F) && boot.player.isAlive(); i++) {
            ticks(1);
            Combatant server = CombatEngine.peek(boss), client = CombatEngine.peek(copy);
            // Both sides must hold the very same Move object, not merely a move of the same kind.
            move |= server != null && server.move != null && client != null && client.move == server.move;
            feet |= client != null && client.footwork != null;
            Map<String, Minecraft.Drawn> drawn = mc.renderFrame(0.5F).drawn();
            sparks |= drawn.get("stage AFTER_PARTICLES").vertices() > 0;
            // A camera yaw that differs from the player's own yaw is taken as camera shake.
            shake |= mc.gameRenderer.getMainCamera().getYRot() != mc.player.getYRot();
            posture = Math.max(posture, ClientCombat.localPosture());
        }
        assertTrue(move, "core_sync: his copy plays his move");
        assertTrue(feet, "core_feet: his copy has his footwork");
        assertTrue(sparks, "core_fx: contact sparks drawn");
        assertTrue(shake, "core_fx: the camera shook");
        assertTrue(posture > 0.0F, "core_posture: the player's posture reached the client");
    }

    @Test
    void aFrameDrawsEveryRendererHisLayersTheHandsAndThePostureBar() {
        // The largest vertex count that each draw label reached in any single frame during the
        // test.
        Map<String, Integer> most = new TreeMap<>();
        // every type of the mod, as spawned bare, between two server ticks
        int n = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(HerobrineAscendant.MOD_ID)) continue;
            Entity e = type.create(boot.server.overworld());
            // Lays the mod's types out on a grid seven wide, 2 blocks apart in X and 3 in Z,
            // starting at (-6, 8). For example, the eighth type (n = 7) lands at (-6, 11).
            e.moveTo(-6.0 + n % 7 * 2, -59.5, 8.0 + n++ / 7 * 3, 180.0F, 0.0F);
            boot.server.overworld().addFreshEntity(e);
        }
        // Only the client ticks here, so the frame below is drawn before any further server tick.
        mc.tick();
        mc.renderFrame(0.5F).drawn().forEach((label, d) -> most.merge(label, d.vertices(), Math::max));
        // Counts top-level labels only (no " > " sub-draws) in the mod's namespace; there must be
        // one for each of the 14 types.
        assertEquals(14, most.keySet().stream().filter(l -> l.startsWith(HerobrineAscendant.MOD_ID) && !l.contains(">")).count());

        // what draws only with its state from the fight, each from a fresh world: the thrown sword, blows on him
        // (his posture bar), his blade storm, his beam, his rift blades
        freshWorld();
        // Throws the kit's sword, then lands blows on a still boss, collecting frames after each
        // so the blade and his posture bar get drawn.
        mc.typeInChat("/herobrine kit");
        press("throw");
        frames(most, 10);
        summon().setNoAi(true);
        for (int i = 0; i < 6; i++) {
            press("attack");
            frames(most, 14);
        }
        // Each command gets its own fresh world and new summon, then 60 ticks with a frame after
        // each.
        for (String command : List.of("/herobrine storm", "/herobrine art ultimate-excalibur", "/herobrine rift")) {
            freshWorld();
            summon();
            ticks(1);
            mc.typeInChat(command);
            frames(most, 60);
        }
        System.out.println("most drawn in one frame: " + most);
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Each of the mod's types needs a top-level label starting with its id and a space,
            // with a positive vertex count in some frame.
            if (id.startsWith(HerobrineAscendant.MOD_ID))
                assertTrue(most.entrySet().stream().anyMatch(d -> d.getKey().startsWith(id + " ") && !d.getKey().contains(">") && d.getValue() > 0),
                        "the renderer of " + id + " drew");
        }
        // Sub-draw labels joined by " > " under his renderer show that each layer ran; only their
        // presence is checked, not their vertex counts.
        for (String layer : List.of("ItemInHandLayer", "HerobrineHomageLayer", "HerobrineFateLayer", "HerobrineEyesLayer", "CombatTrailLayer",
                "ArtEffectLayer", "SayaLayer", "SovereignWardLayer", "GateAuraLayer"))
            assertTrue(most.containsKey("herobrine_ascendant:herobrine AscendantHerobrineRenderer > " + layer), layer + " ran");
        assertTrue(most.get("hand MAIN_HAND") > 0, "the first-person hand drew");
        assertTrue(most.get("gui herobrine_ascendant:posture") > 0, "the posture bar drew");
    }

    /**
     * Both mixins at work through the host start, in a JVM of its own (this JVM's shared boot applies none). His hand
     * shows the pearl a tick after he threw it, as equipment reaches a client, and it is not drawn beside the flying
     * pearl; between ticks, during a kimetsu phrase, his shadow stands where his footwork is, not where his body is drawn.
     */
    @Test
    void theHostStartAppliesBothMixins(@TempDir Path dir) throws Exception {
        // A stdin script for the second JVM's Main: one command, tick count, key state or dump per
        // line, ending with quit.
        StringBuilder script = new StringBuilder("/herobrine summon\ntick 20\n/herobrine pursuit pearl\n");
        // Twelve ticks with a frame while the thrown pearl flies. Then a fresh summon, a forward
        // walk over 8 ticks, and the hinokami homage, each of its twelve ticks followed by an
        // entities dump and a frame 0 dump.
        script.append("tick 1\nframe\n".repeat(12)).append("/herobrine dismiss\n/herobrine summon\nkey forward hold\ntick 8\n")
                .append("key forward release\ntick 12\n/herobrine homage hinokami\n").append("tick 1\nentities 5\nframe 0\n".repeat(12));
        // Uses the same java binary and class path as this JVM, with a temporary game dir; stderr
        // is discarded so only stdout is parsed.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--gameDir", dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the stream after writing ends the child's input.
        try (var in = run.getOutputStream()) {
            in.write(script.append("quit\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        // All of stdout is read before waitFor, so the child can't stall on a full output pipe.
        List<String> lines = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        // The hand layer was called for the pearl but drew 0 vertices.
        assertTrue(lines.contains("  herobrine_ascendant:herobrine AscendantHerobrineRenderer > ItemInHandLayer > right hand minecraft:ender_pearl: 1 call, 0 vertices"),
                "his held pearl was not drawn while his thrown pearl flew beside him");
        // boss captures his position from an entity line; shadow captures where his shadow was
        // drawn.
        Pattern boss = Pattern.compile("\\d+ herobrine_ascendant:herobrine (\\(.*?\\))"), shadow = Pattern.compile("AscendantHerobrineRenderer > shadow at (\\(.*?\\))");
        String before = null, now = null;
        boolean leads = false;
        // before and now hold his last two logged positions. leads becomes true when, after a
        // move, a shadow is drawn at the newer position.
        for (String line : lines) {
            Matcher at = boss.matcher(line), drawn = shadow.matcher(line);
            if (at.find()) {
                before = now;
                now = at.group(1);
            } else if (drawn.find() && before != null) leads |= !now.equals(before) && drawn.group(1).equals(now);
        }
        assertTrue(leads, "his shadow stood at his footwork while his body was drawn a tick behind");
    }

    /**
     * Advances server and client together, one boot.tick at a time.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    /**
     * Like ticks, but after each tick it draws a frame at partial tick 0.5 and keeps each label's
     * maximum vertex count.
     */
    private static void frames(Map<String, Integer> most, int n) {
        for (int i = 0; i < n; i++) {
            boot.tick();
            mc.renderFrame(0.5F).drawn().forEach((label, d) -> most.merge(label, d.vertices(), Math::max));
        }
    }

    private static void press(String key) {
        mc.pressKey(mc.key(key), "press");
    }

    /** `/herobrine summon` typed in chat: he stands three blocks ahead. */
    private static AscendantHerobrine summon() {
        mc.typeInChat("/herobrine summon");
        ticks(1);
        // He is searched for within 8 blocks of the player; getFirst throws if the summon failed.
        return boot.server.overworld().getEntitiesOfClass(AscendantHerobrine.class, around(8)).getFirst();
    }

    /**
     * Creates the entity on the floor at (x, -60, z) with yaw 180, facing -Z back toward the
     * origin, and adds it to the server overworld.
     */
    private static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(boot.server.overworld());
        entity.moveTo(x, -60.0, z, 180.0F, 0.0F);
        boot.server.overworld().addFreshEntity(entity);
        return entity;
    }

    /**
     * The player's box grown by radius on every side; it is used for both server and client
     * queries.
     */
    private static AABB around(double radius) {
        return boot.player.getBoundingBox().inflate(radius);
    }
}
