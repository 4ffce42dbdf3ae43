// Stand-in for the host (Minecraft 1.21.1): the chat line; Enter sends it as a command or a message
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        String typed = input == null ? initial : input.getValue();
        input = addWidget(new EditBox());
        input.setValue(typed);
    }

    /** The typed line in its box at the bottom of the screen. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.drawString(font, input.getValue(), 4, height - 12, 0xE0E0E0, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only these two key codes act; the game's chat screen also handles Escape, history recall
        // and command suggestions here.
        if (keyCode != 257 && keyCode != 335) return false;
        handleChatInput(input.getValue());
        if (minecraft.screen == this) minecraft.setScreen(null);
        return true;
    }

    public void handleChatInput(String line) {
        line = line.strip();
        if (line.isEmpty()) return;
        minecraft.gui.getChat().addRecentChat(line);
        if (line.startsWith("/")) minecraft.player.connection.sendCommand(line.substring(1));
        else minecraft.player.connection.sendChat(line);
    }
}
