// Stand-in for the host (Minecraft 1.21.1): the view point a frame is drawn from
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * At the entity's interpolated eye, looking along its view angles; in the third-person views (the options' camera
     * type) 4 blocks back from the eye, or short of a block in the way, the front view turned to face the entity.
     */
    public void setup(Entity entity, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.xRot = entity.getViewXRot(partialTick);
        this.yRot = entity.getViewYRot(partialTick);
        CameraType type = Minecraft.getInstance().options.getCameraType();
        if (type == CameraType.THIRD_PERSON_FRONT) {
            yRot += 180.0F;
            xRot = -xRot;
        }
        if (!type.isFirstPerson()) {
            Vec3 back = position.subtract(Vec3.directionFromRotation(xRot, yRot).scale(4.0));
            Vec3 stop = entity.level().clip(new ClipContext(position, back, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity)).getLocation();
            position = stop.distanceTo(position) < 4.0 ? stop.add(position.subtract(stop).normalize().scale(0.1)) : back;
        }
        rotation.rotationYXZ(Mth.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
    }

    /** Turns the view (after ViewportEvent.ComputeCameraAngles). */
    public void setAnglesInternal(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(Mth.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
