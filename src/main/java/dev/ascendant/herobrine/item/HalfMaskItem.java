/*
 * Defines a helmet-slot armor item built on a caller-supplied armor material, whose hover tooltip
 * gains four gray, translated lines under a shared half-mask tooltip key prefix.
 */
package dev.ascendant.herobrine.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class HalfMaskItem extends ArmorItem {
    public HalfMaskItem(Holder<ArmorMaterial> material, Properties properties) {
        super(material, Type.HELMET, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The array order is the display order, and each key is the prefix plus the word, so the
        // second line uses the prefix followed by swords.
        for (String line : new String[]{"lore", "swords", "fireworks", "jump"}) {
            lines.add(Component.translatable("item.herobrine_ascendant.half_mask.tooltip." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
