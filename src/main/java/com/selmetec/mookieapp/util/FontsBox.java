/*
 * Caches Typeface objects loaded from assets. Custom fonts use two maps, one from asset filename
 * to Typeface, so each file loads once per instance, and one from name to filename, so several
 * names can share one typeface. getTypeface returns null until setTypeface has registered the
 * name. The three Roboto getters cache their fonts in static fields shared by all instances,
 * loaded on first call with the calling instance's context.
 */
package com.selmetec.mookieapp.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontsBox {

  private static Typeface robotoLightTypeFace;
  private static Typeface robotoCondensedTypeFace;
  private static Typeface robotoBoldCondensedTypeFace;

  // Custom fonts: loaded typefaces by asset filename, and asset filenames by name
  private final Map<String, Typeface> loadedTypefaceFilesMap = new HashMap<String, Typeface>();
  private final Map<String, String> loadedTypefaceMap = new HashMap<String, String>();

  private final Context context;

  public FontsBox(Context context) {
    super();
    this.context = context;
  }

  public void setTypeface(String name, String assetFilename) {
    Typeface typeFace = loadedTypefaceFilesMap.get(assetFilename);
    if (typeFace == null) {
      typeFace = Typeface.createFromAsset(context.getAssets(), assetFilename);
      loadedTypefaceFilesMap.put(assetFilename, typeFace);
    }

    // Registering a name again replaces its filename, and the old typeface stays cached.
    loadedTypefaceMap.put(name, assetFilename);
  }

  public Typeface getTypeface(String name) {
    Typeface typeFace = null;
    String assetFilename = loadedTypefaceMap.get(name);
    if (assetFilename != null) {
      typeFace = loadedTypefaceFilesMap.get(assetFilename);
    }
    return typeFace;
  }

  public Typeface getLightTypeface() {
    // Lazy load: only the first call creates the font, and every later instance reuses it.
    if (robotoLightTypeFace == null) {
      robotoLightTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }
    return robotoLightTypeFace;
  }

  public Typeface getCondensedTypeface() {
    if (robotoCondensedTypeFace == null) {
      robotoCondensedTypeFace = Typeface.createFromAsset(context.getAssets(),
          "fonts/Roboto-Condensed.ttf");
    }
    return robotoCondensedTypeFace;
  }

  public Typeface getBoldCondensedTypeface() {
    if (robotoBoldCondensedTypeFace == null) {
      robotoBoldCondensedTypeFace = Typeface.createFromAsset(context.getAssets(),
          "fonts/Roboto-BoldCondensed.ttf");
    }

    return robotoBoldCondensedTypeFace;
  }

}
