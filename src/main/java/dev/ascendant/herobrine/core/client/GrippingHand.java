package dev.ascendant.herobrine.core.client;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

/**
 * Builds a hand part from two cubes of the same size: one carrying the sides
 * and bottom, the other only the top face.
 */
final class GrippingHand {
    private GrippingHand() {}

    /**
     * Both cubes span the same box, centred in x by -w, and grow only in x and z. The fist reads
     * its faces 8 texture rows below the palm, so each face set maps to its own area.
     */
    static ModelPart create(float centreX, int width, int u, int v, float grow, boolean mirror, int texHeight) {
        float w = width / 2f;
        ModelPart.Cube fist = new ModelPart.Cube(u, v + 8, -w, -1.5f, -2.0f, width, 4, 4, grow, 0, grow, mirror, 64f, texHeight,
                EnumSet.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN));
        ModelPart.Cube palm = new ModelPart.Cube(u, v, -w, -1.5f, -2.0f, width, 4, 4, grow, 0, grow, mirror, 64f, texHeight,
                EnumSet.of(Direction.UP));
        return Limbs.part(List.of(fist, palm), Map.of(), PartPose.offset(centreX, 0f, 0f));
    }
}
