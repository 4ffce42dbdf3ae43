package dev.ascendant.herobrine.entity;

import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.core.ArtSounds;
import dev.ascendant.herobrine.core.Arts;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.CombatNet;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Kata;
import dev.ascendant.herobrine.core.Move;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Performs arts: chains of {@link Move moves} played through his combat engine, with the hands,
 * sounds, play events and footing each art calls for.
 */
final class ArtPerformer {
    private final AscendantHerobrine boss;
    private @Nullable Arts.Art art;
    private ItemStack main = ItemStack.EMPTY;
    private ItemStack off = ItemStack.EMPTY;
    private @Nullable UUID targetId;
    private boolean active;
    /** Which move of the art is playing now. */
    private int index;
    private int age;
    /** Which move, and up to which of its ticks, the sound cues have been checked against, so
     *  nothing plays twice. */
    private Move cueMove;
    private int cueTick = -1;
    /** Which move, and up to which of its ticks, the play events have been checked against, so
     *  nothing fires twice. */
    private Move eventMove;
    private int eventTick = -1;
    /** Ticks left unseen by a trick. His held items are stashed for the duration. */
    private int hidden;
    private ItemStack hiddenMain = ItemStack.EMPTY;
    private ItemStack hiddenOff = ItemStack.EMPTY;
    private boolean stashed;
    /** Whether this art is being played as his last stand. */
    private boolean inLastStand;
    /** Beats left on the current ring strafe, and which way. */
    private int circleTicks;
    private int circleSign = 1;

    ArtPerformer(AscendantHerobrine boss) {
        this.boss = boss;
    }

    boolean active() {
        return this.active;
    }

    String id() {
        return this.art == null ? "none" : this.art.id();
    }

    /** The art, for his state to be read from. */
    @Nullable Arts.Art current() {
        return this.active ? this.art : null;
    }

    /** Why the last attempted art never started. */
    private String refusal = "-";

    String refusal() {
        return this.refusal;
    }

    /**
     * Begin an art. Returns {@code false}, with the reason kept in {@link #refusal()}, when he is
     * dead or off the ground, when an execution is aimed at a player or at nothing, or when a
     * non-stationary art has no valid, visible opponent within reach.
     */
    boolean start(@Nullable LivingEntity target, Arts.Art requested) {
        final boolean stationary = requested.has(Arts.Trait.STATIONARY);
        if (!this.boss.isAlive() || !this.boss.onGround()) {
            this.refusal = requested.id() + ": " + (!this.boss.isAlive() ? "dead" : "off the ground");
            return false;
        }
        // Executions are never for players.
        if (requested.has(Arts.Trait.EXECUTION) && (target == null || target instanceof Player)) {
            this.refusal = requested.id() + ": not for a player";
            return false;
        }
        // A stepping art needs an opponent it can see within reach.
        final double reach = requested.has(Arts.Trait.RANGED) ? 24 : 12;
        if (!stationary && (!AscendantHerobrine.validOpponent(target)
                || target.level() != this.boss.level()
                || this.boss.distanceToSqr(target) > reach * reach
                || !this.boss.canSee(target))) {
            this.refusal = requested.id() + ": " + (!AscendantHerobrine.validOpponent(target) ? "no longer an opponent"
                    : target.level() != this.boss.level() ? "other level"
                    : this.boss.distanceToSqr(target) > reach * reach ? "too far" : "cannot see it");
            return false;
        }
        this.art = requested;
        // Whether he moves during the art is decided once, on entry.
        this.inLastStand = this.boss.lastStand();
        // His own hands are saved before the art's replace them; interrupt puts these back.
        this.main = this.boss.getMainHandItem();
        this.off = this.boss.getOffhandItem();
        this.targetId = target == null ? null : target.getUUID();
        this.boss.setItemSlot(EquipmentSlot.MAINHAND, handsFor(this.art.hands(), this.main, this.boss.registryAccess()));
        this.boss.setItemSlot(EquipmentSlot.OFFHAND,
                this.art.offhand() == null ? ItemStack.EMPTY : new ItemStack(this.art.offhand()));
        if (target != null) {
            this.boss.setTarget(target);
        }
        this.active = true;
        this.index = 0;
        this.age = 0;
        // Cleared so a move that is the same one as in the last art still plays its cues and
        // events.
        this.eventMove = null;
        this.cueMove = null;
        this.eventTick = -1;
        this.cueTick = -1;
        if (!stationary && target != null) {
            // A turn of 180 faces him fully on the opening beat, where later ticks turn him only
            // 14 degrees.
            face(target, 180, this.art.passOffset());
        }
        begin(this.art.first());
        return true;
    }

    /** Advance the art one tick. Returns {@code true} if an art is running. */
    boolean tick() {
        if (!this.active || this.art == null) {
            return false;
        }
        // A stepping art ends when the opponent is gone, out of the art's reach, or the piece is
        // played out. A stationary one ends only when the piece is.
        final boolean stationary = this.art.has(Arts.Trait.STATIONARY);
        // An opponent no longer valid, or in another level, counts as gone.
        LivingEntity target = this.targetId != null
                && ((ServerLevel) this.boss.level()).getEntity(this.targetId) instanceof LivingEntity living
                        ? living : null;
        if (target != null && (!AscendantHerobrine.validOpponent(target) || target.level() != this.boss.level())) {
            target = null;
        }
        // Once started, an art holds on out to 20 blocks (32 ranged), though it needs 12 (24) to
        // begin. A target stepping just past the starting reach does not end it.
        final double reach = this.art.has(Arts.Trait.RANGED) ? 32 : 20;
        // The age is counted before it is judged, so the first tick reads 1. For moves of 10, 15
        // and 20 ticks the limit is 45 + 40 = 85, and an execution's is 145.
        if (++this.age > maximumAge() || !this.boss.isAlive()
                || !stationary && (target == null || this.boss.distanceToSqr(target) > reach * reach)) {
            if (this.age > maximumAge()) {
                cutShort("out of time");
            } else if (!this.boss.isAlive()) {
                cutShort("he fell");
            } else {
                cutShort(target == null ? "the opponent is gone" : "the opponent is out of reach");
            }
            interrupt();
            return true;
        }

        final Combatant self = CombatEngine.get(this.boss);
        // Stand still: while a move plays it must go nowhere, least of all under its animation.
        this.boss.getNavigation().stop();
        this.boss.getMoveControl().strafe(0, 0);
        if (self.reacting()) {
            // He was made to react: the art ends.
            cutShort("he was made to react");
            interrupt();
            return true;
        }
        if (this.boss.brain().master().breaksOff(this.art)) {
            cutShort("broken off");
            interrupt();
            return true;
        }

        final Move move = this.art.moves().get(this.index);
        // Play each sound cue once, as the move's clock reaches it.
        if (self.move == move && (this.cueMove != move || this.cueTick < self.tick)) {
            // Cues are taken from the window after the last tick checked, up to the move's clock.
            // A cue at tick 0 plays on the first check of a move, and ticks skipped between checks
            // still play.
            final int from = this.cueMove == move ? this.cueTick : -1;
            this.cueMove = move;
            this.cueTick = self.tick;
            for (var cue : Kata.cues(move)) {
                if (cue.tick() > from && cue.tick() <= self.tick) {
                    final SoundEvent sound = ArtSounds.byKey(cue.sound());
                    if (sound != null) {
                        this.boss.level().playSound(null, this.boss.getX(), this.boss.getY() + 1,
                                this.boss.getZ(), sound, SoundSource.HOSTILE, cue.volume(),
                                cue.pitch() * (0.96F + this.boss.getRandom().nextFloat() * 0.08F));
                    }
                }
            }
        }
        // A trick may put him out of sight; he comes back when its time runs out.
        if (this.hidden > 0 && --this.hidden == 0) {
            reveal();
        }
        // Fire each play event once, as the move's clock reaches it.
        if (self.move == move && (this.eventMove != move || this.eventTick < self.tick)) {
            final int from = this.eventMove == move ? this.eventTick : -1;
            this.eventMove = move;
            this.eventTick = self.tick;
            for (var event : Kata.events(move)) {
                if (event.tick() > from && event.tick() <= self.tick) {
                    int vanish = ArtEvents.run(this.boss, target, event);
                    if (vanish > 0) {
                        vanish(vanish);
                    }
                }
            }
        }
        if (target != null) {
            // A stepping art keeps turning toward its target until the blow.
            if (!stationary && !move.spinning() && self.move == move && self.hitstop == 0
                    && (move.hitFrom < 0 || self.tick < move.hitFrom - 1
                            // A move that closes far keeps turning up to its hit frame, as long as
                            // it has hit nothing yet.
                            || move.closing > 0.5F && self.tick <= move.hitFrom && self.hitIds.isEmpty())) {
                face(target, 14, this.art.passOffset());
                // An art passing straight at its target closes in on it.
                if (this.art.passOffset() == 0 && !this.art.has(Arts.Trait.RANGED)) {
                    close(target, move);
                }
            }
            // During his last stand he keeps moving between blows.
            if (this.inLastStand && self.move == move && self.hitstop == 0 && !move.spinning()) {
                glide(target, move, self);
            }
        }
        // Walk the chain. A move is played until it can be cancelled, or it has ended, and an
        // art is spent when its moves are.
        if (self.move == null || self.move == move && self.tick >= move.cancelFrom) {
            this.index++;
            // The art ends as soon as its last move is done. While it runs, the index is always a
            // valid move.
            if (this.index >= this.art.moves().size()) {
                interrupt();
                return true;
            }
            final Move next = this.art.moves().get(this.index);
            begin(next);
            // Turn toward the target the moment the next move begins.
            if (target != null && !stationary && !next.spinning()) {
                face(target, 14, this.art.passOffset());
                if (this.art.passOffset() == 0 && !this.art.has(Arts.Trait.RANGED)) {
                    close(target, next);
                }
            }
        }
        return true;
    }

    private void cutShort(final String reason) {
        // Nothing to report when the target is already dying.
        if (this.targetId != null
                && ((ServerLevel) this.boss.level()).getEntity(this.targetId) instanceof LivingEntity dead
                && dead.isDeadOrDying()) {
            return;
        }
        // Log an execution that ended before its last move.
        if (this.art != null && this.art.has(dev.ascendant.herobrine.core.Arts.Trait.EXECUTION)) {
            com.mojang.logging.LogUtils.getLogger().info(
                    "[execution] cut short ({}) at age {} on move {}/{}", reason, this.age,
                    this.index + 1, this.art.moves().size());
        }
    }

    /**
     * Run once this tick's {@link CombatEngine#tick} has finished: advances the footwork of a
     * spinning move that belongs to this art.
     */
    void afterCombatTick() {
        if (!this.active || this.art == null) {
            return;
        }
        final Combatant self = CombatEngine.peek(this.boss);
        // Only a spinning move of this same art gets its footwork stepped; a move started
        // elsewhere is left alone.
        if (self != null && self.move != null && self.move.spinning() && self.footwork != null
                && dev.ascendant.herobrine.core.Arts.of(self.move) == this.art) {
            dev.ascendant.herobrine.core.CombatFootwork.tick(this.boss, self, self.move, self.tick);
        }
    }

    private void begin(final Move move) {
        CombatEngine.start(this.boss, move, 0);
        final Combatant self = CombatEngine.get(this.boss);
        // A move that does not spin clears footwork a previous spinning move left behind.
        if (move.spinning()) {
            dev.ascendant.herobrine.core.CombatFootwork.begin(this.boss, self);
        } else {
            dev.ascendant.herobrine.core.CombatFootwork.clear(this.boss, self);
        }
    }

    /** End the art: stop its move, give him back his own hands and bring him back into sight. */
    void interrupt() {
        if (!this.active) {
            return;
        }
        // Told before the art is cleared, while it is still known which art ended.
        this.boss.lastStandState().artEnded(this.art);
        final Combatant self = CombatEngine.peek(this.boss);
        // Only a move belonging to this art is stopped, so a move the engine started for another
        // reason plays on.
        if (self != null && self.move != null && this.art != null && this.art.moves().contains(self.move)
                // A reaction in progress is left to play.
                && !self.reacting()) {
            CombatEngine.stop(this.boss);
        }
        if (this.boss.isUsingItem()) {
            this.boss.stopUsingItem();
        }
        this.boss.setItemSlot(EquipmentSlot.MAINHAND, this.main);
        this.boss.setItemSlot(EquipmentSlot.OFFHAND, this.off);
        if (this.hidden > 0) {
            // His own hands were just put back, so the stashed art hands are dropped, not restored.
            this.stashed = false;
            reveal();
            this.hidden = 0;
        }
        this.active = false;
        this.targetId = null;
        this.boss.getNavigation().stop();
        this.boss.getMoveControl().strafe(0, 0);
    }

    /** Take him out of sight for {@code ticks}, stashing his held items. */
    private void vanish(final int ticks) {
        // A second vanish while hidden must not stash the empty hands over the ones already saved.
        if (!this.stashed) {
            this.hiddenMain = this.boss.getMainHandItem();
            this.hiddenOff = this.boss.getOffhandItem();
            this.boss.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            this.boss.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            this.stashed = true;
        }
        this.boss.setInvisible(true);
        this.hidden = ticks;
    }

    private void reveal() {
        this.boss.setInvisible(false);
        if (this.stashed) {
            this.boss.setItemSlot(EquipmentSlot.MAINHAND, this.hiddenMain);
            this.boss.setItemSlot(EquipmentSlot.OFFHAND, this.hiddenOff);
            this.stashed = false;
        }
    }

    /**
     * Keep the arts' weapons off the disk: while an art runs, his own hands are saved in place of
     * the ones the art put in them.
     */
    void writePersistentEquipment(final CompoundTag tag) {
        if (!this.active) {
            return;
        }
        final net.minecraft.nbt.ListTag hands = tag.getList("HandItems", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Slot 0 is the main hand and 1 the offhand. A list of any other size is left as written.
        if (hands.size() == 2) {
            hands.set(0, this.main.saveOptional(this.boss.registryAccess()));
            hands.set(1, this.off.saveOptional(this.boss.registryAccess()));
        }
    }

    /** How old a running art is allowed to grow before it is cut off, judged from the moves it
     *  actually holds, plus slack, and more of it for an execution. */
    private int maximumAge() {
        int total = 0;
        if (this.art != null) {
            for (final Move move : this.art.moves()) {
                total += move.length;
            }
        }
        return total + 40 + (this.art != null && this.art.has(Arts.Trait.EXECUTION) ? 60 : 0);
    }

    /** Turn toward the target, plus how far off the line of it this art passes. */
    private void face(final LivingEntity target, final float turn, final float offset) {
        final Combatant self = CombatEngine.get(this.boss);
        final Vec3 horizontal = target.position().subtract(this.boss.position()).multiply(1, 0, 1);
        // Under 0.1 blocks apart horizontally the direction is meaningless, so he keeps his
        // facing.
        if (horizontal.lengthSqr() < 0.01) {
            return;
        }
        // Converts to Minecraft yaw, where 0 faces +Z. A target straight along +Z gives atan2 =
        // 90, minus 90 = 0. The art's offset then turns him off the line.
        final float want = (float) (Mth.atan2(horizontal.z, horizontal.x)
                * Mth.RAD_TO_DEG) - 90 - offset;
        // The wrap takes the short way round and the clamp limits each call. From 0 toward 350 he
        // turns -10, not +350. Toward 100 with a turn of 14 he moves to 14.
        final float facing = self.facing
                + Mth.clamp(Mth.wrapDegrees(want - self.facing), -turn, turn);
        // No sync is sent for a turn too small to see.
        if (Math.abs(facing - self.facing) < 0.01F) {
            return;
        }
        // Body, head and the engine's facing are all set alike so they cannot drift apart.
        this.boss.setYRot(facing);
        this.boss.yBodyRot = facing;
        this.boss.setYHeadRot(facing);
        self.facing = facing;
        CombatNet.sync(this.boss, self);
    }

    /**
     * Keep him moving around the target: a melee art closes to its range and then circles, a
     * ranged one holds its distance and strafes. Arts passing off the line, executions and
     * stationary arts without a radius do not glide.
     */
    private void glide(final LivingEntity target, final Move move, final Combatant self) {
        if (this.art == null || this.art.passOffset() != 0
                || this.art.has(Arts.Trait.STATIONARY) && this.art.radius() <= 0
                || this.art.has(Arts.Trait.EXECUTION)) {
            return;
        }
        final Vec3 toward = target.position().subtract(this.boss.position()).multiply(1, 0, 1);
        final double distance = toward.length();
        if (distance < 0.05) {
            return;
        }
        final Vec3 direction = toward.normalize();
        // The horizontal direction turned 90 degrees, for stepping around the target.
        final Vec3 side = new Vec3(-direction.z, 0, direction.x);
        // A shooter stands at 10 blocks; a melee art at its range, but never nearer than 1.1.
        final double stand = this.art.has(Arts.Trait.RANGED) ? 10 : Math.max(1.1, this.art.range());
        final Vec3 step;
        if (this.art.has(Arts.Trait.RANGED)) {
            // A shooter keeps its distance from the one it targets, and strafes around it once it
            // is there.
            step = distance<stand - 3 ? direction.scale(-0.2)
                    : distance>stand + 3 ? direction.scale(0.2)
                    : side.scale(0.1*this.circleSign);
        } else if (distance > stand + 0.5) {
            // Never more than 0.3 a tick, and never past the stand distance.
            step = direction.scale(Math.min(0.3, distance - stand));
        } else {
            // Close enough: circle the target, now and then turning the other way.
            if (this.circleTicks-- <= 0) {
                this.circleTicks = 22 + this.boss.getRandom().nextInt(16);
                if (this.boss.getRandom().nextFloat() < 0.6F) {
                    this.circleSign = -this.circleSign;
                }
            }
            // The radial part is clamped to 0.1 either way, so circling slowly corrects his
            // distance without lunging.
            step = side.scale(0.1*this.circleSign).add(direction.scale(Mth.clamp(distance - stand, -0.1, 0.1)));
        }
        final Vec3 to = this.boss.position().add(step);
        // The whole step is dropped rather than shortened when it would leave him unsafe footing.
        if (!this.boss.safeStanding(to)) {
            return;
        }
        this.boss.move(MoverType.SELF, step);
        this.boss.hasImpulse = true;
    }

    /** Step the boss toward the art's range, never past it, and no further than the move closes. */
    private void close(final LivingEntity target, final Move move) {
        if (this.art == null) {
            return;
        }
        final Vec3 horizontal = target.position().subtract(this.boss.position()).multiply(1, 0, 1);
        // An execution's approach ends out front of the target's body rather than its centre.
        final double shortfall = horizontal.length() - this.art.range()
                - (this.art.has(Arts.Trait.EXECUTION) ? target.getBbWidth() * 0.5 : 0);
        // Within 0.04 of the mark he stays put, so rounding does not make him jitter.
        if (shortfall <= 0.04) {
            return;
        }
        // Each move's own `closing` caps how far he moves during it.
        final Vec3 step = horizontal.normalize().scale(Math.min(move.closing, shortfall));
        // Stop short of a ledge like any other step he takes.
        if (!this.boss.safeStanding(this.boss.position().add(step))) {
            return;
        }
        this.boss.move(MoverType.SELF, step);
        this.boss.hasImpulse = true;
    }

    /** The hands an art is played in. A sword he already holds is kept; otherwise a sword art
     *  gets a diamond one. */
    private static ItemStack handsFor(final Arts.Hands hands, final ItemStack held, final RegistryAccess registries) {
        return switch (hands) {
            // Only sword arts look at what he holds; every other art hands him a fresh item.
            case SWORD -> isSword(held) ? held : new ItemStack(Items.DIAMOND_SWORD);
            case TRIDENT -> new ItemStack(Items.TRIDENT);
            case BOW -> new ItemStack(Items.BOW);
            case ROD -> new ItemStack(Items.FISHING_ROD);
            case FISTS -> ItemStack.EMPTY;
            case CROSSBOW -> {
                final ItemStack crossbow = new ItemStack(Items.CROSSBOW);
                // Loaded, or it has nothing to draw.
                crossbow.set(DataComponents.CHARGED_PROJECTILES,
                        net.minecraft.world.item.component.ChargedProjectiles.of(new ItemStack(Items.ARROW)));
                // And piercing, so the shot passes through what it hits.
                crossbow.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT)
                        .getOrThrow(Enchantments.PIERCING), 4);
                yield crossbow;
            }
        };
    }

    private static boolean isSword(final ItemStack weapon) {
        return weapon.is(Items.WOODEN_SWORD) || weapon.is(Items.STONE_SWORD) || weapon.is(Items.IRON_SWORD)
                || weapon.is(Items.GOLDEN_SWORD) || weapon.is(Items.DIAMOND_SWORD) || weapon.is(Items.NETHERITE_SWORD);
    }
}
