// Stand-in for the host (Minecraft 1.21.1): runs a mob's goals by priority, each control flag held by one goal
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private record Entry(int priority, Goal goal) {}

    private final List<Entry> goals = new ArrayList<>();
    private final List<Entry> running = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }

    public void removeGoal(Goal goal) {
        for (Entry e : new ArrayList<>(running)) if (e.goal == goal) stop(e);
        goals.removeIf(e -> e.goal == goal);
    }

    private void stop(Entry e) {
        running.remove(e);
        e.goal.stop();
        locks.values().removeIf(x -> x == e);
    }

    /** Stops goals that can't go on, starts the goals whose flags are free (or held by a lower-priority interruptible goal), then ticks them. */
    public void tick() {
        for (Entry e : new ArrayList<>(running)) if (!e.goal.canContinueToUse()) stop(e);
        List<Entry> sorted = new ArrayList<>(goals);
        sorted.sort((a, b) -> Integer.compare(a.priority, b.priority));
        for (Entry e : sorted) {
            if (running.contains(e) || !goals.contains(e) || !free(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entry holder = locks.get(f);
                if (holder != null) stop(holder);
                locks.put(f, e);
            }
            running.add(e);
            e.goal.start();
        }
        tickRunningGoals(true);
    }

    private boolean free(Entry e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entry holder = locks.get(f);
            if (holder != null && (holder.priority <= e.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    public void tickRunningGoals(boolean all) {
        for (Entry e : new ArrayList<>(running)) if (running.contains(e) && (all || e.goal.requiresUpdateEveryTick())) e.goal.tick();
    }
}
