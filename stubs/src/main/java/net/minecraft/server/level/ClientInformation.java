// Stand-in for the host (Minecraft 1.21.1): a client's settings as the server sees them
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

public record ClientInformation(String language, int viewDistance, boolean chatColors, HumanoidArm mainHand, boolean textFilteringEnabled, boolean allowsListing) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, true, HumanoidArm.RIGHT, false, false); }
}
