/*
 * Defines the combat payloads, their wire codecs and their handlers, plus the send helpers for
 * both sides. Client input (swing and step) reaches the server through sendSwing and sendStep, and
 * the server handlers pass the sending ServerPlayer to CombatEngine. The server builds Sync, Feet,
 * Fx and Posture payloads from a LivingEntity and its Combatant and sends them to tracking
 * players, to one player or to players near a point. On the client, each payload is forwarded to
 * ClientCombat.
 */
package dev.ascendant.herobrine.core;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.client.ClientCombat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Combat payloads: swing and step input to the server, combatant state, footwork, effects and
 * posture to clients.
 */
public final class CombatNet {
	private CombatNet() {}

	/**
	 * Swing input with no data beyond flags, which goes out as a single byte and comes back
	 * signed; the server handler never reads it.
	 */
	public record Swing(int flags) implements CustomPacketPayload {
		public static final Type<Swing> TYPE = new Type<>(HerobrineAscendant.id("core_swing"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Swing> CODEC =
				StreamCodec.of((b, v) -> b.writeByte(v.flags), b -> new Swing(b.readByte()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** A step request in the given direction. */
	public record Step(int dir) implements CustomPacketPayload {
		public static final Type<Step> TYPE = new Type<>(HerobrineAscendant.id("core_step"));
		/**
		 * dir travels as one signed byte, so values outside -128..127 wrap, e.g. 200 arrives as
		 * -56.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Step> CODEC =
				StreamCodec.of((b, v) -> b.writeByte(v.dir), b -> new Step(b.readByte()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Snapshot of one combatant. moveNet == -1 means idle. */
	public record Sync(int entity, int moveNet, int tick, int hitstop, float facing, int stepDir,
					   float reactionSide) implements CustomPacketPayload {
		public static final Type<Sync> TYPE = new Type<>(HerobrineAscendant.id("core_sync"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC =
				StreamCodec.of((b, v) -> {
					b.writeVarInt(v.entity);
					// Shifted up by one so that idle (-1) is written as 0, since a var int encodes
					// small non-negative values compactly; the reader subtracts the one back.
					b.writeVarInt(v.moveNet + 1);
					b.writeVarInt(v.tick);
					// hitstop and stepDir are single bytes, so values above 127 read back
					// negative.
					b.writeByte(v.hitstop);
					b.writeFloat(v.facing);
					b.writeByte(v.stepDir);
					// reactionSide travels as a signed byte in [-127, 127]
					b.writeByte(Math.round(Mth.clamp(v.reactionSide, -1f, 1f) * 127f));
				}, b -> {
					// Reads must follow the write order field by field. reactionSide comes back in
					// steps of 1/127, e.g. 0.5 is written as round(63.5) = 64 and read as about
					// 0.504, and out-of-range inputs have already been clamped to [-1, 1].
					return new Sync(b.readVarInt(), b.readVarInt() - 1, b.readVarInt(),
							b.readByte(), b.readFloat(), b.readByte(), b.readByte() / 127f);
				});

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** Footwork state of one combatant: foot positions, toes, origin and support timing. */
	public record Feet(int entity, boolean active, int moveNet, long stamp, int support,
					   double rx, double ry, double rz, double lx, double ly, double lz,
					   float rightToe, float leftToe, double x, double y, double z,
					   float facing, float clock, float supportAt) implements CustomPacketPayload {
		public static final Type<Feet> TYPE = new Type<>(HerobrineAscendant.id("core_feet"));
		/**
		 * The read order must match the write order exactly. Positions go out as full doubles, and
		 * moveNet uses the same plus-one shift as Sync so that -1 survives as 0.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Feet> CODEC =
				StreamCodec.of((b, v) -> {
					b.writeVarInt(v.entity);
					b.writeBoolean(v.active);
					b.writeVarInt(v.moveNet + 1);
					b.writeLong(v.stamp);
					// support is a single byte and reads back signed.
					b.writeByte(v.support);
					b.writeDouble(v.rx); b.writeDouble(v.ry); b.writeDouble(v.rz);
					b.writeDouble(v.lx); b.writeDouble(v.ly); b.writeDouble(v.lz);
					b.writeFloat(v.rightToe); b.writeFloat(v.leftToe);
					b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
					b.writeFloat(v.facing); b.writeFloat(v.clock); b.writeFloat(v.supportAt);
				}, b -> new Feet(b.readVarInt(), b.readBoolean(), b.readVarInt() - 1, b.readLong(), b.readByte(),
						b.readDouble(), b.readDouble(), b.readDouble(),
						b.readDouble(), b.readDouble(), b.readDouble(),
						b.readFloat(), b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
						b.readFloat(), b.readFloat(), b.readFloat()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Effect kinds carried in Fx.kind, which travels as a single byte.
	 */
	public static final int FX_HIT = 0;
	public static final int FX_CLASH = 1;
	public static final int FX_DEFLECT = 2;
	public static final int FX_BREAK = 3;
	public static final int FX_RIPOSTE = 4;
	public static final int FX_MIKIRI = 5;

	/** A contact effect of one of the FX_ kinds between two entities at a point. */
	public record Fx(int kind, int attacker, int receiver, double x, double y, double z) implements CustomPacketPayload {
		public static final Type<Fx> TYPE = new Type<>(HerobrineAscendant.id("core_fx"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Fx> CODEC =
				StreamCodec.of((b, v) -> {
					b.writeByte(v.kind); b.writeVarInt(v.attacker); b.writeVarInt(v.receiver);
					b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
				}, b -> new Fx(b.readByte(), b.readVarInt(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/** The player's posture value, sent by the server. */
	public record Posture(float value) implements CustomPacketPayload {
		public static final Type<Posture> TYPE = new Type<>(HerobrineAscendant.id("core_posture"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Posture> CODEC =
				StreamCodec.of((b, v) -> b.writeFloat(v.value), b -> new Posture(b.readFloat()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public static void register(PayloadRegistrar registrar) {
		// Each handler uses enqueueWork so the combat code runs on the main game thread instead of
		// the network thread, and the instanceof check skips any context whose player is not a
		// ServerPlayer.
		registrar.playToServer(Swing.TYPE, Swing.CODEC, (Swing msg, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) CombatEngine.playerSwing(sp);
		}));
		registrar.playToServer(Step.TYPE, Step.CODEC, (Step msg, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) CombatEngine.playerStep(sp, msg.dir);
		}));
		// Client-bound handlers do no checks and forward each decoded payload straight to
		// ClientCombat on the client thread.
		registrar.playToClient(Sync.TYPE, Sync.CODEC, (Sync msg, IPayloadContext ctx) -> ctx.enqueueWork(() ->
				ClientCombat.onSync(msg)));
		registrar.playToClient(Feet.TYPE, Feet.CODEC, (Feet msg, IPayloadContext ctx) -> ctx.enqueueWork(() ->
				ClientCombat.onFeet(msg)));
		registrar.playToClient(Fx.TYPE, Fx.CODEC, (Fx msg, IPayloadContext ctx) -> ctx.enqueueWork(() ->
				ClientCombat.onFx(msg)));
		registrar.playToClient(Posture.TYPE, Posture.CODEC, (Posture msg, IPayloadContext ctx) -> ctx.enqueueWork(() ->
				ClientCombat.onPosture(msg.value())));
	}

	public static void sync(LivingEntity e, Combatant c) {
		// Does nothing on a client-side level, so calls from shared code send only from the
		// server; the receivers are the players tracking the entity plus the entity itself if it
		// is a player.
		if (!(e.level() instanceof ServerLevel)) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, packet(e, c));
	}

	public static Sync packet(LivingEntity e, Combatant c) {
		// A null move maps to -1, the idle marker that the codec shifts to 0.
		return new Sync(e.getId(), c.move == null ? -1 : c.move.netId(), c.tick, c.hitstop,
				c.facing, c.stepDir, c.reactionSide);
	}

	/** Sends the entity's current combat state, and footwork if any, to one player. */
	public static void sendTo(ServerPlayer p, LivingEntity e, Combatant c) {
		// Unlike sync, there is no level check here. Feet goes out only when footwork exists, so
		// this path never sends an inactive Feet.
		PacketDistributor.sendToPlayer(p, packet(e, c));
		if (c.footwork != null) PacketDistributor.sendToPlayer(p, feetPacket(e, c));
	}

	public static void syncFeet(LivingEntity entity, Combatant combat) {
		if (!(entity.level() instanceof ServerLevel)) return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, feetPacket(entity, combat));
	}

	private static Feet feetPacket(LivingEntity e, Combatant c) {
		CombatFootwork.State s = c.footwork;
		// Without footwork, this builds an inactive Feet with zeroed positions, moveNet -1, the
		// current game time as stamp and supportAt 0.5. A syncFeet call after footwork is cleared
		// therefore still sends a payload with active set to false.
		if (s == null) return new Feet(e.getId(), false, -1, e.level().getGameTime(), 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5F);
		return new Feet(e.getId(), true, s.moveNet, s.stamp, s.support,
				s.right.x, s.right.y, s.right.z,
				s.left.x, s.left.y, s.left.z,
				s.rightToe, s.leftToe, s.origin.x, s.origin.y, s.origin.z,
				s.facing, s.clock, s.supportAt);
	}

	public static void fx(LivingEntity a, LivingEntity r, int kind, Vec3 at) {
		// The level is taken from the receiver, and nothing is sent from a client-side level.
		if (!(r.level() instanceof ServerLevel level)) return;
		// Sent to every player within 48 blocks of the contact point; the null argument excludes
		// no player.
		PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 48,
				new Fx(kind, a.getId(), r.getId(), at.x, at.y, at.z));
	}

	public static void posture(ServerPlayer p, float value) {
		// Only the given player receives their posture value.
		PacketDistributor.sendToPlayer(p, new Posture(value));
	}

	// Client-side senders
	public static void sendSwing() {
		// Flags are always 0 from this sender.
		PacketDistributor.sendToServer(new Swing(0));
	}

	public static void sendStep(int dir) {
		PacketDistributor.sendToServer(new Step(dir));
	}
}
