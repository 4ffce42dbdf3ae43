// Stand-in for the host (Minecraft 1.21.1): com.mojang.math.Axis, rotations about the unit axes as joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XP = about(new Vector3f(1.0F, 0.0F, 0.0F));
    Axis YP = about(new Vector3f(0.0F, 1.0F, 0.0F));
    Axis ZP = about(new Vector3f(0.0F, 0.0F, 1.0F));

    private static Axis about(Vector3f axis) {
        return radians -> new Quaternionf().rotationAxis(radians, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180.0F));
    }
}
