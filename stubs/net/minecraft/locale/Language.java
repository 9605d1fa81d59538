// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.locale;

/** The default instance knows no translations, so keys render as themselves. */
public abstract class Language {
    private static volatile Language instance = new Language() {
        public String getOrDefault(String key, String defaultValue) { return defaultValue; }
    };

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public abstract String getOrDefault(String key, String defaultValue);
}
