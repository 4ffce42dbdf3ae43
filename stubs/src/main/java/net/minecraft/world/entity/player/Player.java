// Stand-in for the host (Minecraft 1.21.1): a player (inventory, abilities, food, cooldowns, melee attack)
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.uuid = profile.getId();
        this.gameProfile = profile;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();
    public boolean isFakePlayer() { return false; }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public void displayClientMessage(Component message, boolean actionBar) {}
    /**
     * Always false in this stub, while the game reports true while a spyglass is in use.
     */
    public boolean isScoping() { return false; }
    /**
     * Fixed to the right arm in this stub, while the game reads each player's chosen main hand,
     * which can be the left.
     */
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        noPhysics = isSpectator();
        if (isSpectator()) setOnGround(false);
        super.tick();
        cooldowns.tick();
        if (!level().isClientSide) foodData.tick(this);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** A player walks at its movement speed attribute (sprinting included). */
    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
    }

    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double vy = getDeltaMovement().y;
            super.travel(input);
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, vy * 0.6, v.z);
            fallDistance = 0.0F;
        } else {
            super.travel(input);
        }
    }

    @Override
    protected void onLanding(float distance) {
        if (!abilities.mayfly) super.onLanding(distance);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (isDeadOrDying()) return false;
        if (source.getEntity() instanceof LivingEntity && !(source.getEntity() instanceof Player)) {
            Difficulty d = level().getDifficulty();
            if (d == Difficulty.PEACEFUL) amount = 0.0F;
            else if (d == Difficulty.EASY) amount = Math.min(amount / 2.0F + 1.0F, amount);
            else if (d == Difficulty.HARD) amount = amount * 3.0F / 2.0F;
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float adjustTicks) { return Mth.clamp((attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** The vanilla melee attack: charge-scaled damage, critical hits, knockback and the sword sweep. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable()) return;
        // Damage comes from the attack-damage attribute and the charge alone in this stub; the
        // game also adds enchantment bonus damage and wears down the held weapon on a hit.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        DamageSource source = damageSources().playerAttack(this);
        boolean full = strength > 0.9F;
        boolean sprintKnock = isSprinting() && full;
        float knock = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (sprintKnock ? 1.0F : 0.0F);
        boolean crit = full && fallDistance > 0.0F && !onGround() && !isInWater() && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        if (crit) damage *= 1.5F;
        boolean sweep = full && !crit && !sprintKnock && onGround() && getMainHandItem().canPerformAction(ItemAbilities.SWORD_SWEEP);
        sweep = NeoForge.EVENT_BUS.post(new SweepAttackEvent(this, target, sweep)).isSweeping();
        Vec3 targetMotion = target.getDeltaMovement();
        if (!target.hurt(source, damage)) return;
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD), cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        if (knock > 0.0F) {
            if (target instanceof LivingEntity living) living.knockback(knock * 0.5F, sin, -cos);
            else target.push(-sin * knock * 0.5F, 0.1, cos * knock * 0.5F);
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            setSprinting(false);
        }
        if (sweep) {
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0, 0.25, 1.0))) {
                if (e == this || e == target || isAlliedTo(e) || e instanceof ArmorStand stand && stand.isMarker() || distanceToSqr(e) >= 9.0) continue;
                e.knockback(0.4F, sin, -cos);
                e.hurt(source, 1.0F);
            }
        }
        if (target.hurtMarked && target instanceof Player) {
            target.hurtMarked = false;
            target.setDeltaMovement(targetMotion);
        }
        foodData.addExhaustion(0.1F);
    }

    /** A shield struck by an axe: down for five seconds. */
    public void disableShield() {
        cooldowns.addCooldown(net.minecraft.world.item.Items.SHIELD, 100);
        stopUsingItem();
    }

    /** Throws the stack in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // includeThrowerName is ignored in this stub and no thrower is recorded, while the game
        // sets the player as thrower when it is true; the game also adds a random spread to the
        // throw, which is missing here.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD), cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        float pSin = Mth.sin(getXRot() * Mth.DEG_TO_RAD), pCos = Mth.cos(getXRot() * Mth.DEG_TO_RAD);
        item.setDeltaMovement(-sin * pCos * 0.3, -pSin * 0.3 + 0.1, cos * pCos * 0.3);
        level().addFreshEntity(item);
        return item;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.selected);
        ListTag items = new ListTag();
        // Slots are saved as one run from 0 to 40, with the stack under "Item". The game saves
        // armour from 100 and the off hand at -106, as byte slot numbers, with the stack's fields
        // merged into the slot tag, so player saves don't carry over between this stub and the
        // game.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putInt("Slot", i);
            slot.put("Item", inventory.getItem(i).saveOptional(registryAccess()));
            items.add(slot);
        }
        tag.put("Inventory", items);
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
        inventory.clearContent();
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag slot = items.getCompound(i);
            inventory.setItem(slot.getInt("Slot"), ItemStack.parseOptional(registryAccess(), slot.getCompound("Item")));
        }
        if (tag.contains("foodLevel")) foodData.setFoodLevel(tag.getInt("foodLevel"));
        if (tag.contains("foodSaturationLevel")) foodData.setSaturation(tag.getFloat("foodSaturationLevel"));
    }
}
