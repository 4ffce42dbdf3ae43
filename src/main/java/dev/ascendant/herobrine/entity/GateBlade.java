/*
 * Blade projectile spawned by loose. Each server tick it sweeps along its velocity, checks blocks
 * and then valid opponents along the sweep, and the first opponent it passes through is damaged
 * before the blade sticks at the hit point for 5 ticks; a wall hit sticks it for 18 ticks. Item,
 * flight axis and stuck flag are synced so clients can move and draw the blade themselves. The
 * blade is never saved, and its life is capped at 60 server ticks and 70 client ticks.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Blade loosed from a gate: flies straight, strikes each opponent once and sticks where it lands. */
public final class GateBlade extends Entity {
    /**
     * Synced for rendering: the weapon shown, its unit flight direction, and whether it has
     * stopped.
     */
    private static final EntityDataAccessor<ItemStack> ITEM=
            SynchedEntityData.defineId(GateBlade.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Vector3f> AXIS=
            SynchedEntityData.defineId(GateBlade.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> STUCK=
            SynchedEntityData.defineId(GateBlade.class, EntityDataSerializers.BOOLEAN);

    /**
     * UUID of the spawning boss; it is excluded from hits and used as the damage source.
     */
    @Nullable private UUID owner;
    /**
     * share and floor set non-player damage as max(floor, maxHealth × share); floor also bounds
     * player damage.
     */
    private float share=0.01F;
    private float floor=4;
    /**
     * Ticks left before a stuck blade disappears.
     */
    private int stuckFor;
    /**
     * Opponents already hit by this blade, so a later sweep cannot hit them again.
     */
    private final Set<UUID> struck=new HashSet<>();

    /**
     * With noPhysics and no gravity, the blade moves only through the explicit setPos calls in
     * tick.
     */
    public GateBlade(EntityType<? extends GateBlade> type, Level level) {
        super(type, level);
        noPhysics=true;
        setNoGravity(true);
    }

    /** Creates a blade at the gate, flying along the aim, and adds it to the boss's level. */
    static GateBlade loose(AscendantHerobrine boss, Vec3 origin, Vec3 direction, ItemStack item, float speed,
                           float targetShare, float targetFloor) {
        GateBlade blade=new GateBlade(HerobrineAscendant.GATE_BLADE.get(),boss.level());
        Vec3 axis=direction.normalize();
        blade.owner=boss.getUUID();
        blade.entityData.set(ITEM,item);
        blade.entityData.set(AXIS,new Vector3f((float)axis.x,(float)axis.y,(float)axis.z));
        blade.share=targetShare;
        blade.floor=targetFloor;
        blade.setPos(origin);
        blade.setDeltaMovement(axis.scale(speed));
        boss.level().addFreshEntity(blade);
        return blade;
    }

    /**
     * Defaults that apply until loose sets real values: a diamond sword, an axis pointing down,
     * and not stuck.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b){
        b.define(ITEM,new ItemStack(Items.DIAMOND_SWORD))
                .define(AXIS,new Vector3f(0,-1,0)).define(STUCK,false);
    }
    public ItemStack item(){return entityData.get(ITEM);}
    public boolean stuck(){return entityData.get(STUCK);}
    public net.minecraft.world.phys.Vec3 axis(){
        Vector3f a=entityData.get(AXIS);
        return new net.minecraft.world.phys.Vec3(a.x,a.y,a.z);
    }

    /**
     * Never saved, with empty save hooks, so blades vanish on unload instead of resuming flight.
     */
    @Override public boolean shouldBeSaved(){return false;}
    @Override public boolean isPickable(){return false;}
    @Override protected void readAdditionalSaveData(CompoundTag t){}
    @Override protected void addAdditionalSaveData(CompoundTag t){}

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) {
            // The client mirrors flight by adding velocity to position each tick while unstuck,
            // and removes the blade itself after 70 ticks.
            if (!stuck()) {
                Vec3 m=getDeltaMovement();
                setPos(getX()+m.x,getY()+m.y,getZ()+m.z);
            }
            if (tickCount>70) discard();
            return;
        }
        if (!(level() instanceof ServerLevel server)) return;
        if (tickCount>60) {discard();return;}
        if (stuck()) {
            if (--stuckFor<=0) {
                server.sendParticles(ParticleTypes.END_ROD,getX(),getY(),getZ(),6,0.15,0.15,0.15,0.05);
                discard();
            }
            return;
        }
        // The sweep covers this tick's step, cut short at the first block collision.
        Vec3 from=position(), to=from.add(getDeltaMovement());
        HitResult wall=server.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,this));
        Vec3 end=wall.getType()==HitResult.Type.MISS?to:wall.getLocation();
        // The owner is resolved each tick and is null when it is unloaded or not a living entity.
        LivingEntity master=owner==null||!(server.getEntity(owner) instanceof LivingEntity be)?null:be;
        // Candidates come from the sweep box grown by 0.8; each is then tested against its own box
        // grown by 0.25 and counts as hit if the segment enters it or the start already lies
        // inside.
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(from,end).inflate(0.8),
                c->c!=master&&c.isAlive()&&AscendantHerobrine.validOpponent(c)&&!struck.contains(c.getUUID()))) {
            net.minecraft.world.phys.AABB box=e.getBoundingBox().inflate(0.25);
            java.util.Optional<Vec3> hit=box.clip(from,end);
            if (box.contains(from)||hit.isPresent()) {
                struck.add(e.getUUID());
                // Contact falls back to the start when the blade began inside the box.
                Vec3 at=hit.orElse(from);
                strike(server,e,master,at);
                embed(at,5);
                return;
            }
        }
        if (wall.getType()!=HitResult.Type.MISS) {
            server.sendParticles(ParticleTypes.CRIT,end.x,end.y,end.z,8,0.2,0.2,0.2,0.2);
            server.playSound(null,end.x,end.y,end.z,dev.ascendant.herobrine.core.ArtSounds.SWORD_CLASH.get(),SoundSource.HOSTILE,0.5F,1.5F);
            embed(end,18);
        } else setPos(to);
    }

    private void embed(Vec3 at,int stuckTicks){
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        entityData.set(STUCK,true);
        stuckFor=stuckTicks;
        hasImpulse=true;
    }

    private void strike(ServerLevel s,LivingEntity e,@Nullable LivingEntity master,Vec3 at){
        // Players take at most 0.2 damage. Others take max(floor, maxHealth × share): a 200 max
        // health at share 0.01 gives 2, which the floor of 4 raises to 4.
        float amount=e instanceof Player ? Math.min(floor,0.2F)
                : Math.max(floor,e.getMaxHealth()*share);
        if (e instanceof Player) {
            e.invulnerableTime=0;
            // The marker flags are set only around the player hurt call and are cleared in
            // finally, even if hurt throws.
            CombatEngine.CORE_DAMAGE.set(true);
            CombatEngine.ART_DAMAGE.set(true);
            try{e.hurt(master!=null?master.damageSources().mobAttack(master):damageSources().magic(),amount);
            }finally{CombatEngine.CORE_DAMAGE.set(false);CombatEngine.ART_DAMAGE.set(false);}
        } else CombatEngine.ultimateHurt(e,master,this,amount);
        s.sendParticles(ParticleTypes.END_ROD,at.x,at.y,at.z,5,0.2,0.2,0.2,0.15);
        s.sendParticles(ParticleTypes.CRIT,at.x,at.y,at.z,4,0.2,0.2,0.2,0.3);
        // The hit sound plays on about one strike in three.
        if (random.nextInt(3)==0) {
            s.playSound(null,at.x,at.y,at.z,dev.ascendant.herobrine.core.ArtSounds.SWORD_HIT.get(),SoundSource.HOSTILE,0.7F,1.1F+random.nextFloat()*0.3F);
        }
    }
}
