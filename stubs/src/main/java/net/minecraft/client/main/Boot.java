// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): loads the mods found on the classpath and starts the integrated server, its operator player and the client
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Boot {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<String> LOADER_ANNOTATIONS =
            List.of("Lnet/neoforged/fml/common/Mod;", "Lnet/neoforged/fml/common/EventBusSubscriber;");

    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final Path gameDir;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    public Minecraft minecraft;
    public IntegratedServer server;
    public ServerPlayer player;
    public LocalPlayer localPlayer;
    private EntityModelSet models;

    private Boot(Path gameDir) { this.gameDir = gameDir; }

    /**
     * Loads the mods for one side in NeoForge's order: construction, registries, attributes, payloads, startup
     * configs, then (client) client setup, renderers, model layers, render layers, key mappings and HUD layers,
     * and last the creative tabs. Once a JVM: the mods' registers keep what they registered.
     */
    public static Boot load(Path gameDir, Dist dist) {
        FMLEnvironment.dist = dist;
        Boot boot = new Boot(gameDir);
        boot.constructMods(dist);
        RegisterEvent.postAll(boot.modBus);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        boot.modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        boot.modBus.post(new RegisterPayloadHandlersEvent());
        boot.loadConfigs(type -> type != ModConfig.Type.SERVER, gameDir.resolve("config"));
        if (dist == Dist.CLIENT) boot.setUpClient();
        boot.buildCreativeTabs();
        return boot;
    }

    /** Starts the integrated server on a fresh flat world, loads the server configs and joins one operator player and the client. */
    public Boot startServer() {
        return startServer(gameDir.resolve("saves").resolve("world"), worldSettings());
    }

    /** The same on a fresh flat world in the given folder with these settings (its game type is the player's). */
    public Boot startServer(Path world, LevelSettings settings) {
        server = new IntegratedServer(world, settings);
        loadConfigs(type -> type == ModConfig.Type.SERVER, server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.setGameMode(settings.gameType());
        Connection link = new Connection(PacketFlow.SERVERBOUND) {
            @Override
            public boolean isConnected() { return true; }
        };
        server.getPlayerList().placeNewPlayer(link, player, CommonListenerCookie.createInitial(profile, false));
        if (minecraft != null) joinClient(profile);
        return this;
    }

    /** One tick of the server, then one of the client. */
    public void tick() {
        if (server != null) server.tickServer(() -> true);
        // A respawn puts a new server player on the same connection.
        if (player != null) player = player.connection.player;
        if (minecraft != null) minecraft.tick();
    }

    /** A command as the server receives it from the player's chat line (with or without its '/'). */
    public void runCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Stops the server (everyone logs out) and unloads the server configs with the world. */
    public void stop() {
        server.stopServer();
        for (ModContainer mod : ModList.get().getMods())
            for (ModConfig config : mod.getConfigs()) if (config.getType() == ModConfig.Type.SERVER) config.getSpec().unload();
    }

    /** Game-test start: the mods as on a dedicated server, and a server with no player on which the runner runs the registered tests. */
    public static int runGameTests(Path gameDir) {
        Boot boot = load(gameDir, Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("gametestworld"), worldSettings());
        boot.loadConfigs(type -> type == ModConfig.Type.SERVER, server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"));
        int failures = GameTestRunner.run(server, boot.modBus);
        server.stopServer();
        return failures == 0 ? 0 : 1;
    }

    private static LevelSettings worldSettings() {
        return new LevelSettings("world", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
    }

    // ---- loading

    private void constructMods(Dist dist) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL toml : Collections.list(loader.getResources(MODS_TOML))) {
                List<Class<?>> classes = new ArrayList<>();
                for (String name : annotatedClasses(toml)) classes.add(Class.forName(name, false, loader));
                for (String modId : MixinLaunch.values(toml, "[[mods]]", "modId")) {
                    ModContainer container = new ModContainer(modId);
                    ModList.get().add(container);
                    Class<?> modClass = classes.stream().filter(type -> type.isAnnotationPresent(Mod.class)
                            && type.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                            .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml));
                    construct(modClass, container, dist);
                    for (Class<?> type : classes) {
                        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                        if (subscriber == null || !subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)
                                || !Arrays.asList(subscriber.value()).contains(dist)) continue;
                        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The classes beside the mods.toml (its directory or jar) whose bytes name a loader annotation. */
    private static List<String> annotatedClasses(URL toml) throws IOException {
        List<String> found = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (namesLoaderAnnotation(in.readAllBytes())) found.add(className(entry.getName()));
                    }
                }
            }
            return found;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (namesLoaderAnnotation(Files.readAllBytes(file))) found.add(className(root.relativize(file).toString()));
            }
        }
        return found;
    }

    private static boolean namesLoaderAnnotation(byte[] classFile) {
        // A plain byte search: a class whose constant pool holds either descriptor matches even
        // without the annotation, and the checks in constructMods sort those out. NeoForge reads
        // the annotations themselves from each class file.
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return LOADER_ANNOTATIONS.stream().anyMatch(text::contains);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    /** Calls the mod's constructor with what it asks for: the mod bus, its container, the side. */
    private void construct(Class<?> modClass, ModContainer container, Dist dist) {
        // Takes the first declared constructor, of any access. NeoForge requires exactly one
        // public constructor and fails loading otherwise.
        Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
        // Any other parameter type gets null here, while NeoForge refuses such a constructor and
        // stops loading with an error.
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> type == IEventBus.class ? modBus
                : type == ModContainer.class ? container : type == Dist.class ? dist : null).toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + container.getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the configs of the given kinds from their files in the folder (written with the defaults when absent). */
    private void loadConfigs(Predicate<ModConfig.Type> kinds, Path folder) {
        for (ModContainer mod : ModList.get().getMods())
            for (ModConfig config : mod.getConfigs()) if (kinds.test(config.getType())) config.getSpec().load(folder.resolve(config.getFileName()));
    }

    private void setUpClient() {
        minecraft = new Minecraft(gameDir.toFile());
        WorldOpenFlows.host = (name, settings) -> startServer(gameDir.resolve("saves").resolve(name), settings);
        modBus.post(new FMLClientSetupEvent());
        Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        models = new EntityModelSet(layers);
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.createRenderers(renderers, models);
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.getSkinMap(), new EntityRendererProvider.Context(dispatcher,
                dispatcher.getItemRenderer(), dispatcher.getItemInHandRenderer(), new ModelManager(), models)));
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        KeyMapping.resetMapping();
        modBus.post(new RegisterGuiLayersEvent(guiLayers));
        minecraft.gui.layers().putAll(guiLayers);
    }

    /** Every tab's own items, then what the mods add to it. */
    private void buildCreativeTabs() {
        var parameters = new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.of(), true, RegistryAccess.BUILTIN);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(parameters);
            var key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow();
            tab.getDisplayItems().addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
        }
    }

    /** The client's level and player, joined to the integrated server: commands and chat go to it, its packets come back. */
    private void joinClient(GameProfile profile) {
        ClientLevel level = new ClientLevel(server.overworld());
        localPlayer = new LocalPlayer(minecraft, level, new ClientPacketListener(this::toServer, this::runCommand, this::chat), profile);
        localPlayer.setId(player.getId());
        localPlayer.setUUID(player.getUUID());
        localPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addFreshEntity(localPlayer);
        minecraft.level = level;
        minecraft.player = localPlayer;
        minecraft.setCameraEntity(localPlayer);
        minecraft.start(server, models);
        minecraft.setScreen(null);
        NetworkRegistry.clientOf = p -> p == player ? localPlayer : null;
        NetworkRegistry.serverPlayer = () -> player;
        NetworkRegistry.clientPackets = (client, packet) -> {
            if (packet instanceof ClientboundSetEntityMotionPacket motion && client.level().getEntity(motion.getId()) instanceof Entity e)
                e.setDeltaMovement(new Vec3(motion.getXa(), motion.getYa(), motion.getZa()));
        };
    }

    /** What the client sends besides commands and payloads: the respawn request, handled at the server's next tick. */
    private void toServer(Packet<?> packet) {
        if (packet instanceof ServerboundClientCommandPacket command) server.execute(() -> player.connection.handleClientCommand(command));
    }

    private void chat(String message) {
        Component line = Component.literal("<" + player.getGameProfile().getName() + "> " + message);
        for (ServerPlayer each : server.getPlayerList().getPlayers()) each.sendSystemMessage(line);
    }
}
