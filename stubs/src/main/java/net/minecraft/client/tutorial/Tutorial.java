// Stand-in for the host (Minecraft 1.21.1): the tutorial hints
package net.minecraft.client.tutorial;

public class Tutorial {
    public void setStep(TutorialSteps step) {
    }
}
