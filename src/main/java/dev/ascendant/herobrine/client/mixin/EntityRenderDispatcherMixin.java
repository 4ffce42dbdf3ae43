/*
 * Draws the boss's ground shadow at his footwork render origin rather than at his entity position,
 * but only while CombatFootwork supports his current combat move. The redirect wraps the shadow
 * call made from render. It shifts the pose stack by the gap between that origin and the
 * interpolated entity position, then lets renderShadow run. Inside renderShadow, the coordinate
 * hooks feed it the same origin, so the shadow is measured around the origin and the shift places
 * it there. Every hook decides through herobrine$shadowBoss, so any other entity keeps vanilla
 * behaviour.
 */
package dev.ascendant.herobrine.client.mixin;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {
    /**
     * Mixin binds this declaration to the dispatcher's own renderShadow, so calls made here run
     * the vanilla method and this body never executes.
     */
    @Shadow private static void renderShadow(com.mojang.blaze3d.vertex.PoseStack stack,
            net.minecraft.client.renderer.MultiBufferSource buffers, Entity entity, float strength,
            float partial, net.minecraft.world.level.LevelReader level, float radius) {
        throw new AssertionError("Mixin shadow");
    }

    /**
     * With require and allow both 1, Mixin fails to apply unless exactly one matching renderShadow
     * call is found in render.
     */
    @Redirect(
        method = "render",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;renderShadow(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/Entity;FFLnet/minecraft/world/level/LevelReader;F)V"),
        require = 1, allow = 1)
    private void herobrine$sampledShadow(com.mojang.blaze3d.vertex.PoseStack stack,
            net.minecraft.client.renderer.MultiBufferSource buffers, Entity entity, float strength,
            float partial, net.minecraft.world.level.LevelReader level, float radius) {
        AscendantHerobrine boss = herobrine$shadowBoss(entity);
        if (boss == null) {
            renderShadow(stack, buffers, entity, strength, partial, level, radius);
            return;
        }
        // The origin and the interpolated x/y/z use the same partial tick, so the shift is their
        // difference: an origin half a block east of the entity gives translate(0.5, 0, 0), and a
        // matching origin gives no shift.
        Vec3 origin = CombatFootwork.renderOrigin(boss, partial);
        double x = Mth.lerp(partial, boss.xOld, boss.getX());
        double y = Mth.lerp(partial, boss.yOld, boss.getY());
        double z = Mth.lerp(partial, boss.zOld, boss.getZ());
        // popPose sits in finally so the stack stays balanced for later entities even if
        // renderShadow throws.
        stack.pushPose();
        try {
            stack.translate(origin.x - x, origin.y - y, origin.z - z);
            renderShadow(stack, buffers, entity, strength, partial, level, radius);
        } finally { stack.popPose(); }
    }

    // The first three doubles stored in renderShadow are the entity's x/y/z; swap in
    // the footwork render origin while the boss is in a supported move.
    @ModifyVariable(method = "renderShadow", at = @At("STORE"), ordinal = 0,
            require = 1, allow = 1)
    private static double herobrine$shadowX(double original,
            com.mojang.blaze3d.vertex.PoseStack stack, net.minecraft.client.renderer.MultiBufferSource buffers,
            Entity entity, float strength, float partial, net.minecraft.world.level.LevelReader level,
            float radius) {
        AscendantHerobrine boss = herobrine$shadowBoss(entity);
        return boss == null ? original : CombatFootwork.renderOrigin(boss, partial).x;
    }

    /**
     * Same swap for the second stored double, the y coordinate.
     */
    @ModifyVariable(method = "renderShadow", at = @At("STORE"), ordinal = 1,
            require = 1, allow = 1)
    private static double herobrine$shadowY(double original,
            com.mojang.blaze3d.vertex.PoseStack stack, net.minecraft.client.renderer.MultiBufferSource buffers,
            Entity entity, float strength, float partial, net.minecraft.world.level.LevelReader level,
            float radius) {
        AscendantHerobrine boss = herobrine$shadowBoss(entity);
        return boss == null ? original : CombatFootwork.renderOrigin(boss, partial).y;
    }

    /**
     * Same swap for the third stored double, the z coordinate.
     */
    @ModifyVariable(method = "renderShadow", at = @At("STORE"), ordinal = 2,
            require = 1, allow = 1)
    private static double herobrine$shadowZ(double original,
            com.mojang.blaze3d.vertex.PoseStack stack, net.minecraft.client.renderer.MultiBufferSource buffers,
            Entity entity, float strength, float partial, net.minecraft.world.level.LevelReader level,
            float radius) {
        AscendantHerobrine boss = herobrine$shadowBoss(entity);
        return boss == null ? original : CombatFootwork.renderOrigin(boss, partial).z;
    }

    /**
     * Returns the boss only when CombatEngine has combat state for him, that state has footwork,
     * and his current move is supported. A null result tells each hook to keep vanilla values.
     */
    @Unique private static AscendantHerobrine herobrine$shadowBoss(Entity entity) {
        if (!(entity instanceof AscendantHerobrine boss)) return null;
        Combatant combat = CombatEngine.peek(boss);
        return combat != null && combat.footwork != null && CombatFootwork.supports(combat.move) ? boss : null;
    }
}
