// Stand-in for the host (Minecraft 1.21.1): the tutorial hint steps
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    NONE
}
