// Stand-in for the host (NeoForge 21.1): client-side hooks NeoForge adds to vanilla code
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public class ClientHooks {
    /** Applies the model's display transform for the context and returns the model to draw. */
    public static BakedModel handleCameraTransforms(PoseStack pose, BakedModel model, ItemDisplayContext context, boolean leftHand) {
        model.getTransforms().getTransform(context).apply(leftHand, pose);
        return model;
    }
}
