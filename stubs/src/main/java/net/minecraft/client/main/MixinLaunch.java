// Stand-in for the host (NeoForge 21.1's mod loader): applies the mixin configs that the mods.toml files name, through the Mixin library, as the game's classes load
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The game's class loader: every class of the class path but the Mixin library's (and ASM, Guava and Gson, which it runs
 * on) is read from the parent's class path, handed to Mixin's transformer, and defined here; the JDK's stay with the parent.
 */
public final class MixinLaunch extends ClassLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<String> SHARED = List.of("org.spongepowered.", "org.objectweb.asm.", "com.google.common.", "com.google.gson.",
            MixinLaunch.class.getName());
    private static MixinLaunch game;
    private static IMixinTransformerFactory transformers;

    private final IMixinTransformer transformer = transformers.createTransformer();
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();

    private MixinLaunch(ClassLoader parent) {
        super("game", parent);
    }

    /**
     * Starts Mixin on the client side, adds each config that a mods.toml on the class path names under [[mixins]], and runs
     * the main class's main method again, loaded by the game's class loader. A config that fails to apply stops the start.
     */
    public static void launch(Class<?> main, String[] args) throws Throwable {
        ClassLoader parent = main.getClassLoader();
        MixinBootstrap.init();
        for (URL toml : Collections.list(parent.getResources(MODS_TOML)))
            for (String config : values(toml, "[[mixins]]", "config")) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.DEFAULT);
        game = new MixinLaunch(parent);
        Thread.currentThread().setContextClassLoader(game);
        try {
            Class.forName(main.getName(), true, game).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The string values of a key in the tables of a name (such as "[[mods]]") of a mods.toml. */
    public static List<String> values(URL toml, String table, String key) throws IOException {
        // Only a double-quoted value on one line matches, and any line starting with "[" ends or
        // opens a table, unlike NeoForge's loader, which parses the whole file as TOML.
        Pattern pattern = Pattern.compile("^\\s*" + key + "\\s*=\\s*\"([^\"]+)\"");
        List<String> values = new ArrayList<>();
        boolean inTable = false;
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.strip().startsWith("[")) inTable = line.strip().equals(table);
                Matcher m = pattern.matcher(line);
                if (inTable && m.find()) values.add(m.group(1));
            }
        }
        return values;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = SHARED.stream().anyMatch(name::startsWith) ? null : getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || url.getProtocol().equals("jrt")) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                if (invalid.contains(name)) throw new ClassNotFoundException(name);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The Mixin service of the host: classes and resources from the class path, the client side, no other transformers. */
    public static final class Service implements IMixinService, IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {
        private final ReEntranceLock lock = new ReEntranceLock(1);
        private final ClassLoader classPath = MixinLaunch.class.getClassLoader();

        @Override public String getName() { return "Host"; }
        @Override public boolean isValid() { return true; }
        @Override public void prepare() {}
        @Override public Phase getInitialPhase() { return Phase.PREINIT; }
        @Override public void offer(IMixinInternal internal) { if (internal instanceof IMixinTransformerFactory factory) transformers = factory; }
        @Override public void init() {}
        @Override public void beginPhase() {}
        @Override public void checkEnv(Object bootSource) {}
        @Override public ReEntranceLock getReEntranceLock() { return lock; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return this; }
        @Override public IClassTracker getClassTracker() { return this; }
        @Override public IMixinAuditTrail getAuditTrail() { return null; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
        @Override public InputStream getResourceAsStream(String name) { return classPath.getResourceAsStream(name); }
        @Override public String getSideName() { return MixinEnvironment.Side.CLIENT.name(); }
        @Override public CompatibilityLevel getMinCompatibilityLevel() { return null; }
        @Override public CompatibilityLevel getMaxCompatibilityLevel() { return null; }
        @Override public ILogger getLogger(String name) { return new LoggerAdapterJava(name); }

        @Override @Deprecated public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, game); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, game); }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, classPath);
        }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            try (InputStream in = classPath.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, readerFlags);
                return node;
            }
        }

        @Override public Collection<ITransformer> getTransformers() { return List.of(); }
        @Override public Collection<ITransformer> getDelegatedTransformers() { return List.of(); }
        @Override public void addTransformerExclusion(String name) {}

        @Override public void registerInvalidClass(String className) { if (game != null) game.invalid.add(className.replace('/', '.')); }
        @Override public boolean isClassLoaded(String className) { return game != null && game.findLoadedClass(className.replace('/', '.')) != null; }
        @Override public String getClassRestrictions(String className) { return ""; }
    }

    /** Mixin's global properties: a map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}

        private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }
}
