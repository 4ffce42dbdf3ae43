/*
 * Draws two centred posture bars each GUI frame, one for the nearest boss within 40 blocks and one
 * for the local player. Each shown value lives in a static field that eases toward the live
 * posture, treated as 0–100, so bars slide instead of jumping.
 */
package dev.ascendant.herobrine.client;

import dev.ascendant.herobrine.core.client.ClientCombat;
import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Posture bars: the nearby boss's at the top of the screen (flashing while it is staggered), and the
 * player's own just below the crosshair.
 */
public final class PostureHud {
	/**
	 * Reset to 0 when no boss is in range, so a returning bar grows from empty.
	 */
	private static float shownBoss;
	private static float shownSelf;

	private PostureHud() {
	}

	public static void render(GuiGraphics g, DeltaTracker delta) {
		var mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null) {
			return;
		}
		int w = g.guiWidth(), h = g.guiHeight();
		delta.getGameTimeDeltaPartialTick(false);

		AscendantHerobrine herobrine = HerobrineClient.nearestBoss();
		// Squared distance against 1600, the square of 40 blocks.
		if (herobrine != null && herobrine.distanceToSqr(mc.player) < 40 * 40) {
			// Closes 35% of the gap each frame: from 0 toward 100 it shows 35, 57.75, 72.5.
			shownBoss = Mth.lerp(0.35f, shownBoss, herobrine.getPosture());
			if (herobrine.isStaggered()) {
				// While staggered the bar is full and switches colour every three player ticks.
				boolean on = (mc.player.tickCount / 3) % 2 == 0;
				bar(g, w / 2, 19, 182, 3, 1f, on ? 0xFFFFF0E0 : 0xFFE02818);
			} else if (shownBoss > 0.5f) {
				bar(g, w / 2, 19, 182, 3, shownBoss / 100f, warm(shownBoss / 100f));
			}
		} else {
			shownBoss = 0;
		}

		float yours = ClientCombat.localPosture();
		shownSelf = Mth.lerp(0.35f, shownSelf, yours);
		if (shownSelf > 0.5f && !mc.player.isSpectator()) {
			bar(g, w / 2, h / 2 + 11, 48, 2, shownSelf / 100f, warm(shownSelf / 100f));
		}
	}

	private static int warm(float fill) {
		// t is 0 at fill 0.35 or less and 1 at 0.95 or more, lowering green and blue; at 0.65,
		// green is 0x74 and blue 0x2C.
		float t = Mth.clamp((fill - 0.35f) / 0.60f, 0f, 1f);
		int a = 0xFF, r = 0xF0, gr = (int) Mth.lerp(t, 0xB8, 0x30);
		return FastColor.ARGB32.color(a, r, gr, (int) Mth.lerp(t, 0x40, 0x18));
	}

	private static void bar(GuiGraphics g, int cx, int y, int width, int height, float fill, int color) {
		int half = width / 2;
		// The backing extends one pixel past the bar on every side.
		g.fill(cx - half - 1, y - 1, cx + half + 1, y + height + 1, 0x90000000);
		// the fill grows outward from the centre.
		int reach = Math.round(half * Mth.clamp(fill, 0f, 1f));
		if (reach > 0) {
			g.fill(cx - reach, y, cx + reach, y + height, color);
		}
		g.fill(cx, y - 1, cx + 1, y + height + 1, 0x60FFFFFF); //  the centre mark.
	}
}
