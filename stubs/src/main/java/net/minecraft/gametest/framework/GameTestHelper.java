// Stand-in for the host (Minecraft 1.21.1): one running game test over its area of a level: positions relative to the area, assertions, and what runs on later ticks until it succeeds, fails or times out.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private record Delayed(long at, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;
    private Throwable lastUnmet;

    /** Runner: a test over the area whose relative (0, 0, 0) is at origin. */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() { return level; }

    /** Ticks since the test began. */
    public long getTick() { return tick; }

    public void succeed() { done = true; }

    private void fail(Throwable cause) {
        if (done) return;
        done = true;
        error = cause;
    }

    /** Checks the condition every tick; the test succeeds the first time it passes, and times out with its last failure. */
    public void succeedWhen(Runnable condition) { conditions.add(condition); }

    public void onEachTick(Runnable task) { eachTick.add(task); }

    public void runAfterDelay(long delay, Runnable task) { delayed.add(new Delayed(tick + delay, task)); }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) { assertTrue(!condition, message); }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level);
        if (entity == null) throw new NullPointerException("Failed to create entity " + type);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        Vec3 at = absoluteVec(pos);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockPos absolutePos(BlockPos pos) { return pos.offset(origin.getX(), origin.getY(), origin.getZ()); }

    public Vec3 absoluteVec(Vec3 pos) { return pos.add(origin.getX(), origin.getY(), origin.getZ()); }

    public Vec3 relativeVec(Vec3 pos) { return pos.subtract(origin.getX(), origin.getY(), origin.getZ()); }

    public void setBlock(BlockPos pos, Block block) { level.setBlockAndUpdate(absolutePos(pos), block.defaultBlockState()); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }

    /** Runner: runs the test method's body; what it throws fails the test. */
    public void start(Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Runner: one tick of the test: delayed tasks that are due, the each-tick tasks, then the success conditions. */
    public void tick() {
        if (done) return;
        tick++;
        try {
            for (Delayed task : List.copyOf(delayed)) {
                if (task.at() > tick || done) continue;
                delayed.remove(task);
                task.task().run();
            }
            for (int i = 0; i < eachTick.size() && !done; i++) eachTick.get(i).run();
            for (int i = 0; i < conditions.size() && !done; i++) {
                try {
                    conditions.get(i).run();
                    succeed();
                } catch (GameTestAssertException unmet) {
                    lastUnmet = unmet;
                }
            }
        } catch (Throwable t) {
            fail(t);
        }
        if (!done && tick >= timeoutTicks)
            fail(lastUnmet != null ? lastUnmet : new GameTestAssertException("Timed out after " + timeoutTicks + " ticks"));
    }

    public boolean isDone() { return done; }

    /** Runner: why the test failed, or null when it succeeded (or runs still). */
    public Throwable getError() { return error; }
}
