// Stand-in for the host (Minecraft 1.21.1): a renderable model with its render type factory
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    public Model(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public final RenderType renderType(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    /**
     * Minecraft also has a four-argument overload passing -1 (white) as colour; this stub has only
     * this form.
     */
    public abstract void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color);
}
