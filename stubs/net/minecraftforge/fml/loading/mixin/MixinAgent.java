// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.loading.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the mods' mixins to the host classes as they load, the way Forge does: every mixin config named by a
 * META-INF/mods.toml ([[mixins]] config=...) is registered before the first class is mixed.
 */
public final class MixinAgent implements ClassFileTransformer {
    /** Every transformation failure (a class that failed loads unmixed). */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/",
            "com/llamalad7/", "org/junit/", "junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/", "com/google/gson/",
            "it/unimi/dsi/fastutil/", "org/slf4j/", "io/netty/", "org/joml/", "com/electronwill/", "net/minecraftforge/fml/loading/mixin/"};
    private static final Set<String> CONFIGS = ConcurrentHashMap.newKeySet();
    private static final Set<ClassLoader> SCANNED = Collections.newSetFromMap(new WeakHashMap<>());

    private final Instrumentation instrumentation;
    private final IMixinTransformer transformer;
    private Method defineClass;

    private MixinAgent(Instrumentation instrumentation, IMixinTransformer transformer) {
        this.instrumentation = instrumentation;
        this.transformer = transformer;
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // The side is always SERVER, even when ModLoader.loadMods is later given a client dist;
        // under Forge, Mixin's side follows the distribution being launched.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        addConfigs(ClassLoader.getSystemClassLoader());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((AgentMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new MixinAgent(instrumentation, transformer));
    }

    /** Registers the mixin configs of the mods.toml files a loader sees (once per loader: test launchers bring their own). */
    private static synchronized void addConfigs(ClassLoader loader) throws IOException {
        if (!SCANNED.add(loader)) return;
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mixins = new TomlParser().parse(reader).get("mixins");
                if (mixins != null) for (Config mixin : mixins) {
                    String config = mixin.get("config");
                    if (config != null && CONFIGS.add(config)) Mixins.addConfiguration(config);
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || redefined != null) return null;
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        try {
            AgentMixinService.loader = loader;
            addConfigs(loader);
            String dotted = name.replace('/', '.');
            byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
            if (result == null || result == bytes) return null;
            defineGenerated(loader, name, result);
            return result;
        } catch (Throwable failure) {
            ERRORS.add(failure);
            System.err.println("[MixinAgent] " + name + " loads unmixed:");
            failure.printStackTrace();
            return null;
        }
    }

    /** Defines the classes Mixin made for the target (copies of a mixin's anonymous classes): no file holds them. */
    private void defineGenerated(ClassLoader loader, String name, byte[] bytes) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
            String reference = reader.readUTF8(offset, buffer);
            if (!reference.startsWith(name + "$") || loader.getResource(reference + ".class") != null) continue;
            String generated = reference.replace('/', '.');
            byte[] code = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), generated);
            if (code == null) continue;
            if (defineClass == null) {
                instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                        Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
                defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                defineClass.setAccessible(true);
            }
            defineClass.invoke(loader, generated, code, 0, code.length);
        }
    }
}
