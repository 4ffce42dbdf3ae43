// Stand-in for the host (Minecraft 1.21.1): the client's copy of a world; it shares the server's blocks
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ClientLevel extends Level {
    private final Level server;
    /** The server entity each client copy follows, by id. */
    private final Map<Integer, Entity> sources = new HashMap<>();

    public ClientLevel(Level server) {
        super(server.getLevelData(), server.dimension(), server.registryAccess(), true, server);
        this.server = server;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * What the spawn, remove and data packets bring at the start of a client tick: every server entity gets a client
     * copy made through its type once (same id and UUID; other players have none here), copies of gone entities are
     * removed, and changed synched data reaches the copies.
     */
    public void receiveEntities() {
        Map<Integer, Entity> live = new HashMap<>();
        for (Entity source : ((ServerLevel) server).getAllEntities()) live.put(source.getId(), source);
        for (Entity copy : List.copyOf(entities.values())) {
            // a respawned player is a new server entity: the local player takes its id
            if (copy instanceof LocalPlayer local && !live.containsKey(local.getId())) {
                Entity respawned = live.values().stream().filter(e -> e.getUUID().equals(local.getUUID())).findFirst().orElse(null);
                if (respawned == null) continue;
                entities.remove(local.getId());
                sources.remove(local.getId());
                local.setId(respawned.getId());
                entities.put(local.getId(), local);
                continue;
            }
            if (copy instanceof LocalPlayer || live.containsKey(copy.getId())) continue;
            Entity source = sources.remove(copy.getId());
            copy.remove(source != null && source.getRemovalReason() != null ? source.getRemovalReason() : Entity.RemovalReason.DISCARDED);
        }
        pruneRemoved();
        for (Entity source : live.values()) {
            Entity copy = entities.get(source.getId());
            // an entity is sent once: a copy the client removed itself is not sent again while its server entity lives
            if (copy == null && !(source instanceof Player) && !sources.containsKey(source.getId())) {
                copy = source.getType().create(this);
                if (copy == null) continue;
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                copy.absMoveTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
                source.getEntityData().packDirty();
                copy.getEntityData().assignValues(source.getEntityData().getNonDefaultValues());
                follow(source, copy, true);
                if (copy instanceof LivingEntity living) {
                    living.yBodyRotO = living.yBodyRot;
                    living.yHeadRotO = living.yHeadRot;
                }
                addFreshEntity(copy);
            }
            if (copy == null) continue;
            sources.put(source.getId(), source);
            List<SynchedEntityData.DataValue<?>> changed = source.getEntityData().packDirty();
            if (changed != null) copy.getEntityData().assignValues(changed);
        }
    }

    /** The client's entity tick: each copy ticks (between the tick events), then takes its server entity's state. */
    public void tickEntities() {
        for (Entity copy : List.copyOf(entities.values())) {
            if (copy.isRemoved()) continue;
            copy.tickCount++;
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(copy)).isCanceled()) {
                copy.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(copy));
            }
            Entity source = sources.get(copy.getId());
            if (source != null && !copy.isRemoved()) follow(source, copy, false);
        }
        pruneRemoved();
    }

    /**
     * Position, motion and the rest a client learns from the movement, equipment and animation packets. Equipment comes
     * whole when the entity is first seen; later, a mob's as its server tick detected it before its AI ran.
     */
    private void follow(Entity source, Entity copy, boolean paired) {
        boolean local = copy instanceof LocalPlayer;
        copy.setPos(source.getX(), source.getY(), source.getZ());
        copy.setDeltaMovement(source.getDeltaMovement());
        copy.setOnGround(source.onGround());
        copy.fallDistance = source.fallDistance;
        copy.setNoGravity(source.isNoGravity());
        copy.setInvisible(source.isInvisible());
        if (!local) {
            // the local player's look, sneak and sprint are its own: it sends them to the server
            copy.setYRot(source.getYRot());
            copy.setXRot(source.getXRot());
            copy.setShiftKeyDown(source.isShiftKeyDown());
            copy.setSprinting(source.isSprinting());
        }
        if (source instanceof LivingEntity from && copy instanceof LivingEntity to) {
            to.yBodyRot = from.yBodyRot;
            if (!local) to.setYHeadRot(from.getYHeadRot());
            to.hurtTime = from.hurtTime;
            to.hurtDuration = from.hurtDuration;
            to.deathTime = from.deathTime;
            if (!local && from.swinging && (!to.swinging || from.swingTime < to.swingTime)) {
                to.swinging = true;
                to.swingTime = from.swingTime;
                to.swingingArm = from.swingingArm;
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = paired || from instanceof Player ? from.getItemBySlot(slot) : from.getDetectedItemBySlot(slot);
                if (!ItemStack.matches(stack, to.getItemBySlot(slot))) to.setItemSlot(slot, stack.copy());
            }
            if (!from.isUsingItem() && to.isUsingItem()) to.stopUsingItem();
            else if (from.isUsingItem() && !to.isUsingItem()) to.startUsingItem(from.getUsedItemHand());
        }
        if (source instanceof Player from && copy instanceof Player to) {
            to.getInventory().selected = from.getInventory().selected;
            for (int slot = 0; slot < from.getInventory().getContainerSize(); slot++) {
                ItemStack stack = from.getInventory().getItem(slot);
                if (!ItemStack.matches(stack, to.getInventory().getItem(slot))) to.getInventory().setItem(slot, stack.copy());
            }
            to.getAbilities().flying = from.getAbilities().flying;
            to.getAbilities().mayfly = from.getAbilities().mayfly;
            to.getAbilities().instabuild = from.getAbilities().instabuild;
            to.getAbilities().invulnerable = from.getAbilities().invulnerable;
            if (from instanceof ServerPlayer player && to instanceof AbstractClientPlayer client)
                client.gameMode = player.gameMode.getGameModeForPlayer();
        }
        if (source instanceof Projectile from && copy instanceof Projectile to) {
            Entity owner = from.getOwner();
            Entity known = to.getOwner();
            if (owner == null ? known != null : known == null || known.getId() != owner.getId())
                to.setOwner(owner == null ? null : getEntity(owner.getId()));
        }
    }
}
