/*
 * Runs a one-shot render check: register hooks render onto the event bus, and render waits for a
 * settled frame, draws a grid of item renders, saves a screenshot and stops the client. The static
 * frame counter and taken flag make it fire once.
 */
package dev.ascendant.herobrine.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Render check: with {@code -Dherobrine.itempreview} set, once a screen is up and no world is loaded,
 * the two mod items are drawn in several display contexts over it, a screenshot is saved and the
 * game stops.
 */
final class ItemPreview {
	private static final Logger LOG = LogUtils.getLogger();
	/**
	 * Column order of the preview grid, left to right.
	 */
	private static final ItemDisplayContext[] CONTEXTS = {
			ItemDisplayContext.GUI, ItemDisplayContext.FIXED, ItemDisplayContext.GROUND,
			ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND};
	/**
	 * Counts only frames with no overlay and no world, since the earlier checks short-circuit
	 * before the increment.
	 */
	private static int frames;
	private static boolean taken;

	private ItemPreview() {
	}

	static boolean enabled() {
		return Boolean.getBoolean("herobrine.itempreview");
	}

	static void register() {
		LOG.info("[itempreview] on: the items are drawn over the first screen and the game closes");
		NeoForge.EVENT_BUS.addListener(ItemPreview::render);
	}

	private static void render(ScreenEvent.Render.Post event) {
		var mc = Minecraft.getInstance();
		if (taken || mc.getOverlay() != null || mc.level != null || ++frames < 60) {
			return;
		}
		taken = true;
		LOG.info("[itempreview] drawing over {}", event.getScreen().getClass().getSimpleName());
		var g = event.getGuiGraphics();
		int w = g.guiWidth();
		int h = g.guiHeight();
		g.fill(0, 0, w, h, 0xFF2B2F36);
		var stacks = List.of(
				new ItemStack(HerobrineAscendant.HALF_MASK.get()),
				new ItemStack(HerobrineAscendant.SPAWN_EGG.get()));
		// Rows split the height between stacks, columns the width between contexts: on a 480×270
		// GUI, slot is 135, columns 96 wide, size 0.8 × 96 = 76.8, rows centred at 67 and 202.
		int slot = h / stacks.size();
		for (int s = 0; s < stacks.size(); s++) {
			var stack = stacks.get(s);
			int y = s * slot + slot / 2;
			for (int i = 0; i < CONTEXTS.length; i++) {
				int x = (int) ((i + 0.5) * w / CONTEXTS.length);
				float size = Math.min(slot, w / CONTEXTS.length) * 0.8F;
				g.pose().pushPose();
				g.pose().translate(x, y, 150.0F);
				// y is negated because item models are built y-up while GUI y grows downward; z
				// 150 lifts them above the fill.
				g.pose().scale(size, -size, size);
				Lighting.setupFor3DItems();
				// Full-bright packed light, so colours do not depend on world lighting.
				mc.getItemRenderer().renderStatic(stack, CONTEXTS[i], 0xF000F0, OverlayTexture.NO_OVERLAY,
						g.pose(), g.bufferSource(), null, 0);
				// Flushed before popPose so each item draws with its own transform and lighting.
				g.flush();
				g.pose().popPose();
			}
			// the plain 2D icon, as an inventory slot shows it.
			g.renderItem(stack, 6, y - 8);
		}
		g.flush();
		// The flush above puts everything into the main render target before capture; the callback
		// stops the game on the client thread.
		Screenshot.grab(mc.gameDirectory, "item-preview.png", mc.getMainRenderTarget(), message -> {
			LOG.info("[itempreview] {}", message.getString());
			mc.execute(mc::stop);
		});
	}
}
