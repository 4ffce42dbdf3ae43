/*
 * Builds a fixed library of sword phrases for Herobrine and registers each one as a chain of
 * Moves. Every phrase starts and ends in the guard pose and runs through a loading pose and a list
 * of cuts. Each phrase is baked into one continuous pose score before finish splits it into load,
 * cut and recover moves. bootstrap runs each phrase builder once and fills the style-keyed maps in
 * call order; each public lookup calls it first, so any lookup can trigger the build. A Phrase
 * places knots on an absolute tick cursor, StepPlan lets at most one foot step per knot, ground
 * lowers the hips until the feet are reachable, and bake adds hip lead, stepping arcs and blade
 * fitting.
 */
package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/** Authored long-form phrases. */
public final class HerobrineFlowMoves {
    /**
     * Keyed by style in insertion order, so styles() lists phrases in the order bootstrap builds
     * them; finish stores each value as an unmodifiable copy.
     */
    private static final Map<String, List<Move>> PHRASES = new LinkedHashMap<>();
    /**
     * Display name per style, written by finish in the same step as PHRASES.
     */
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    /**
     * Wrist limit handed to every BladeIK.Track built here, in both pose and stab.
     */
    private static final float WRIST_LIMIT = 45f;
    /**
     * initialized turns true only after every builder returns; initializing blocks reentry while
     * the build runs, so a nested lookup sees only the phrases finished so far.
     */
    private static boolean initializing, initialized;

    private HerobrineFlowMoves() {}

    public static List<String> styles() {
        bootstrap();
        // A snapshot, so later registrations do not change a list already returned.
        return List.copyOf(PHRASES.keySet());
    }

    public static List<Move> phrase(String style) {
        bootstrap();
        // An unknown style yields an empty list rather than null.
        return PHRASES.getOrDefault(style, List.of());
    }

    public static String displayName(String style) {
        bootstrap();
        // Falls back to the style key itself when no display name was stored.
        return NAMES.getOrDefault(style, style);
    }

    public static boolean contains(String style) {
        bootstrap();
        return PHRASES.containsKey(style);
    }

    public static void bootstrap() {
        // Returns both once the build is done and when a builder calls back in mid-build, so
        // recursion cannot start a second build.
        if (initialized || initializing) return;
        initializing = true;
        // If any builder throws, finally clears initializing but initialized stays false, so the
        // next lookup runs every builder again from the first.
        try {
            crescentRush();
            shearingGate();
            swallowReturn();
            stormLadder();
            lowTide();
            highTide();
            ironLoom();
            fallingPetal();
            thornDrive();
            viperLoop();
            twinHorizon();
            brokenRhythm();
            fanRake();
            coilingDragon();
            splitMoon();
            thunderChisel();
            reedBend();
            chasingShadow();
            crownBreaker();
            hingeRiposte();
            needleWeave();
            riverSwitch();
            mountainPress();
            finalHorizon();
            initialized = true;
        } finally {
            initializing = false;
        }
    }

    /**
     * Argument order: hit(h, t, r, blade) for the contact, pose(h, t, r, drop, yaw, pitch, elbow,
     * rightFoot, leftFoot) for the end, then damage, thrust and an optional interval in ticks that
     * defaults to 4.
     */
    private static void crescentRush() {
        // Timeline: load 0–8, three default cuts 8–12, 12–16 and 16–20 with contacts at 10, 14 and
        // 18, recovery 20–28; the moves last 10, 6, 6, 6 and 10 ticks, including two ticks of
        // overlap each.
        Phrase p = new Phrase("crescent-rush", "유수 · 초승달 돌진");
        p.load(pose(-42,  25,  10, 2.2f, -68,  51, -61, -1.8f, 1.8f), false);
        // Each cut end here changes only one foot's forward value from the previous end (right
        // from −1.8 to −3.9, then left from 1.8 to −1.0, then right to −5.2), which suits StepPlan
        // stepping one foot per knot.
        p.cut(hit(  17,  22, -10, 19), pose( 61,  14,-13, 1.4f, 79,  18, -42, -3.9f, 1.8f), 8, false);
        p.cut(hit( -21,   7,  12, -8),  pose(-57,  -5,  14, 0.7f,-66,-46, -44, -3.9f,-1.0f), 9, false);
        p.cut(hit(  25,  12,-11, 3),   pose( 62,  19,-12, 1.9f, 83,  40, -46, -5.2f,-1.0f),14, false);
        p.finish();
    }

    private static void shearingGate() {
        // Only the second cut uses interval 3, giving the timeline 8, 12, 15, 19, 23, with
        // recovery ending at 31.
        Phrase p = new Phrase("shearing-gate", "유수 · 사문 교차");
        p.load(pose( 34,  -9, -10,0.8f, 51, -71, -53, -1.6f, 1.4f), false);
        p.cut(hit( -26,  20,  13, 15), pose(-60,  26,  16, 2.1f,-76,  57, -42, -3.2f, 1.4f), 9, false);
        p.cut(hit(  19,  25, -9,  24), pose( 51,  17, -10, 1.7f, 75,  21, -40, -3.2f,-0.9f), 8, false, 3);
        p.cut(hit( -22,   0,  12, -16),pose(-52, -11,  13, 0.6f,-59,-64, -48, -4.8f,-0.9f), 10, false);
        p.cut(hit(  27,  18,-14, 10),  pose( 62,  23,-15, 2.0f, 82,  52, -40, -4.8f,-3.3f),15, false);
        p.finish();
    }

    private static void swallowReturn() {
        // Two cuts, 8–12 and 12–15, then recovery 15–23.
        Phrase p = new Phrase("swallow-return", "유수 · 제비 되돌림");
        p.load(pose( 38,  8,  -9, 1.0f, 76, -13, -57, -1.5f, 1.7f), false);
        p.cut(hit( -29,  16,  11, 7),   pose(-64,  27,  14, 2.2f,-81,  49, -55, -3.8f, 1.7f), 12, false);
        p.cut(hit(  22,  -2,-12, -18),  pose( 55, -12, -13, 0.7f, 58,-65, -42, -3.8f,-1.5f), 17, false, 3);
        p.finish();
    }

    private static void stormLadder() {
        // Intervals 4, 4, 3, 4, 3 and 4 put the cut ends at 12, 16, 19, 23, 26 and 30; damage runs
        // 6, 6, 7, 7, 8 and then 15 on the last cut, which finish also makes heavy.
        Phrase p = new Phrase("storm-ladder", "유수 · 폭풍 육련");
        p.load(pose(-35,  29,   8, 2.4f,-60,  60, -62, -1.4f, 1.6f), false);
        p.cut(hit( 17,  26,-8, 24), pose( 52,  24,-9, 2.0f, 72,  43, -44, -3.0f, 1.6f), 6, false);
        p.cut(hit(-18,  21,  10, 16), pose(-55,  17,  11, 1.6f,-74,  27, -43, -3.0f,-0.5f), 6, false, 4);
        p.cut(hit( 19,  13,-10,  7),  pose( 55,  11,-11,  1.3f, 73,  9, -42, -4.1f,-0.5f),  7, false, 3);
        p.cut(hit(-21,   5,  11, -5),  pose(-56,   2,  13,  0.9f,-71,-22, -44, -4.1f,-2.0f), 7, false, 4);
        p.cut(hit(  22,   9,-11,  0),  pose( 52,  -9,-13,  0.7f, 63,-55, -45, -5.3f,-2.0f),  8, false, 3);
        p.cut(hit( -25,  13,  12,  8),  pose(-60,  20,  13,  1.9f,-79,  47, -41, -5.3f,-3.4f), 15, false);
        p.finish();
    }

    private static void lowTide() {
        // Every knot is wrapped in wide, so the stance widens from pose's 2.7 to between 3.5 and
        // 3.7; load's middle knot keeps the right foot's lateral spot while the width changes.
        Phrase p = new Phrase("low-tide", "유수 · 낮은 물결");
        p.load(wide(pose(-37,  31,   9, 2.7f,-72,  52, -63, -1.8f, 1.6f), 3.6f), false);
        p.cut(hit( 24,  27,-13, 22), wide(pose( 64,  29,-15, 2.6f, 84,  47, -42, -4.0f, 1.6f), 3.7f), 10, false);
        p.cut(hit(-25,  25,  12, 21), wide(pose(-64,  26,  14,  2.4f,-82,  43, -42, -4.0f,-1.4f), 3.7f), 10, false);
        p.cut(hit( 22,  3,-12, -11), wide(pose( 54,  -8,-14,  0.85f, 64,-58, -43, -5.2f,-1.4f),  3.5f), 16, false);
        p.finish();
    }

    private static void highTide() {
        // The third cut ends on the phrase's largest damage, 18, and as the last cut gets the
        // stronger knockback and hitstop.
        Phrase p = new Phrase("high-tide", "유수 · 높은 물결");
        p.load(pose( 31,  -3,-8,0.8f, 44,-48,-48, -1.3f, 1.7f), false);
        p.cut(hit( -23,  10,   11,  6), pose(-55,   3,  12,0.9f,-63,-25,-42,-3.2f,1.7f), 9, false);
        p.cut(hit(  22,   8,-11,  0),   pose( 50, -16,-13,0.5f, 35,-77,-47,-3.2f,-0.9f), 10, false, 3);
        p.cut(hit( -27,  24,  14, 20),  pose(-60,  31,  16,2.6f,-75, 63,-44,-4.8f,-0.9f), 18, false);
        p.finish();
    }

    private static void ironLoom() {
        Phrase p = new Phrase("iron-loom", "유수 · 철의 직조");
        p.load(pose(-41,  12,   8, 1.2f,-80,   5, -51, -1.7f, 1.6f), false);
        p.cut(hit( 26,  12,-10, 0), pose( 66,  11,-12, 1.2f, 87,  5,-40, -3.4f, 1.6f), 7, false);
        p.cut(hit(-20,   9,  10, 0),  pose(-43, -16, 11, 0.6f,-27,-76,-49, -3.4f,-0.8f), 9, false, 3);
        p.cut(hit( 19,  22,-10, 18), pose( 47,  29,-12, 2.4f, 55, 67,-47, -4.6f,-0.8f), 10, false);
        p.cut(hit(-28,  13,  13, 0), pose(-64,  10, 14, 1.1f,-86, -2,-41, -4.6f,-2.6f), 8, false, 4);
        p.cut(hit( 21,  1,-12, -15), pose( 47,-13,-14, 0.7f, 42,-71,-45, -5.6f,-2.6f), 16, false);
        p.finish();
    }

    private static void fallingPetal() {
        // side shifts alternate sign from knot to knot, so the feet and hips swing left and right
        // along with the cuts.
        Phrase p = new Phrase("falling-petal", "유수 · 낙화 사련");
        p.load(side(pose( 28, -12,-12, 0.7f, 34,-74,-50, -1.5f, 1.6f), -0.4f), false);
        p.cut(hit( -22,  22,  16, 18), side(pose(-50,  28,  17, 2.4f,-59,  61, -47, -3.1f, 1.6f), 0.55f), 9, false);
        p.cut(hit(  18,   7,-10, -7),  side(pose( 38,  -7,-12, 0.8f, 44,-58, -54, -3.1f,-0.7f), -0.35f), 7, false, 3);
        p.cut(hit( -25,  24,  15, 20), side(pose(-58,  31,  17, 2.7f,-71,  67, -43, -4.6f,-0.7f), 0.7f), 11, false);
        p.cut(hit(  27,  14,-13, 5),   side(pose( 66,  12,-14, 1.2f, 87, 16,-40, -4.6f,-2.9f), -0.5f), 14, false, 3);
        p.finish();
    }

    private static void thornDrive() {
        // All three cuts are thrusts, so contacts stays empty and bake runs no edge alignment for
        // this phrase; the last interval of 2 puts its contact at 16 and its end at 17, with
        // recovery 17–25.
        Phrase p = new Phrase("thorn-drive", "유수 · 가시 관통");
        p.load(stab(-24, 5, 0, -1.9f,1.8f, 1.38f, false), false);
        p.cut(stab( 10,10, 1, -1.9f,1.8f, 1.38f, false), stab(-22, 11, 0, -3.9f,1.8f, 0.92f, false), 9, true);
        p.cut(stab( 13,19, 1, -3.9f,1.8f, 0.90f, false), stab(-18,  5, 0, -3.9f,-0.8f, 1.25f, true), 10, true, 3);
        p.cut(stab( 18,15, 1, -3.9f,-0.8f, 1.26f, true), stab( 4,  10, 0.45f, -5.8f,-0.8f, 1.21f, true), 17, true, 2);
        p.finish();
    }

    private static void viperLoop() {
        Phrase p = new Phrase("viper-loop", "유수 · 독사 환검");
        p.load(pose(-43,  23,  9, 2.0f,-76,  43, -60, -1.7f, 1.8f), false);
        p.cut(hit( 24,  23,-12, 18), pose( 60,  15,-14, 1.45f, 83,  20, -45, -3.2f, 1.8f), 8, false);
        p.cut(hit(-23,   1,  12,-15), pose(-55,  -9,  14, 0.7f,-67,-54, -48, -3.2f,-0.8f), 9, false, 3);
        // A slash contact that ends in a stab chamber; since thrust is false it is still recorded
        // as an edge contact.
        p.cut(hit(-21,  18,  12, 12), stab(-19,10,  0, -4.8f,-0.8f, 0.95f, false), 8, false);
        p.cut(hit( 21,   7,-11,-5),   pose( 55,  -5,-13, 0.75f, 67,-53, -43, -4.8f,-2.4f),16, false, 3);
        p.finish();
    }

    private static void twinHorizon() {
        Phrase p = new Phrase("twin-horizon", "유수 · 이중 수평선");
        p.load(wide(pose(-45,  26,  10, 2.3f,-84,  38, -53, -1.9f, 1.8f), 3.5f), false);
        p.cut(hit( 30,  24,-13, 20), wide(pose( 67,  23,-15, 2.0f, 89,  35, -41, -4.0f, 1.8f), 3.7f), 13, false);
        p.cut(hit(-28,   0,  13,-14),  wide(pose(-64,  -6, 15, 0.7f,-79,-41, -43, -4.0f,-1.4f), 3.6f), 18, false);
        p.finish();
    }

    private static void brokenRhythm() {
        Phrase p = new Phrase("broken-rhythm", "유수 · 파조 오련");
        p.load(pose( 31,   2,-8, 0.9f, 58,-43, -57, -1.5f, 1.5f), false);
        p.cut(hit( -19,  16,  9,  10), pose(-51,  21,  11,  1.8f,-63,  44, -46, -3.0f, 1.5f), 7, false, 3);
        p.cut(hit(  21,   7,-10, -5),  pose( 54,   0,-12,  0.8f, 66,-32, -43, -3.0f,-0.5f),   7, false, 3);
        p.cut(hit( -22,  15,  11,  7),  pose(-51,  20,  12, 1.5f,-64,  38, -43, -4.2f,-0.5f), 8, false, 2);
        p.cut(hit(  21,  -1,-11, -15),  pose( 47, -13,-12, 0.6f, 43,-72, -47, -4.2f,-2.2f), 9, false, 4);
        p.cut(hit( -27,  24,  14, 19), pose(-62,  30,  15,  2.5f,-75,  64, -43, -5.4f,-2.2f), 17, false, 3);
        p.finish();
    }

    private static void fanRake() {
        Phrase p = new Phrase("fan-rake", "유수 · 부채 쓸기");
        p.load(pose(37,  -4, -10, 0.8f, 60,-56, -51, -1.8f, 1.7f), false);
        p.cut(hit(-29,  13,  14, 5),  pose(-67,  17, 16,1.6f,-88, 26, -40, -3.8f, 1.7f), 10, false);
        p.cut(hit( 20,  -3,-10,-17),   pose( 44, -13,-12,0.6f, 35,-74, -52, -3.8f,-0.9f), 8, false, 3);
        p.cut(hit(-29,  23,16,17),    pose(-66,  28, 17, 2.35f,-85, 58, -39, -5.2f,-0.9f),17, false);
        p.finish();
    }

    private static void coilingDragon() {
        Phrase p = new Phrase("coiling-dragon", "유수 · 반룡 육련");
        p.load(side(pose(-42,26,  9, 2.4f,-72, 55, -60, -1.6f, 1.6f), 0.4f), false);
        p.cut(hit( 23,  21,-12, 16), side(pose( 61,  17,-14, 1.7f, 81,  32, -42, -3.1f, 1.6f), -0.65f), 6, false);
        p.cut(hit(-22,   2,  12,-13), side(pose(-54,  -8,  14, 0.7f,-63,-52, -46, -3.1f,-0.7f), 0.55f), 7, false, 3);
        p.cut(hit( 24,  24,-12, 20), side(pose( 62,  29,-14, 2.5f, 78,  60, -44, -4.4f,-0.7f), -0.7f), 7, false);
        p.cut(hit(-20,  11,  10,  2), side(pose(-55,  10,  12, 1.15f,-77,   4, -42, -4.4f,-2.2f), 0.65f), 7, false, 3);
        p.cut(hit( 21,   6,-11, -3),  side(pose( 58,   1,-13, 1.1f, 75, -19, -38, -5.5f,-2.2f), -0.4f), 8, false);
        p.cut(hit(-26,  19,  13, 13), side(pose(-61,  25,  15, 2.1f,-79,  55, -42, -5.5f,-3.6f), 0.3f), 16, false);
        p.finish();
    }

    private static void splitMoon() {
        Phrase p = new Phrase("split-moon", "유수 · 월단 역상");
        p.load(pose( 17, -16, -6, 0.55f, 17, -82, -52, -1.4f, 1.5f), false);
        p.cut(hit(-17,  28,  10, 23), pose(-38,  33,  12, 2.8f,-40,  73, -47, -3.6f, 1.5f), 15, false);
        p.cut(hit( 18,  -2,-10,-17),   pose( 40, -16,-12, 0.6f, 26,-79, -48, -3.6f,-1.6f), 20, false);
        p.finish();
    }

    private static void thunderChisel() {
        Phrase p = new Phrase("thunder-chisel", "유수 · 뇌정 쐐기");
        // Mixes thrust cuts with slash cuts; only the middle two cuts, whose thrust flag is false,
        // get blade edge alignment.
        p.load(stab(-23,  6, 0, -1.8f,1.7f, 1.34f, false), false);
        p.cut(stab( 12, 12, 1, -1.8f,1.7f, 1.34f, false),
                pose( 45, -5,-12, 0.75f, 60, -49, -49, -3.6f, 1.7f), 8, true);
        p.cut(hit( -23,  19,  13, 14), pose(-58,  26, 15,  2.1f,-73,  57, -42, -3.6f,-0.8f), 10, false, 3);
        p.cut(hit( -16,  16,   7,  7), stab(-20, 10,  0, -5.0f,-0.8f, 1.05f, true), 9, false, 3);
        p.cut(stab(  18, 20,  1, -5.0f,-0.8f, 1.02f, true),
                stab(  4, 12, 0.48f, -5.0f,-2.5f, 1.08f, true), 17, true, 3);
        p.finish();
    }

    private static void reedBend() {
        Phrase p = new Phrase("reed-bend", "유수 · 갈대 흘림");
        // receive is true, so the load move gets a defend window from tick 4 to 8 and a perfect
        // window from 6 to 8.
        p.load(side(pose(-31,22, 17, 2.3f,-56,35, -60, -1.5f, 1.8f).left(-34,17,-10,-64), 0.7f), true);
        p.cut(hit(17,16, -8, 8), side(pose(48, 9, -11, 1.1f, 69,9, -43, -3.2f,  1.8f), -0.35f), 8, false);
        p.cut(hit(-22,17,  10,10),  pose(-57,  22, 15, 1.8f,-68,53, -39, -3.2f,-0.7f), 10, false, 3);
        p.cut(hit(24, -1,-12, -15),  pose( 55,  -7, -13, 0.65f, 65,-59, -43, -4.9f,-0.7f), 16, false);
        p.finish();
    }

    private static void chasingShadow() {
        Phrase p = new Phrase("chasing-shadow", "유수 · 추영 오련");
        p.load(side(pose(36,   5, -9, 1.0f, 63,-36, -52, -1.5f, 1.8f), -0.7f), false);
        p.cut(hit(-24, 15, 12, 8), side(pose(-61, 18, 14, 1.6f,-79,38, -42, -3.7f, 1.8f), 0.8f), 7, false);
        p.cut(hit( 22,  0,-12,-16), side(pose( 51, -9,-13, 0.65f, 56,-64, -48, -3.7f,-0.9f), -0.7f), 8, false, 4);
        p.cut(hit(-24, 24, 14,20), side(pose(-60, 29,15,2.4f,-76,62, -43, -4.9f,-0.9f), 0.8f), 8, false, 3);
        p.cut(hit( 25, 10,-12,-2), side(pose( 62,  8,-14, 1.0f, 83,  0, -39, -4.9f,-2.5f), -0.65f), 9, false, 4);
        p.cut(hit(-23,  2, 12,-12), side(pose(-52, -9,14,0.75f,-56,-60, -46, -6.0f,-2.5f), 0.35f), 15, false);
        p.finish();
    }

    private static void crownBreaker() {
        Phrase p = new Phrase("crown-breaker", "유수 · 왕관 부수기");
        p.load(wide(pose( 22,  -15,-8,0.6f, 25, -80,-52, -1.8f, 1.7f), 3.35f), false);
        p.cut(hit(-23,  28, 13, 23), wide(pose(-53,  33, 15, 2.9f,-61,  71,-44, -4.0f, 1.7f), 3.55f), 13, false);
        p.cut(hit( 17,   3,-9, -12),  wide(pose( 34, -13,-11, 0.65f, 15,-78,-55, -4.0f,-0.9f), 3.45f),8, false, 3);
        p.cut(hit(-25,  27, 14,22), wide(pose(-57,  34,15,2.8f,-69,72, -42, -5.5f,-0.9f), 3.7f), 21, false);
        p.finish();
    }

    private static void hingeRiposte() {
        Phrase p = new Phrase("hinge-riposte", "유수 · 축검 반격");
        p.load(pose(-23, 11,  4, 1.25f,-42,20, -62, -1.7f, 1.7f).left(-30,12,-14,-62), true);
        p.cut(hit(15, 12, -7, 5), pose(42, 17, -9, 1.5f, 61, 38, -51, -3.0f, 1.7f), 7, false);
        p.cut(hit(-19,22, 10,18),pose(-45, 24, 12, 2.0f,-62,52, -50, -3.0f,-0.6f), 8, false, 3);
        p.cut(hit(20,  0,-11,-16),pose(47,-12,-13, 0.65f, 42,-72, -48, -4.5f,-0.6f), 9, false, 3);
        p.cut(hit(-26,17, 13,11),pose(-61, 21, 15, 1.9f,-79,46, -41, -4.5f,-2.7f),17, false);
        p.finish();
    }

    private static void needleWeave() {
        Phrase p = new Phrase("needle-weave", "유수 · 침검 교직");
        p.load(stab(-21, 5, 0, -1.7f,1.6f, 1.30f, false), false);
        p.cut(stab( 10,11, 1, -1.7f,1.6f, 1.30f, false), pose(41,-3, -10, 0.8f, 58,-45, -49, -3.2f,1.6f),6, true);
        // compress lowers this stab chamber by a further .18 drop and regrounds it.
        p.cut(hit(-21,18, 12, 12),    compress(stab(-19,10, 0, -3.2f,-0.6f, 0.95f, false), 0.18f), 7, false, 3);
        p.cut(stab( 13,19, 1, -3.2f,-0.6f, 0.93f, false), pose(-41, 26, 11, 2.2f,-58, 58, -54, -4.3f,-0.6f), 7, true, 3);
        p.cut(hit( 22,  2,-11, -13),  stab(-17, 5, 0, -4.3f,-2.0f, 1.38f, true), 8, false, 3);
        p.cut(stab( 15,11, 1, -4.3f,-2.0f, 1.37f, true), pose(46, 0, -12, 0.8f, 62,-42, -49, -5.5f,-2.0f),8, true, 3);
        p.cut(hit(-28,17, 14,10),   pose(-65, 23, 15, 2.0f,-84,48, -39, -5.5f,-3.5f), 17, false);
        p.finish();
    }

    private static void riverSwitch() {
        Phrase p = new Phrase("river-switch", "유수 · 역류 전환");
        p.load(side(pose(-38,18,  8, 1.7f,-71,30, -54, -1.6f, 1.7f), -0.6f), false);
        p.cut(hit( 25,17,-12,10), side(pose( 62,19,-14,1.8f, 84,38, -42, -3.5f,1.7f), 0.75f), 8,false);
        p.cut(hit(-21,  -1,11,-16),side(pose(-49,-12,13,0.65f,-44,-72, -49, -3.5f,-0.8f),0.65f),9,false,3);
        p.cut(hit( 22,25,-12,21),    side(pose( 55,30,-14,2.6f, 68,65, -44, -4.8f,-0.8f),-0.75f),10, false);
        p.cut(hit(-27,11,13,-1),    side(pose(-65, 8,15,1.1f,-86,-2, -40, -4.8f,-2.9f),-0.4f),16, false);
        p.finish();
    }

    private static void mountainPress() {
        Phrase p = new Phrase("mountain-press", "유수 · 태산 압검");
        p.load(wide(pose(33, -8, -9, 0.85f, 48,-69,-56, -1.8f, 1.7f), 3.4f), false);
        p.cut(hit(-28,21, 14,15),    wide(pose(-65,28,16,2.4f,-80,63,-40, -4.1f,1.7f),3.7f),13, false);
        p.cut(hit( 26,16,-13,8), wide(pose( 65,23,-15, 2.1f, 83,45,-42, -4.1f,-1.5f),3.6f),13,false);
        p.cut(hit(-24,  -1,12,-16),  wide(pose(-52,-14,14,0.8f,-45,-74,-45, -5.8f,-1.5f),3.7f),20, false);
        p.finish();
    }

    private static void finalHorizon() {
        Phrase p = new Phrase("final-horizon", "유수 · 종천 육련");
        p.load(wide(pose(-41, 28, 10, 2.5f,-73,55, -61, -1.7f, 1.7f), 3.3f), false);
        p.cut(hit( 24, 24,-12, 20), pose( 60, 23,-14, 2.1f, 80, 44, -43, -3.3f, 1.7f), 7, false);
        p.cut(hit(-23, -1, 12,-15), pose(-51,-13, 14, 0.6f,-46,-72,-48, -3.3f,-0.7f), 8, false, 4);
        p.cut(hit( 24, 22,-13, 17), pose( 60, 28,-15, 2.4f, 74,  62,-43, -4.5f,-0.7f), 9, false);
        p.cut(hit(-25, 18, 12, 12), stab(-18,  8, 0,  -4.5f,-2.1f, 1.20f, true), 8, false, 3);
        p.cut(stab( 17, 16,  1,  -4.5f,-2.1f, 1.20f, true), pose( 46,  8,-10, 1.1f, 68,  2,-48, -5.7f,-2.1f),10,true,4);
        // The final cut, 20 damage, is matched in finish by part.to == recoveryFrom and so gets
        // heavy impact, knockback .13 and hitstop 2.
        p.cut(hit(-30, 12, 14, 0), wide(pose(-68, 12, 16, 1.3f,-89, 13,-38, -5.7f,-3.6f), 3.7f), 20, false);
        p.finish();
    }

    /**
     * The blade argument becomes the aim pitch; the elbow −9 is raised to −38 by pose's min; the
     * feet −.8 and .9 are later replaced by cut with the current footing; the trailing left()
     * overrides the left arm that pose derived from t and r.
     */
    private static Pose hit(float h, float t, float r, float blade) {
        return pose(h, t, r, .7f, -8, blade, -9, -.8f, .9f).left(-13, 13, -29, -43);
    }

    private static Pose pose(float h, float t, float r, float drop, float yaw,
            float pitch, float elbow, float rightFoot, float leftFoot) {
        // The base sits .12 behind the midpoint of the foot positions rightFoot and leftFoot;
        // rightFoot -3.9 with leftFoot 1.8 gives -1.17.
        Pose p = new Pose().body(h, t, r).feet(2.7f, rightFoot, leftFoot)
                .base(-h * .009f, drop, (rightFoot + leftFoot) * .5f - .12f, h * .5f)
                .left(-13 - t * .25f, -h * .19f, -24 + r * .2f, -42).head(-h * .25f, -t * .3f);
        // Toes follow a quarter of h within ±18: h 61 gives 15.25, while h 80 would give 20 and
        // clamp to 18.
        p.rtoe = p.ltoe = clamp(h * .25f, -18, 18);
        // Math.min(-38, elbow) lets no elbow value above −38 through, so −9 becomes −38 while −61
        // stays; the aimed pose is then grounded.
        Pose aimed = ground(Arc.aim(p, Arc.dir(yaw, pitch), Math.min(-38, elbow), 90));
        // The blade segment measured on the aimed pose supplies the root and the normalized
        // root-to-tip direction that BladeIK.target then holds.
        Rig.Segment blade = Rig.striker(aimed, Rig.HEROBRINE, Striker.WEAPON, true, 0, 1);
        return BladeIK.target(new BladeIK.Track(aimed, WRIST_LIMIT), aimed, blade.root(),
                new Vector3f(blade.tip()).sub(blade.root()).normalize(),
                Rig.skeleton(aimed, Rig.HEROBRINE, 0, 1)[4]);
    }

    /**
     * Replaces the stance width and scales hip yaw to 72%, so 30 becomes 21.6; it regrounds
     * because wider feet can need lower hips.
     */
    private static Pose wide(Pose p, float width) {
        p.width = width;
        p.hipYaw *= .72f;
        return ground(p);
    }

    /**
     * Authored reach values are 0, 1, .45 and .48; reach deepens the drop by .3 per unit and pulls
     * the base back by .75 (wide) or .3 of reach.
     */
    private static Pose stab(float h, float t, float reach, float rightFoot, float leftFoot, float blade, boolean wide) {
        float width = wide ? 3.7f : 3.3f;
        Pose p = ground(new Pose().body(h, t, -2).base(-h * .006f, (wide ? 1.35f : .7f) + reach * .3f,
                        (rightFoot + leftFoot) * .5f - (wide ? reach * .75f : reach * .3f), h * .32f).feet(width, rightFoot, leftFoot)
                .right(-68, -9, 4, lerp(-86, -28, reach)).rightFlex(25)
                .left(-10 + reach * 12, 16, -29, -62).head(-h * .32f, -t * .3f));
        // Fixed toe angles, unlike pose, where the toes follow h.
        p.rtoe = 4;
        p.ltoe = -10;
        // Root x and z move with reach while the height is the blade argument: reach .45 without
        // wide gives (−.1525, blade, .394), and reach 1 with wide gives (−.07, blade, .81).
        Vector3f root = new Vector3f(lerp(-.22f, -.07f, reach),
                blade, lerp(.16f, wide ? .81f : .68f, reach));
        // A blade height under 1.05 tilts the point down by −.1 and higher ones tilt it up by .015
        // before normalizing, so 0.92 points down and 1.38 slightly up.
        Vector3f direction = new Vector3f(-.025f, blade < 1.05f ? -.1f : .015f, 1f).normalize();
        return BladeIK.target(new BladeIK.Track(p, WRIST_LIMIT), p, root, direction,
                Rig.skeleton(p, Rig.HEROBRINE, 0, 1)[4]);
    }

    private static Pose side(Pose p, float amount) {
        // Moves both feet and the hips sideways by the same amount, then regrounds.
        p.rside += amount;
        p.lside += amount;
        p.x += amount;
        return ground(p);
    }

    private static Pose compress(Pose p, float amount) {
        // Adds depth to the drop; ground can only raise it further, never undo it.
        p.drop += amount;
        return ground(p);
    }

    /**
     * tick is absolute within the phrase; pose is the StepPlan-adjusted end, not the pose as
     * authored.
     */
    private record Knot(float tick, Pose pose) {}
    /**
     * from and to are absolute ticks; hit is an offset into the part, and −1 marks load and
     * recover; receive is only ever set on the load part.
     */
    private record Part(String suffix, int from, int to, int hit, float damage, boolean thrust, boolean receive) {}

    /**
     * Calls must run in this order: constructor, load once, any number of cuts, then finish once;
     * load writes the fixed ticks 4 and 8, so it expects the cursor at 0.
     */
    private static final class Phrase {
        final String style, name;
        final List<Knot> knots = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();
        final List<Integer> contacts = new ArrayList<>();
        /**
         * at is the tick where the next part begins; count numbers the cuts from 1 for their id
         * suffixes.
         */
        int at, count;

        Phrase(String style, String name) {
            this.style = style;
            this.name = name;
            // Each phrase starts from the guard pose at tick 0, and finish returns to it.
            knots.add(new Knot(0, HerobrineChoreography.guard()));
        }

        Pose last() { return knots.getLast().pose; }

        void key(float tick, Pose wanted, boolean step) {
            // With step false both feet stay where they were; with true, the foot that travels
            // farther moves if its travel exceeds .035.
            StepPlan support = new StepPlan(last(), wanted, step);
            knots.add(new Knot(tick, support.end));
        }

        void load(Pose chamber, boolean receive) {
            Pose start = last();
            // The middle knot sits 48% of the way to the chamber, keeping the start's right-foot
            // forward value while taking the chamber's width and left-foot value.
            Pose middle = Pose.blend(start, chamber, .48f).feet(chamber.width, start.rf, chamber.lf);
            // Keeps the right foot's absolute x, which is −width + rside: start width 2.7 with
            // rside 0, moving to width 3.6, gives rside .9, so x stays −2.7.
            middle.rside = -start.width + start.rside + middle.width;
            middle.rtoe = start.rtoe;
            key(4, middle, true);
            key(8, chamber, true);
            parts.add(new Part("load", 0, 8, -1, 0, false, receive));
            at = 8;
        }

        void cut(Pose contact, Pose end, float damage, boolean thrust) {
            cut(contact, end, damage, thrust, 4);
        }

        void cut(Pose contact, Pose end, float damage, boolean thrust, int interval) {
            // The contact falls one tick in for interval 2 and two ticks in otherwise; the
            // interval must be at least 2 so the contact knot comes before the end knot and knot
            // ticks keep rising.
            int duration = interval, hit = duration == 2 ? 1 : 2;
            Pose start = last();
            // The contact keeps the current footing; only the body moves toward the authored contact.
            float authoredFeetZ = contact.rf + contact.lf;
            contact.width = start.width;
            contact.rf = start.rf;
            contact.lf = start.lf;
            contact.rside = start.rside;
            contact.lside = start.lside;
            contact.rtoe = start.rtoe;
            contact.ltoe = start.ltoe;
            // Shifts the hips by half the change in summed foot z: after crescent-rush's load the
            // feet sum to 0, while hit's −.8 and .9 sum to .1, so z moves by −.05 and stays placed
            // relative to the feet as authored.
            contact.z += (start.rf + start.lf - authoredFeetZ) * .5f;
            // Move the hips only partway toward the authored sideways offset.
            contact.x = start.x + (contact.x - start.x) * 0.55f;
            // The contact knot never steps, while the end knot may.
            key(at + hit, ground(contact), false);
            key(at + duration, end, true);
            // Thrusts add no contact tick, so bake aligns blade edges only for slashes.
            if (!thrust) contacts.add(at + hit);
            // The pre-increment makes the first cut's suffix cut_1.
            parts.add(new Part("cut_" + ++count, at, at + duration, hit, damage, thrust, false));
            at += duration;
        }

        void finish() {
            // recoveryFrom also marks the end of the last cut, which the move loop uses to find
            // that cut.
            int recoveryFrom = at;
            Pose current = last(), guard = HerobrineChoreography.guard();
            // A 56% blend that keeps the current right-foot forward value and takes the guard's
            // width and left-foot side, forward and toe.
            Pose middle = Pose.blend(current, guard, .56f).feet(guard.width, current.rf, guard.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = guard.lside;
            middle.rtoe = current.rtoe;
            middle.ltoe = guard.ltoe;
            key(at + 4, ground(middle), true);
            key(at + 8, guard, true);
            at += 8;
            parts.add(new Part("recover", recoveryFrom, at, -1, 0, false, false));

            // The whole phrase is baked at once, so neighbouring moves sample one continuous
            // score.
            PoseScore whole = bake(knots, contacts, at);
            List<Move> moves = new ArrayList<>();
            Pose previous = null;
            for (Part part : parts) {
                int ticks = part.to - part.from;
                // For example, crescent-rush's second cut becomes hb_flow_crescent_rush_cut_2.
                String id = "hb_flow_" + style.replace('-', '_') + "_" + part.suffix;
                // Each move runs two ticks past its part into the following one; the striker call
                // binds only to Move.attack, since it is chained on that branch of the
                // conditional.
                Move.Builder builder = part.hit < 0 ? Move.gesture(id, ticks + 2) : Move.attack(id, ticks + 2)
                        .striker(Striker.WEAPON, true);
                // Sixteen keys per tick, both ends included, so a 4-tick cut (6 ticks with
                // overlap) gets 97 keys.
                for (int sample = 0; sample <= (ticks + 2) * 16; sample++) {
                    float local = sample / 16f;
                    // Clamped at the phrase end, so the recover move's overlap holds the final
                    // guard pose.
                    Pose p = whole.at(Math.min(at, part.from + local));
                    // Each move after the first opens on the previous move's pose at its cancel
                    // point, so chaining at cancel starts without a jump.
                    if (sample == 0 && previous != null) p = previous;
                    builder.key(local, p, PoseScore.Ease.SMOOTH);
                }
                // Cancel opens at the part's own length, just before the two overlap ticks.
                builder.cancel(ticks).reach(1f).moveScale(0).chain(0, 0, 0);
                if (part.hit >= 0) {
                    boolean lastCut = part.to == recoveryFrom;
                    // Shield damage is damage times 2.25 rounded: 8 gives 18, and 14 gives 31.5,
                    // which rounds to 32; the defend window spans hit−1 to hit, so 1–2 for a hit
                    // at 2.
                    builder.hit(part.hit, part.hit).damage(part.damage)
                            .shieldDamage(Math.round(part.damage * 2.25f))
                            .knockback(lastCut ? .13f : .012f).hitstop(lastCut ? 2 : -1)
                            .defend(Math.max(0, part.hit - 1), part.hit);
                    if (part.thrust) builder.thrust();
                    else builder.edgeAligned();
                    if (lastCut) builder.heavy().impact(Move.Impact.HEAVY);
                } else if (part.receive) {
                    // For the 8-tick load this gives defend from 4 to 8 and perfect from 6 to 8.
                    builder.defend(4, ticks).perfect(6, ticks);
                }
                Move move = Moves.register(builder.build());
                moves.add(move);
                previous = move.sample(move.cancelFrom);
            }
            PHRASES.put(style, List.copyOf(moves));
            NAMES.put(style, name);
        }
    }

    /** Samples the knots into a dense score with stepping, body lead and blade fitting applied. */
    private static PoseScore bake(List<Knot> knots, List<Integer> contacts, int end) {
        PoseScore body = new PoseScore();
        // One StepPlan per segment, always built with stepping true; a contact knot already shares
        // the previous footing, so its segment finds no travel and does not step.
        StepPlan[] support = new StepPlan[knots.size() - 1];
        for (int i = 0; i < knots.size(); i++) {
            Knot knot = knots.get(i);
            body.key(knot.tick, knot.pose);
            if (i > 0) support[i - 1] = new StepPlan(knots.get(i - 1).pose, knot.pose, true);
        }
        // body is sealed after all knots are keyed and before it is sampled.
        body.seal();
        PoseScore whole = new PoseScore();
        int segment = 0;
        // Sixteen samples per tick from 0 to end inclusive, matching the sampling in finish.
        for (int sample = 0; sample <= end * 16; sample++) {
            float tick = sample / 16f;
            while (segment < support.length - 1 && tick > knots.get(segment + 1).tick) segment++;
            float from = knots.get(segment).tick, to = knots.get(segment + 1).tick;
            // lead peaks mid-segment: at u .5 the hips read .30 tick ahead and the chest .12 tick
            // ahead, each capped at the segment end so they never read into the next segment.
            float u = (tick - from) / (to - from), lead = (float) Math.sin(Math.PI * u);
            Pose base = body.at(tick);
            Pose hips = body.at(Math.min(to, tick + .30f * lead));
            Pose chest = body.at(Math.min(to, tick + .12f * lead));
            Pose pose = Pose.compose(hips, chest, base, base);
            // shape rewrites the footing, the stepping hip sway and the extra drop for this
            // sample, then regrounds.
            support[segment].shape(pose, u);
            Pose solved = pose;
            // quiet is 1 at tick 0, .5 at tick 1.5 and 0 from tick 3; with end 28 it rises from
            // tick 24 to reach 1 at 28.
            float quiet = tick < 3 ? 1 - smooth(tick / 3f) : tick > end - 4 ? smooth((tick - end + 4) / 4f) : 0;
            if (quiet > 0) {
                Pose hand = Pose.blend(solved, base, quiet);
                // Pulls only the last two composed parts toward the plain interpolated sample,
                // leaving the stepped first two untouched.
                solved = Pose.compose(solved, solved, hand, hand);
            }
            whole.key(tick, solved, PoseScore.Ease.LINEAR);
        }
        PoseScore fitted = whole;
        for (int pass = 0; pass < 3; pass++) {
            // Each pass aligns the edge over the tick before each slash contact, then fits the
            // grip across the whole score; the pair is repeated three times.
            for (int contact : contacts) fitted = BladeEdge.align(fitted, end, contact - 1, contact, true);
            fitted = BladeIK.physicalGripContinuous(fitted, end);
        }
        // A fixed reference, so the smoothing reads the fitted samples and not its own output.
        PoseScore armSource = fitted;
        return PoseScore.overlay(fitted, (tick, solved) -> {
            float[] channels = solved.pack();
            float[][] nearby = new float[5][];
            for (int j = 0; j < 5; j++)
                nearby[j] = armSource.at(clamp(tick + (j - 2) * .125f, 0, end)).pack();
            for (int channel : new int[] {3, 4, 5, 6, 7, 8, 26}) {
                channels[channel] = (nearby[0][channel] + 4 * nearby[1][channel]
                        + 6 * nearby[2][channel] + 4 * nearby[3][channel] + nearby[4][channel]) / 16f;
            }
            solved = Pose.unpack(channels);
            // The fitted result fades in over the first 3 ticks and out over the last 3; at tick 0
            // and at the end the unfitted whole is returned.
            float weight = tick < 3 ? smooth(tick / 3f)
                    : tick > end - 3 ? 1 - smooth((tick - end + 3) / 3f) : 1;
            return weight < 1 ? Pose.blend(whole.at(tick), solved, weight) : solved;
        });
    }

    /** Lowers the hips until both feet are within leg reach. */
    private static Pose ground(Pose p) {
        // Hip sockets sit 1.9 to either side, rotated by hip yaw; side −1 reads the right-foot
        // fields and +1 the left.
        double a = Math.toRadians(p.hipYaw), c = Math.cos(a), s = Math.sin(a);
        for (int side : new int[] {-1, 1}) {
            double dx = side * p.width + (side < 0 ? p.rside : p.lside) - side * 1.9 * c - p.x;
            double dz = (side < 0 ? p.rf : p.lf) + side * 1.9 * s - p.z;
            double lift = side < 0 ? p.rlift : p.llift;
            // The constant is 9.98 squared: with no horizontal offset and no lift, drop is at
            // least .02; past 9.98 of offset the root clamps to 0 and drop becomes 10 − lift; drop
            // is only ever raised.
            p.drop = Math.max(p.drop, (float) (10 - lift
                    - Math.sqrt(Math.max(0, 99.60040000000001 - dx * dx - dz * dz))));
        }
        return p;
    }

    /**
     * Reduces a transition to at most one stepping foot and supplies shape() with the per-sample
     * foot arc and hip sway.
     */
    private static final class StepPlan {
        final Pose start, end;
        final boolean right, moving;
        /**
         * rx and lx are absolute foot x positions, −width + rside and width + lside, before (0)
         * and after (1) the step.
         */
        final float rx0, lx0, rx1, lx1, distance;

        StepPlan(Pose start, Pose destination, boolean stepping) {
            this.start = start;
            end = destination.copy();
            rx0 = -start.width + start.rside;
            lx0 = start.width + start.lside;
            float wantedRX = -end.width + end.rside;
            float wantedLX = end.width + end.lside;
            float rTravel = (float) Math.hypot(wantedRX - rx0, end.rf - start.rf);
            float lTravel = (float) Math.hypot(wantedLX - lx0, end.lf - start.lf);
            // A tie goes to the left foot.
            right = rTravel > lTravel;
            distance = stepping ? Math.max(rTravel, lTravel) : 0;
            moving = distance > .035f;
            float wantedX = (wantedRX + wantedLX) * .5f;
            float wantedZ = (end.rf + end.lf) * .5f;
            // A foot that does not step keeps its start spot: rside is rewritten so its x stays
            // rx0 under the end width, and its forward value and toe are copied from the start.
            if (!moving || !right) {
                end.rside = rx0 + end.width;
                end.rf = start.rf;
                end.rtoe = start.rtoe;
            }
            if (!moving || right) {
                end.lside = lx0 - end.width;
                end.lf = start.lf;
                end.ltoe = start.ltoe;
            }
            rx1 = -end.width + end.rside;
            lx1 = end.width + end.lside;
            // Shifts the hips by how far the real foot midpoint lies from the wanted one: wanted 0
            // and real .3 move end.x by +.3, keeping the hips placed over the feet as authored.
            end.x += (rx1 + lx1) * .5f - wantedX;
            end.z += (end.rf + end.lf) * .5f - wantedZ;
            // Lifts are cleared here; shape adds them back per sample only while stepping.
            end.llift = end.rlift = 0;
            ground(end);
        }

        void shape(Pose p, float u) {
            // The foot waits until u .16 and lands by .70: u .43 gives .5.
            float travel = moving ? smooth((u - .16f) / .54f) : 0;
            p.rside = lerp(rx0, rx1, travel) + p.width;
            p.lside = lerp(lx0, lx1, travel) - p.width;
            p.rf = lerp(start.rf, end.rf, travel);
            p.lf = lerp(start.lf, end.lf, travel);
            p.rtoe = lerp(start.rtoe, end.rtoe, travel);
            p.ltoe = lerp(start.ltoe, end.ltoe, travel);
            p.llift = p.rlift = 0;
            if (moving) {
                // Peak lift grows with distance: a step of 2.1 peaks at .88, and steps of about
                // 2.67 or more cap at 1.05.
                float lift = Math.min(1.05f, .25f + distance * .30f) * (float) Math.sin(Math.PI * travel);
                if (right) p.rlift = lift;
                else p.llift = lift;
                // Hips run slightly ahead of u through the middle of the segment.
                float hips = smooth(u + .14f * (float) Math.sin(Math.PI * u));
                // load is 0 at u 0 and from .70 on, peaking at u .35.
                float load = (float) Math.sin(Math.PI * smooth(u / .70f));
                p.x = lerp(start.x, end.x, hips)
                        + ((right ? lx0 : rx0) - start.x) * .28f * load;
                p.z = lerp(start.z, end.z, hips)
                        + ((right ? start.lf : start.rf) - start.z) * .18f * load;
                // Extra crouch is capped at min(1.35, .5 + distance × .25) × load and never pushes
                // drop past 2.5: a 2.1 step adds up to 1.025.
                float slack = Math.max(0, Math.min(2.5f - p.drop,
                        Math.min(1.35f, .5f + distance * .25f) * load));
                p.drop += slack;
            }
            ground(p);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float a, float b, float u) {
        return a + (b - a) * u;
    }

    private static float smooth(float u) {
        u = clamp(u, 0, 1);
        // Smoothstep on the clamped input: .25 gives .15625 and .5 gives .5.
        return u * u * (3 - 2 * u);
    }
}
