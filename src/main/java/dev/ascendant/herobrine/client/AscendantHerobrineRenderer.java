/*
 * Renders the boss as a player-shaped mob with the default wide Steve skin and a stack of item,
 * trail, effect, ward and aura layers. When the combat engine reports a move that CombatFootwork
 * supports, the body is drawn at the footwork origin instead of the interpolated entity position.
 * Body facing always comes from CombatFootwork. The name tag is never shown, and the shadow
 * disappears while ClientFx reports the body as hidden.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.CombatFootwork;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.client.ArtEffectLayer;
import dev.ascendant.herobrine.core.client.CombatTrailLayer;
import dev.ascendant.herobrine.core.client.SayaLayer;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class AscendantHerobrineRenderer
        extends MobRenderer<AscendantHerobrine, HerobrineModel> {
    static final ResourceLocation STEVE = ResourceLocation.withDefaultNamespace(
            "textures/entity/player/wide/steve.png");

    AscendantHerobrineRenderer(EntityRendererProvider.Context context) {
        // 0.48 is the shadow radius; layers draw in the order added below.
        super(context, new HerobrineModel(
                context.bakeLayer(HerobrineModel.LAYER)), 0.48F);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new HerobrineHomageLayer(this));
        addLayer(new HerobrineFateLayer(this));
        addLayer(new HerobrineEyesLayer(this, context.bakeLayer(
                HerobrineEyesLayer.LAYER)));
        addLayer(new CombatTrailLayer<>(this));
        addLayer(new ArtEffectLayer<>(this));
        addLayer(new SayaLayer<>(this));
        addLayer(new SovereignWardLayer(this));
        addLayer(new GateAuraLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(AscendantHerobrine boss) {
        return STEVE;
    }

    @Override
    public Vec3 getRenderOffset(AscendantHerobrine boss, float partialTick) {
        // Falls back to vanilla placement when there is no combat state, no footwork, or an
        // unsupported move.
        Combatant state = CombatEngine.peek(boss);
        if (state == null || state.footwork == null
                || !CombatFootwork.supports(state.move)) {
            return super.getRenderOffset(boss, partialTick);
        }
        // Vanilla has already translated to this interpolated position, so adding origin minus
        // base moves the body onto the footwork origin, e.g. entity x 10.0 and origin x 10.6 shift
        // it by +0.6.
        Vec3 vanillaBase = new Vec3(
                Mth.lerp(partialTick, boss.xOld, boss.getX()),
                Mth.lerp(partialTick, boss.yOld, boss.getY()),
                Mth.lerp(partialTick, boss.zOld, boss.getZ()));
        return super.getRenderOffset(boss, partialTick)
                .add(CombatFootwork.renderOrigin(boss, partialTick)
                        .subtract(vanillaBase));
    }

    @Override
    protected void setupRotations(AscendantHerobrine boss, PoseStack pose,
                                  float age, float body, float partialTick,
                                  float scale) {
        // Replaces the body-yaw argument with CombatFootwork's facing on every call, whatever the
        // move.
        super.setupRotations(boss, pose, age, CombatFootwork.renderFacing(
                boss, partialTick), partialTick, scale);
    }

    @Override
    protected RenderType getRenderType(AscendantHerobrine boss, boolean visible,
                                       boolean translucent, boolean glowing) {
        // A visible boss uses the Steve texture with cutout and no culling; otherwise super
        // decides with visible forced false.
        return visible ? RenderType.entityCutoutNoCull(STEVE)
                : super.getRenderType(boss, false, translucent, glowing);
    }

    @Override
    protected boolean shouldShowName(AscendantHerobrine boss) {
        return false;
    }

    @Override
    protected float getShadowRadius(AscendantHerobrine boss) {
        return ClientFx.hidesWorldBody(boss) ? 0.0F : super.getShadowRadius(boss);
    }
}
