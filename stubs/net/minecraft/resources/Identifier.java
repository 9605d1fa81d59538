// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.UnaryOperator;

public final class Identifier {
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    private static boolean valid(String namespace, String path) { return namespace.matches("[a-z0-9_.-]*") && path.matches("[a-z0-9_./-]*"); }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // This throws IllegalArgumentException, while Minecraft throws its own location exception,
        // which is not an IllegalArgumentException, so catch blocks written for one miss the
        // other.
        if (!valid(namespace, path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }
    public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }
    public static Identifier tryParse(String id) {
        int i = id.indexOf(':');
        String namespace = i >= 1 ? id.substring(0, i) : DEFAULT_NAMESPACE, path = id.substring(i + 1);
        return valid(namespace, path) ? new Identifier(namespace, path) : null;
    }
    public static Identifier parse(String id) {
        Identifier parsed = tryParse(id);
        // The exception type here differs from Minecraft's in the same way.
        if (parsed == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + id);
        return parsed;
    }
    public static DataResult<Identifier> read(String id) {
        Identifier parsed = tryParse(id);
        return parsed != null ? DataResult.success(parsed) : DataResult.error(() -> "Not a valid resource location: " + id);
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String path) { return fromNamespaceAndPath(namespace, path); }
    public Identifier withPath(UnaryOperator<String> path) { return withPath(path.apply(this.path)); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
