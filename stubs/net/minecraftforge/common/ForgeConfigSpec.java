// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

/** Values live in a night-config CommentedConfig; a loaded spec is bound to its toml file. */
public class ForgeConfigSpec {
    private final CommentedConfig values;
    private final List<ConfigValue<?>> entries;
    private Path file;

    private ForgeConfigSpec(CommentedConfig values, List<ConfigValue<?>> entries) { this.values = values; this.entries = List.copyOf(entries); }

    /** Reads the file (if present), corrects missing or invalid values to their defaults and writes it back with comments. */
    public synchronized void load(Path file) {
        CommentedConfig read = CommentedConfig.inMemory();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) { read = new TomlParser().parse(reader); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        for (ConfigValue<?> value : entries) {
            Object raw = read.get(value.path), fixed = raw == null ? null : value.correct(raw);
            values.set(value.path, fixed != null ? fixed : value.initial());
        }
        this.file = file;
        save();
    }

    /** Detaches the file and puts every value back to its default. */
    public synchronized void unload() {
        file = null;
        for (ConfigValue<?> value : entries) values.set(value.path, value.initial());
    }

    /** Writes the current values with their comments to the loaded file; nothing to do before a load. */
    public synchronized void save() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) { new TomlWriter().write(values, writer); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static class Builder {
        private final CommentedConfig values = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        private final List<ConfigValue<?>> entries = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) { this.comment = comment; return this; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path, defaultValue, validator)); }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path, defaultValue, min, max)); }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) { return add(new EnumValue<>(path, defaultValue)); }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, entries);
            entries.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V added) {
            ConfigValue<?> value = added;
            value.note = comment;
            comment = null;
            entries.add(value);
            values.set(value.path, value.initial());
            if (value.comment() != null) values.setComment(value.path, value.comment());
            return added;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;
        private String note;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) {
            this.path = List.of(path.split("\\."));
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }

        /**
         * Before load, or after unload, this returns the default because the builder seeds every
         * value with it; Forge instead throws IllegalStateException when the config is not loaded.
         */
        @SuppressWarnings("unchecked")
        public T get() { return (T) raw(); }

        public void set(T value) { spec.values.set(path, store(value)); }

        public void save() { spec.save(); }

        /** The stored form of a value read from a file, or null when it is invalid. */
        Object correct(Object raw) { return validator.test(raw) ? raw : null; }

        Object store(T value) { return value; }

        Object initial() { return store(defaultValue); }

        Object raw() { return spec.values.get(path); }

        String comment() { return note == null ? extra() : extra() == null ? note : note + "\n" + extra(); }

        String extra() { return null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, o -> o instanceof Boolean); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> o instanceof Integer || o instanceof Long);
            this.min = min;
            this.max = max;
        }

        @Override public Integer get() { return ((Number) raw()).intValue(); }

        @Override Object correct(Object raw) {
            return super.correct(raw) == null ? null : (int) Math.max(min, Math.min(max, ((Number) raw).longValue()));
        }

        @Override String extra() { return "Range: " + min + " ~ " + max; }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        private final Class<V> type;

        EnumValue(String path, V defaultValue) {
            super(path, defaultValue, o -> true);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override public V get() { return Enum.valueOf(type, (String) raw()); }

        @Override Object correct(Object raw) {
            return Arrays.stream(type.getEnumConstants()).map(Enum::name).filter(name -> name.equalsIgnoreCase(raw.toString())).findFirst().orElse(null);
        }

        @Override Object store(V value) { return value.name(); }

        @Override String extra() { return "Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Enum::name).toList()); }
    }
}
