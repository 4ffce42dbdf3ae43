// Stand-in for the host (Minecraft 1.21.1): the vanilla model layers the mod bakes
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "outer_armor");

    /**
     * Unlike Minecraft, whose registration records each layer in a known set and throws on a
     * duplicate, this stub only builds the location.
     */
    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), "main");
    }
}
