// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ModLoader {
    private static final List<ModContainer> MODS = new CopyOnWriteArrayList<>();
    private static boolean loaded;

    private ModLoader() {}

    public static List<ModContainer> mods() { return MODS; }

    /**
     * Sets FMLEnvironment.dist, reads every META-INF/mods.toml on the class path and constructs the @Mod classes of each
     * mod id (found in the class path's folders) with an FMLJavaModLoadingContext. Runs once per JVM; later calls do nothing.
     */
    public static synchronized void loadMods(Dist dist) {
        if (loaded) return;
        loaded = true;
        FMLEnvironment.dist = dist;
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            Map<String, List<Class<?>>> entries = modClasses(loader);
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { toml = new TomlParser().parse(reader); }
                for (Config mod : toml.<List<Config>>get("mods")) {
                    ModContainer container = new ModContainer(mod.get("modId"));
                    MODS.add(container);
                    FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(container);
                    for (Class<?> entry : entries.getOrDefault(container.getModId(), List.of()))
                        entry.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException failure ? failure : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<Class<?>>> modClasses(ClassLoader loader) throws IOException, ReflectiveOperationException, URISyntaxException {
        Map<String, List<Class<?>>> found = new HashMap<>();
        // Only directories on the class path are walked, so @Mod classes packed inside jar files
        // are never found or constructed here, unlike Forge, which discovers mods in jars.
        for (Path root : folders(loader)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) { files = walk.filter(file -> file.toString().endsWith(".class")).toList(); }
            for (Path file : files) {
                // A class counts as a candidate when its raw bytes contain the @Mod descriptor,
                // whereas Forge reads annotations through a bytecode scan of each mod file.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) found.computeIfAbsent(mod.value(), id -> new ArrayList<>()).add(type);
            }
        }
        return found;
    }

    /** The folders on the class path (java.class.path and the URLs of the loaders, as a test launcher sets them). */
    private static List<Path> folders(ClassLoader loader) throws URISyntaxException {
        List<Path> entries = new ArrayList<>(), folders = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) entries.add(Path.of(entry));
        for (ClassLoader parent = loader; parent != null; parent = parent.getParent())
            if (parent instanceof URLClassLoader urls) for (URL url : urls.getURLs()) entries.add(Path.of(url.toURI()));
        for (Path entry : entries) {
            Path folder = entry.toAbsolutePath().normalize();
            if (Files.isDirectory(folder) && !folders.contains(folder)) folders.add(folder);
        }
        return folders;
    }
}
