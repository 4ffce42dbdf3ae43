// Stand-in for the host (Minecraft 1.21.1): the chat log (each received message is printed to stdout)
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> recentChat = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();

    /** The last ten messages, newest at the bottom, above the hotbar. */
    public void render(GuiGraphics graphics, Font font) {
        int shown = Math.min(10, messages.size());
        for (int i = 0; i < shown; i++) {
            String line = messages.get(messages.size() - 1 - i).getString();
            graphics.drawString(font, line, 4, graphics.guiHeight() - 48 - i * 9, 0xFFFFFF, true);
        }
    }

    public void addRecentChat(String line) {
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(line)) recentChat.add(line);
    }

    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
        if (clearSentHistory) recentChat.clear();
    }
}
