/*
 * Makes Resources.getIdentifier drop a leading '@' from the name and then run the real method
 * directly, so "@string/x" resolves like "string/x".
 */
package com.telbero.android.app10671;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric host set-up: Android's getIdentifier accepts "@type/name" (it skips the '@'), where
 * Robolectric's port answers 0. This answers as Android does.
 */
@Implements(Resources.class)
public class ShadowAndroidGetIdentifier extends ShadowResources {
  @RealObject private Resources realResources;

  @Implementation
  protected int getIdentifier(String name, String defType, String defPackage) {
    // Names without '@' are passed on unchanged.
    String withoutAt = name.startsWith("@") ? name.substring(1) : name;
    // The @Direct reflector calls the real getIdentifier and skips this shadow, so the call does
    // not come back here.
    return reflector(ResourcesDirect.class, realResources).getIdentifier(withoutAt, defType, defPackage);
  }

  @ForType(Resources.class)
  interface ResourcesDirect {
    @Direct
    int getIdentifier(String name, String defType, String defPackage);
  }
}
