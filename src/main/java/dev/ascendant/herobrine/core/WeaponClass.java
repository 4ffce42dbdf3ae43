package dev.ascendant.herobrine.core;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.neoforge.common.ItemAbilities;

/** Weapon taxonomy, derived from the stack alone. Each class carries its
 *  opening move and its airborne move. */
public enum WeaponClass {
    /**
     * FIST has no airborne move and NONE has neither, so callers get null for those.
     */
    FIST(Moves.FIST_JAB, null, false),
    SWORD(Moves.SWORD_1, Moves.SWORD_AIR, true),
    AXE(Moves.AXE_1, Moves.SWORD_AIR, false),
    TOOL(Moves.TOOL_1, Moves.SWORD_AIR, false),
    /** An item with no attack damage. */
    NONE(null, null, false);

    public final Move opener;
    public final Move airborne;
    /** Whether this class prefers a sweeping swing animation. */
    public final boolean preferSwing;

    WeaponClass(Move opener, Move airborne, boolean preferSwing) {
        this.opener = opener; this.airborne = airborne; this.preferSwing = preferSwing;
    }

    public static WeaponClass of(ItemStack s) {
        if (s.isEmpty()) return FIST;
        // Order matters. A sweep-capable axe becomes SWORD, and tridents count as SWORD.
        if (s.getItem() instanceof SwordItem || s.canPerformAction(ItemAbilities.SWORD_SWEEP)) return SWORD;
        if (s.getItem() instanceof TridentItem) return SWORD;
        if (s.getItem() instanceof AxeItem || s.getItem() instanceof MaceItem) return AXE;
        if (s.getItem() instanceof DiggerItem) return TOOL;
        // Other items: classify by their main-hand additive modifiers; the
        // attack speed is the base 4.0 plus the attack-speed modifiers.
        double[] dmg = {0}, spd = {0};
        s.forEachModifier(EquipmentSlot.MAINHAND, (a, m) -> {
            // Only additive modifiers count, so multiplied ones never affect the class.
            if (m.operation() != AttributeModifier.Operation.ADD_VALUE) return;
            if (a.equals(Attributes.ATTACK_DAMAGE)) dmg[0] += m.amount();
            if (a.equals(Attributes.ATTACK_SPEED)) spd[0] += m.amount();
        });
        // Without positive attack damage the item is NONE, whatever its speed.
        if (dmg[0] <= 0) return NONE;
        double attackSpeed = 4.0 + spd[0];
        // For example, a speed modifier of -2.4 gives 1.6 (SWORD), -3.0 gives 1.0 (TOOL) and -3.2
        // gives 0.8 (AXE).
        return attackSpeed >= 1.4 ? SWORD : attackSpeed < 1.0 ? AXE : TOOL;
    }
}
