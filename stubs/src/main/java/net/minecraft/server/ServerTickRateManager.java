// Stand-in for the host (Minecraft 1.21.1): the server's target tick rate (/tick rate); the stand-in's ticks are stepped by its host.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }

    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }
}
