// Stand-in for the host (Minecraft 1.21.1): the chat log (each received message is printed to stdout)
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> recentChat = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println(message.getString());
    }

    public void addRecentChat(String line) {
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(line)) recentChat.add(line);
    }

    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
        if (clearSentHistory) recentChat.clear();
    }
}
