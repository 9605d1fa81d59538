// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The entry class of the mod whose id is the value; ModLoader constructs it with an FMLJavaModLoadingContext. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
