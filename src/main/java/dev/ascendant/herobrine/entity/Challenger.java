package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Opponent;

import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

/**
 * A Challenger: a human fighter with a random skin and kit that targets only
 * Herobrine. Melee challengers close in and swing; bow and crossbow challengers
 * hold at range, strafe and volley.
 */
public final class Challenger extends PathfinderMob implements Opponent {
    /** Synced skin index; values at or above {@link #SKINS} select the slim model. */
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(Challenger.class, EntityDataSerializers.INT);
    /** Skins per model. */
    public static final int SKINS = 9;

    // Cap on new path searches per game tick, shared by all challengers; see pathAllowed.
    private static final int PATHS_PER_TICK = 4;
    /**
     * Starts at Long.MIN_VALUE so the first call in any tick refills the budget; the budget is
     * static, so every challenger draws from the same pool.
     */
    private static long pathTick = Long.MIN_VALUE;
    /**
     * Goes negative once a tick's budget is spent; it is refilled on the next new game tick.
     */
    private static int pathsLeft;

    /** Pushes from other challengers within one tick that count as crowded. */
    private static final int JAM = 4;

    /**
     * Pushes from other challengers counted during the current tick.
     */
    private int pressed;
    /**
     * The previous tick's push count, latched in aiStep; read by both attack goals.
     */
    private int crowded;

    /**
     * Kept as fields so reassessWeapon can remove exactly these instances before adding one back.
     */
    private final Rush melee = new Rush();
    private final Volley volley = new Volley();

    public Challenger(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.ARMOR, 2.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        // targets Herobrine, not the player
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, AscendantHerobrine.class, false));
    }

    /** Rolls skin, armor and weapon. */
    public void equip(RandomSource random) {
        // Stored value is 0 to 17: below SKINS is the wide model, SKINS and above is the slim one.
        // For example, 12 gives skin 3 on the slim model.
        entityData.set(SKIN, random.nextInt(SKINS) + (random.nextBoolean() ? SKINS : 0));
        // one random choice per armor slot; EMPTY leaves the slot bare
        ItemStack[][] slots = {
                {new ItemStack(Items.IRON_HELMET), new ItemStack(Items.CHAINMAIL_HELMET), new ItemStack(Items.DIAMOND_HELMET), ItemStack.EMPTY},
                {new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.CHAINMAIL_CHESTPLATE), new ItemStack(Items.DIAMOND_CHESTPLATE), new ItemStack(Items.LEATHER_CHESTPLATE)},
                {new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.CHAINMAIL_LEGGINGS), ItemStack.EMPTY, new ItemStack(Items.LEATHER_LEGGINGS)},
                {new ItemStack(Items.IRON_BOOTS), new ItemStack(Items.DIAMOND_BOOTS), ItemStack.EMPTY, new ItemStack(Items.LEATHER_BOOTS)}
        };
        EquipmentSlot[] equipSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < equipSlots.length; i++) {
            // Each slot picks one of four options uniformly, so helmet, leggings and boots are
            // bare one time in four; the chest is always armored.
            setItemSlot(equipSlots[i], slots[i][random.nextInt(slots[i].length)].copy());
        }

        ItemStack weapon;
        // Cumulative thresholds give 32% iron sword, 16% diamond sword, 10% iron axe, 26% bow and
        // 16% crossbow, so 42% of challengers are ranged.
        float roll = random.nextFloat();
        if (roll < 0.32F) {
            weapon = new ItemStack(Items.IRON_SWORD);
        } else if (roll < 0.48F) {
            weapon = new ItemStack(Items.DIAMOND_SWORD);
        } else if (roll < 0.58F) {
            weapon = new ItemStack(Items.IRON_AXE);
        } else if (roll < 0.84F) {
            weapon = new ItemStack(Items.BOW);
        } else {
            weapon = new ItemStack(Items.CROSSBOW);
        }
        setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // Must follow the main-hand assignment, because ranged() reads the item just set. Only
        // melee fighters can roll a shield, one time in four.
        setItemSlot(EquipmentSlot.OFFHAND, !ranged() && random.nextFloat() < 0.25F ? new ItemStack(Items.SHIELD) : ItemStack.EMPTY);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // No slot ever drops its item when a challenger dies.
            this.setDropChance(slot, 0.0F);
        }
        reassessWeapon();
    }

    /** Picks the attack goal that matches what's in hand. Also re-run after
     *  loading saved data. */
    private void reassessWeapon() {
        // Both goals are removed first so exactly one attack goal sits at priority 2, whichever
        // weapon was held before.
        this.goalSelector.removeGoal(melee);
        this.goalSelector.removeGoal(volley);
        this.goalSelector.addGoal(2, ranged() ? volley : melee);
    }

    public boolean ranged() {
        return getMainHandItem().getItem() instanceof ProjectileWeaponItem;
    }

    public boolean crossbow() {
        return getMainHandItem().getItem() instanceof CrossbowItem;
    }

    public int skin() {
        return entityData.get(SKIN) % SKINS;
    }

    public boolean slim() {
        return entityData.get(SKIN) >= SKINS;
    }

    /**
     * Per-tick allowance for new path searches, shared by every challenger.
     * A refused search is retried a few ticks later.
     */
    private boolean pathAllowed() {
        // Game time is the clock, so the budget refills once per game tick no matter how many
        // challengers call.
        long now = level().getGameTime();
        if (now != pathTick) {
            pathTick = now;
            pathsLeft = PATHS_PER_TICK;
        }
        // Post-decrement: the first four calls in a tick get true, and every later one gets false.
        return pathsLeft-- > 0;
    }

    /**
     * Moves straight at a target that is in sight and roughly on our level;
     * otherwise paths to it within the shared search budget. Shared by the
     * melee rush and the bow volley.
     */
    private final class Approach {
        private int repath;
        private boolean blocked;

        void toward(LivingEntity target, boolean sight, double speed) {
            if (--repath <= 0) {
                // Direct movement needs sight and a height gap of at most 1.6 blocks. Anything
                // else counts as blocked and uses pathfinding.
                blocked = !sight || Math.abs(target.getY() - getY()) > 1.6;
                if (!blocked) {
                    // Navigation is stopped so a leftover path does not fight the direct steering
                    // below. The choice is re-checked in 10 to 19 ticks.
                    repath = 10 + getRandom().nextInt(10);
                    getNavigation().stop();
                } else if (Challenger.this.pathAllowed()) {
                    repath = 12 + getRandom().nextInt(10);
                    // A successful search holds for 12 to 21 ticks before re-checking.
                    getNavigation().moveTo(target, speed);
                } else {
                    // Refused by the shared budget: retry in 1 to 4 ticks.
                    repath = 1 + getRandom().nextInt(4);
                }
            }
            if (!blocked) {
                // Steered every tick while unblocked. When blocked, the path set above does the
                // moving.
                getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
            }
        }

        void reset() {
            // A random start of 0 to 9 staggers the first re-check, so a group that starts
            // together does not re-check on the same tick.
            repath = getRandom().nextInt(10);
            blocked = false;
        }
    }

    /**
     * Melee: close to reach, then swing whenever the cooldown allows.
     */
    private final class Rush extends Goal {
        private final Approach approach = new Approach();
        private int cooldown;

        Rush() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return getTarget() != null && getTarget().isAlive() && !ranged();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            approach.reset();
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (cooldown > 0) cooldown--;

            // Half of both widths plus 1.25. For two 0.6-wide bodies this is 0.6 + 1.25 = 1.85
            // blocks.
            double reach = (getBbWidth() + target.getBbWidth()) * 0.5 + 1.25;
            // Full distance between positions, so height counts as well as horizontal distance.
            double distanceSq = distanceToSqr(target.getX(), target.getY(), target.getZ());
            if (distanceSq > reach * reach) {
                // Crowded fighters stand still rather than pushing deeper into the pack.
                if (Challenger.this.crowded >= JAM) {
                    getNavigation().stop();
                    getMoveControl().strafe(0.0F, 0.0F);
                    return;
                }
                // close in; line of sight is only checked when a repath is due
                approach.toward(target, approach.repath > 1 || getSensing().hasLineOfSight(target), 1.15);
                return;
            }

            // in reach: stop and swing when the cooldown is up
            getNavigation().stop();
            if (cooldown <= 0) {
                // A swing every 20 to 27 ticks while in reach.
                cooldown = 20 + getRandom().nextInt(8);
                doHurtTarget(target);
            }
        }
    }

    /**
     * Bow/crossbow: with sight and within range, hold position and strafe;
     * otherwise approach. Draws and looses on a timer.
     */
    private final class Volley extends Goal {
        private final Approach approach = new Approach();
        private int draw;
        private int wait;
        /**
         * Strafe direction as +1 or -1; multiplied into the sideways speed.
         */
        private int strafe = 1;
        private int strafeTicks;
        /** Cached line of sight, refreshed every fourth tick. */
        private boolean sight;

        Volley() {
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return getTarget() != null && getTarget().isAlive() && ranged();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            approach.reset();
            // seed sight now instead of waiting for the staggered re-check
            LivingEntity target = getTarget();
            sight = target != null && getSensing().hasLineOfSight(target);
        }

        @Override
        public void stop() {
            stopUsingItem();
            draw = 0;
            getMoveControl().strafe(0.0F, 0.0F);
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            double distance = distanceTo(target);
            // re-check line of sight on a per-entity stagger
            if ((tickCount + getId()) % 4 == 0) {
                sight = getSensing().hasLineOfSight(target);
            }

            getLookControl().setLookAt(target, 30.0F, 30.0F);
            // The threshold is re-rolled every tick, so the flip lands somewhere after 30 to 59
            // ticks.
            if (++strafeTicks > 30 + getRandom().nextInt(30)) {
                strafe = -strafe; // reverse the strafe so they don't circle predictably
                strafeTicks = 0;
            }

            if (Challenger.this.crowded >= JAM) {
                getNavigation().stop();
                getMoveControl().strafe(0.0F, 0.0F);
            } else if (!sight || distance > 15.0) {
                // out of sight or too far: approach
                approach.toward(target, sight, 1.0);
            } else {
                // in sight and range: hold position with a slow strafe, backing off when close
                getNavigation().stop();
                // Zeroed so that leaving range or sight makes toward() re-evaluate on its very
                // next call.
                approach.repath = 0;
                // Backs away at 0.6 when closer than 8 blocks and slides sideways at 0.45. Between
                // 8 and 15 blocks it only slides.
                getMoveControl().strafe(distance < 8.0 ? -0.6F : 0.0F, strafe * 0.45F);
            }

            if (wait > 0) {
                wait--;
                return;
            }
            if (!isUsingItem()) {
                // The draw starts out to 24 blocks, farther than the 15-block hold range, so an
                // approaching archer can already be drawing.
                if (sight && distance < 24.0) startUsingItem(InteractionHand.MAIN_HAND);
                return;
            }
            // draw time in ticks: 32 for a crossbow, 22 for a bow
            if (++draw < (crossbow() ? 32 : 22)) return;
            draw = 0;
            stopUsingItem();
            // If sight is lost at release, no arrow flies, but the wait below still applies.
            if (sight) loose(target);
            // Pause 10 to 25 ticks before the next draw.
            wait = 10 + getRandom().nextInt(16);
        }
    }

    /** Fires one arrow at the target from the held weapon. */
    private void loose(LivingEntity target) {
        ItemStack weapon = getMainHandItem();
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0F, weapon);
        double dx = target.getX() - getX();
        // Aims at 40% of the target's height, measured from the arrow's own spawn height.
        double dy = target.getY(0.4) - arrow.getY();
        double dz = target.getZ() - getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // aim high in proportion to horizontal distance
        arrow.shoot(dx, dy + horizontal * 0.16, dz, crossbow() ? 2.4F : 1.8F, 3.0F);
        playSound(crossbow() ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.SKELETON_SHOOT, 1.0F,
                1.0F / (getRandom().nextFloat() * 0.4F + 0.8F));
        level().addFreshEntity(arrow);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Restricts attacks to Herobrine, even if some other target gets set.
        return target instanceof AscendantHerobrine && super.canAttack(target);
    }

    /** Allied with other challengers and with players. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof Challenger || other instanceof Player || super.isAlliedTo(other);
    }

    /** Challengers never despawn. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /** Counts contacts with other challengers for the crowding check. */
    @Override
    public void push(Entity other) {
        // Counted before the normal push, which still happens.
        if (other instanceof Challenger) pressed++;
        super.push(other);
    }

    // latch the previous tick's push count and start a new one
    @Override
    public void aiStep() {
        // Pushes recorded during super.aiStep below land in pressed and are read as crowded on the
        // next tick.
        crowded = pressed;
        pressed = 0;
        super.aiStep();
    }

    /** Immune to cramming damage. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Packs of challengers can stack tightly without hurting each other through cramming.
        return source.is(DamageTypes.CRAMMING) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // with art damage on, incoming damage is raised by 15%
        return super.hurt(source, CombatEngine.ART_DAMAGE.get() ? amount * 1.15F : amount);
    }

    /**
     * Combined with the 15% raise in hurt, art damage takes 1.15 × 0.7 = 0.805 of the raw amount,
     * so 10 becomes 8.05, whatever armor is worn.
     */
    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // with art damage on, armor is replaced by a flat 30% reduction
        return CombatEngine.ART_DAMAGE.get() ? amount * 0.7F : super.getDamageAfterArmorAbsorb(source, amount);
    }

    /** Swings the main hand on every attack. */
    @Override
    public boolean doHurtTarget(Entity target) {
        swing(InteractionHand.MAIN_HAND);
        return super.doHurtTarget(target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The raw value is saved, slim offset included, so both model and skin round-trip.
        tag.putInt("Skin", entityData.get(SKIN));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(SKIN, tag.getInt("Skin"));
        // Equipment is restored by super, and goals are not saved. Without this call, a loaded
        // challenger would have no attack goal.
        reassessWeapon();
    }
}
