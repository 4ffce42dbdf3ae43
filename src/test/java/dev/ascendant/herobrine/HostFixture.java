package dev.ascendant.herobrine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.client.main.Boot;
import net.neoforged.api.distmarker.Dist;

/**
 * The one host start of the test JVM: the mod can be loaded only once per JVM (its registers keep what they
 * registered), so every test that needs the loaded mod, its server or its player shares this boot. Never stopped:
 * it lives as long as the JVM.
 */
public final class HostFixture {
    private static Boot boot;

    private HostFixture() {}

    public static synchronized Boot boot() {
        if (boot == null) {
            try {
                boot = Boot.load(Files.createTempDirectory("host-start"), Dist.CLIENT).startServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return boot;
    }
}
