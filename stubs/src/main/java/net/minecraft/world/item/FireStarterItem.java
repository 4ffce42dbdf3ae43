// Stand-in for the host (Minecraft 1.21.1): flint and steel / fire charge: used on a block face, they light fire in the air beyond it.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

class FireStarterItem extends Item {
    private final boolean consumed;

    FireStarterItem(Properties properties, boolean consumed) {
        super(properties);
        this.consumed = consumed;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        // Only air with something below is tested; the game also lets fire sit beside flammable
        // blocks, lights campfires and candles and plays a sound.
        if (!level.getBlockState(at).isAir() || level.getBlockState(at.below()).isAir()) return InteractionResult.FAIL;
        level.setBlock(at, Blocks.FIRE.defaultBlockState(), 11);
        ItemStack stack = context.getItemInHand();
        if (consumed) {
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) stack.shrink(1);
        } else if (context.getPlayer() != null) {
            stack.hurtAndBreak(1, context.getPlayer(), context.getHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        return InteractionResult.SUCCESS;
    }
}
