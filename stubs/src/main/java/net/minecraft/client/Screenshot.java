// Stand-in for the host (Minecraft 1.21.1): writes a screenshot (a blank image of the render target's size)
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(Math.max(1, target.width), Math.max(1, target.height),
                    BufferedImage.TYPE_INT_ARGB), "png", file);
            // Written synchronously, with literal text; the game writes on a worker thread and
            // sends a translatable message.
            messages.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
