/*
 * Builds a fixed set of multi-hit sword sequences. Each one is a chain of keyframed poses, baked
 * into one continuous PoseScore and then sliced into registered Move segments. Every public
 * accessor calls bootstrap first, which runs the eight sequence builders once. Each builder starts
 * a Phrase at the guard pose, adds a load segment and several cuts, and calls finish. finish
 * appends a recovery segment, bakes the whole timeline, samples it 16 times per tick into Move
 * builders, and stores the moves and display name under the style key. The pose helpers run their
 * results through ground so both feet stay within leg reach, and StepPlan plans foot travel
 * between consecutive keyframes.
 */
package dev.ascendant.herobrine.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

//섬광 계열 연속 베기 시퀀스.
//각 시퀀스를 하나의 PoseScore로 구운 뒤 구간별 Move로 나눠 등록한다.
public final class HerobrineFlashMoves {
    private HerobrineFlashMoves() {}

    /**
     * Insertion-ordered, so styles() lists keys in the order bootstrap's builders add them,
     * starting with quickdraw.
     */
    private static final Map<String, List<Move>> PHRASES = new LinkedHashMap<>();
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    /**
     * Angle limit handed to every BladeIK.Track built here.
     */
    private static final float WRIST_LIMIT = 45F;
    /**
     * True only while the builders run. A nested bootstrap call made during that time returns at
     * once instead of recursing, and sees only the styles stored so far.
     */
    private static boolean initializing;
    /**
     * Set only after all eight builders return. If one throws, finally still clears initializing,
     * so a later call runs the builders again.
     */
    private static boolean initialized;

    public static List<String> styles() {
        bootstrap();
        // Immutable snapshot of the keys.
        return List.copyOf(PHRASES.keySet());
    }

    public static List<Move> phrase(String style) {
        bootstrap();
        // An unknown style yields an empty immutable list rather than null.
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
        if (initialized || initializing) return;
        initializing = true;
        try {
            quickdraw();
            zigzag();
            crosscut();
            needle();
            wheelback();
            risingSpiral();
            fallingStar();
            flowingCounter();
            initialized = true;
        } finally {
            initializing = false;
        }
    }

    private static void quickdraw() {
        Phrase p = new Phrase("quickdraw", "섬광 · 연속 발도");
        // This chamber pose is written out by hand rather than built by pose(), and is grounded
        // directly.
        Pose hip = ground(new Pose()
                .body(-31F, 12F, 5F).base(.08F, 1.45F, -.1F, -16F).feet(3.25F, -1.7F, 2F)
                .right(-42.7833F, -26.4249F, 38.4220F, -69.7315F).rightWrist(-64.6584F, -4.6500F).rightFlex(47.0963F)
                .left(-8F, 14F, -27F, -52F).head(5F, -4F));
        p.load(hip, false);
        // Arguments are the contact pose, the end pose, damage and the thrust flag. wide sets the
        // stance width and scales hip yaw by 0.72 before grounding.
        p.cut(hit(21F, 11F, -5F, 8F), wide(pose(58F, 17F, -12F, 2.1F, 73F, 32F, -43F, -3.5F, 2F), 3.45F), 8F, false);
        p.cut(hit(-22F, 13F, 9F, 9F), wide(pose(-57F, 18F, 12F, 1.8F, -68F, 48F, -43F, -3.5F, -0.5F), 3.5F), 8F, false);
        p.cut(hit(24F, 8F, -9F, 2F), wide(pose(58F, 12F, -13F, 1.2F, 78F, 24F, -40F, -5.5F, -0.5F), 3.75F), 9F, false);
        p.cut(hit(-24F, 12F, 8F, 14F), wide(pose(-45F, 7F, 8F, 1.65F, -64F, 50F, -43F, -5.5F, 0.5F), 3.8F), 14F, false);
        p.finish();
    }

    private static void zigzag() {
        Phrase p = new Phrase("zigzag", "섬광 · 지그재그 연격");
        // side shifts both feet and the pelvis x by the offset. Alternating the sign across cuts
        // makes the body step from side to side.
        p.load(side(pose(33F, 14F, -9F, 1.7F, 64F, -28F, -48F, -1.5F, 1.8F), -.55F), false);
        p.cut(hit(-24F, 11F, 10F, -3F), side(pose(-54F, 9F, 12F, 1.35F, -70F, 27F, -38F, -3.1F, 1.8F), .7F), 7F, false);
        p.cut(hit(27F, 3F, -12F, -17F), side(pose(59F, -4F, -14F, .7F, 76F, -43F, -42F, -3.1F, -.8F), -.65F), 7F, false);
        p.cut(hit(-23F, 18F, 10F, 12F), side(pose(-59F, 18F, 12F, 1.6F, -72F, 48F, -47F, -4.6F, -.8F), .85F), 8F, false);
        p.cut(hit(24F, 8F, -11F, -7F), side(pose(55F, 5F, -12F, 1F, 74F, -27F, -31F, -4.6F, -3F), -.7F), 8F, false);
        p.cut(hit(-25F, 13F, 8F, 3F), side(pose(-58F, 13F, 10F, 1.15F, -76F, 36F, -40F, -5.4F, -3F), .5F), 13F, false);
        p.finish();
    }

    private static void crosscut() {
        Phrase p = new Phrase("crosscut", "섬광 · 교차 사방베기");
        p.load(pose(40F, -3F, -8F, .9F, 59F, -62F, -49F, -1.4F, 1.5F), false);
        p.cut(hit(-21F, 17F, 12F, 10F), pose(-57F, 22F, 15F, 1.8F, -68F, 53F, -39F, -3.4F, 1.5F), 9F, false);
        p.cut(hit(24F, -1F, -12F, -15F), pose(55F, -7F, -13F, 0.65F, 65F, -59F, -43F, -3.4F, -1.4F), 9F, false);
        p.cut(hit(-23F, 12F, 12F, 6F), pose(-57F, 15F, 14F, 1.3F, -71F, 45F, -36F, -4.7F, -1.4F), 10F, false);
        p.cut(hit(27F, 2F, -13F, -12F), pose(60F, -6F, -14F, 0.7F, 69F, -61F, -43F, -4.7F, -3.2F), 15F, false);
        p.finish();
    }
    
    private static void needle() {
        Phrase p = new Phrase("needle", "섬광 · 연속 찌르기");
        p.load(stab(-20F, 5F, 0F, -1.8F, 1.8F, 1.34F, false), false);
        // As thrusts, only the first cut gets 4 ticks with contact at tick 2. Later cuts take the
        // given interval with contact at tick 1. Thrust contacts are not added to contacts, so
        // bake does not edge-align them.
        p.cut(stab(8F, 11F, 1F, -1.8F, 1.8F, 1.34F, false), stab(-18F, 7F, 0F, -3.8F, 1.8F, 0.96F, false), 6F, true);
        p.cut(stab(10F, 15F, 1F, -3.8F, 1.8F, 0.93F, false), stab(-20F, 5F, 0F, -3.8F, 1.8F, 1.34F, false), 6F, true, 2);
        p.cut(stab(9F, 10F, 1F, -3.8F, 1.8F, 1.35F, false), stab(-17F, 8F, 0F, -3.8F, -0.8F, 0.94F, false), 7F, true, 3);
        p.cut(stab(11F, 16F, 1F, -3.8F, -0.8F, 0.91F, false), stab(-15F, 7F, 0F, -6.1F, -0.8F, 1.20F, true), 7F, true, 2);
        p.cut(stab(15F, 18F, 1F, -6.1F, -0.8F, 1.22F, true), stab(3F, 10F, 0.42F, -6.1F, -0.8F, 1.16F, true), 13F, true, 3);
        p.finish();
    }

    private static void wheelback() {
        Phrase p = new Phrase("wheelback", "섬광 · 돌진 돌아베기");
        p.load(pose(-43F, 22F, 7F, 2.3F, -65F, 34F, -61F, -2.1F, 1.6F), false);
        p.cut(hit(27F, 15F, -11F, 6F), pose(64F, 12F, -13F, 1.2F, 86F, 24F, -34F, -4.3F, 1.6F), 10F, false);
        p.cut(hit(-30F, 17F, 13F, 8F), pose(-57F, 22F, 15F, 1.8F, -68F, 53F, -39F, -4.3F, -2.1F), 10F, false);
        p.cut(hit(24F, -1F, -12F, -15F), pose(55F, -7F, -13F, 0.65F, 65F, -59F, -43F, -5.7F, -2.1F), 11F, false);
        p.cut(hit(-29F, 21F, 13F, 14F), pose(-65F, 24F, 12F, 1.8F, -80F, 56F, -43F, -5.7F, -4.1F), 16F, false);
        p.finish();
    }

    private static void risingSpiral() {
        Phrase p = new Phrase("rising-spiral", "섬광 · 회오리 상승");
        p.load(pose(-39F, 24F, 11F, 2.6F, -63F, 58F, -63F, -1.6F, 1.6F), false);
        p.cut(hit(19F, 22F, -10F, 23F), pose(58F, 17F, -12F, 2.1F, 73F, 32F, -43F, -3.1F, 1.6F), 6F, false);
        p.cut(hit(-20F, 15F, 11F, 12F), pose(-58F, 11F, 13F, 1.65F, -75F, 8F, -38F, -3.1F, -0.6F), 7F, false);
        p.cut(hit(21F, 6F, -11F, -3F), pose(58F, 1F, -13F, 1.10F, 75F, -19F, -38F, -4.4F, -0.6F), 7F, false);
        p.cut(hit(-23F, 12F, 11F, 9F), pose(-59F, 9F, 13F, 1.20F, -69F, 8F, -40F, -4.4F, -2.5F), 15F, false);
        p.finish();
    }

    private static void fallingStar() {
        Phrase p = new Phrase("falling-star", "섬광 · 대각 낙하");
        p.load(pose(24F, -13F, -9F, 0.55F, 28F, -79F, -51F, -1.5F, 1.3F), false);
        p.cut(hit(-25F, 23F, 14F, 17F), pose(-61F, 29F, 17F, 2.2F, -65F, 62F, -43F, -3.9F, 1.3F), 10F, false);
        p.cut(hit(24F, -4F, -13F, -17F), pose(48F, -15F, -14F, .55F, 37F, -77F, -48F, -3.9F, -1.4F), 10F, false);
        p.cut(hit(-27F, 26F, 15F, 19F), pose(-61F, 31F, 17F, 2.5F, -69F, 65F, -42F, -5F, -1.4F), 18F, false);
        p.finish();
    }

    private static void flowingCounter() {
        Phrase p = new Phrase("flowing-counter", "섬광 · 흘려 되베기");
        // receive true gives the load part a defend window from tick 4 and a perfect window from
        // tick 6, both up to its tick count.
        p.load(pose(-28F, 14F, 6F, 1.25F, -58F, 26F, -55F, -1.40F, 1.7F)
                .left(-26F, 18F, -16F, -58F), true);
        p.cut(hit(16F, 7F, -7F, -6F), pose(49F, 8F, -9F, 0.95F, 68F, 19F, -42F, -2.8F, 1.7F), 8F, false);
        p.cut(hit(-22F, 17F, 10F, 10F), pose(-57F, 22F, 15F, 1.8F, -68F, 53F, -39F, -2.8F, -0.7F), 9F, false);
        p.cut(hit(24F, -1F, -12F, -15F), pose(55F, -7F, -13F, 0.65F, 65F, -59F, -43F, -4.1F, -0.7F), 14F, false);
        p.finish();
    }

    /**
     * Contact pose with fixed drop 0.7, blade yaw -8 and elbow -9, which pose() caps to -38. The
     * left arm is then overridden. cut later replaces these foot values with the previous pose's
     * stance.
     */
    private static Pose hit(
        float yaw, float pitch, float roll, float bladePitch
    ) {
        return pose(yaw, pitch, roll, .7F, -8F, bladePitch, -9F, -.8F, .9F).left(-13F, 13F, -29F, -43F);
    }

    /**
     * Derives pelvis offset, left arm and head from the body angles. For example, yaw 40 gives a
     * pelvis x of -0.36, hip yaw 20, head yaw -10 and toe turn 10. It then aims the blade along
     * the given yaw and pitch, reads the resulting blade root and direction from the rig, and
     * solves the grip with BladeIK against skeleton entry 4.
     */
    private static Pose pose(
        float yaw, float pitch, float roll, float drop, float bladeYaw, float bladePitch, float elbow, float rf, float lf
    ) {
        Pose p = new Pose().body(yaw, pitch, roll).feet(2.7F, rf, lf)
                .base(-yaw * .009F, drop, (rf + lf) * .5F - .12F, yaw * .5F)
                .left(-13F - pitch * .25F, -yaw * .19F, -24F + roll * .2F, -42F)
                .head(-yaw * .25F, -pitch * .3F);
        // Toes turn by a quarter of body yaw, capped at ±18. Yaw 80 gives 20, which becomes 18.
        p.rtoe = p.ltoe = clamp(yaw * .25F, -18F, 18F);
        // Math.min keeps the elbow at -38 or lower, so hit's -9 becomes -38.
        Pose aimed = ground(Arc.aim(p, Arc.dir(bladeYaw, bladePitch), Math.min(-38F, elbow), 90F));
        Rig.Segment blade = Rig.striker(aimed, Rig.HEROBRINE, Striker.WEAPON, true, 0F, 1F);
        return BladeIK.target(new BladeIK.Track(aimed, WRIST_LIMIT), aimed, blade.root(),
                new Vector3f(blade.tip()).sub(blade.root()).normalize(),
                Rig.skeleton(aimed, Rig.HEROBRINE, 0F, 1F)[4]);
    }

    /**
     * Mutates and returns the same pose object.
     */
    private static Pose wide(Pose body, float width) {
        body.width = width;
        body.hipYaw *= .72F;
        return ground(body);
    }

    //찌르기 사용자세
    private static Pose stab(
        float yaw, float pitch, float extension, float rf, float lf, float height, boolean deep
    ) {
        // Deep thrusts use a wider stance, a lower base drop and a larger backward shift of the
        // pelvis per unit of extension.
        float width = deep ? 3.7F : 3.3F;
        Pose body = ground(new Pose()
            .body(yaw, pitch, -2F).base(-yaw * .006F, (deep ? 1.35F : .7F) + extension * .3F,
                (rf + lf) * .5F - (deep ? extension * .75F : extension * .3F), yaw * .32F)
            .feet(width, rf, lf)
            .right(-68F, -9F, 4F, lerp(-86F, -28F, extension)).rightFlex(25F)
            .left(-10F + extension * 12F, 16F, -29F, -62F)
            .head(-yaw * .32F, -pitch * .3F));
        body.rtoe = 4F;
        body.ltoe = -10F;
        // Blade root slides forward with extension. Extension 0 gives (-0.22, height, 0.16).
        // Extension 1 gives (-0.07, height, 0.68), or z 0.81 when deep.
        Vector3f root = new Vector3f(lerp(-.22F, -.07F, extension), height,
            lerp(.16F, deep ? .81F : .68F, extension));
        // Thrusts whose root height is below 1.05 point slightly downward; higher ones point
        // slightly upward.
        float drop = height < 1.05F ? -.10F : .015F;
        Vector3f direction = new Vector3f(-.025F, drop, 1F).normalize();
        return BladeIK.target(new BladeIK.Track(body, WRIST_LIMIT), body, root, direction,
                Rig.skeleton(body, Rig.HEROBRINE, 0F, 1F)[4]);
    }

    /**
     * Mutates and returns the same pose object.
     */
    private static Pose side(Pose pose, float offset) {
        pose.rside += offset;
        pose.lside += offset;
        pose.x += offset;
        return ground(pose);
    }

    /**
     * Keyframe time, measured in ticks.
     */
    private record Knot(float tick, Pose pose) {}
    /**
     * from and to are phrase-timeline ticks. hit is relative to from, and -1 marks a part that is
     * not an attack.
     */
    private record Part(String suffix, int from, int to, int hit, float damage, boolean thrust, boolean receive) {}

    //파트시퀀스 정의
    private static final class Phrase {
        final String style;
        final String name;
        final List<Knot> knots = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();
        /**
         * Timeline ticks of non-thrust contacts; bake edge-aligns the blade at each of them.
         */
        final List<Integer> contacts = new ArrayList<>();
        /**
         * End tick of the timeline built so far; each segment appends from here.
         */
        int at;
        /**
         * Cuts added so far. It numbers suffixes and makes the first cut use slash timing.
         */
        int count;
        Phrase(String style, String name) {
            this.style = style;
            this.name = name;
            // Every phrase begins at tick 0 in the guard pose.
            knots.add(new Knot(0F, HerobrineChoreography.guard()));//기본자세
        }
        Pose last() { return knots.getLast().pose; }
        /**
         * Each knot passes through StepPlan from the previous knot. The stored pose may keep one
         * or both feet where they were, so requested foot positions are not always kept.
         */
        void key(float tick, Pose wanted, boolean step) {
            StepPlan support = new StepPlan(last(), wanted, step);
            knots.add(new Knot(tick, support.end));
        }
        void load(Pose chamber, boolean receive) {
            Pose start = last();
            // The tick-4 midpoint is a 48% blend that keeps the start's right-foot z. rside is
            // recomputed so the right foot's absolute x, -width + rside, stays where it started.
            Pose middle = Pose.blend(start, chamber, .48F).feet(chamber.width, start.rf, chamber.lf);
            middle.rside = -start.width + start.rside + middle.width;
            middle.rtoe = start.rtoe;
            key(4F, middle, true);
            key(8F, chamber, true);
            // The load part spans ticks 0 to 8 and has no hit.
            parts.add(new Part("load", 0, 8, -1, 0F, false, receive));
            at = 8;
        }
        void cut(Pose contact, Pose end, float damage, boolean thrust) {
            cut(contact, end, damage, thrust, 3);
        }
        void cut(Pose contact, Pose end, float damage, boolean thrust, int interval) {
            // Slashes always take 4 ticks with contact at +2. A later thrust with interval 2 takes
            // 2 ticks with contact at +1.
            int duration = count == 0 || !thrust ? 4 : interval;
            int hit = count == 0 || !thrust ? 2 : 1;
            Pose start = last();
            // The contact frame must not move the feet, so it takes the start's stance. z shifts
            // by half the change in the feet's z sum to keep the hips in the same place relative
            // to the feet. x moves only 55% of the way toward the authored value.
            float authoredFeetZ = contact.rf + contact.lf;
            contact.width = start.width;
            contact.rf = start.rf;
            contact.lf = start.lf;
            contact.rside = start.rside;
            contact.lside = start.lside;
            contact.rtoe = start.rtoe;
            contact.ltoe = start.ltoe;
            contact.z += (start.rf + start.lf - authoredFeetZ) * .5F;
            contact.x = start.x + (contact.x - start.x) * .55F;
            // With step false, StepPlan's distance is 0 and both feet stay planted at contact.
            key(at + hit, ground(contact), false);//타격이 시작되는 지점
            key(at + duration, end, true);
            if (!thrust) contacts.add(at + hit);
            // The pre-increment names the cuts cut_1, cut_2, and so on.
            parts.add(new Part("cut_" + ++count, at, at + duration, hit,
                    damage, thrust, false));
            at += duration;
        }
        void finish() {
            int recoveryFrom = at;
            Pose current = last();
            Pose guard = HerobrineChoreography.guard();
            Pose middle = Pose.blend(current, guard, .56F)
                    .feet(guard.width, current.rf, guard.lf);
            middle.rside = -current.width + current.rside + middle.width;
            middle.lside = guard.lside;
            middle.rtoe = current.rtoe;
            middle.ltoe = guard.ltoe;
            // Recovery mirrors load: a 56% blend toward guard at +4, then guard itself at +8.
            key(at + 4F, ground(middle), true);
            key(at + 8F, guard, true);
            at += 8;
            parts.add(new Part("recover", recoveryFrom, at, -1, 0F, false, false));
            List<Move> moves = new ArrayList<>();
            Pose previous = null;
            // The whole timeline is baked once, and every part samples from this one score.
            PoseScore whole = bake(knots, contacts, at);
            for (Part part : parts) {
                int ticks = part.to - part.from;
                // For example, rising-spiral's second cut becomes hb_flash_rising_spiral_cut_2.
                String id = "hb_flash_" + style.replace('-', '_') + "_" + part.suffix;
                // Each move runs two ticks past its part. Sampling clamps to the timeline end, so
                // recovery's extra ticks hold the final guard pose.
                Move.Builder builder = part.hit < 0
                        ? Move.gesture(id, ticks + 2)
                        : Move.attack(id, ticks + 2).striker(Striker.WEAPON, true);
                // 16 samples per tick: a 4-tick part gives 97 keys, covering local ticks 0 to 6.
                for (int sample = 0; sample <= (ticks + 2) * 16; sample++) {
                    float local = sample / 16F;
                    Pose p = whole.at(Math.min(at, part.from + local));
                    // The first key is swapped for the previous move's pose at its cancelFrom
                    // tick, so chaining at that point does not jump.
                    if (sample == 0 && previous != null) p = previous;
                    builder.key(local, p, PoseScore.Ease.LINEAR);
                }
                builder.cancel(ticks).reach(1F).moveScale(0F).chain(0F, 0F, 0F);
                if (part.hit >= 0) {
                    // The last cut is the one that ends exactly where recovery starts; it gets
                    // stronger knockback, hitstop and heavy impact.
                    boolean lastCut = part.to == recoveryFrom;
                    // The hit window is a single tick. Shield damage is 2.25 times damage,
                    // rounded: 14 gives 31.5, which rounds to 32.
                    builder.hit(part.hit, part.hit).damage(part.damage)
                            .shieldDamage(Math.round(part.damage * 2.25F))
                            .knockback(lastCut ? .13F : .012F)
                            .hitstop(lastCut ? 2 : -1)
                            .defend(Math.max(0, part.hit - 1), part.hit);
                    if (part.thrust) builder.thrust();
                    else builder.edgeAligned();
                    if (lastCut) builder.heavy().impact(Move.Impact.HEAVY);
                } else if (part.receive) {
                    builder.defend(4, ticks).perfect(6, ticks);
                }
                Move move = Moves.register(builder.build());
                moves.add(move);
                // Kept to seed the first key of the next part.
                previous = move.sample(move.cancelFrom);
            }
            // Stored as an immutable list.
            PHRASES.put(style, List.copyOf(moves));
            NAMES.put(style, name);
        }
    }

    //키프레임에 발 이동과 칼날 정렬을 반영해 전체 시퀀스를 하나의 PoseScore로 굽는다.
    private static PoseScore bake(List<Knot> knots, List<Integer> contacts, int end) {
        PoseScore body = new PoseScore();
        // One plan per gap between knots, rebuilt with stepping true regardless of how key built
        // them.
        StepPlan[] support = new StepPlan[knots.size() - 1];
        for (int i = 0; i < knots.size(); i++) {
            Knot knot = knots.get(i);
            body.key(knot.tick, knot.pose);
            if (i > 0) support[i - 1] = new StepPlan(knots.get(i - 1).pose, knot.pose, true);
        }
        // Sealed before any sampling.
        body.seal();
        PoseScore whole = new PoseScore();
        int segment = 0;
        for (int sample = 0; sample <= end * 16; sample++) {
            float tick = sample / 16F;
            while (segment < support.length - 1 && tick > knots.get(segment + 1).tick) segment++;
            float from = knots.get(segment).tick;
            float to = knots.get(segment + 1).tick;
            // u runs from 0 to 1 across the gap. With knots at 8 and 10, tick 9 gives u = 0.5.
            float u = (tick - from) / (to - from);
            // lead is 0 at knots and 1 mid-gap. The hips sample up to 0.3 tick ahead and the chest
            // 0.12, both capped at the gap's end, so the hips lead the chest, which leads the
            // limbs.
            float lead = (float) Math.sin(Math.PI * u);
            Pose base = body.at(tick);
            Pose hips = body.at(Math.min(to, tick + .30F * lead));
            Pose chest = body.at(Math.min(to, tick + .12F * lead));
            Pose pose = Pose.compose(hips, chest, base, base);
            // Overwrites foot placement, and during steps also pelvis position and crouch.
            support[segment].shape(pose, u);
            Pose solved = pose;
            // quiet falls from 1 at tick 0 to 0 at tick 3 and rises again over the last 4 ticks.
            // For example, tick 1.5 gives 1 - smooth(0.5) = 0.5 toward the unshaped base pose.
            float quiet = tick < 3F ? 1F - smooth(tick / 3F)
                    : tick > end - 4 ? smooth((tick - end + 4F) / 4F) : 0F;
            if (quiet > 0F) {
                Pose hand = Pose.blend(solved, base, quiet);
                solved = Pose.compose(solved, solved, hand, hand);
            }
            whole.key(tick, solved, PoseScore.Ease.LINEAR);
        }
        PoseScore fitted = whole;
        // Three rounds, each aligning the edge over the tick before each contact and then
        // refitting the grip across the whole score.
        for (int pass = 0; pass < 3; pass++) {
            for (int contact : contacts) {
                fitted = BladeEdge.align(fitted, end, contact - 1, contact, true);
            }
            fitted = BladeIK.physicalGripContinuous(fitted, end);
        }
        // The fitted result applies fully only between tick 3 and end - 3. Near the ends it is
        // blended back toward the unfitted score.
        return PoseScore.overlay(fitted, (tick, pose) -> {
            float weight = tick < 3F ? smooth(tick / 3F)
                    : tick > end - 3 ? 1F - smooth((tick - end + 3F) / 3F) : 1F;
            return weight >= 1F ? pose : Pose.blend(whole.at(tick), pose, weight);
        });
    }

    //두 발이 다리 길이 안에서 바닥에 닿도록 drop을 보정한다.
    private static Pose ground(Pose p) {
        // The hip points sit 1.9 units to each side of the pelvis, rotated by hip yaw.
        double angle = Math.toRadians(p.hipYaw);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // -1 is the right foot and 1 the left.
        for (int side : new int[] { -1, 1 }) {
            double dx = side * p.width + (side < 0 ? p.rside : p.lside) - side * 1.9D * c - p.x;
            double dz = (side < 0 ? p.rf : p.lf) + side * 1.9D * s - p.z;
            double lift = side < 0 ? p.rlift : p.llift;
            // drop only ever increases here, until each foot's horizontal offset fits within the
            // leg reach, less any lift. A foot beyond reach makes the root 0, forcing drop to at
            // least 10 - lift.
            p.drop = Math.max(p.drop, (float) (10D - lift - Math.sqrt(Math.max(0D,
                    99.60040000000001D - dx * dx - dz * dz))));
        }
        return p;
    }

    //이동 구간 내내 두 발이 미끄덩거리지 않게 하는 발 이동 plan.
    private static final class StepPlan {
        final Pose start;
        final Pose end;
        final boolean right;
        final boolean moving;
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
            // The foot with the longer travel is the one that steps; a tie goes to the left foot.
            right = rTravel > lTravel;
            distance = stepping ? Math.max(rTravel, lTravel) : 0F;
            // Travel of 0.035 or less counts as none, and stepping false forces distance 0, so
            // both feet stay planted.
            moving = distance > .035F;
            float wantedX = (wantedRX + wantedLX) * .5F;
            float wantedZ = (end.rf + end.lf) * .5F;
            // A planted foot is pinned to its start. rside is recomputed against the new width so
            // the absolute x stays the same.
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
            // The pelvis shifts by however far the feet's midpoint moved from the requested one,
            // keeping the hips over the feet.
            end.x += (rx1 + lx1) * .5F - wantedX;
            end.z += (end.rf + end.lf) * .5F - wantedZ;
            end.llift = end.rlift = 0F;
            ground(end);
        }

        //구간 진행도 u에 따라 발 위치·들림과 골반 위치를 보간한다.
        void shape(Pose p, float u) {
            // Feet move only while u is between 0.16 and 0.70. For example, u = 0.43 gives
            // smooth(0.5) = 0.5.
            float travel = moving ? smooth((u - .16F) / .54F) : 0F;
            p.rside = lerp(rx0, rx1, travel) + p.width;
            p.lside = lerp(lx0, lx1, travel) - p.width;
            p.rf = lerp(start.rf, end.rf, travel);
            p.lf = lerp(start.lf, end.lf, travel);
            p.rtoe = lerp(start.rtoe, end.rtoe, travel);
            p.ltoe = lerp(start.ltoe, end.ltoe, travel);
            p.llift = p.rlift = 0F;
            if (moving) {
                // The lift arc peaks at min(1.05, 0.25 + 0.3 × distance); distance 2 gives 0.85.
                float lift = Math.min(1.05F, .25F + distance * .30F) * (float) Math.sin(Math.PI * travel);
                if (right) p.rlift = lift;
                else p.llift = lift;
                // Pelvis progress is eased and pushed ahead in the middle of the gap.
                float hips = smooth(u + .14F * (float) Math.sin(Math.PI * u));
                float load = (float) Math.sin(Math.PI * smooth(u / .7F));
                // load peaks at u = 0.35. It pulls the pelvis 28% in x and 18% in z toward the
                // planted foot.
                p.x = lerp(start.x, end.x, hips) + ((right ? lx0 : rx0) - start.x) * .28F * load;
                p.z = lerp(start.z, end.z, hips) + ((right ? start.lf : start.rf) - start.z) * .18F * load;
                // Extra crouch of up to min(1.35, 0.5 + 0.25 × distance) times load, limited so
                // drop does not pass 2.5. When drop is already above 2.5, the max with 0 adds
                // nothing.
                p.drop += Math.max(0F, Math.min(2.5F - p.drop, Math.min(1.35F, .50F + distance * .25F) * load));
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

    /**
     * Clamped smoothstep: 0.25 gives 0.15625.
     */
    private static float smooth(float u) {
        u = clamp(u, 0F, 1F);
        return u * u * (3F - 2F * u);
    }
}
