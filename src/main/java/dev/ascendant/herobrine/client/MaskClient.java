package dev.ascendant.herobrine.client;

import dev.ascendant.herobrine.entity.MaskPowers;
import dev.ascendant.herobrine.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The half mask's controls for its wearer: use while sneaking looses the rocket volley, and a
 * jump press in the air gives the one extra jump of each flight. The server checks both again.
 */
public final class MaskClient {
    private static boolean jumpWasDown;
    private static boolean airJumped;

    private MaskClient() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MaskClient::interaction);
        NeoForge.EVENT_BUS.addListener(MaskClient::tick);
    }

    private static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!event.isUseItem() || player == null || !player.isShiftKeyDown() || !MaskPowers.wearing(player)) return;
        // The volley replaces the held item's own use.
        event.setCanceled(true);
        event.setSwingHand(false);
        ModNetwork.sendMaskFireworks();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        boolean down = mc.options.keyJump.isDown();
        boolean pressed = down && !jumpWasDown;
        jumpWasDown = down;
        if (player == null) return;
        // Landing, water or flying gives the air jump back, as on the server.
        if (player.onGround() || player.isInWater() || player.getAbilities().flying) {
            airJumped = false;
            return;
        }
        if (!pressed || airJumped || mc.screen != null || player.isFallFlying() || player.isPassenger()
                || !MaskPowers.wearing(player)) return;
        airJumped = true;
        // The server's airJump sets no velocity: the push is the client's own jump.
        player.jumpFromGround();
        ModNetwork.sendMaskJump();
    }
}
