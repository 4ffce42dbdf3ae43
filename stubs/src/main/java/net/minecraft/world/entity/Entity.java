// Stand-in for the host (Minecraft 1.21.1): the base of every entity (position, motion, collision, data, save/load)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Keeps the host's entity layout, but many flags are plain fields or fixed answers, and movement,
 * riding, removal and saving are reduced versions of the host's.
 */
public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /**
     * Lacks the host's UNLOADED_TO_CHUNK reason, the only one that saves, so shouldSave is false
     * for every reason here.
     */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    public int tickCount;
    public boolean noPhysics, noCulling, hasImpulse, hurtMarked, horizontalCollision, verticalCollision;
    public float fallDistance;
    private boolean onGround, noGravity, invulnerable, invisible;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private int airSupply = 300;
    public int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Only the subclass fills the builder; the host first defines its own entries such as
        // shared flags, air, custom name and pose.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public MinecraftServer getServer() { return level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // ---- ticking
    public void tick() { baseTick(); }

    /**
     * Of the host's base tick only the previous-position copy and the below-world check remain,
     * and that check discards directly where the host calls an overridable onBelowWorld.
     */
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        xRotO = xRot; yRotO = yRot;
        if (getY() < level.getMinBuildHeight() - 64) discard();
    }


    // ---- position / rotation / motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public BlockPos blockPosition() { return blockPosition; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); setBoundingBox(makeBoundingBox()); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot % 360.0F); setXRot(Mth.clamp(xRot, -90.0F, 90.0F));
        xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = getYRot(); xRotO = getXRot();
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot);
        xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        // Switching level only swaps this object's field, where the host re-creates the entity in
        // the other level and removes this one.
        if (level != this.level) this.level = level;
        moveTo(nx, ny, nz, ny2, nx2);
        setYHeadRot(ny2);
        return true;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float rot) {}
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hasImpulse = true; }
    /**
     * Unlike the host, riders of the same vehicle still push each other, and the pushability and
     * vehicle checks are skipped.
     */
    public void push(Entity other) {
        if (other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d; dz /= d;
        double f = Math.min(1.0, 1.0 / d) * 0.05;
        dx *= f; dz *= f;
        push(-dx, 0, -dz);
        other.push(dx, 0, dz);
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    /** Moves by the given offset, stopped by the block shapes of the level, axis by axis (Y, then the larger horizontal first). */
    public void move(MoverType type, Vec3 motion) {
        // A reduced host move: no step-up, no entity or border collision, no friction, and landing
        // runs its own onLanding hook where the host has the block apply fall damage.
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        Vec3 done = collide(motion);
        if (done.lengthSqr() > 1.0E-7) setPos(getX() + done.x, getY() + done.y, getZ() + done.z);
        boolean xHit = !Mth.equal(motion.x, done.x), zHit = !Mth.equal(motion.z, done.z);
        horizontalCollision = xHit || zHit;
        verticalCollision = motion.y != done.y;
        setOnGround(verticalCollision && motion.y < 0.0);
        if (onGround) {
            if (fallDistance > 0.0F) onLanding(fallDistance);
            fallDistance = 0;
        } else if (done.y < 0) fallDistance -= (float) done.y;
        if (horizontalCollision || verticalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : v.x, verticalCollision ? 0.0 : v.y, zHit ? 0.0 : v.z);
        }
    }

    /** Called when the entity lands after falling the given distance. */
    protected void onLanding(float distance) {}

    private Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        List<AABB> blocks = blockBoxes(box.expandTowards(motion.x, motion.y, motion.z));
        if (blocks.isEmpty()) return motion;
        double y = motion.y, x = motion.x, z = motion.z;
        if (y != 0) { y = clip(blocks, box, 1, y); box = box.move(0, y, 0); }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0) { z = clip(blocks, box, 2, z); box = box.move(0, 0, z); }
        if (x != 0) { x = clip(blocks, box, 0, x); box = box.move(x, 0, 0); }
        if (!zFirst && z != 0) { z = clip(blocks, box, 2, z); }
        return new Vec3(x, y, z);
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = Mth.floor(area.minX - 1.0E-7) - 1, x1 = Mth.floor(area.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(area.minY - 1.0E-7) - 1, y1 = Mth.floor(area.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(area.minZ - 1.0E-7) - 1, z1 = Mth.floor(area.maxZ + 1.0E-7) + 1;
        for (int bx = x0; bx <= x1; bx++) for (int by = y0; by <= y1; by++) for (int bz = z0; bz <= z1; bz++) {
            BlockPos pos = new BlockPos(bx, by, bz);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            for (AABB b : shape.toAabbs()) {
                AABB w = b.move(bx, by, bz);
                if (w.intersects(area)) out.add(w);
            }
        }
        return out;
    }

    /** How far the box may travel along one axis (0 x, 1 y, 2 z) before it meets one of the boxes. */
    private static double clip(List<AABB> blocks, AABB box, int axis, double d) {
        for (AABB b : blocks) {
            if (Math.abs(d) < 1.0E-7) return 0.0;
            boolean overlap = switch (axis) {
                case 0 -> b.maxY - box.minY > 1.0E-7 && box.maxY - b.minY > 1.0E-7 && b.maxZ - box.minZ > 1.0E-7 && box.maxZ - b.minZ > 1.0E-7;
                case 1 -> b.maxX - box.minX > 1.0E-7 && box.maxX - b.minX > 1.0E-7 && b.maxZ - box.minZ > 1.0E-7 && box.maxZ - b.minZ > 1.0E-7;
                default -> b.maxX - box.minX > 1.0E-7 && box.maxX - b.minX > 1.0E-7 && b.maxY - box.minY > 1.0E-7 && box.maxY - b.minY > 1.0E-7;
            };
            if (!overlap) continue;
            double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
            double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (d > 0 && max <= bMin + 1.0E-7) d = Math.min(d, bMin - max);
            else if (d < 0 && min >= bMax - 1.0E-7) d = Math.max(d, bMax - min);
        }
        return d;
    }

    // ---- size
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }
    /**
     * Width, height and eye height come straight from the type, so pose and scale, which change
     * the host's dimensions, have no effect.
     */
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public final float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public final Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + getEyeHeight(), Mth.lerp(partial, zo, getZ()));
    }
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float p = xRot * Mth.DEG_TO_RAD, y = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(y), sy = Mth.sin(y), cp = Mth.cos(p), sp = Mth.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- state
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAddedToLevel() { return !isRemoved() && level.getEntity(id) == this; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void unsetRemoved() { removalReason = null; }
    /**
     * Stops riding for any reason, where the host does so only for destroying reasons, and neither
     * dismounts passengers nor tells the level.
     */
    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        stopRiding();
    }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public void clearFire() {}
    public int getMaxAirSupply() { return 300; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    /** Whether the eyes are inside a block's collision shape. */
    public boolean isInWall() {
        // Any collision shape counts, where the host also requires the block to be suffocating.
        if (noPhysics) return false;
        float w = getBbWidth() * 0.8F;
        AABB eyes = AABB.ofSize(getEyePosition(), w, 1.0E-6, w);
        for (AABB b : blockBoxes(eyes)) if (b.intersects(eyes)) return true;
        return false;
    }
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    /**
     * Water, lava, swimming and sprinting always read false, as nothing here tracks fluid or
     * sprint state.
     */
    public boolean isInWater() { return false; }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isUnderWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isSprinting() { return false; }
    private boolean shiftKeyDown;
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public void setSprinting(boolean sprinting) {}
    public boolean isAlliedTo(Entity other) { return false; }
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }

    // ---- riding
    public boolean isPassenger() { return vehicle != null; }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }
    /**
     * Ignores force and the host's ride checks, and never adds this entity to the vehicle's
     * passengers, so only this side knows of the ride.
     */
    public boolean startRiding(Entity v, boolean force) {
        if (v == vehicle || v == this) return false;
        stopRiding();
        vehicle = v;
        return true;
    }
    public void stopRiding() {
        vehicle = null;
    }

    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        // No default pick-up delay is set, unlike the host.
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    // ---- names / tags
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    /**
     * With no custom names here, this is always the type's description.
     */
    public Component getName() { return getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    @Override public void sendSystemMessage(Component message) {}
    protected int getPermissionLevel() { return 0; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level instanceof ServerLevel server ? server : null, getPermissionLevel(), getServer(), this);
    }

    // ---- save / load
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Key layout differs from the host's, which stores Pos, Motion and Rotation as lists and
        // Tags as a string list, so saves do not carry over between them.
        tag.putDouble("X", getX()); tag.putDouble("Y", getY()); tag.putDouble("Z", getZ());
        tag.putDouble("MX", deltaMovement.x); tag.putDouble("MY", deltaMovement.y); tag.putDouble("MZ", deltaMovement.z);
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("NoGravity", noGravity);
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) tag.putString("Tags", String.join("\n", tags));
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        setDeltaMovement(tag.getDouble("MX"), tag.getDouble("MY"), tag.getDouble("MZ"));
        setYRot(tag.getFloat("YRot")); setXRot(tag.getFloat("XRot"));
        yRotO = getYRot(); xRotO = getXRot();
        setYHeadRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        if (tag.contains("Tags")) for (String t : tag.getString("Tags").split("\n")) tags.add(t);
        readAdditionalSaveData(tag);
    }
}
