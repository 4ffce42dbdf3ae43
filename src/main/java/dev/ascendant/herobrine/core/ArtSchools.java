/*
 * Defines three sword kata as data: each builder method creates named Poses, Kata.Blade placements
 * and Kata.Cut arcs, then chains them onto a Kata in phase order and calls build() to get the
 * List<Move>. Each school has a stance method and a stance-blade method. Both are passed to the
 * Kata constructor as the starting state and again to recover() as the final target, so the kata's
 * start and recovery target hold equal values. The class holds no state, and every call builds
 * fresh objects.
 */
package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * The sword schools' kata. Each is a compact list of poses and phases run by the generic {@link Kata} player.
 */
final class ArtSchools {

    /**
     * Static holder only; it is never instantiated.
     */
    private ArtSchools() {
    }

    // German longsword, starting from the Pflug guard.
    static Pose pflug() {
        // Builds a new Pose on each call, so the starting pose and the recover() target are
        // separate objects with the same values.
        return new Pose().body(8, 3, 0).base(0.06f, 0.9f, 0.2f, 6).feet(2, -3.4f, 3.4f).head(-6, -2).left(-35, 8, -8, -45);
    }

    static Kata.Blade pflugBlade() {
        // Always used together with pflug(), both in the Kata constructor and in recover().
        return Kata.blade(new Vector3f(-0.22f, 0.98f, 0.4f), new Vector3f(0.1f, 0.45f, 1.0f), new Vector3f(-0.4f, 0.92f, 0.18f));
    }

    /**
     * Phases run in call order. First comes enter, then a Zornhau load, coil, strike and follow,
     * then a hold. A Zwerchhau load, strike and follow comes next; unlike the Zornhau, it has no
     * coil. The kata then moves to the ochs blade, makes a lunging stab and holds, and finally
     * recovers to Pflug before tell(5) and build().
     */
    static List<Move> longswordThree() {
        // Zornhau — the cut from high: rises to Vom Tag and descends.
        Kata.Cut zorn = Kata.Cut.of(40, -0.10f, 1.38f, 1.14f, 122, -64);
        Kata.Cut zwerch = Kata.Cut.of(88, -0.02f, 1.52f, 1.12f, 112, -66); // flat across the body

        // vomTag feeds load() and vomTagFull feeds coil() for the same cut; the Full variant
        // pushes most values further, e.g. body 26 to 30 and base pitch 14 to 17.
        Pose vomTag = new Pose().body(26, -6, 0).base(-0.08f, 0.7f, 0.6f, 14).feet(2.2f, -3.8f, 3.8f).head(-18, -3);
        Pose vomTagFull = new Pose().body(30, -7, 0).base(-0.10f, 0.8f, 0.8f, 17).feet(2.2f, -3.8f, 3.8f).head(-20, -3);
        // wrath is the strike target and wrathLow the follow target of the zorn cut, carrying the
        // motion further (body -18 to -28, head 14 to 18).
        Pose wrath = new Pose().body(-18, 13, -2).base(0.10f, 1.8f, -2.4f, -12).feet(2.4f, -4.6f, 4.6f).head(14, -11);
        Pose wrathLow = new Pose().body(-28, 16, -3).base(0.12f, 2.1f, -2.6f, -16).feet(2.4f, -4.6f, 4.6f).head(18, -13);

        Pose hilt = new Pose().body(30, 3, 1).base(-0.06f, 1.3f, -1.8f, 14).feet(2.2f, -4.2f, 4.2f).head(-20, -3);
        Pose crossLoaded = new Pose().body(34, 2, 0).base(-0.06f, 1.2f, -1.6f, 18).feet(2.2f, -4.2f, 4.2f).head(-24, -2);
        Pose crossHit = new Pose().body(-14, 8, 0).base(0.06f, 1.6f, -2.2f, -10).feet(2.4f, -4.6f, 4.6f).head(12, -7);
        Pose crossOut = new Pose().body(-22, 10, 0).base(0.08f, 1.8f, -2.3f, -14).feet(2.4f, -4.6f, 4.6f).head(16, -8);

        Pose sunk = new Pose().body(8, 6, 0).base(0.04f, 1.7f, -1.2f, 6).feet(2.2f, -4.2f, 4.2f).head(-6, -5);
        Pose lunge = new Pose().body(-4, 14, 0).base(0.00f, 2.3f, -3.0f, -4).feet(2.6f, -5.4f, 5.0f).head(2, -10);

        // ochs is the blade target of the to() step with sunk; driven is the blade target of the
        // stab with lunge.
        Kata.Blade ochs = Kata.blade(new Vector3f(-0.04f, 1.4f, 0.46f), new Vector3f(0.02f, -0.2f, 1.0f), new Vector3f(-0.34f, 1.3f, 0.2f));
        Kata.Blade driven = Kata.blade(new Vector3f(-0.04f, 1.26f, 0.84f), new Vector3f(0.02f, 0.06f, 1.0f), new Vector3f(-0.30f, 1.20f, 0.50f));

        // This kata has the id art_hema_longsword and a two-hand grip. strike and stab take an
        // optional callback that receives a builder b; here forward() gets three value pairs, and
        // the stab's callback calls thrust() first.
        return new Kata("art_hema_longsword", Kata.Grip.TWO_HAND, pflug(), pflugBlade())
                .enter(3.0f)
                .load(zorn, vomTag, 5.0f, PoseScore.Ease.OUT)
                .coil(zorn, vomTagFull, 6.0f, 2.0f)
                .strike(zorn, wrath, 2.5f, 10.0f, b -> b.forward(10.0f, 0.07f, 11.0f, 0.08f, 12.0f, 0.05f))
                .follow(zorn, wrathLow, 2.0f)
                .hold(1.5f)
                .load(zwerch, crossLoaded, 3.0f, PoseScore.Ease.IN_OUT)
                .strike(zwerch, crossHit, 2.5f, 9.0f)
                .follow(zwerch, crossOut, 2.0f)
                .to(sunk, ochs, 3.0f, PoseScore.Ease.IN_OUT)
                .stab(lunge, driven, 2.5f, 11.0f, b -> b.thrust().forward(1.0f, 0.10f, 2.0f, 0.10f, 3.0f, 0.06f))
                .hold(4.0f)
                .recover(pflug(), pflugBlade(), 8.0f)
                .tell(5)
                .build();
    }

    // Korean Bonguk geom — one-handed: a high cut, a circling cut, then a thrust to the throat.
    static Pose daejeok() {
        return new Pose().body(-6, 3, 0).base(0.04f, 0.8f, 0.1f, -6).feet(1.9f, -2.8f, 2.8f).head(5, -2).left(-95, -6, -4, -10);
    }

    static Kata.Blade daejeokBlade() {
        return Kata.blade(new Vector3f(-0.20f, 1.26f, 0.42f), new Vector3f(0.18f, 0.08f, 1.0f), new Vector3f(-0.40f, 1.12f, 0.12f));
    }

    /**
     * Follows the longsword pattern but is one-handed, and every Pose here also sets left() with
     * four values. Between the two cuts, to(wrapped, daejeokBlade()) brings the blade back to the
     * stance blade while the body moves to wrapped.
     */
    static List<Move> bongukGeom() {
        // A cut from high, then a circling cut.
        Kata.Cut pyo = Kata.Cut.of(35, -0.16f, 1.40f, 1.10f, 128, -70);
        // Compared with pyo, the first value flips from 35 to -30 and the second from -0.16 to
        // 0.12.
        Kata.Cut circle = Kata.Cut.of(-30, 0.12f, 1.46f, 1.10f, 120, -66);

        Pose lifted = new Pose().body(20, -4, 0).base(-0.06f, 0.6f, 0.5f, 12).feet(2.0f, -3.0f, 3.0f).head(-12, -4).left(-60, 18, -8, -40);
        Pose lifted2 = new Pose().body(24, -5, 0).base(-0.08f, 0.7f, 0.7f, 15).feet(2.0f, -3.0f, 3.0f).head(-15, -4).left(-50, 24, -10, -34);
        Pose cut = new Pose().body(-22, 10, 0).base(0.10f, 1.7f, -2.2f, -15).feet(2.4f, -4.4f, 4.2f).head(16, -9).left(30, -34, -22, -14);
        Pose cutLow = new Pose().body(-30, 13, -2).base(0.12f, 1.9f, -2.4f, -18).feet(2.4f, -4.4f, 4.2f).head(20, -11).left(36, -38, -24, -12);
        Pose wrapped = new Pose().body(-18, 4, 0).base(0.04f, 1.3f, -1.4f, -12).feet(2.2f, -3.8f, 3.8f).head(12, -3).left(20, -20, -14, -30);

        Pose circled = new Pose().body(14, 6, 1).base(-0.06f, 1.5f, -1.8f, 10).feet(2.3f, -4.0f, 4.0f).head(-10, -5).left(-30, 20, -8, -40);
        Pose circledOut = new Pose().body(18, 8, 1).base(-0.08f, 1.7f, -2.0f, 12).feet(2.3f, -4.0f, 4.0f).head(-12, -6).left(-24, 24, -8, -36);
        Pose cocked = new Pose().body(-10, 6, 0).base(0.02f, 1.2f, -1.0f, -6).feet(2.2f, -3.8f, 3.8f).head(8, -4).left(-80, 10, -4, -20);
        Pose reach = new Pose().body(-16, 12, 0).base(0.06f, 2.0f, -3.0f, -10).feet(2.6f, -5.0f, 5.0f).head(10, -8).left(-110, -20, -6, -4);

        Kata.Blade chambered = Kata.blade(new Vector3f(-0.20f, 1.30f, 0.34f), new Vector3f(0.16f, 0.02f, 1.0f), new Vector3f(-0.40f, 1.18f, 0.06f));
        Kata.Blade throat = Kata.blade(new Vector3f(-0.12f, 1.40f, 0.96f), new Vector3f(0.08f, 0.04f, 1.0f), new Vector3f(-0.34f, 1.26f, 0.56f));

        // The circle cut's strike and follow both target circledOut, so the follow phase aims at
        // the same pose the strike reached.
        return new Kata("art_korean_bonguk", Kata.Grip.ONE_HAND, daejeok(), daejeokBlade())
                .enter(3.0f)
                .load(pyo, lifted, 5.0f, PoseScore.Ease.OUT)
                .coil(pyo, lifted2, 8.0f, 2.0f)
                .strike(pyo, cut, 2.5f, 9.0f, b -> b.forward(9.0f, 0.10f, 10.0f, 0.12f, 11.0f, 0.07f))
                .follow(pyo, cutLow, 2.0f)
                .to(wrapped, daejeokBlade(), 2.5f, PoseScore.Ease.IN_OUT)
                .load(circle, circled, 3.0f, PoseScore.Ease.OUT)
                .strike(circle, circledOut, 2.5f, 8.0f)
                .follow(circle, circledOut, 1.5f)
                .to(cocked, chambered, 3.0f, PoseScore.Ease.IN_OUT)
                .stab(reach, throat, 2.5f, 12.0f, b -> b.thrust().forward(1.0f, 0.12f, 2.0f, 0.12f, 3.0f, 0.08f))
                .hold(4.0f)
                .recover(daejeok(), daejeokBlade(), 8.0f)
                .tell(5)
                .build();
    }

    // Jian — flowing one-hand: a long sweep, then quick point strikes.
    static Pose jianStand() {
        return new Pose().body(-10, 2, 0).base(0.04f, 0.7f, 0.1f, -8).feet(1.7f, -2.2f, 2.2f).head(8, -2).left(-120, 6, -4, -90);
    }

    static Kata.Blade jianStandBlade() {
        return Kata.blade(new Vector3f(-0.26f, 1.00f, 0.32f), new Vector3f(0.06f, 0.10f, 1.0f), new Vector3f(-0.42f, 1.02f, 0.06f));
    }

    /**
     * Runs the liao sweep, a stab and then a dian coda. The coda first reaches poised through
     * to(), then loads dian with that same poised pose. Its strike and follow both target tapped.
     */
    static List<Move> jianFlow() {
        // Liao — a long rising sweep. Dian — a quick point strike (the coda).
        Kata.Cut liao = Kata.Cut.of(125, -0.10f, 1.20f, 1.10f, 80, -78);
        Kata.Cut dian = Kata.Cut.of(10, -0.08f, 1.34f, 1.08f, 86, -30);

        Pose low = new Pose().body(18, 6, 0).base(-0.04f, 1.2f, -0.4f, 10).feet(1.9f, -2.6f, 2.6f).head(-12, -3).left(-100, 20, -6, -70);
        Pose lowOut = new Pose().body(24, 5, 0).base(-0.06f, 1.3f, -0.6f, 14).feet(1.9f, -2.6f, 2.6f).head(-16, -3).left(-90, 26, -6, -64);
        Pose rise = new Pose().body(-18, 4, 1).base(0.06f, 1.2f, -1.2f, -12).feet(2.1f, -3.6f, 3.6f).head(14, -3).left(-70, 30, -8, -58);
        Pose riseOut = new Pose().body(-24, 3, 1).base(0.08f, 1.1f, -1.4f, -16).feet(2.1f, -3.6f, 3.6f).head(18, -3).left(-60, 34, -8, -54);
        Pose cocked = new Pose().body(-4, 5, 0).base(0.02f, 1.3f, -0.8f, -4).feet(2.1f, -3.4f, 3.4f).head(4, -4).left(-110, 8, -4, -80);
        Pose driven = new Pose().body(-12, 10, 0).base(0.04f, 1.9f, -2.4f, -8).feet(2.4f, -4.6f, 4.4f).head(8, -7).left(-130, -4, -4, -50);
        Pose poised = new Pose().body(-6, 6, 0).base(0.02f, 1.4f, -1.6f, -4).feet(2.2f, -4.0f, 4.0f).head(4, -5).left(-120, 4, -4, -70);
        Pose tapped = new Pose().body(-8, 12, 0).base(0.02f, 1.8f, -1.8f, -6).feet(2.2f, -4.0f, 4.0f).head(6, -9).left(-110, 4, -4, -60);

        Kata.Blade point = Kata.blade(new Vector3f(-0.20f, 1.34f, 0.38f), new Vector3f(0.06f, 0.02f, 1.0f), new Vector3f(-0.40f, 1.24f, 0.08f));
        Kata.Blade thrust = Kata.blade(new Vector3f(-0.12f, 1.42f, 0.98f), new Vector3f(0.06f, 0.04f, 1.0f), new Vector3f(-0.36f, 1.30f, 0.58f));

        // Timings are shorter than in the other two schools (strike 2.0f, coda phases 1.5f). The
        // strike and stab callbacks pass two value pairs to forward() instead of three. The coda's
        // blade is built inline, and the kata closes with recover at 7.0f and tell(4).
        return new Kata("art_jian_flow", Kata.Grip.ONE_HAND, jianStand(), jianStandBlade())
                .enter(3.0f)
                .load(liao, low, 3.5f, PoseScore.Ease.OUT)
                .coil(liao, lowOut, 6.0f, 1.5f)
                .strike(liao, rise, 2.0f, 7.0f, b -> b.forward(8.0f, 0.09f, 9.0f, 0.09f))
                .follow(liao, riseOut, 1.5f)
                .to(cocked, point, 2.0f, PoseScore.Ease.IN_OUT)
                .stab(driven, thrust, 2.0f, 9.0f, b -> b.thrust().forward(1.0f, 0.12f, 2.0f, 0.10f))
                .hold(1.0f)
                .to(poised, Kata.blade(new Vector3f(-0.20f, 1.58f, 0.52f), new Vector3f(0.04f, 0.30f, 1.0f), new Vector3f(-0.40f, 1.40f, 0.16f)), 2.0f, PoseScore.Ease.IN_OUT)
                .load(dian, poised, 1.5f, PoseScore.Ease.OUT)
                .strike(dian, tapped, 1.5f, 6.0f)
                .follow(dian, tapped, 1.5f)
                .hold(4.0f)
                .recover(jianStand(), jianStandBlade(), 7.0f)
                .tell(4)
                .build();
    }
}
