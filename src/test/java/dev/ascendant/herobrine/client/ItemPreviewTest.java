package dev.ascendant.herobrine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The item preview through the host start, in a JVM of its own (the mod loads once per JVM, and the shared test
 * boot has a world open): over the title screen it draws the items, saves its screenshot and stops the game.
 */
class ItemPreviewTest {
    @Test
    void itemPreviewSavesItsScreenshotAndStopsTheGame(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("run").resolve("client"), log = dir.resolve("log.txt");
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dherobrine.itempreview=true",
                "net.minecraft.client.main.Main", "--run", "--gameDir", game.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean stopped = run.waitFor(50, TimeUnit.SECONDS);
        if (!stopped) run.destroyForcibly();
        assertTrue(stopped, "the game did not stop");
        assertEquals(0, run.exitValue(), Files.readString(log));
        assertTrue(Files.readString(log).contains("[itempreview] Saved screenshot as item-preview.png"));
        BufferedImage image = ImageIO.read(game.resolve("screenshots").resolve("item-preview.png").toFile());
        assertEquals(854, image.getWidth());
        assertEquals(480, image.getHeight());
    }
}
