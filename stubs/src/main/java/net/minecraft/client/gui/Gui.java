// Stand-in for the host (Minecraft 1.21.1): the in-game HUD, drawn as named layers in order (vanilla's chat, then the mods')
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public Gui() {
        layers.put(VanillaGuiLayers.CHAT, (graphics, delta) -> chat.render(graphics, Minecraft.getInstance().font));
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** The HUD layers by name, bottom first; RegisterGuiLayersEvent adds the mods' above them. */
    public Map<ResourceLocation, LayeredDraw.Layer> layers() {
        return layers;
    }
}
