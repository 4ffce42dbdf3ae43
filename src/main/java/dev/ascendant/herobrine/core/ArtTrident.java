package dev.ascendant.herobrine.core;

import java.util.List;

import org.joml.Vector3f;

/**
 * Trident art: two lightning thrusts, a full spinning sweep and a throw,
 * held in a two-handed grip. The finale variant adds the spirit spear events.
 */
final class ArtTrident {
    private ArtTrident() {}

    /**
     * The art starts and recovers in this stance, so it begins and ends in the same pose.
     */
    private static Pose stance() {
        return new Pose().body(-16, 4, 0).base(0.04F, 1.0F, 0.2F, -10)
                .feet(2.6F, -4.0F, 4.0F).head(12, -2).left(-40, 6, -8, -40);
    }

    private static Kata.Blade stanceBlade() {
        // Shaft across the body, point forward at chest height.
        return Kata.blade(new Vector3f(-0.26F, 1.12F, 0.36F),
                new Vector3f(0.08F, 0.42F, 1.0F), new Vector3f(-0.42F, 1.02F, 0.12F));
    }

    static List<Move> tempest() {
        return tempest("art_trident_tempest", false);
    }

    /** The tempest with spirit spears raised and waved at each stage. */
    static List<Move> tempestFinale() {
        return tempest("art_trident_finale", true);
    }

    /**
     * The finale flag only adds events. Steps and timings are identical in both variants, so they
     * stay in step. Waves 0 to 3 mark the chamber, thrusts, sweep and throw stages.
     */
    private static List<Move> tempest(String id, boolean finale) {
        Kata.Cut wave = Kata.Cut.of(90, 0, 1.18F, 1.10F, 118, -60);
        // Chamber: point drawn back, the body wound up.
        Pose chamber = new Pose().body(-30, 3, 0).base(0.06F, 1.3F, 0.6F, -20)
                .feet(2.8F, -3.6F, 4.4F).head(26, -2).left(-50, 8, -8, -44);
        Pose thrust = new Pose().body(-6, 11, 0).base(0.04F, 2.2F, -2.8F, -4)
                .feet(3.0F, -6.0F, 5.4F).head(4, -9).left(-60, 6, -8, -30);
        Pose recock = new Pose().body(-24, 4, 0).base(0.05F, 1.3F, -0.4F, -16)
                .feet(2.8F, -4.6F, 4.6F).head(20, -3).left(-50, 8, -8, -42);
        Pose thrust2 = new Pose().body(-2, 13, 0).base(0.04F, 2.4F, -3.2F, 0)
                .feet(3.0F, -6.4F, 5.6F).head(2, -10).left(-60, 6, -8, -30);
        // Loaded for the sweep, the shaft held back behind the body.
        Pose charged = new Pose().body(40, 5, 0).base(0.10F, 1.6F, 0.1F, 26)
                .feet(2.0F, -1.4F, 1.4F).head(-34, 2).left(-40, 8, -8, -40);
        // Where the spinning sweep ends.
        Pose blockShift = new Pose().body(-14, 8, 0).base(-0.04F, 1.7F, 0.0F, -14)
                .feet(1.8F, -0.8F, 0.8F).head(10, -2).left(-40, 8, -8, -40);
        Pose throwSpear = new Pose().body(30, 4, 0).base(0.04F, 1.4F, 0.3F, 20)
                .feet(2.6F, -3.6F, 4.4F).head(-24, -4).left(-60, 10, -8, -40);
        Pose volley = new Pose().body(-30, 8, 0).base(0.04F, 1.9F, -1.2F, -18)
                .feet(2.8F, -4.6F, 4.6F).head(24, -6).left(-30, -20, -10, -30);
        Kata.Blade chamberedBlade = Kata.blade(new Vector3f(-0.24F, 1.05F, 0.20F),
                new Vector3f(0.06F, 0.12F, 1.0F), new Vector3f(-0.42F, 0.96F, -0.04F));
        // Spear driven straight forward at full extension.
        Kata.Blade snapped = Kata.blade(new Vector3f(-0.16F, 1.30F, 0.86F),
                new Vector3f(0.04F, 0.04F, 1.0F), new Vector3f(-0.34F, 1.16F, 0.52F));
        Kata.Blade raised = Kata.blade(new Vector3f(-0.14F, 1.62F, 0.40F),
                new Vector3f(0.10F, 0.55F, 1.0F), new Vector3f(-0.36F, 1.40F, 0.14F));
        Kata.Blade thrownBlade = Kata.blade(new Vector3f(-0.10F, 1.52F, 0.72F),
                new Vector3f(0.04F, 0.26F, 1.0F), new Vector3f(-0.34F, 1.34F, 0.34F));

        Kata k = new Kata(id, Kata.Grip.TWO_HAND, stance(), stanceBlade()).spacing(0.46F).enter(3.0F);
        // The spirit spears appear and wave once before any movement.
        if (finale) k.event("spears_on", 0, 0).event("spear_wave", 0, 0);
        k.to(chamber, chamberedBlade, 4.0F, PoseScore.Ease.IN_OUT);
        if (finale) k.event("spear_wave", 1, 0);
        // The second thrust hits a little harder, 12 against 11, with the same reach and forward
        // steps.
        k.stab(thrust, snapped, 2.0F, 11.0F, a -> a.thrust().impact(Move.Impact.HEAVY)
                        .reach(1.5F).forward(1.0F, 0.12F, 2.0F, 0.12F, 3.0F, 0.06F))
                // Each thrust calls down lightning as it lands.
                .event("lightning", 0, 0)
                .cue("sword_swing_heavy", 0.8F, 1.2F)
                .to(recock, chamberedBlade, 2.5F, PoseScore.Ease.IN_OUT)
                .stab(thrust2, snapped, 2.0F, 12.0F, a -> a.thrust().impact(Move.Impact.HEAVY)
                        .reach(1.5F).forward(1.0F, 0.12F, 2.0F, 0.12F, 3.0F, 0.06F))
                .event("lightning", 0, 0);
        if (finale) k.event("spear_wave", 2, 0);
        // For the sweep the point is turned backwards, with a direction z of -1, so the spin
        // carries it round from behind.
        k.to(charged, Kata.blade(
                        new Vector3f(-0.40F, 1.28F, -0.10F),
                        new Vector3f(-0.30F, 0.06F, -1.0F), new Vector3f(-0.50F, 1.12F, -0.40F)),
                        3.0F, PoseScore.Ease.IN_OUT)
                // Wind up, then unwind into a full turn sweep.
                .load(wave, charged, 1.5F, PoseScore.Ease.OUT)
                .spin(wave, blockShift, 7.0F, -360, 10.0F, a -> a.impact(Move.Impact.HEAVY)
                        .reach(1.6F).knockback(0.9F));
        if (finale) k.event("spear_wave", 3, 0);
        // The rearm event must follow throw_trident. The 7-tick hold between them leaves the spear
        // in flight before it is taken back in hand.
        k.to(throwSpear, raised, 3.0F, PoseScore.Ease.IN_OUT)
                // Throw the trident, wait for it, then take it back in hand.
                .to(volley, thrownBlade, 1.5F, PoseScore.Ease.IN).event("throw_trident", 0, 0)
                .hold(7)
                .event("rearm", 0, 0)
                .hold(2);
        // The spears are dismissed before the recover, so the finale ends in the plain stance.
        if (finale) k.event("spears_off", 0, 0);
        // stance() and stanceBlade() build new objects on every call, so the start and recover
        // poses are separate instances.
        return k.recover(stance(), stanceBlade(), 8.0F).tell(5).build();
    }
}
