// Stand-in for the host (Minecraft 1.21.1): the tutorial hints
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void setStep(TutorialSteps step) {
        this.step = step;
    }
}
