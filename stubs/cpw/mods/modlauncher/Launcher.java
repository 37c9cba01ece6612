/*
 * Stand-in for the host's launcher (ModLauncher with FML's mod discovery), which no registry serves.
 * It does the host's part for this mod and no more: it finds the services through ServiceLoader and
 * the META-INF/services files, runs the mod locators, and loads the game through a class loader that
 * hands every class to the launch plugins and transformers before defining it.
 */
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class Launcher {
    private Launcher() {}

    /** Arguments: --gameDir DIR --launchTarget CLASS, then the game's own arguments. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        String launchTarget = null;
        List<String> gameArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // Only --gameDir and --launchTarget are read here, and --launchTarget names a class
            // whose main is called; ModLauncher takes more options and resolves --launchTarget to
            // a launch handler service instead.
            if ("--gameDir".equals(args[i]) && i + 1 < args.length) gameDir = Path.of(args[++i]);
            else if ("--launchTarget".equals(args[i]) && i + 1 < args.length) launchTarget = args[++i];
            else gameArgs.add(args[i]);
        }
        if (launchTarget == null) throw new IllegalArgumentException("--launchTarget CLASS is required");
        FMLPaths.setup(gameDir);
        ClassLoader loader = new TransformingClassLoader();
        for (IModLocator locator : ServiceLoader.load(IModLocator.class, Launcher.class.getClassLoader())) {
            locator.initArguments(Map.of());
            if (locator instanceof AbstractJarFileModLocator jarLocator) {
                jarLocator.scanCandidates().forEach(file ->
                        System.out.println("LAUNCHER locator=" + locator.name() + " mod_file=" + file));
            }
        }
        Class.forName(launchTarget, true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) gameArgs.toArray(new String[0]));
    }

    /**
     * Defines every class of the class path itself, after the services had their turn, except the
     * JDK's, ASM's, the host's and the mod's own package: those stay shared with the launcher.
     */
    public static final class TransformingClassLoader extends ClassLoader {
        private static final List<String> SHARED = List.of(
                "org.objectweb.asm.", "cpw.mods.modlauncher.", "net.minecraftforge.", "org.evrivel.bootstrap.");
        private final List<ILaunchPluginService> plugins = new ArrayList<>();
        private final Map<ITransformer<ClassNode>, Set<String>> transformers = new LinkedHashMap<>();
        /**
         * This voting context is empty, unlike ModLauncher's, which lets a transformer query the
         * class being voted on.
         */
        private final ITransformerVotingContext context = new ITransformerVotingContext() {};

        /** Starts the services: initialize, onLoad and transformers, reading each one's targets once. */
        @SuppressWarnings("unchecked")
        public TransformingClassLoader() {
            super(Launcher.class.getClassLoader());
            ServiceLoader.load(ILaunchPluginService.class, getParent()).forEach(plugins::add);
            List<ITransformationService> services = new ArrayList<>();
            ServiceLoader.load(ITransformationService.class, getParent()).forEach(services::add);
            // An empty environment is handed to every service, whereas ModLauncher's environment
            // carries properties such as the game directory.
            IEnvironment environment = new IEnvironment() {};
            services.forEach(service -> service.initialize(environment));
            for (ITransformationService service : services) {
                Set<String> others = new HashSet<>();
                services.stream().filter(other -> other != service).forEach(other -> others.add(other.name()));
                service.onLoad(environment, others);
            }
            for (ITransformationService service : services) {
                for (ITransformer<ClassNode> transformer : service.transformers()) {
                    Set<String> names = new HashSet<>();
                    transformer.targets().forEach(target -> names.add(target.className()));
                    transformers.put(transformer, names);
                }
            }
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            String path = name.replace('.', '/') + ".class";
            if (SHARED.stream().anyMatch(name::startsWith) || getPlatformClassLoader().getResource(path) != null) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try (InputStream in = getParent().getResourceAsStream(path)) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] bytes = transform(name, in.readAllBytes());
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException unreadable) {
                    throw new ClassNotFoundException(name, unreadable);
                }
            }
        }

        /** BEFORE plugins, then the voting transformers that target the class, then AFTER plugins. */
        private byte[] transform(String name, byte[] bytes) {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            Type type = Type.getObjectType(node.name);
            Map<ILaunchPluginService, EnumSet<Phase>> claims = new LinkedHashMap<>();
            // isEmpty is always false here, since a class with no bytes fails earlier with
            // ClassNotFoundException; ModLauncher passes true for a class that has no bytes.
            plugins.forEach(plugin -> claims.put(plugin, plugin.handlesClass(type, false)));
            int flags = runPlugins(Phase.BEFORE, claims, node, type);
            boolean transformed = false;
            for (Map.Entry<ITransformer<ClassNode>, Set<String>> entry : transformers.entrySet()) {
                if (entry.getValue().contains(name)
                        && entry.getKey().castVote(context) == TransformerVoteResult.YES) {
                    node = entry.getKey().transform(node, context);
                    transformed = true;
                }
            }
            flags |= runPlugins(Phase.AFTER, claims, node, type);
            if (!transformed && flags == 0) return bytes;
            ClassWriter writer = new ClassWriter(flags & (ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES));
            node.accept(writer);
            return writer.toByteArray();
        }

        private static int runPlugins(Phase phase, Map<ILaunchPluginService, EnumSet<Phase>> claims,
                                      ClassNode node, Type type) {
            int flags = 0;
            for (Map.Entry<ILaunchPluginService, EnumSet<Phase>> claim : claims.entrySet()) {
                if (claim.getValue().contains(phase)) {
                    flags |= claim.getKey().processClassWithFlags(phase, node, type, "classloading");
                }
            }
            return flags;
        }
    }
}
