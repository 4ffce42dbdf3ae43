// Stand-in for the host (Minecraft 1.21.1): the world renderer (no chunk meshes: every section counts as built)
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    public boolean isSectionCompiled(BlockPos pos) {
        return true;
    }
}
