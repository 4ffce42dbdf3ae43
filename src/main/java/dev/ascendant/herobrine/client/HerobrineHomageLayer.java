/*
 * Draws an iron sword held across the mouth while the current combat move's id starts with
 * "hb_three_". It anchors the sword to the head's pose, so it follows the head. It draws nothing
 * when the boss is invisible or has no combat state or move.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Renders an iron sword held in the mouth during the "hb_three_" moves.
 */
final class HerobrineHomageLayer extends RenderLayer<AscendantHerobrine, HerobrineModel> {

    /**
     * A single stack made once and reused on every frame.
     */
    private final ItemStack mouthSword = new ItemStack(Items.IRON_SWORD);

    HerobrineHomageLayer(RenderLayerParent<AscendantHerobrine, HerobrineModel> parent) {
        super(parent);
    }

    @Override
    public void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AscendantHerobrine boss,
            float walk,
            float speed,
            float partial,
            float age,
            float yaw,
            float pitch
    ) {
        Combatant combat = CombatEngine.peek(boss);
        if (boss.isInvisible() || combat == null || combat.move == null) {
            return;
        }
        String id = combat.move.id;
        if (id.startsWith("hb_three_")) {
            pose.pushPose();
            getParentModel().head.translateAndRotate(pose);
            // Lay the blade across the mouth, pointing diagonally.
            pose.translate(0.0, -0.115, -0.29);
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90.0F));
            pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-45.0F));
            pose.scale(0.90F, 0.90F, 0.90F);
            pose.translate(0.32, 0.32, 0.0);
            // The item renderer is given the boss's level and entity id along with the packed
            // light from this layer.
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    mouthSword,
                    ItemDisplayContext.NONE,
                    light,
                    OverlayTexture.NO_OVERLAY,
                    pose,
                    buffers,
                    boss.level(),
                    boss.getId()
            );
            pose.popPose();
        }
    }
}
