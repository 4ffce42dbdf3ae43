// Stand-in for the host (Minecraft 1.21.1): the limb swing state of a walking entity
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed(float partial) { return Mth.lerp(partial, speedOld, speed); }
    public float position(float partial) { return position - speed * (1.0F - partial); }
}
