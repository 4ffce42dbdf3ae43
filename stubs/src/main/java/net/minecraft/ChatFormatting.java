// Stand-in for the host (Minecraft 1.21.1): net.minecraft.ChatFormatting, chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    GRAY('7');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
