/*
 * Registers the mod's custom play payloads and routes them. Two go from server to client (effects
 * and weapon-reservation sync) and two from client to server (an action code and a typed command
 * line). Server handlers run their work through enqueueWork and dispatch to sword throwing, the
 * mask powers or the command dispatcher. After a command runs, a flag read from CommandDefiance
 * decides whether a kind 4 effect is sent back. LAST_COMMAND holds each player's last
 * command-attempt game time, and logout clears it.
 */
package dev.ascendant.herobrine.network;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.client.ClientFx;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.client.ClientWeaponReservation;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.entity.MaskPowers;
import dev.ascendant.herobrine.item.SwordThrow;
import dev.ascendant.herobrine.server.CommandDefiance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers and routes the mod's custom play payloads.
 */
public final class ModNetwork {
    /**
     * Maps a player's UUID to the game time of their latest command attempt; put runs before the
     * rate check, so refused attempts are recorded too, and entries stay until logout.
     */
    private static final Map<UUID, Long> LAST_COMMAND = new HashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // CombatNet registers its own payloads on this same registrar, so they share its version
        // string.
        PayloadRegistrar registrar = event.registrar("25");
        CombatNet.register(registrar);
        registrar.playToClient(Fx.TYPE, Fx.CODEC, (p,c)->c.enqueueWork(()->ClientFx.receive(p.bossId,p.kind,p.message)));
        registrar.playToClient(WeaponReservation.TYPE, WeaponReservation.CODEC, (p,c)->c.enqueueWork(()->ClientWeaponReservation.onSync(p.active,p.snapshot)));
        // Kinds 1, 2 and 3 map to sword throw, mask fireworks and air jump, and any other kind
        // matches no case and does nothing. Dead or spectating senders are ignored, and the
        // handlers' return values are discarded.
        registrar.playToServer(Action.TYPE, Action.CODEC, (p,c)->c.enqueueWork(()->{ if(c.player() instanceof ServerPlayer pl&&pl.isAlive()&&!pl.isSpectator()) switch(p.kind){case 1->SwordThrow.throwFrom(pl);case 2->MaskPowers.fireworks(pl);case 3->MaskPowers.airJump(pl);}}));
        registrar.playToServer(CommandAttempt.TYPE, CommandAttempt.CODEC, (p,c)->c.enqueueWork(()->{
            if(c.player() instanceof ServerPlayer pl){
                long now=pl.serverLevel().getGameTime();
                // put stores this attempt and returns the previous time, so a refused attempt
                // still restarts the window; attempts at ticks 100 and 105 are 5 apart and the
                // second is refused, and one at 112 is refused too because the stored time is now
                // 105.
                Long last=LAST_COMMAND.put(pl.getUUID(),now);
                if(last != null && now-last<10L) fx(pl,p.bossId,4,"");
                else{
                    String command=p.command.strip();
                    // The flags chain, each requiring the one before: the stripped line must be at
                    // most 512 characters, start with a slash and contain no CR or LF. Stripping
                    // first lets whitespace before the slash through.
                    boolean safeLength=command.length() <= 512;
                    boolean rootSlash=safeLength && command.startsWith("/");
                    boolean confinedToSubmittedLine=rootSlash && command.indexOf('\n') < 0 && command.indexOf('\r') < 0;
                    if(!confinedToSubmittedLine) fx(pl,p.bossId,4,"");
                    else{
                        // Clearing first means didReact reports only a cancellation made during
                        // this dispatch; the command then runs as the player's own command source,
                        // without its slash.
                        CommandDefiance.clearReaction(pl);
                        pl.getServer().getCommands().performPrefixedCommand(pl.createCommandSourceStack(),command.substring(1));
                        // didReact also consumes the flag. When no defiance reaction happened,
                        // because the command ran, failed, was disabled or hit no boss, the client
                        // gets kind 4 instead.
                        if(!CommandDefiance.didReact(pl)) fx(pl,p.bossId,4,"");
                    }
                }
            }
        }));
    }

    public record Action(int kind) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(HerobrineAscendant.id("action"));
        /**
         * The wire form is just the kind as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, Action::kind, Action::new);
        @Override public Type<Action> type(){ return TYPE; }
    }

    public record CommandAttempt(String command, int bossId) implements CustomPacketPayload {
        public static final Type<CommandAttempt> TYPE = new Type<>(HerobrineAscendant.id("command_attempt"));
        /**
         * The command string and the boss entity id are written in that order, and the field order
         * must match on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CommandAttempt> CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, CommandAttempt::command,
                ByteBufCodecs.VAR_INT, CommandAttempt::bossId, CommandAttempt::new);
        @Override public Type<CommandAttempt> type(){ return TYPE; }
    }

    public record Fx(int bossId, int kind, String message) implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(HerobrineAscendant.id("fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, Fx::bossId, ByteBufCodecs.VAR_INT, Fx::kind, ByteBufCodecs.STRING_UTF8, Fx::message, Fx::new);
        @Override public Type<Fx> type(){ return TYPE; }
    }

    /**
     * The snapshot field uses the optional stack codec, which lets the empty stack sent for an
     * inactive reservation round-trip.
     */
    public record WeaponReservation(boolean active, ItemStack snapshot) implements CustomPacketPayload {
        public static final Type<WeaponReservation> TYPE = new Type<>(HerobrineAscendant.id("weapon_reservation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WeaponReservation> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, WeaponReservation::active,
                        ItemStack.OPTIONAL_STREAM_CODEC, WeaponReservation::snapshot, WeaponReservation::new);
        @Override public Type<WeaponReservation> type(){return TYPE;}
    }

    public static void fx(ServerPlayer player, int boss, int kind, String message){PacketDistributor.sendToPlayer(player,new Fx(boss,kind,message));}

    /** Sends the weapon reservation state to a connected player's client. */
    public static void weaponReservation(ServerPlayer player, boolean active, ItemStack snapshot) {
        // Returns without sending when the player has no connection object or its connection is
        // closed.
        if(player.connection == null || !player.connection.getConnection().isConnected()) return;
        // An active reservation sends a one-item copy of the snapshot; an inactive one sends
        // ItemStack.EMPTY and never reads snapshot.
        PacketDistributor.sendToPlayer(player, new WeaponReservation(active,
                active ? snapshot.copyWithCount(1) : ItemStack.EMPTY));
    }

    /**
     * 4096 is 64 squared, so every player in the boss's server level within 64 blocks gets the
     * effect, and a non-server level sends nothing.
     */
    public static void nearby(AscendantHerobrine boss,int kind,String message){if(boss.level() instanceof ServerLevel level) for(ServerPlayer player:level.players()) if(player.distanceToSqr(boss)<4096D) fx(player,boss.getId(),kind,message);}
    public static void sendCommandAttempt(String command, int bossId) { PacketDistributor.sendToServer(new CommandAttempt(command,bossId)); }
    /**
     * These codes must match the server switch: 1 throws, 2 fires fireworks, 3 air-jumps.
     */
    public static void sendThrow() { PacketDistributor.sendToServer(new Action(1)); } public static void sendMaskFireworks(){PacketDistributor.sendToServer(new Action(2));} public static void sendMaskJump(){PacketDistributor.sendToServer(new Action(3));}
    public static void logout(UUID id) { LAST_COMMAND.remove(id); }
}
