// Stand-in for the host (Minecraft 1.21.1): owner of the baked models (the stand-in bakes none)
package net.minecraft.client.resources.model;

public class ModelManager {
}
