/*
 * Keeps a short-lived record of a chat command the player just sent. When a server message arrives
 * for a boss entity, it decides on the client thread whether to replace that chat screen with
 * CommandCrushScreen or just close it. captureCommand arms the record for 100 ticks. tick() counts
 * the record down while the game is unpaused and clears it when the level changes or the player
 * leaves. receive() defers to apply(), which consumes the record for the message kinds it handles.
 */
package dev.ascendant.herobrine.client;

import dev.ascendant.herobrine.entity.AscendantHerobrine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientFx {
    private static ChatScreen pendingChat;
    private static ClientLevel pendingLevel;
    private static String pendingCommand = "";
    private static int pendingTicks;

    private ClientFx() {}

    static void captureCommand(ChatScreen screen, String command) {
        pendingChat = screen;
        pendingLevel = Minecraft.getInstance().level;
        pendingCommand = command;
        pendingTicks = 100;
    }

    static boolean hasPendingCommand() { return pendingTicks > 0; }

    /**
     * The message text is not used; execute queues apply() on the client thread so the screen and
     * static fields are touched from there.
     */
    public static void receive(int entityId, int kind, String message) {
        Minecraft.getInstance().execute(() -> apply(entityId, kind));
    }

    private static void apply(int entityId, int kind) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) { clearPending(); return; }
        // Kinds 1, 6 and 7 open the crush screen and 4 closes chat; any other kind leaves the
        // pending record untouched.
        if (kind == 1 || kind == 6 || kind == 7) {
            ChatScreen sourceChat = pendingChat;
            String command = pendingCommand;
            // The capture counts only if it has not expired, came from this level, and that same
            // chat screen is still open.
            boolean sourceAlive = pendingTicks > 0 && sourceChat != null && pendingLevel == mc.level
                    && mc.screen == sourceChat;
            // Cleared before the entity checks, so one message consumes the capture even when no
            // live boss is found.
            clearPending();
            if (!sourceAlive || !(mc.level.getEntity(entityId) instanceof AscendantHerobrine herobrine)
                    || !herobrine.isAlive() || herobrine.isRemoved()) return;
            mc.setScreen(new CommandCrushScreen(sourceChat, command, herobrine, kind));
        } else if (kind == 4) {
            ChatScreen sourceChat = pendingChat;
            boolean sourceAlive = pendingTicks > 0 && sourceChat != null && pendingLevel == mc.level
                    && mc.screen == sourceChat;
            clearPending();
            if (sourceAlive) mc.setScreen(null);
        }
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || pendingLevel != null && pendingLevel != mc.level) { clearPending(); return; }
        // Counts only unpaused client ticks, so 100 ticks is about five seconds at 20 ticks per
        // second.
        if (!mc.isPaused() && pendingTicks > 0 && --pendingTicks == 0) clearPending();
    }

    static boolean hidesWorldBody(Entity entity) {
        return Minecraft.getInstance().screen instanceof CommandCrushScreen screen
                && screen.hidesWorldBody(entity);
    }

    static int flashTicks() { return 0; }
    static int textTicks() { return 0; }
    static String text() { return ""; }

    static void showText(String value, int ticks) {}

    static void finishCrush(String command) {}

    private static void clearPending() {
        pendingChat = null;
        pendingLevel = null;
        pendingCommand = "";
        pendingTicks = 0;
    }
}
