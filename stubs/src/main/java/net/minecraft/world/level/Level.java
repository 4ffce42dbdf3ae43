// Stand-in for the host (Minecraft 1.21.1): a world: blocks (a map over a flat floor), entities, time, rules.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /**
     * Every dimension gets the overworld's height here, while Minecraft takes it from the
     * dimension type, so the nether there spans y 0 to 256.
     */
    private static final int MIN_Y = -64, HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    protected final LevelData levelData;
    /** Blocks set on top of the flat floor, by packed position; the client's level shares the server's map. */
    private final Map<Long, BlockState> blocks;
    /** Highest y ever set per column, so heightmaps start their scan there. */
    private final Map<Long, Integer> columnTops;
    private final WorldBorder worldBorder = new WorldBorder();
    /** Entities by id, in the order they joined, and by UUID. */
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private DamageSources damageSources;

    protected Level(LevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, Level sharesBlocksOf) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.blocks = sharesBlocksOf != null ? sharesBlocksOf.blocks : new HashMap<>();
        this.columnTops = sharesBlocksOf != null ? sharesBlocksOf.columnTops : new HashMap<>();
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    /**
     * Always the empty set, while Minecraft's server level reports the world's enabled features.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }

    public MinecraftServer getServer() { return null; }

    public RandomSource getRandom() { return random; }

    public LevelData getLevelData() { return levelData; }

    public long getGameTime() { return levelData.getGameTime(); }

    public long getDayTime() { return levelData.getDayTime(); }

    public GameRules getGameRules() { return levelData.getGameRules(); }

    public Difficulty getDifficulty() { return levelData.getDifficulty(); }

    /**
     * Uses zero inhabited time and full moon brightness, where Minecraft reads the chunk's
     * inhabited time and the moon's current brightness.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F);
    }

    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    // ---- blocks

    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MIN_Y + HEIGHT; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    /**
     * Always true here, because no chunks are loaded or unloaded in this stub; Minecraft checks
     * whether the chunk is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    /**
     * Checks only the y range, while Minecraft also requires every chunk between the two positions
     * to be loaded.
     */
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return to.getY() >= getMinBuildHeight() && from.getY() < getMaxBuildHeight();
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    private static long column(int x, int z) { return ChunkPos.asLong(x, z); }

    /** The superflat floor: bedrock, two dirt, grass on top (y -64 to -61). */
    private BlockState floor(int y) {
        int above = y - getMinBuildHeight();
        if (above == 0) return Blocks.BEDROCK.defaultBlockState();
        if (above == 1 || above == 2) return Blocks.DIRT.defaultBlockState();
        if (above == 3) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(key(pos.getX(), pos.getY(), pos.getZ()));
        return set != null ? set : floor(pos.getY());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour updates, block callbacks or client sync follow,
        // as they would in Minecraft.
        if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) return false;
        blocks.put(key(pos.getX(), pos.getY(), pos.getZ()), state);
        columnTops.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** One above the highest block of the column that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(getMinBuildHeight() + 3, columnTops.getOrDefault(column(x, z), getMinBuildHeight()));
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--)
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }

    /** Walks the blocks along the segment and returns the first face hit by the context's shapes. */
    public BlockHitResult clip(ClipContext context) {
        // Tests only block shapes, while Minecraft also clips the fluid in each block and keeps
        // the nearer of the two hits.
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double x0 = Mth.lerp(-1.0E-7, from.x, to.x), y0 = Mth.lerp(-1.0E-7, from.y, to.y), z0 = Mth.lerp(-1.0E-7, from.z, to.z);
        double x1 = Mth.lerp(-1.0E-7, to.x, from.x), y1 = Mth.lerp(-1.0E-7, to.y, from.y), z1 = Mth.lerp(-1.0E-7, to.z, from.z);
        int bx = Mth.floor(x0), by = Mth.floor(y0), bz = Mth.floor(z0);
        BlockHitResult hit = clipBlock(context, bx, by, bz);
        if (hit != null) return hit;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = Mth.sign(dx), sy = Mth.sign(dy), sz = Mth.sign(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx, ty = sy == 0 ? Double.MAX_VALUE : sy / dy, tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? 1.0 - Mth.frac(x0) : Mth.frac(x0));
        double ny = ty * (sy > 0 ? 1.0 - Mth.frac(y0) : Mth.frac(y0));
        double nz = tz * (sz > 0 ? 1.0 - Mth.frac(z0) : Mth.frac(z0));
        while (nx <= 1.0 || ny <= 1.0 || nz <= 1.0) {
            if (nx < ny) {
                if (nx < nz) { bx += sx; nx += tx; } else { bz += sz; nz += tz; }
            } else if (ny < nz) { by += sy; ny += ty; } else { bz += sz; nz += tz; }
            hit = clipBlock(context, bx, by, bz);
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = context.getBlockShape(state, this, pos);
        return shape.isEmpty() ? null : AABB.clip(shape.toAabbs(), context.getFrom(), context.getTo(), pos);
    }

    /** True when no block shape overlaps the box and it lies inside the world border. */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX - 1.0E-7);
        int y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY - 1.0E-7);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            for (AABB b : state.getCollisionShape(this, pos).toAabbs())
                if (b.move(x, y, z).intersects(box)) return false;
        }
        return getWorldBorder().isWithinBounds(box);
    }

    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * Always false in this stub, because its block states never report a liquid.
     */
    public boolean containsAnyLiquid(AABB box) {
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).isLiquid()) return true;
        return false;
    }

    // ---- entities

    /** Registers an entity in this level; a live entity of the same UUID (or the entity itself, already in) refuses it. */
    public boolean addFreshEntity(Entity entity) {
        Entity same = entitiesByUuid.get(entity.getUUID());
        if (entity.isRemoved() || same != null && !same.isRemoved() && same.level() == this) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Forgets the entities that were removed (after a tick, and for lookups). */
    protected void pruneRemoved() {
        entities.values().removeIf(Entity::isRemoved);
        entitiesByUuid.values().removeIf(e -> e.isRemoved() || entities.get(e.getId()) != e);
    }

    protected List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities.values()) if (!e.isRemoved() && e.level() == this) out.add(e);
        return out;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() || e.level() != this ? null : e;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    // ---- effects (plain)

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * Empty here, so no sound is played or sent to players, unlike Minecraft.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Empty here, so no particle is shown, unlike Minecraft.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- explosions

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // Never picks DESTROY_WITH_DECAY, which Minecraft uses when the matching explosion
        // drop-decay game rule is on.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (isClientSide) return explosion;
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
