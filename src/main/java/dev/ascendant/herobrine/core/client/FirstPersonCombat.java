/*
 * Replaces vanilla's first-person hand rendering during combat by posing the player renderer's
 * jointed model and drawing its arms and held items from the camera. On each hand event, render
 * first hides a main-hand item that ClientWeaponReservation blocks. When a combat display and move
 * exist, it solves the rig for the displayed pose, maps body space into view space, and draws the
 * main arm and sleeve, adding the off arm for attacks not made with the weapon. At full display
 * weight, held draws items at the model's grip. While the weight is below 1, the arm fades out and
 * returningItem blends the main-hand item between vanilla's placement and that grip.
 */
package dev.ascendant.herobrine.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Pose;
import dev.ascendant.herobrine.core.PoseLib;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.core.Striker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person combat presentation. The hand event is cancelled while a combat pose
 * is displayed (or when a reserved weapon would be shown), and the arms and held
 * items are drawn from the jointed player model's pose instead.
 */
final class FirstPersonCombat {
    /** Offsets placing the body-local pose relative to the first-person view. */
    private static final float FP_BACK = -0.1f;
    /**
     * Both offsets are applied before the eye-height shift and the rig scale, so they are in view
     * units.
     */
    private static final float FP_DROP = -0.1f;

    private FirstPersonCombat() {}

    static void render(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !mc.options.getCameraType().isFirstPerson()) return;
        // This check runs before the scoping and combat checks, so a reserved weapon stays hidden
        // even while scoping or outside a move.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && ClientWeaponReservation.blocks(player, event.getItemStack())) {
            event.setCanceled(true);
            return;
        }
        if (player.isScoping()) return;

        Combatant combatant = CombatEngine.peek(player);
        if (combatant == null) return;
        float partial = event.getPartialTick();
        ClientCombat.Display display = ClientCombat.display(player, partial);
        Move action = ClientCombat.displayedMove(player);
        if (display == null || action == null) return;
        // The off arm, when needed, is drawn during the main-hand pass. The off-hand event only
        // suppresses vanilla's drawing while a move runs.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // The off hand stays vanilla's until a move is running.
            if (combatant.move != null) event.setCanceled(true);
            return;
        }

        // Without a PlayerRenderer using JointedPlayerModel, vanilla's hand is left to render.
        var renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof PlayerRenderer player3p)
                || !(player3p.getModel() instanceof JointedPlayerModel model)) return;
        event.setCanceled(true);
        // Weight drives both the arm transparency and the item blend, so it is clamped to 0..1
        // first.
        float weight = Mth.clamp(display.weight(), 0.0f, 1.0f);
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        Pose shown = display.pose();
        if (action.kind == Move.Kind.ATTACK && action.striker == Striker.WEAPON) {
            shown = PoseLib.firstPerson(shown, mainRight);
        }
        // This is the renderer's own model instance, so it is reset and re-posed here every frame
        // before its grips and wear are updated from the new joints.
        model.straighten();
        model.applyJoints(Rig.solve(shown, model.rigBuild(), 0.0f, 0.0f), 1.0f);
        model.updateHandGrips(player);
        model.copyWear();

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        float s = model.rigBuild().scale();
        pose.pushPose();
        // Rotating by the view pitch keeps the body upright when looking up or down. The origin is
        // lowered by the eye height to the feet, then flipped and shifted by 1.501 in the usual
        // entity-model convention, scaled by the rig scale.
        Matrix4f bodyView = new Matrix4f()
                .rotateX(player.getViewXRot(partial) * Mth.DEG_TO_RAD)
                .translate(0.0f, -FP_DROP, FP_BACK)
                .translate(0.0f, -player.getEyeHeight(), 0.0f)
                .scale(-s, -s, s)
                .translate(0.0f, -1.501f, 0.0f);
        pose.mulPose(bodyView);

        ResourceLocation skin = player.getSkin().texture();
        HumanoidArm main = player.getMainArm();
        boolean offArm = action.kind == Move.Kind.ATTACK && action.striker != Striker.WEAPON;
        // Weight becomes the alpha byte over white: weight 0.5 gives alpha 127, i.e. 0x7fffffff.
        int tint = ((int) (255.0f * weight)) << 24 | 0xffffff;
        // Only a translucent layer shows partial alpha, so the solid layer is used only at full
        // weight.
        VertexConsumer solid = buffers.getBuffer(weight < 1.0f
                ? RenderType.entityTranslucent(skin)
                : RenderType.entitySolid(skin));
        (mainRight ? model.rightArm : model.leftArm)
                .render(pose, solid, light, OverlayTexture.NO_OVERLAY, tint);
        if (offArm) {
            (mainRight ? model.leftArm : model.rightArm)
                    .render(pose, solid, light, OverlayTexture.NO_OVERLAY, tint);
        }
        // Sleeves always go to the translucent layer.
        VertexConsumer outer = buffers.getBuffer(RenderType.entityTranslucent(skin));
        (mainRight ? model.rightSleeve : model.leftSleeve)
                .render(pose, outer, light, OverlayTexture.NO_OVERLAY, tint);
        if (offArm) {
            (mainRight ? model.leftSleeve : model.rightSleeve)
                    .render(pose, outer, light, OverlayTexture.NO_OVERLAY, tint);
        }
        // At partial weight the main-hand item is instead drawn by returningItem after the pop.
        if (weight >= 1.0f) {
            held(model, player, player.getMainHandItem(), main, pose, buffers, light);
        }
        if (offArm && combatant.move != null) {
            held(model, player, player.getOffhandItem(), main.getOpposite(), pose, buffers, light);
        }
        // The pop must come first, because returningItem builds its own stacks from bodyView and
        // pushes the event's stack separately.
        pose.popPose();
        // While the pose is fading out, the main-hand item is blended between the
        // combat grip and vanilla's placement.
        if (weight < 1.0f) {
            returningItem(model, player, main, bodyView, weight, event);
        }
    }

    /**
     * Renders the main-hand item interpolated between vanilla's first-person
     * placement and the body-local grip, by the given weight.
     */
    private static void returningItem(
            JointedPlayerModel model,
            LocalPlayer player,
            HumanoidArm arm,
            Matrix4f bodyView,
            float weight,
            RenderHandEvent event) {
        ItemStack item = player.getMainHandItem();
        if (item.isEmpty()) return;
        boolean left = arm == HumanoidArm.LEFT;
        float side = left ? -1.0f : 1.0f;
        float swing = event.getSwingProgress();
        var itemRenderer = Minecraft.getInstance().getItemRenderer();
        BakedModel itemModel = itemRenderer.getModel(item, player.level(), player, player.getId());

        // Destination: the item in the model's hand grip, with its third-person display transform.
        PoseStack combat = new PoseStack();
        combat.mulPose(bodyView);
        model.translateToHand(arm, combat);
        combat.mulPose(Axis.XP.rotationDegrees(-90.0f));
        combat.mulPose(Axis.YP.rotationDegrees(180.0f));
        combat.translate(side / 16.0f, 0.125f, -0.625f);
        itemModel.getTransforms().getTransform(
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(left, combat);

        // Source: vanilla-style first-person item placement with swing and equip offsets.
        PoseStack vanilla = new PoseStack();
        // Swing 0 gives arc and twice both 0, leaving just the base offset (side × 0.56, −0.52 −
        // equip × 0.6, −0.72) and the fixed yaw turns.
        float root = Mth.sqrt(swing);
        float arc = Mth.sin(root * Mth.PI);
        float twice = Mth.sin(root * (Mth.PI * 2.0f));
        vanilla.translate(side * -0.4f * arc, 0.2f * twice, -0.2f * Mth.sin(swing * Mth.PI));
        vanilla.translate(side * 0.56f, -0.52f - event.getEquipProgress() * 0.6f, -0.72f);
        vanilla.mulPose(Axis.YP.rotationDegrees(side * (45.0f - 20.0f * Mth.sin(swing * swing * Mth.PI))));
        vanilla.mulPose(Axis.ZP.rotationDegrees(side * arc * -20.0f));
        vanilla.mulPose(Axis.XP.rotationDegrees(arc * -80.0f));
        vanilla.mulPose(Axis.YP.rotationDegrees(side * -45.0f));
        itemModel.getTransforms().getTransform(
                left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                .apply(left, vanilla);

        // Translation, scale and rotation are blended separately, with a slerp for rotation,
        // because a direct matrix blend would squash the item partway. Weight 0 is vanilla's
        // placement, and 0.25 sits a quarter of the way to the grip.
        Matrix4f from = vanilla.last().pose();
        Matrix4f to = combat.last().pose();
        Vector3f position = from.getTranslation(new Vector3f())
                .lerp(to.getTranslation(new Vector3f()), weight);
        Vector3f scale = from.getScale(new Vector3f()).lerp(to.getScale(new Vector3f()), weight);
        Quaternionf rotation = from.getUnnormalizedRotation(new Quaternionf())
                .slerp(to.getUnnormalizedRotation(new Quaternionf()), weight);
        PoseStack out = event.getPoseStack();
        out.pushPose();
        // The blended transform is rebuilt as translate, rotate, scale. Both display transforms
        // are already baked in, hence the NONE context.
        out.mulPose(new Matrix4f().translation(position).rotate(rotation).scale(scale));
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                player, item, ItemDisplayContext.NONE, left, out, event.getMultiBufferSource(),
                event.getPackedLight());
        out.popPose();
    }

    /** Renders a held item at the current pose's hand grip. */
    private static void held(
            JointedPlayerModel model,
            LocalPlayer player,
            ItemStack stack,
            HumanoidArm arm,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        // An empty hand draws nothing.
        if (stack.isEmpty()) return;
        boolean left = arm == HumanoidArm.LEFT;
        pose.pushPose();
        model.translateToHand(arm, pose);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0f));
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        // These are the same grip offsets returningItem uses as its destination, so a fading pose
        // picks up exactly where this draw leaves off.
        pose.translate((left ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                player,
                stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left,
                pose,
                buffers,
                light);
        pose.popPose();
    }
}
