// Stand-in for the host (Minecraft 1.21.1): a living entity (health, damage, death, effects, attributes, equipment, item use, walking)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Keeps health in synced data and keeps attributes, effects and equipment in maps. Damage runs
 * through hurt, actuallyHurt and the armour and resistance reductions, and the NeoForge events are
 * posted along the way; much of the game's finer logic is not carried out here.
 */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public int hurtTime, hurtDuration, deathTime;
    protected boolean dead;
    protected float lastHurt;
    protected int attackStrengthTicker;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float absorptionAmount;
    private float speed;
    private boolean sprinting;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) supplier = createLivingAttributes().build();
        attributes = supplier.createInstances(this::onAttributeUpdated);
        for (EquipmentSlot slot : EquipmentSlot.values()) { equipment.put(slot, ItemStack.EMPTY); lastEquipment.put(slot, ItemStack.EMPTY); }
        setHealth(getMaxHealth());
        yHeadRot = getYRot();
        yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    private void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && attributes != null && getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    // ---- attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes == null ? null : attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getAttribute(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return inst.getValue();
    }
    private double value(Holder<Attribute> attribute, double fallback) {
        AttributeInstance inst = getAttribute(attribute);
        return inst == null ? fallback : inst.getValue();
    }
    public int getArmorValue() { return Mth.floor(value(Attributes.ARMOR, 0.0)); }
    public float getScale() { return (float) value(Attributes.SCALE, 1.0); }
    @Override public float getBbWidth() { return super.getBbWidth() * getScale(); }
    @Override public float getBbHeight() { return super.getBbHeight() * getScale(); }
    @Override protected double getDefaultGravity() { return value(Attributes.GRAVITY, 0.08); }
    public float maxUpStep() { return (float) value(Attributes.STEP_HEIGHT, 0.6); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    // ---- health
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth())); }
    public final float getMaxHealth() { return (float) value(Attributes.MAX_HEALTH, 20.0); }
    /**
     * Heals without posting NeoForge's LivingHealEvent, which the game fires first and which can
     * change or cancel the amount.
     */
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Caps absorption at a fixed 2048, where the game clamps to the entity's MAX_ABSORPTION
     * attribute value.
     */
    public void setAbsorptionAmount(float amount) { absorptionAmount = Mth.clamp(amount, 0.0F, 2048.0F); }
    @Override public boolean isPickable() { return !isRemoved(); }
    public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }
    public void setLastHurtByPlayer(Player player) { lastHurtByPlayer = player; lastHurtByPlayerTime = tickCount; }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }

    // ---- damage
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = Math.max(incoming.getAmount(), 0.0F);
        boolean blocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            amount = 0.0F;
            blocked = true;
            if (source.getDirectEntity() instanceof LivingEntity attacker) attacker.knockback(0.5, attacker.getX() - getX(), attacker.getZ() - getZ());
        }
        boolean fresh = true;
        // Has no exception for BYPASSES_COOLDOWN sources as the game has, so every source here is
        // held back by the invulnerability window.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof Player player) setLastHurtByPlayer(player);
        if (fresh) {
            hurtMarked = true;
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = 0.0, dz = 0.0;
                if (source.getDirectEntity() instanceof Projectile p) {
                    Vec3 v = p.getDeltaMovement();
                    dx = -v.x; dz = -v.z;
                } else if (source.getSourcePosition() != null) {
                    dx = source.getSourcePosition().x - getX();
                    dz = source.getSourcePosition().z - getZ();
                }
                if (dx * dx + dz * dz > 1.0E-8) knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) die(source);
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        return !blocked;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        float original = amount;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorb = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorb));
        if (afterAbsorb != 0.0F) setHealth(getHealth() - afterAbsorb);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, original, afterAbsorb));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) value(Attributes.ARMOR_TOUGHNESS, 0.0);
        float reduction = Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return amount * (1.0F - reduction / 25.0F);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        return amount;
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        if (!isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 view = calculateViewVector(0.0F, getYHeadRot());
        Vec3 to = from.subtract(position());
        to = new Vec3(to.x, 0.0, to.z).normalize();
        return to.dot(view) < 0.0 ? false : true;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - value(Attributes.KNOCKBACK_RESISTANCE, 0.0));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (!getType().canSerialize() && !(this instanceof Mob)) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(getType().getDefaultLootTable());
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
        if (lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime < 100) params.withOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER, lastHurtByPlayer);
        // Only the loot table drops here; the game also drops experience and equipment on death.
        for (ItemStack stack : table.getRandomItems(params.create(LootContextParamSets.ENTITY))) spawnAtLocation(stack);
    }

    @Override
    protected void onLanding(float distance) {
        // Uses a fixed 3-block safe distance and the raw distance, where the game reads the
        // SAFE_FALL_DISTANCE and FALL_DAMAGE_MULTIPLIER attributes.
        if (distance > 3.0F && !hasEffect(MobEffects.SLOW_FALLING)) hurt(damageSources().fall(), Mth.ceil(distance - 3.0F));
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // ---- effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (level().isClientSide) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.getEffect().value().onEffectAdded(this, instance.getAmplifier());
            return true;
        }
        int amp = old.getAmplifier();
        if (!old.update(instance)) return false;
        if (old.getAmplifier() != amp) {
            old.getEffect().value().onEffectRemoved(this, amp);
            old.getEffect().value().onEffectAdded(this, old.getAmplifier());
        }
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        old.getEffect().value().onEffectRemoved(this, old.getAmplifier());
        return true;
    }
    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> e : new ArrayList<>(activeEffects.keySet())) removeEffect(e);
        return true;
    }
    protected void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) if (!inst.tick()) removeEffect(inst.getEffect());
    }

    // ---- equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    /** Host: the slot as the last tick's equipment check saw it, which is what the game sends to clients. */
    public ItemStack getDetectedItemBySlot(EquipmentSlot slot) { return lastEquipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /**
     * Always right-handed, whereas in the game each subclass decides, for example for left-handed
     * mobs or from the player's setting.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    /** Applies the attribute modifiers of changed equipment (what a held sword or worn armour gives). */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.get(slot);
            if (ItemStack.matches(now, before)) continue;
            before.forEachModifier(slot, (attr, mod) -> { AttributeInstance inst = getAttribute(attr); if (inst != null) inst.removeModifier(mod.id()); });
            now.forEachModifier(slot, (attr, mod) -> { AttributeInstance inst = getAttribute(attr); if (inst != null) inst.addOrUpdateTransientModifier(mod); });
            lastEquipment.put(slot, now.copy());
        }
    }

    // ---- arm swing and item use
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * The flag for sending to the swinging client is ignored and no swing is sent. The length is a
     * fixed 6 ticks, with a restart allowed from tick 3, where the game shortens or lengthens it
     * with Haste and Mining Fatigue.
     */
    public void swing(InteractionHand hand, boolean sendToSwingingClient) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (event.isCanceled() || event.getDuration() < 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedHand = hand;
    }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }
    private void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) { stopUsingItem(); return; }
        useItem = getItemInHand(usedHand);
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !level().isClientSide && !useItem.useOnRelease()) completeUsingItem();
    }
    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == UseAnim.BLOCK && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    // ---- sight and look
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
        AttributeInstance speedAttr = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.withDefaultNamespace("sprinting");
        speedAttr.removeModifier(id);
        if (sprinting) speedAttr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, 0.3, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setZza(float zza) { this.zza = zza; }
    /**
     * Always false, unlike the game, which reads the gliding flag from synced data.
     */
    public boolean isFallFlying() { return false; }
    /**
     * Empty: the count is not stored, while the game keeps it in synced data for the arrows shown
     * stuck in the body.
     */
    public void setArrowCount(int count) {}

    // ---- ticking and movement
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!level().isClientSide) detectEquipmentUpdates();
        attackStrengthTicker++;
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
        if (dx * dx + dz * dz > 2.5E-3 || swinging) yBodyRot += Mth.clamp(Mth.wrapDegrees(getYRot() - yBodyRot), -30.0F, 30.0F);
        float head = Mth.wrapDegrees(yHeadRot - yBodyRot);
        if (Math.abs(head) > 75.0F) yBodyRot = yHeadRot - Math.signum(head) * 75.0F;
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
    }

    @Override
    public void baseTick() {
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        super.baseTick();
        if (invulnerableTime > 0 && !(this instanceof net.minecraft.server.level.ServerPlayer)) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (!level().isClientSide) tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    protected boolean isImmobile() { return isDeadOrDying(); }
    public boolean isEffectiveAi() { return !level().isClientSide; }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(Math.abs(v.x) < 0.003 ? 0.0 : v.x, Math.abs(v.y) < 0.003 ? 0.0 : v.y, Math.abs(v.z) < 0.003 ? 0.0 : v.z);
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isEffectiveAi()) travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    protected void serverAiStep() {}

    protected void pushEntities() {
        if (level().isClientSide) return;
        for (Entity e : level().getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity l && l.isPushable())) {
            if (isPushable()) push(e);
        }
    }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // Jump speed is a fixed 0.42, where the game reads the JUMP_STRENGTH attribute and adds
        // Jump Boost.
        setDeltaMovement(v.x, Math.max(0.42F, v.y), v.z);
        if (isSprinting()) {
            float f = getYRot() * Mth.DEG_TO_RAD;
            addBoost(-Mth.sin(f) * 0.2, Mth.cos(f) * 0.2);
        }
        hasImpulse = true;
    }

    private void addBoost(double x, double z) { setDeltaMovement(getDeltaMovement().add(x, 0.0, z)); }

    public void travel(Vec3 input) {
        double gravity = getGravity();
        if (getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
        // Ground friction always uses 0.6, so ice or slime underfoot makes no difference, and
        // there is no water or lava movement as the game has.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        moveRelative(moveSpeed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = v.y - gravity;
        setDeltaMovement(v.x * friction, vy * 0.98F, v.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(amount);
        float s = Mth.sin(getYRot() * Mth.DEG_TO_RAD), c = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        setDeltaMovement(getDeltaMovement().add(in.x * c - in.z * s, in.y, in.z * c + in.x * s));
    }

    // ---- save / load
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        // Attribute bases go under flat Attr:-prefixed keys, not the attribute list the game
        // writes, so tags do not carry over between the two.
        for (Map.Entry<Holder<Attribute>, AttributeInstance> e : attributes.entrySet())
            tag.putDouble("Attr:" + e.getKey().getRegisteredName(), e.getValue().getBaseValue());
        ListTag effects = new ListTag();
        for (MobEffectInstance inst : activeEffects.values()) {
            CompoundTag effect = new CompoundTag();
            effect.putString("id", inst.getEffect().getRegisteredName());
            effect.putInt("amplifier", inst.getAmplifier());
            effect.putInt("duration", inst.getDuration());
            effects.add(effect);
        }
        if (!effects.isEmpty()) tag.put("active_effects", effects);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        for (Map.Entry<Holder<Attribute>, AttributeInstance> e : attributes.entrySet()) {
            String key = "Attr:" + e.getKey().getRegisteredName();
            if (tag.contains(key)) e.getValue().setBaseValue(tag.getDouble(key));
        }
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag effect = effects.getCompound(i);
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.parse(effect.getString("id"))))
                    .ifPresent(h -> {
                        activeEffects.put(h, new MobEffectInstance(h, effect.getInt("duration"), effect.getInt("amplifier")));
                        h.value().onEffectAdded(this, effect.getInt("amplifier"));
                    });
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
