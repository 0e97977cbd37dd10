/*
 * Strips a leading '@' and forwards the call to the real getIdentifier through a direct reflector.
 */
package com.pelsavia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's getIdentifier accepts "@string/name"; Robolectric's lookup does not take the leading
 * '@', so it is stripped before the real lookup.
 */
@Implements(Resources.class)
public class ShadowAtNameResources extends ShadowResources {
    /**
     * Robolectric injects the Resources instance that this shadow stands in for.
     */
    @RealObject Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // Null and names without '@' pass through unchanged; "@string/x" becomes "string/x".
        String plain = name != null && name.startsWith("@") ? name.substring(1) : name;
        // @Direct runs the real Resources code instead of this shadow again, which would otherwise
        // call itself.
        return reflector(ResourcesReflector.class, resources).getIdentifier(plain, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
