package ata.kollage;

/**
 * Static entry points into the native Kollage runtime. Every method here is native, and the class
 * holds no state.
 */
public class Kollage {
	/**
	 * Clear the data associated with the previously provided context.
	 */
	public static native void clearContext();

	/**
	 * Provide an object from which to load asset data.
	 * @param assetManager asset manager instance
	 */
	public static native void provideAssets(Object assetManager);

	/**
	 * Sets the density of the assets to load.
	 * @param density asset density
	 */
	public static native void setAssetDensity(float density);

	/**
	 * Loads a bundle into memory.
	 * @param id bundle ID
	 * @param colorDnaName color map name
	 * @param compoundDna compound DNA to apply on the bundle.
	 */
	public static native void loadBundle(String id,
			String colorDnaName,
			String compoundDna);

	/**
	 * Registers an object that the native side can ask to turn an asset name into a file name.
	 */
	public static native void provideCustomAssetLocator(
			CustomAssetLocator locator);

	public static interface CustomAssetLocator {
		public String getFilename(String name);
	}

	/**
	 * Unload the referenced bundle from memory.
	 * @param id The id of the bundle to unload
	 */
	public static native void unloadBundle(String id);

}
