package dev.ascendant.herobrine.core.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

/**
 * Builds jointed limbs: an upper segment, a lower segment, and a hand or foot,
 * where an arm's hand holds both an open and a gripping variant.
 */
public final class Limbs {

    private Limbs() {
    }

    /** The four side faces of a cube. */
    private static final Set<Direction> NO_DOWN = EnumSet.of(Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST);

    /**
     * One limb pivoting at the anchor: upper → lower → hand or foot. Without
     * inflation, extra single-face cubes cap the cut ends of the segments.
     */
    public static ModelPart limb(float anchorX, float anchorY, float cubeX, float cubeY, int width, int u, int v,
                                 float grow, boolean arm, boolean mirror, int texH) {
        List<ModelPart.Cube> up = new ArrayList<>();
        List<ModelPart.Cube> lo = new ArrayList<>();
        // On 32-high textures, y inflation matches grow. Otherwise, cubes inflate only in x and z.
        float lift = texH == 32 ? grow : 0.0F;
        // The upper segment gets its bottom face as well as the four sides.
        Set<Direction> cap = EnumSet.copyOf(NO_DOWN);
        cap.add(Direction.DOWN);
        up.add(cube(u, v, cubeX, cubeY, width, grow, lift, mirror, texH, cap));
        lo.add(cube(u, v + 6, cubeX, 0.0F, width, 4, grow, arm ? 0.0F : lift, mirror, texH, NO_DOWN));
        List<ModelPart.Cube> paw = new ArrayList<>();
        // The arm's paw sits 0.5 higher. With the pivots below, both paws' tops land at y 4, the
        // bottom of the 4-tall lower segment.
        float pawY = arm ? -0.5F : 0.0F;
        paw.add(cube(u, v + 10, cubeX, pawY, width, 2, grow, lift, mirror, texH, NO_DOWN));
        paw.add(cube(u, v, cubeX, pawY, width, 2, grow, lift, mirror, texH,
                EnumSet.of(Direction.UP)));
        // Cut-end caps are added only when grow is exactly 0. Inflated cubes stay open at the
        // joints.
        if (grow == 0) {
            int upperCutU = arm ? u : u - 4;
            int cutU = arm ? u + width : u;
            int cutV = arm ? v : v + 4;
            // For legs, u - 4 goes negative when u < 4, so it is held at the texture's left edge.
            up.add(cube(Math.max(0, upperCutU), cutV, cubeX, cubeY, width, 0.0F, 0.0F, mirror, texH,
                    EnumSet.of(Direction.UP)));
            lo.add(cube(cutU, cutV, cubeX, 0.0F, width, 0.0F, 0.0F, mirror, texH, EnumSet.of(Direction.DOWN)));
            lo.add(cube(cutU, cutV, cubeX, 0.0F, width, 4, 0.0F, 0.0F, mirror, texH, EnumSet.of(Direction.UP)));
            paw.add(cube(cutU, cutV, cubeX, pawY, width, 2, 0.0F, 0.0F, mirror, texH,
                    EnumSet.of(Direction.DOWN)));
        }
        ModelPart joint;
        if (arm) {
            // A palm is either an open paw or a grip; keep both, flip between them.
            ModelPart open = part(paw, Map.of(), PartPose.ZERO);
            ModelPart fist = GrippingHand.create(cubeX + width / 2.0F, width, u, v, grow, mirror, texH);
            // The fist starts hidden so only the open palm shows. gripping() toggles the pair.
            fist.visible = false;
            // 6 - 1.5 = 4.5 for the hand versus 4 for the foot. Together with pawY, both start at
            // y 4.
            joint = part(List.of(), Map.of("relaxed", open, "closed", fist), PartPose.offset(0, 6 - 1.5F, 0));
        } else {
            joint = part(paw, Map.of(), PartPose.offset(0, 6 - 2, 0));
        }
        ModelPart lower = part(lo, Map.of(arm ? "hand" : "foot", joint),
                PartPose.offset(0.0F, cubeY + 6.0F, 0.0F));
        return part(up, Map.of(arm ? "forearm" : "calf", lower), PartPose.offset(anchorX, anchorY, 0.0F));
    }

    private static ModelPart.Cube cube(int u, int v, float x, float y, int w, float grow, float lift,
                                       boolean mirror, int texH, Set<Direction> faces) {
        return cube(u, v, x, y, w, 6, grow, lift, mirror, texH, faces);
    }

    private static ModelPart.Cube cube(int u, int v, float x, float y, int w, int h, float grow, float lift,
                                       boolean mirror, int texH, Set<Direction> faces) {
        // Every cube is 4 deep, centred on z (from -2), on a 64-wide texture. lift is the y
        // inflation.
        return new ModelPart.Cube(u, v, x, y, -2, w, h, 4, grow, lift, grow, mirror, 64, texH, faces);
    }

    public static ModelPart part(List<ModelPart.Cube> cubes, Map<String, ModelPart> children,
                           PartPose initial) {
        ModelPart part = new ModelPart(cubes, children);
        // The initial pose is set so a reset returns here, and loaded so the part starts in it.
        part.setInitialPose(initial);
        part.loadPose(initial);
        return part;
    }

    /** Swap a palm to its fist, or back. */
    public static void gripping(ModelPart hand, boolean gripped) {
        // The hand must come from limb(..., arm = true); otherwise the "relaxed" and "closed"
        // children don't exist.
        hand.getChild("relaxed").visible = !gripped;
        hand.getChild("closed").visible = gripped;
    }

    /** Carry the grip state and the fist's x position from one palm to the other. */
    public static void copyGrip(ModelPart from, ModelPart to) {
        gripping(to, from.getChild("closed").visible);
        // The fist's x is copied along with visibility, so a shifted fist keeps its place.
        to.getChild("closed").x = from.getChild("closed").x;
    }
}
