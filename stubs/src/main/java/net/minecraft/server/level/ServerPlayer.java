// Stand-in for the host (Minecraft 1.21.1): a player on the server (connection, game mode, spawn protection, messages)
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int spawnInvulnerableTime = 60;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }

    public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /** The server-side tick: spawn protection and damage cooldown; movement and the player tick run in doTick, driven by the connection. */
    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public void doTick() { super.tick(); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || spawnInvulnerableTime > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            super.teleportTo(level, x, y, z, relative, yRot, xRot);
            level.addNewPlayer(this);
            return true;
        }
        return super.teleportTo(level, x, y, z, relative, yRot, xRot);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    /** Takes over what survives from the player this one replaces (after death, or everything on return from the End). */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        setGameMode(that.gameMode.getGameModeForPlayer());
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i));
            getInventory().selected = that.getInventory().selected;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.getFoodData();
            for (var effect : that.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
        }
    }

    /** A death (not cancelled by LivingDeathEvent) is told to every player; the player lies dead until the client asks to respawn. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!dead || wasDead) return;
        Component message = Component.literal(getName().getString() + (source.getEntity() != null && source.getEntity() != this
                ? " was slain by " + source.getEntity().getName().getString() : " died"));
        for (ServerPlayer each : server.getPlayerList().getPlayers()) each.sendSystemMessage(message);
    }

    /** The stand-in's one real player is the world's operator; fake players have no rights of their own. */
    @Override protected int getPermissionLevel() { return isFakePlayer() ? 0 : 4; }

    /** What the player is told prints to the console; fake players hear nothing. */
    public void sendSystemMessage(Component message, boolean actionBar) {
        if (!isFakePlayer()) System.out.println((actionBar ? "[action bar] " : "") + message.getString());
    }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
}
