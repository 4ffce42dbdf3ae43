// Stand-in for the host (Minecraft 1.21.1): the movement input of the local player
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean jumping;
    public boolean shiftKeyDown;
}
