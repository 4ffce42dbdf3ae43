// Stand-in for the host (Minecraft 1.21.1): tells a client an entity's velocity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<Object> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.getId();
        this.motion = entity.getDeltaMovement();
    }

    public int getId() { return id; }

    /**
     * Exact here; the host clamps each axis to ±3.9 in steps of 1/8000.
     */
    public double getXa() { return motion.x; }

    public double getYa() { return motion.y; }

    public double getZa() { return motion.z; }
}
