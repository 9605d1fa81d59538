package dev.telreren.api.v1;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * A rule or permission another mod adds to every claim. Owners set it per area like the builtin ones and operators
 * can fix it server-wide. A rule's default is {@code visitorDefault}. Name and description carry their own
 * translations because clients without the addon still show them.
 */
public record ClaimAddonSetting(Identifier id, Kind kind, Category category, Text name, Text description,
        boolean visitorDefault, boolean memberDefault) {
    public enum Kind { RULE, PERMISSION }

    /** Where the setting is listed in the claim screens. */
    public enum Category {
        /**
         * Written by ordinal, so a new category goes at the end or old buffers read the wrong one.
         */
        BUILDING, USE, ANIMALS, ENVIRONMENT, ACCESS, TECHNOLOGY, ADDONS;

        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** A text with translations by language code (such as {@code de_de}) and a fallback. */
    public record Text(String fallback, Map<String, String> translations) {
        public Text {
            // Map.copyOf throws on null keys or values.
            translations = Map.copyOf(translations);
            // The same limits that write and read use: 256 characters per text and 16 per language
            // code.
            if (fallback.length() > 256 || translations.entrySet().stream()
                    .anyMatch(t -> t.getKey().length() > 16 || t.getValue().length() > 256))
                throw new IllegalArgumentException("Addon setting text too long: " + fallback);
        }

        public static Text of(String fallback) { return new Text(fallback, Map.of()); }

        /**
         * An unknown language code gives the fallback.
         */
        public String in(String languageCode) { return translations.getOrDefault(languageCode, fallback); }

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(fallback, 256);
            buf.writeVarInt(translations.size());
            translations.forEach((language, text) -> {
                buf.writeUtf(language, 16);
                buf.writeUtf(text, 256);
            });
        }

        static Text read(RegistryFriendlyByteBuf buf) {
            String fallback = buf.readUtf(256);
            Map<String, String> translations = new HashMap<>();
            // The count comes from the buffer. A code sent twice keeps its last text.
            for (int i = buf.readVarInt(); i > 0; i--) translations.put(buf.readUtf(16), buf.readUtf(256));
            return new Text(fallback, translations);
        }
    }

    public ClaimAddonSetting {
        if (id == null || kind == null || category == null || name == null || description == null)
            throw new IllegalArgumentException("Incomplete addon setting");
        // 96 characters, the limit write and read use for the key.
        if (id.toString().length() > 96) throw new IllegalArgumentException("Addon setting id too long: " + id);
    }

    /** The id as text; addon keys hold a ':' where builtin keys don't. */
    public String key() { return id.toString(); }

    /**
     * The field order must match read(). Enums go by ordinal, so reordering Kind or Category
     * changes what other sides read.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(key(), 96);
        buf.writeEnum(kind);
        buf.writeEnum(category);
        name.write(buf);
        description.write(buf);
        buf.writeBoolean(visitorDefault);
        buf.writeBoolean(memberDefault);
    }

    public static ClaimAddonSetting read(RegistryFriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, which keeps the reads in the written order.
        return new ClaimAddonSetting(Identifier.parse(buf.readUtf(96)), buf.readEnum(Kind.class),
                buf.readEnum(Category.class), Text.read(buf), Text.read(buf), buf.readBoolean(), buf.readBoolean());
    }
}
