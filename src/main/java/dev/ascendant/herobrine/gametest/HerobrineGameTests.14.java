package dev.ascendant.herobrine.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.ascendant.herobrine.HerobrineAscendant;
import dev.ascendant.herobrine.core.CombatEngine;
import dev.ascendant.herobrine.core.Combatant;
import dev.ascendant.herobrine.core.HerobrineMoves;
import dev.ascendant.herobrine.core.HerobrineSwordPhrases;
import dev.ascendant.herobrine.core.Move;
import dev.ascendant.herobrine.core.Moves;
import dev.ascendant.herobrine.core.Rig;
import dev.ascendant.herobrine.entity.ArsenalBlade;
import dev.ascendant.herobrine.entity.AscendantHerobrine;
import dev.ascendant.herobrine.server.CommandDefiance;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.slf4j.Logger;

/**
 * Template names are used without a class prefix, so "empty" resolves as written.
 */
@PrefixGameTestTemplate(false)
public final class HerobrineGameTests {

    /**
     * Checks the live storm swords of the fixture's boss: at most twelve, stable UUIDs,
     * unique indices, and at most one sword held in the main hand.
     */
    private static void observeStormBlades(GameTestHelper helper, StormFixture f, Map<UUID, ArsenalBlade> observed,
            Map<UUID, Set<String>> histories) {
        // Only swords owned by this exact boss object within 32 blocks are counted.
        List<ArsenalBlade> live = helper.getLevel().getEntitiesOfClass(ArsenalBlade.class,
                f.boss.getBoundingBox().inflate(32.0), candidate -> candidate.getOwner() == f.boss);
        helper.assertTrue(live.size() <= 12 && observed.size() <= 12,
                "A storm must never create a thirteenth physical sword");
        Set<Integer> indices = new HashSet<>();
        int held = 0;
        for (ArsenalBlade blade : live) {
            // The first object seen for a UUID is kept. Later sightings must be that same object,
            // not an equal copy.
            ArsenalBlade prior = observed.putIfAbsent(blade.getUUID(), blade);
            helper.assertTrue(prior == null || prior == blade,
                    "A blade UUID must refer to the same entity object across state changes");
            helper.assertTrue(blade.getBladeIndex() >= 0 && blade.getBladeIndex() < 12 && blade.getPatternId() != null,
                    "Every real sword must belong to a valid index of the live pattern");
            helper.assertTrue(indices.add(blade.getBladeIndex()), "Two live swords must not share an arsenal index");
            String state = blade.getBladeState().name();
            histories.computeIfAbsent(blade.getUUID(), ignored -> new HashSet<>()).add(state);
            if (state.equals("HELD")) {
                held++;
                helper.assertTrue(blade.getBladeIndex() == 0 && f.boss.getMainHandItem() == f.main
                        && sameStack(blade.getItem(), f.expectedMain),
                        "Only the original sword may be held, with its original item in the boss's hand");
            }
        }
        helper.assertTrue(held <= 1, "The arsenal must never claim two held swords in one main hand");
        // When swords are flying and none is held, the boss's hand must be empty.
        if (!live.isEmpty() && held == 0) {
            helper.assertTrue(f.boss.getMainHandItem().isEmpty(),
                    "An independently flying arsenal must not duplicate its original sword in the hand");
        }
        helper.assertTrue(observed.size() <= 12,
                "State transitions must reuse the original twelve UUIDs without respawning swords");
    }

    private static final Logger TIMELINE = LogUtils.getLogger();

    // ==================================================================
    // Timelines: a scripted bot duels the boss for a fixed number of
    // ticks and the run is logged and counted.
    // ==================================================================

    private enum Bot { PASSIVE, DEFLECT, MASH }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_1")
    public static void timeline_brawler_vs_passive(GameTestHelper helper) {
        Duelled d = timeline(helper, 1, Bot.PASSIVE, 600);
        helper.assertTrue(d.strings >= 5, "He must keep attacking in strings: " + d.strings);
        helper.assertTrue(d.turns >= 3, "Strings must leave the player turns: " + d.turns);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_2")
    public static void timeline_brawler_vs_deflector(GameTestHelper helper) {
        Duelled d = timeline(helper, 1, Bot.DEFLECT, 600);
        helper.assertTrue(d.deflects >= 4, "A good deflector turns his blows: " + d.deflects);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_3")
    public static void timeline_swordsman_vs_deflector(GameTestHelper helper) {
        Duelled d = timeline(helper, 2, Bot.DEFLECT, 600);
        helper.assertTrue(d.deflects >= 4, "A good deflector turns his blows: " + d.deflects);
        helper.assertTrue(d.breaks >= 1, "Deflecting his strings must break his posture: " + d.breaks);
        helper.succeed();
    }

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_4")
    public static void timeline_swordsman_vs_masher(GameTestHelper helper) {
        Duelled d = timeline(helper, 2, Bot.MASH, 600);
        helper.assertTrue(d.rebuffs >= 3, "Mashing into him must get turned aside: " + d.rebuffs);
        helper.assertTrue(d.deflects <= 1, "Flailing must not deflect his blows: " + d.deflects);
        helper.assertTrue(d.hitsTaken >= 10, "Flailing must get cut: " + d.hitsTaken);
        helper.succeed();
    }

    private record Duelled(int strings, int turns, int deflects, int rebuffs,
                           int breaks, int hitsTaken, int hitsLanded) {}

    /** Runs a scripted duel against the boss and counts what happened. */
    private static Duelled timeline(GameTestHelper helper, int phase, Bot bot, int ticks) {
        arenaFloor(helper);
        // The player is pinned at z 10 and the boss spawns at z 12.2, a 2.2-block gap.
        Vec3 spot = new Vec3(12, 2, 10);
        TestPlayer p = player(helper, spot, 0);
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12.2));
        // The boss() helper disables gravity, so it is switched back on here and the boss moves
        // for real.
        boss.setNoGravity(false);
        boss.forcePhase(phase);
        boss.setTarget(p);
        // The seed depends on phase and bot, so each duel replays identically. For example, phase
        // 2 with DEFLECT gives 2001.
        boss.getRandom().setSeed(1000L * phase + bot.ordinal());

        ServerLevelData data = (ServerLevelData) helper.getLevel().getLevelData();
        Combatant bc = CombatEngine.get(boss), pc = CombatEngine.get(p);
        String tag = "[timeline p" + phase + " " + bot + "] ";
        Move lastBoss = null;
        Move observedMove = null;
        int observedTick = -1;
        int occurrence = 0;
        String answered = "";
        // Start from the current outcome stamps so outcomes from before the loop are not counted.
        long seenP = pc.lastOutcomeTick, seenB = bc.lastOutcomeTick;
        boolean staggered = false;
        int idle = 0;
        int strings = 0, turns = 0, deflects = 0, rebuffs = 0, breaks = 0;
        int taken = 0, landed = 0;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < ticks; i++) {
            // The loop drives ticks by hand, so the world clock is advanced one tick per iteration
            // to match.
            data.setGameTime(helper.getLevel().getGameTime() + 1);
            face(p, yawToward(p, boss));
            // DEFLECT: answer once per threat, counting each new start of a
            // move as a new occurrence.
            Move m = bc.move;
            // A change of move, or the same move's tick running backwards (the move restarted),
            // counts as a new occurrence. Two back-to-back casts of one move therefore get
            // different keys and are each answered.
            if (m != observedMove || bc.tick < observedTick) occurrence++;
            observedMove = m;
            observedTick = bc.tick;
            Move threat = bot == Bot.DEFLECT ? timelineThreat(boss, bc) : null;
            String threatKey = threat == null ? "" : occurrence + ":" + threat.id;
            // The threat key is occurrence plus move id, so each threat gets only one answer. An
            // empty key means there is no threat and is never stored as answered.
            if (threat != null && !threatKey.equals(answered)) {
                answered = threatKey;
                // Thrusts get playerStep 0, unparryable attacks get playerStep 1, and everything
                // else gets a swing.
                if (threat.thrust) CombatEngine.playerStep(p, 0);
                else if (!threat.parryable) CombatEngine.playerStep(p, 1);
                else CombatEngine.playerSwing(p);
            }
            // MASH: swing blind every 3 ticks.
            if (bot == Bot.MASH && i % 3 == 0) CombatEngine.playerSwing(p);
            boss.tick();
            CombatEngine.tick(p);
            // Pin the player in place so knockback does not decide anything.
            p.setPos(helper.absoluteVec(spot));
            p.setHealth(p.getMaxHealth());  // keep the player alive for the whole run

            if (bc.move != lastBoss) {
                boolean attack = bc.move != null && bc.move.kind == Move.Kind.ATTACK && !bc.move.stance();
                // This runs before idle is reset below. A move that follows at least 10 idle ticks
                // with no move counts as a player turn.
                if (lastBoss == null && idle >= 10) { turns++; line.append(" (turn ").append(idle).append("t)"); }
                if (bc.move != null) line.append(String.format(" | %3d %s(d=%.2f,ground=%s)", i, bc.move.id, boss.distanceTo(p), boss.onGround()));
                // An attack that follows at least 6 idle ticks counts as the start of a new
                // string. Attacks chained sooner are part of the same string.
                if (attack && idle >= 6) strings++;
                // Only entry into STAGGER is counted, so one long stagger counts as a single
                // break.
                if (bc.move == Moves.STAGGER && !staggered) { breaks++; line.append(" *BROKEN*"); }
                staggered = bc.move == Moves.STAGGER;
                lastBoss = bc.move; idle = 0;
            }
            // Idle grows only on ticks with no move. A non-stance attack resets it, and stance or
            // non-attack moves leave it unchanged.
            if (bc.move == null) idle++;
            else if (bc.move.kind == Move.Kind.ATTACK && !bc.move.stance()) idle = 0;
            // Diagnostic snapshots are taken when the boss has stood idle for 30 and 60 ticks.
            if (idle == 30 || idle == 60) line.append(String.format(" [idle %dt d=%.2f dy=%.2f ground=%s decision=%s/%s]",
                    idle, boss.distanceTo(p), boss.getY() - p.getY(), boss.onGround(),
                    boss.brain().director().lastAction(), boss.brain().director().lastReason()));
            if (pc.lastOutcomeTick != seenP) {
                seenP = pc.lastOutcomeTick; line.append(" P:").append(pc.lastOutcome);
                switch (pc.lastOutcome) {
                    case PARRIED -> deflects++;
                    case HIT, GUARD_CRUSHED -> taken++;
                    case DEFLECTED -> rebuffs++;
                    default -> {}
                }
            }
            if (bc.lastOutcomeTick != seenB) {
                seenB = bc.lastOutcomeTick;
                if (bc.lastOutcome == Combatant.Outcome.HIT || bc.lastOutcome == Combatant.Outcome.RIPOSTE
                        || bc.lastOutcome == Combatant.Outcome.ARMORED) landed++;
                line.append(" H:").append(bc.lastOutcome).append(String.format("(post %.0f)", boss.getPosture()));
            }
            // Flush the log in chunks of about 150 characters so no single line grows unbounded.
            if (line.length() > 150) { TIMELINE.info(tag + line); line.setLength(0); }
        }
        if (!line.isEmpty()) TIMELINE.info(tag + line);
        TIMELINE.info(tag + String.format(
                "strings=%d turns=%d deflects=%d rebuffs=%d breaks=%d taken=%d landed=%d hp=%.0f/%.0f",
                strings, turns, deflects, rebuffs, breaks, taken, landed, boss.getHealth(), boss.getMaxHealth()));
        // The player is logged out of CommandDefiance before being discarded, and the same order
        // is kept in every cleanup here.
        CommandDefiance.logout(p.getUUID());
        p.discard();
        boss.dismiss();
        return new Duelled(strings, turns, deflects, rebuffs, breaks, taken, landed);
    }

    /** The move the bot must answer now: an attack two ticks before its hit
     * window, or the next attack of the active sword phrase when it is two
     * ticks from going live. */
    private static Move timelineThreat(AscendantHerobrine boss, Combatant bc) {
        Move m = bc.move;
        // No threat is reported while the boss is in hitstop, so a frozen tick is not answered
        // twice.
        if (m == null || bc.hitstop > 0) return null;
        // Answer exactly two ticks before the hit window opens. An exact equality fires once per
        // tick value, and the occurrence key stops repeats.
        if (m.kind == Move.Kind.ATTACK && !m.stance() && bc.tick == m.hitFrom - 2) return m;
        if (boss.isAnimeAssaultActive() && HerobrineSwordPhrases.contains(boss.getAnimeStyle())) {
            List<Move> phrase = HerobrineSwordPhrases.phrase(boss.getAnimeStyle());
            int i = phrase.indexOf(m);
            if (i >= 0 && i + 1 < phrase.size()) {
                Move next = phrase.get(i + 1);
                if (next.kind == Move.Kind.ATTACK && !next.stance()
                        && m.cancelFrom - bc.tick + next.hitFrom == 2) return next;
            }
        }
        return null;
    }

    // ==================================================================
    // TIMELINE_0 — reach table (measurement only, always succeeds).
    // One line per Herobrine attack: its hit window, then the tick it first
    // touches a player at each distance — "--" means it never did. Then the
    // sampled sword-tip paths of a few moves. Lines are tagged [reach].
    // ==================================================================

    @GameTest(templateNamespace = "herobrine_ascendant", template = "empty", batch = "timeline_0")
    public static void reach_table(GameTestHelper helper) {
        double[] steps = {0.9, 1.2, 1.5, 1.8, 2.1, 2.4, 2.7};
        for (Move m : Moves.all()) {
            // Only Herobrine's own non-stance attacks, those with the hb_ prefix, are measured.
            if (m.kind != Move.Kind.ATTACK || m.stance() || !m.id.startsWith("hb_")) continue;
            StringBuilder row = new StringBuilder(String.format("[reach] %-16s hit %2d-%2d |",
                    m.id, m.hitFrom, m.hitTo));
            for (double gap : steps) {
                TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
                AscendantHerobrine b = boss(helper, new Vec3(12, 2, 10 + gap));
                float hp = p.getHealth();
                CombatEngine.start(b, m, 0);
                int hit = -1;
                for (int i = 0; i < m.length && hit < 0; i++) {
                    CombatEngine.tick(b);
                    // The boss is re-pinned every tick so the move's own motion cannot change the
                    // measured gap.
                    b.setPos(helper.absoluteVec(new Vec3(12, 2, 10 + gap)));
                    // Any damage or any recorded outcome on the player counts as contact, so
                    // blocked or parried touches are included.
                    if (p.getHealth() < hp || CombatEngine.get(p).lastOutcome != Combatant.Outcome.NONE) hit = CombatEngine.get(b).tick;
                }
                row.append(String.format(" %.1f:%s", gap, hit < 0 ? "--" : String.valueOf(hit)));
                CommandDefiance.logout(p.getUUID());
                p.discard();
                b.dismiss();
            }
            TIMELINE.info(row.toString());
        }
        // Sampled sword-tip paths around the hit window.
        for (Move m : new Move[]{HerobrineMoves.CUT_2, Moves.SWORD_2, HerobrineMoves.CUT_1}) {
            Rig.Build build = m.id.startsWith("hb_") ? Rig.HEROBRINE : Rig.PLAYER;
            StringBuilder row = new StringBuilder("[reach] path " + m.id + ":");
            // Samples run every half tick from two ticks before the window to three after it. For
            // example, hitFrom 5 and hitTo 7 give t3.0 through t10.0, which is 15 samples.
            for (float t = m.hitFrom - 2; t <= m.hitTo + 3; t += 0.5f) {
                Rig.Segment s = Rig.striker(m.sample(t), build, m.striker, m.rightSide, 0f, m.reach);
                row.append(String.format(" t%.1f tip(%.2f,%.2f,%.2f)", t, s.tip().x, s.tip().y, s.tip().z));
            }
            TIMELINE.info(row.toString());
        }
        helper.succeed();
    }

    private record Duel(AscendantHerobrine boss, TestPlayer player, float playerHealth, boolean bossDeflected) { }

    private static Duel duel(GameTestHelper helper, Move move, int playerSwingTick) {
        TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        float hp = p.getHealth();
        CombatEngine.start(boss, move, 0);
        boolean bossDeflected = false;
        // Two extra ticks past the move's length let a deflect reaction show up after the move
        // ends.
        for (int i = 0; i < move.length + 2; i++) {
            if (i == playerSwingTick) CombatEngine.playerSwing(p);
            CombatEngine.tick(boss);
            CombatEngine.tick(p);
            // This is sticky: a deflect on any tick counts, even if the boss has left that move by
            // the end.
            bossDeflected |= CombatEngine.get(boss).move == Moves.DEFLECTED;
        }
        return new Duel(boss, p, hp, bossDeflected);
    }

    /** First window tick at which `move` reaches the duel distance. */
    private static int contactTick(GameTestHelper helper, Move move) {
        TestPlayer p = player(helper, new Vec3(12, 2, 10), 0);
        AscendantHerobrine boss = boss(helper, new Vec3(12, 2, 12));
        float hp = p.getHealth();
        CombatEngine.start(boss, move, 0);
        int hit = -1;
        for (int i = 0; i < move.length && hit < 0; i++) {
            CombatEngine.tick(boss);
            // Only lost health counts here, and the boss is not pinned. A contact on tick 0 still
            // fails the assertion below.
            if (p.getHealth() < hp) hit = CombatEngine.get(boss).tick;
        }
        p.discard();
        boss.dismiss();
        helper.assertTrue(hit > 0, move.id + " never reached the duel distance");
        return hit;
    }

    private static void calm(GameTestHelper helper, ServerPlayer player) {
        // Backdate the last swing by 100 ticks so the player is not treated as mid-swing.
        CombatEngine.get(player).lastSwingStart = helper.getLevel().getGameTime() - 100;
    }

    private static void run(int ticks, LivingEntity... combatants) {
        for (int i = 0; i < ticks; i++)
            for (LivingEntity entity : combatants) CombatEngine.tick(entity);
    }

    // ==================================================================
    // World helpers
    // ==================================================================

    private static AscendantHerobrine boss(GameTestHelper helper, Vec3 at) {
        AscendantHerobrine boss = helper.spawn(HerobrineAscendant.HEROBRINE.get(), at);
        // The boss floats in place. Yaw 180 faces -Z, toward a player spawned at a lower z.
        boss.setNoGravity(true);
        boss.setOnGround(true);
        face(boss, 180);
        return boss;
    }

    private static Zombie zombie(GameTestHelper helper, Vec3 at) {
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, at);
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        // A zombie past z 8 faces -Z and one before it faces +Z, so each faces that line.
        face(zombie, zombie.getZ() > helper.absoluteVec(new Vec3(12, 2, 8)).z ? 180 : 0);
        return zombie;
    }

    private static void face(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.yBodyRot = yaw;
        // peek is used so that turning an entity never creates combat state. If state already
        // exists, its facing is kept in step.
        Combatant state = CombatEngine.peek(entity);
        if (state != null) state.facing = yaw;
    }

    private static TestPlayer player(GameTestHelper helper, Vec3 at, float yaw) {
        ServerLevel level = helper.getLevel();
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(at));
        player.setNoGravity(true);
        player.setOnGround(true);
        // Tick the fresh player a while so its state settles before the test uses it.
        for (int i = 0; i < 61; i++) player.tick();
        player.tickCount = 100;
        face(player, yaw);
        player.setXRot(0);
        // The player joins the level only after its settle ticks and pose are set.
        level.addNewPlayer(player);
        return player;
    }

    private static TestPlayer physicalPlayer(GameTestHelper helper, Vec3 at, float yaw) {
        // Spawn slightly above the floor with gravity on, so the player lands physically.
        TestPlayer player = player(helper, at.add(0, 0.05, 0), yaw);
        player.setNoGravity(false);
        player.setOnGround(false);
        return player;
    }

    private static void raiseShield(TestPlayer player) {
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.startUsingItem(InteractionHand.OFF_HAND);
        int left = player.getUseItem().getUseDuration(player);
        // Mark six ticks of use as already elapsed so the shield counts as raised at once instead
        // of waiting out its start-up delay.
        ObfuscationReflectionHelper.setPrivateValue(LivingEntity.class, player, left - 6, "useItemRemaining");
    }

    private static void finish(GameTestHelper helper, AscendantHerobrine boss, ServerPlayer player, LivingEntity... others) {
        if (player != null) {
            CommandDefiance.logout(player.getUUID());
            player.discard();
        }
        for (LivingEntity other : others) other.discard();
        if (boss != null) boss.dismiss();
        helper.succeed();
    }

    /**
     * A real server player whose connection is borrowed from a NeoForge fake
     * player, so tests run the same ServerPlayer code that players reach.
     */
    private static final class TestPlayer extends ServerPlayer {
        private TestPlayer(ServerLevel level) {
            this(level, UUID.randomUUID());
        }

        private TestPlayer(ServerLevel level, UUID id) {
            super(level.getServer(), level, new GameProfile(id, "ha-core-test"), ClientInformation.createDefault());
            // Only the fake player's connection is taken. The test player keeps its own profile
            // and UUID.
            this.connection = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "ha-core-link")).connection;
        }

        @Override
        public boolean isFakePlayer() {
            return true;
        }
    }

    private static float yawToward(LivingEntity from, LivingEntity to) {
        // atan2 of the offset, minus 90 degrees, turns it into Minecraft yaw. A target straight
        // along +Z gives 90 - 90 = 0, and yaw 0 faces +Z.
        return (float)(Mth.atan2(to.getZ() - from.getZ(), to.getX() - from.getX()) * Mth.RAD_TO_DEG) - 90f;
    }
}
