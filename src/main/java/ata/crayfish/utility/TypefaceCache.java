package ata.crayfish.utility;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Storage for holding cached typefaces.
 */
public class TypefaceCache {
  private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

  /**
   * Attempt to load a typeface from the specified asset manager and the given name. If it has been
   * loaded before, the previously generated value will be returned.
   * @param assetManager Asset manager to use for loading.
   * @param name Name of the typeface file.
   * @return Typeface from the specified asset or null if load failed.
   */
  public Typeface getTypeface(AssetManager assetManager, String name) {
    // Cached entries are never null, since only loaded typefaces are stored.
    if (typefaces.containsKey(name)) {
      return typefaces.get(name);
    }

    // Names are resolved under the fonts/ folder of the assets.
    Typeface typeface;
    try {
      typeface = Typeface.createFromAsset(assetManager, "fonts/" + name);
    } catch (RuntimeException e) {
      typeface = null;
    }
    // Failed loads are not cached, so the next call with the same name tries again.
    if (typeface != null) {
      typefaces.put(name, typeface);
    }
    return typeface;
  }
}
