package dev.ascendant.herobrine.server;

import dev.ascendant.herobrine.HostFixture;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.Retribution;
import dev.ascendant.herobrine.network.ModNetwork;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Boot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The server jobs are played on the one host start of the JVM: commands go in as the player types them (the host's
 * command path), time moves by whole host ticks, and what the player is told is read from the console it prints to.
 * Each test starts on a clean world: no boss nor other entity, the operator player alive at the spawn in survival.
 */
abstract class ServerJobs {
    static final Boot boot = HostFixture.boot();
    private final ByteArrayOutputStream told = new ByteArrayOutputStream();
    private PrintStream console;

    static ServerPlayer player() { return boot.player; }

    static ServerLevel level() { return boot.server.overworld(); }

    @BeforeEach
    void cleanWorld() {
        console = System.out;
        System.setOut(new PrintStream(told, true, StandardCharsets.UTF_8));
        if (!player().isAlive()) {
            boot.localPlayer.respawn();
            boot.tick();
        }
        for (Entity e : level().getEntities((Entity) null, AABB.ofSize(player().position(), 2048, 1024, 2048), e -> !(e instanceof ServerPlayer))) {
            if (e instanceof AscendantHerobrine boss) boss.dismiss();
            else e.discard();
        }
        boot.server.setDifficulty(Difficulty.NORMAL, true);
        ServerPlayer p = player();
        p.setGameMode(GameType.SURVIVAL);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.getInventory().clearContent();
        p.teleportTo(level(), 0.5, -60, 0.5, Set.of(), 0.0F, 0.0F);
        p.setDeltaMovement(Vec3.ZERO);
        look(0.0F, 0.0F);
        CommandDefiance.logout(p.getUUID());
        Retribution.forget(p.getUUID());
        ModNetwork.logout(p.getUUID());
        tick(2);
        told.reset();
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(console);
    }

    /** Types the line into the chat and presses Enter, as the player does; returns what the player was told by then. */
    String type(String line) {
        told.reset();
        boot.runCommand(line);
        return told();
    }

    /** What the player was told since the last command typed (or the last call). */
    String told() {
        String text = told.toString(StandardCharsets.UTF_8);
        told.reset();
        console.print(text);
        return text;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    /** Ticks until the condition holds, at most max ticks; returns the ticks it took, or -1. */
    static int tickUntil(int max, BooleanSupplier done) {
        for (int i = 0; i < max; i++) {
            if (done.getAsBoolean()) return i;
            boot.tick();
        }
        return done.getAsBoolean() ? max : -1;
    }

    static List<AscendantHerobrine> bosses() {
        return level().getEntitiesOfClass(AscendantHerobrine.class, AABB.ofSize(player().position(), 512, 256, 512), Entity::isAlive);
    }

    static AscendantHerobrine boss() {
        List<AscendantHerobrine> all = bosses();
        return all.isEmpty() ? null : all.getFirst();
    }

    /** Turns the player, the server's and the client's copy, as the console's look does (the client sends its look on). */
    static void look(float yaw, float pitch) {
        for (Entity p : List.<Entity>of(player(), boot.localPlayer)) {
            p.setYRot(yaw);
            p.setYHeadRot(yaw);
            p.setXRot(pitch);
        }
    }

    /** Looks at the entity's middle. */
    static void face(Entity e) {
        double dx = e.getX() - player().getX(), dz = e.getZ() - player().getZ();
        double dy = e.getY() + e.getBbHeight() / 2 - player().getEyeY();
        look((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** He is summoned by the command and has risen (his awakening is over); the player is kept from dying (resistance V). */
    AscendantHerobrine summonBeside() {
        player().addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100000, 4));
        type("/herobrine summon");
        AscendantHerobrine boss = boss();
        tickUntil(200, () -> !boss.isAwakening() && boss.onGround());
        return boss;
    }
}
