package dev.ascendant.herobrine.gametest;

import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.server.SummoningRitual;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The summon shared by every route, through {@link SummoningRitual#summon}:
 * he is put on firm ground once, never twice, and never in the air.
 */
@PrefixGameTestTemplate(false)
public final class SummoningGameTests {

    private static final String NS = "herobrine_ascendant";

    private SummoningGameTests() {}

    @GameTest(template = "empty", templateNamespace = NS, batch = "summoning", timeoutTicks = 100)
    public static void the_summon_the_altar_and_the_command_share_stands_him_on_firm_ground_once_and_not_in_the_air(
            GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Firm ground to spare: that is not the question here.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        }
        // Block centre on top of the stone layer, in the middle of the 24 by 24 floor.
        Vec3 spot = h.absoluteVec(new Vec3(12.5, 2.0, 12.5));
        // The box is far wider and taller than the floor, so the clear-out and the final check
        // also catch one of him made well above or beside the spot.
        AABB whole = AABB.ofSize(spot, 130.0, 100.0, 130.0);

        // Clear out any of him already standing in the area.
        level.getEntitiesOfClass(AscendantHerobrine.class, whole).forEach(AscendantHerobrine::dismiss);

        h.assertTrue(SummoningRitual.summon(level, spot, null).equals("summoned"),
                "He is put on the floor");

        // Only a small box round the spot, so this counts the one just made there.
        List<AscendantHerobrine> here =
                level.getEntitiesOfClass(AscendantHerobrine.class, AABB.ofSize(spot, 8.0, 8.0, 8.0));
        h.assertTrue(here.size() == 1, "One of him stands there: " + here.size());

        // A second summon nearby is refused while he stands.
        h.assertTrue(SummoningRitual.summon(level, spot.add(1, 0, 1), null).equals("exists"),
                "A second is refused while the first stands");

        // With him gone, a summon with no ground beneath it is refused rather
        // than made in the air.
        here.forEach(AscendantHerobrine::dismiss);
        // Twelve blocks up leaves open air between this spot and the stone layer at y 1.
        h.assertTrue(SummoningRitual.summon(level, spot.add(0, 12, 0), null).equals("blocked"),
                "Not in the air: there is nothing under him");
        h.assertTrue(level.getEntitiesOfClass(AscendantHerobrine.class, whole).isEmpty(),
                "and none was made");
        h.succeed();
    }
}
