/*
 * Runs a phase-two counter for the boss as a state machine kept in step with the combat engine.
 * The "aegis" style raises a frontal barrier that absorbs up to seven projectiles and then presses
 * toward the target, while the "rupture" style draws, charges and releases three damaging cone
 * pulses. start checks preconditions, saves the hand items and enters the first stage; tick must
 * then be called each server tick and moves between stages by the engine's move tick, ending
 * through interrupt when a stage passes its cancel point or a check fails. interrupt is the single
 * exit and restores the saved equipment, which writePersistentEquipment also stores in place of
 * the altered hands while the art runs.
 */
package dev.ascendant.herobrine.entity;

import dev.ascendant.herobrine.combat.ReturningBlade;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineFateMoves;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class FateCounterArt {
    /**
     * The barrier plane sits this far ahead of the boss along facing and AEGIS_HEIGHT above its
     * feet; AEGIS_RADIUS is the disc radius, checked squared (1.8² = 3.24) in intercept.
     */
    public static final double AEGIS_FORWARD=1.15;
    public static final double AEGIS_HEIGHT=1.1;
    public static final double AEGIS_RADIUS=1.8;
    /**
     * Pulses reach players within this distance of the blade tip and inside a cone of this
     * half-angle, in degrees, around facing.
     */
    public static final double RUPTURE_RANGE=10;
    public static final double RUPTURE_HALF_ANGLE=20;

    private enum Stage { IDLE,RAISE,PRESS,DRAW,CHARGE,RELEASE }
    /**
     * Cosine of the half-angle, about 0.94 for 20°, so the cone test compares a normalised dot
     * product instead of computing an angle.
     */
    private static final double RUPTURE_COS=Math.cos(Math.toRadians(RUPTURE_HALF_ANGLE));

    private final AscendantHerobrine boss;
    @Nullable private UUID targetId;

    /**
     * Hand items held before start; they are meaningful only while equipmentSaved is true, which
     * also makes interrupt restore them exactly once.
     */
    private ItemStack originalMain=ItemStack.EMPTY;
    private ItemStack originalOff=ItemStack.EMPTY;
    private String style="none";
    private Stage stage=Stage.IDLE;
    private boolean active;
    private boolean equipmentSaved;
    /**
     * Ticks since start; this gates the barrier window and ends the art past 100 whatever the
     * stage.
     */
    private int age;
    /**
     * Remaining barrier charges: 7 at an aegis start and 0 for rupture, decremented per
     * intercepted projectile and zeroed when the raise ends.
     */
    private int layers;
    private int pulses;
    private int blockedProjectiles;
    private int pulseHits;
    /**
     * Bit i is set once the i-th release pulse has fired.
     */
    private int pulseMask;
    /**
     * Yaw in degrees fixed by aim and reapplied every tick, so the barrier and the pulse cone do
     * not turn with the boss's AI.
     */
    private float facing;

    public FateCounterArt(AscendantHerobrine b){boss=b;}

    public boolean active(){return active;}
    public String style(){return style;}
    public String stage(){return stage.name();}
    public int age(){return age;}
    public int layers(){return layers;}
    public int pulses(){return pulses;}
    public int blockedProjectiles(){return blockedProjectiles;}
    public int pulseHits(){return pulseHits;}
    public float facing(){return facing;}

    /**
     * Horizontal unit vector for facing (pitch 0), used both as the barrier plane normal and as
     * the pulse cone axis.
     */
    public Vec3 direction(){return Vec3.directionFromRotation(0,facing);}
    public Vec3 shieldCenter(){return boss.position().add(0,AEGIS_HEIGHT,0).add(direction().scale(AEGIS_FORWARD));}

    /**
     * Returns false without touching any state unless every condition holds, including phase 2, a
     * held main-hand item, safe footing and a visible valid player within 12 blocks (144 squared).
     */
    public boolean start(ServerPlayer target, String requested){
        if(!(boss.level() instanceof ServerLevel)||!List.of("aegis","rupture").contains(requested)||!boss.isAlive()
                ||boss.getPhase()!=2||boss.getMainHandItem().isEmpty()||!boss.onGround()||!boss.safeStanding(boss.position())
                ||!AscendantHerobrine.validOpponent(target)||target.level()!=boss.level()
                ||boss.distanceToSqr(target)>144.0
                ||!boss.hasLineOfSight(target))return false;
        // Ends any earlier run first, so its saved equipment is restored before the fields below
        // are overwritten.
        interrupt();
        originalMain=boss.getMainHandItem();
        originalOff=boss.getOffhandItem();
        equipmentSaved=true;
        // The offhand stays empty for the art's duration; interrupt puts the saved item back.
        boss.setItemSlot(EquipmentSlot.OFFHAND,ItemStack.EMPTY);
        boss.setRiftReserveDrawn(true);
        targetId=target.getUUID();
        style=requested;
        active=true;
        pulseMask=0;
        pulseHits=0;
        blockedProjectiles=0;
        pulses=0;
        age=0;
        layers=requested.equals("aegis")?7:0;
        boss.setTarget(target);
        aim(target);
        enter(requested.equals("aegis")?Stage.RAISE:Stage.DRAW);
        return true;
    }

    /**
     * Returns false only when no art is running; every other path returns true, including those
     * that end the art.
     */
    public boolean tick(){
        if(!active)return false;
        age++;
        // Aborts after 100 ticks, or when the target is gone, invalid, in another level or farther
        // than 32 blocks (1024 squared).
        if(age>100||!boss.isAlive()||boss.getPhase()!=2||targetId==null
                ||!(boss.level() instanceof ServerLevel level)||!(level.getEntity(targetId) instanceof ServerPlayer target)
                ||!AscendantHerobrine.validOpponent(target)||target.level()!=boss.level()||boss.distanceToSqr(target)>
                1024.0){
            interrupt();
            return true;
        }
        Combatant combatant=CombatEngine.get(boss);
        // If the engine is reacting or playing a move other than this stage's, something else has
        // taken over the boss and the art ends.
        if(combatant.reacting()||combatant.move!=move()){
            interrupt();
            return true;
        }
        // Movement is cancelled and facing relocked every tick, so pathing and AI rotation cannot
        // drift the boss.
        halt();
        lockFacing();
        // The projectile scan runs before the hitstop check, so the barrier keeps blocking while
        // the animation is frozen, and it stops mid-loop once the charges run out.
        if(stage==Stage.RAISE&&barrierOpen()){
            for(Projectile projectile:level.getEntitiesOfClass(Projectile.class,boss.getBoundingBox().inflate(
                    12.0),
                    p->p!=null&&!p.isRemoved()&&p.getOwner()!=boss)){
                if(layers<=0)break;
                intercept(projectile);
            }
        }
        if(combatant.hitstop>0)return true;
        switch(stage){
            case RAISE -> {
                // Raise holds until move tick 40, or ends early once all charges are spent but not
                // before tick 8; at tick 12 with no charges it advances, and at tick 5 with none
                // it still waits.
                if(combatant.tick<40
                        &&(layers!=0||combatant.tick<8))return true;
                layers=0;
                // Press goes ahead only if the target is within 4.25 blocks (18.0625 = 4.25²);
                // otherwise the art ends.
                if(boss.distanceToSqr(target)>18.0625){
                    interrupt();
                    return true;
                }
                aim(target);
                enter(Stage.PRESS);
            }
            case PRESS -> {
                // Steps toward the target on move ticks 2 to 5, up to 0.65 blocks each, so at most
                // about 2.6 blocks in all.
                if(combatant.tick>=2&&combatant.tick<=5)approach(target,0.65);
                if(combatant.tick>=HerobrineFateMoves.AEGIS_PRESS.cancelFrom)interrupt();
            }
            case DRAW -> {
                if(combatant.tick>=HerobrineFateMoves.RUPTURE_DRAW.cancelFrom){
                    aim(target);
                    enter(Stage.CHARGE);
                }
            }
            case CHARGE -> {
                if(combatant.tick>=HerobrineFateMoves.RUPTURE_CHARGE.cancelFrom)enter(Stage.RELEASE);
            }
            case RELEASE -> {
                // Pulses fire at move ticks 3, 7 and 11; the mask makes each fire once, and if the
                // tick skips past several of them, every overdue pulse fires in the same call.
                int[] times={3,7,11};
                for(int i=0;i<times.length;i++)if((pulseMask&(1<<i))==0&&combatant.tick>=times[i]){
                    pulseMask|=1<<i;
                    pulse(level);
                    pulses++;
                }
                if(combatant.tick>=HerobrineFateMoves.RUPTURE_RELEASE.cancelFrom)interrupt();
            }
            default -> interrupt();
        }
        return true;
    }

    /**
     * Returns true only when the barrier caught the damaging projectile; a melee hit from a direct
     * attacker within 5 blocks during draw or charge ends the art but still returns false.
     */
    public boolean onHurt(DamageSource source,float amount){
        if(!active||!Float.isFinite(amount)||amount<=0)return false;
        if(barrierOpen()&&source.getDirectEntity() instanceof Projectile projectile&&intercept(projectile))return true;
        if((stage==Stage.DRAW||stage==Stage.CHARGE)&&source.getDirectEntity() instanceof LivingEntity attacker
                &&source.getEntity()==attacker&&attacker!=boss&&attacker.level()==boss.level()&&
                attacker.distanceToSqr(boss)<=25.0)interrupt();
        return false;
    }

    /**
     * Open only during raise, while the art's age is 8 to 40 and charges remain.
     */
    private boolean barrierOpen(){
        return active&&stage==Stage.RAISE&&age>=8&&
                age<=40&&layers>0;
    }

    /**
     * Catches a projectile only if the segment from one step behind it to one step ahead crosses
     * the barrier plane from the front toward the boss, meets the plane inside the disc, and has
     * no block between the earlier point and the contact.
     */
    private boolean intercept(Projectile projectile){
        if(!barrierOpen()||projectile.isRemoved()||projectile.getOwner()==boss||projectile.level()!=boss.level())return false;
        Vec3 delta=projectile.getDeltaMovement();
        if(!Double.isFinite(delta.lengthSqr())||delta.lengthSqr()<1.0E-4)return false;
        Vec3 before=projectile.position().subtract(delta);
        Vec3 after=projectile.position().add(delta);
        Vec3 normal=direction();
        Vec3 center=shieldCenter();
        double beforeSide=before.subtract(center).dot(normal);
        double afterSide=after.subtract(center).dot(normal);
        if(beforeSide<0||afterSide>=0||beforeSide-afterSide<1.0E-4)return false;
        // Contact is the plane crossing found by linear interpolation; beforeSide 0.6 and
        // afterSide -0.2 give 0.6/0.8 = 0.75 of the way from before to after.
        Vec3 contact=before.lerp(after,beforeSide/(beforeSide-afterSide));
        if(contact.distanceToSqr(center)>3.24||!clearRay(before,contact))return false;
        layers--;
        blockedProjectiles++;
        projectile.setPos(contact);
        // Returning blades go back to their owner; arrows drop their pickup item when pickup is
        // allowed and are removed; any other projectile is reflected.
        if(projectile instanceof ReturningBlade blade)blade.releaseToOwner();
        else if(projectile instanceof Arrow||projectile instanceof SpectralArrow){
            AbstractArrow arrow=(AbstractArrow)projectile;
            if(arrow.pickup==AbstractArrow.Pickup.ALLOWED&&!arrow.getPickupItemStackOrigin().isEmpty())
                arrow.spawnAtLocation(arrow.getPickupItemStackOrigin().copy());
            arrow.discard();
        }else{
            // Reflection mirrors velocity about the plane (v − 2(v·n)n), keeps 65% of the speed,
            // and restarts the projectile 0.12 in front of the plane.
            projectile.setPos(contact.add(normal.scale(0.12)));
            projectile.setDeltaMovement(delta.subtract(normal.scale(2*delta.dot(normal))).scale(0.65));
            projectile.hasImpulse=true;
        }
        // Pitch rises with the charges left after the decrement: 1.1 + 6 × 0.07 = 1.52 with six
        // left, 1.1 with none.
        boss.level().playSound(null,BlockPos.containing(contact),SoundEvents.SHIELD_BLOCK,SoundSource.HOSTILE,
                0.75F,1.1F+layers*0.07F);
        if(boss.level() instanceof ServerLevel level)level.sendParticles(ParticleTypes.ENCHANTED_HIT,contact.x,
                contact.y,contact.z,8,0.12,0.12,0.12,0.05);
        return true;
    }

    /**
     * World-space blade tip, taken from the rig pose at the current move tick, or from the guard
     * pose when no move is playing, then offset from the boss position.
     */
    public Vec3 pulseOrigin(){
        Combatant combatant=CombatEngine.get(boss);
        Pose pose=combatant.move==null?PoseLib.herobrineSwordGuard():CombatEngine.poseAt(boss,combatant.move,combatant.tick);
        Vector3f tip=Rig.striker(pose,Rig.HEROBRINE,Striker.WEAPON,true,facing,1).tip();
        return boss.position().add(tip.x,tip.y,tip.z);
    }

    private void pulse(ServerLevel level){
        Vec3 origin=pulseOrigin();
        Vec3 forward=direction();
        // A 12-block box covers the 10-block range; each player must be in range, inside the cone
        // and have a clear line from the tip to its bounding-box centre.
        for(ServerPlayer player:level.getEntitiesOfClass(ServerPlayer.class,boss.getBoundingBox().inflate(
                12.0),AscendantHerobrine::validOpponent)){
            Vec3 point=player.getBoundingBox().getCenter();
            Vec3 delta=point.subtract(origin);
            double distance=delta.length();
            if(distance<1.0E-3||distance>RUPTURE_RANGE||delta.dot(forward)/distance<
                    RUPTURE_COS||!clearRay(origin,point))continue;
            // Immunity is cleared so pulses four ticks apart can each land, then the larger of the
            // old and new values is kept so a pulse never shortens existing immunity.
            int immunity=player.invulnerableTime;
            player.invulnerableTime=0;
            boolean damaged=player.hurt(boss.damageSources().indirectMagic(boss,boss),7.0F);
            player.invulnerableTime=Math.max(immunity,player.invulnerableTime);
            if(damaged){
                pulseHits++;
                // knockback pushes opposite the given vector, so the negated facing drives the
                // player away along the cone axis.
                player.knockback(0.22,-forward.x,-forward.z);
            }
        }
        level.playSound(null,boss.blockPosition(),SoundEvents.PLAYER_ATTACK_STRONG,SoundSource.HOSTILE,0.9F,0.6F);
    }

    /**
     * A ray counts as blocked if a coordinate is not finite, the chunks spanning its ends are not
     * loaded, or either end lies outside the world border; otherwise only block collision shapes,
     * not fluids, obstruct it.
     */
    private boolean clearRay(Vec3 from,Vec3 to){
        if(!Double.isFinite(from.lengthSqr())||!Double.isFinite(to.lengthSqr()))return false;
        BlockPos fromPos=BlockPos.containing(from);
        BlockPos toPos=BlockPos.containing(to);
        BlockPos min=new BlockPos(Math.min(fromPos.getX(),toPos.getX()),Math.min(fromPos.getY(),toPos.getY()),
                Math.min(fromPos.getZ(),toPos.getZ()));
        BlockPos max=new BlockPos(Math.max(fromPos.getX(),toPos.getX()),Math.max(fromPos.getY(),toPos.getY()),
                Math.max(fromPos.getZ(),toPos.getZ()));
        if(!boss.level().hasChunksAt(min,max)||!boss.level().getWorldBorder().isWithinBounds(fromPos)||
                !boss.level().getWorldBorder().isWithinBounds(toPos))return false;
        BlockHitResult hit=boss.level().clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,boss));
        return hit.getType()==HitResult.Type.MISS;
    }

    /**
     * Moves horizontally toward the target but stops 1.65 blocks short: at 3.0 blocks the gap is
     * 1.35 and the step is min(0.65, 1.35) = 0.65. The step is skipped if the destination is not
     * safe footing.
     */
    private void approach(ServerPlayer target,double maximum){
        Vec3 delta=target.position().subtract(boss.position()).multiply(1,0,1);
        double gap=delta.length()-1.65;
        if(gap<=0.01)return;
        Vec3 movement=delta.normalize().scale(Math.min(maximum,gap));
        if(boss.safeStanding(boss.position().add(movement))){
            boss.move(MoverType.SELF,movement);
            boss.hasImpulse=true;
        }
    }

    /**
     * The engine move expected for the current stage; IDLE maps to null.
     */
    private Move move(){
        return switch(stage){
            case RAISE -> HerobrineFateMoves.AEGIS_RAISE;
            case PRESS -> HerobrineFateMoves.AEGIS_PRESS;
            case DRAW -> HerobrineFateMoves.RUPTURE_DRAW;
            case CHARGE -> HerobrineFateMoves.RUPTURE_CHARGE;
            case RELEASE -> HerobrineFateMoves.RUPTURE_RELEASE;
            case IDLE -> null;
        };
    }

    /**
     * Each stage change restarts the engine on that stage's move from tick 0, so combatant.tick
     * counts from the start of the current stage.
     */
    private void enter(Stage next){
        stage=next;
        halt();
        lockFacing();
        CombatEngine.start(boss,move(),0);
    }

    private void aim(ServerPlayer target){
        Vec3 delta=target.position().subtract(boss.position());
        // Converts the horizontal offset to yaw in degrees; the −90 shift matches the yaw
        // convention of directionFromRotation.
        facing=(float)(Mth.atan2(delta.z,delta.x)*57.29578F)-90;
        lockFacing();
    }

    private void lockFacing(){
        boss.setYRot(facing);
        boss.yBodyRot=facing;
        boss.setYHeadRot(facing);
    }

    private void halt(){
        boss.getNavigation().stop();
        boss.getMoveControl().strafe(0,0);
        boss.setDeltaMovement(0,boss.getDeltaMovement().y,0);
    }

    /**
     * Can be called repeatedly: the engine move is stopped only while it is still this art's move
     * and not a reaction, and equipment is restored only once.
     */
    public void interrupt(){
        if(active){
            Combatant combatant=CombatEngine.peek(boss);
            if(combatant!=null&&combatant.move==move()&&!combatant.reacting())CombatEngine.stop(boss);
            halt();
        }
        if(equipmentSaved){
            boss.setItemSlot(EquipmentSlot.MAINHAND,originalMain);
            boss.setItemSlot(EquipmentSlot.OFFHAND,originalOff);
            equipmentSaved=false;
        }
        // The rift reserve flag is cleared even when no art was active.
        boss.setRiftReserveDrawn(false);
        active=false;
        targetId=null;
        stage=Stage.IDLE;
        style="none";
        layers=0;
    }

    /**
     * While equipment is saved, overwrites the two HandItems entries with the pre-art items, so a
     * mid-art save keeps the original hands; nothing changes unless the list has exactly two
     * entries.
     */
    public void writePersistentEquipment(CompoundTag tag){
        if(!equipmentSaved)return;
        ListTag hands=tag.getList("HandItems",Tag.TAG_COMPOUND);
        if(hands.size()==2){
            hands.set(0,originalMain.saveOptional(boss.registryAccess()));
            hands.set(1,originalOff.saveOptional(boss.registryAccess()));
        }
    }
}
