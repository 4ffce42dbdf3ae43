// Stand-in for the host (Minecraft 1.21.1): 2D drawing on the GUI, counted into its buffer source
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return buffers;
    }

    public void flush() {
        buffers.endBatch();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // The corners are used as given, while the game swaps them when x1 < x0 or y1 < y0, so any
        // two opposite corners fill the same area there.
        quad(buffers.getBuffer(RenderType.gui()), x0, y0, x1, y1, color);
    }

    /** Each glyph is one quad 6 wide and 8 high; returns the x after the text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored here; the game first draws a darker, offset copy of the text
        // when it is true.
        VertexConsumer out = buffers.getBuffer(RenderType.text());
        for (int i = 0; i < text.length(); i++) {
            int left = x + i * Font.GLYPH_WIDTH;
            quad(out, left, y, left + Font.GLYPH_WIDTH - 1, y + 8, color);
        }
        return x + font.width(text);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        pose.pushPose();
        pose.translate(x + 8, y + 8, 150);
        pose.scale(16.0F, -16.0F, 16.0F);
        minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, pose, buffers, minecraft.level, 0);
        pose.popPose();
    }

    private void quad(VertexConsumer out, float x0, float y0, float x1, float y1, int color) {
        out.addVertex(pose.last(), x0, y0, 0).setColor(color);
        out.addVertex(pose.last(), x0, y1, 0).setColor(color);
        out.addVertex(pose.last(), x1, y1, 0).setColor(color);
        out.addVertex(pose.last(), x1, y0, 0).setColor(color);
    }
}
