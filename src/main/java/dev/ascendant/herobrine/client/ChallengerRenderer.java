/*
 * Draws a player-like mob with one of the vanilla default skins, choosing per entity between a
 * wide-arm and a slim-arm model. Each frame it sets the arm poses from the held items before the
 * standard humanoid rendering runs. Armor is drawn with the player armor models.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.entity.Challenger;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengerRenderer extends HumanoidMobRenderer<Challenger, PlayerModel<Challenger>> {
    /**
     * Nine skin names, each with a wide and a slim texture, indexed by the entity's skin().
     */
    private static final String[] NAMES = {"steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};
    private static final ResourceLocation[] WIDE = new ResourceLocation[NAMES.length];
    private static final ResourceLocation[] SLIM = new ResourceLocation[NAMES.length];
    static {
        for (int i = 0; i < NAMES.length; i++) {
            WIDE[i] = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/" + NAMES[i] + ".png");
            SLIM[i] = ResourceLocation.withDefaultNamespace("textures/entity/player/slim/" + NAMES[i] + ".png");
        }
    }
    private final PlayerModel<Challenger> wide;
    private final PlayerModel<Challenger> slim;

    ChallengerRenderer(EntityRendererProvider.Context context) {
        // The model passed to super is the wide one; the slim model is baked separately so
        // render() can swap between them.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        wide = model;
        slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public void render(Challenger challenger, float yaw, float partial, PoseStack pose, MultiBufferSource source, int light) {
        // The renderer's model field is shared by every Challenger it draws, so the model and both
        // arm poses must be set on every frame before super.render.
        model = challenger.slim() ? slim : wide;
        ItemStack main = challenger.getMainHandItem();
        HumanoidModel.ArmPose mainPose = main.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // A bow gets the draw pose only while in use; a crossbow shows charging while in use and
        // held-ready otherwise.
        if (main.getItem() instanceof BowItem && challenger.isUsingItem()) mainPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        else if (main.getItem() instanceof CrossbowItem) mainPose = challenger.isUsingItem()
                ? HumanoidModel.ArmPose.CROSSBOW_CHARGE : HumanoidModel.ArmPose.CROSSBOW_HOLD;
        model.rightArmPose = mainPose;
        // Only a shield in the offhand raises the left arm; any other offhand item leaves it
        // empty.
        model.leftArmPose = challenger.getOffhandItem().is(Items.SHIELD)
                ? HumanoidModel.ArmPose.ITEM : HumanoidModel.ArmPose.EMPTY;
        super.render(challenger, yaw, partial, pose, source, light);
    }

    @Override
    public ResourceLocation getTextureLocation(Challenger challenger) {
        // skin() must be 0 to 8 for the nine names, or the array index throws.
        return (challenger.slim() ? SLIM : WIDE)[challenger.skin()];
    }
}
