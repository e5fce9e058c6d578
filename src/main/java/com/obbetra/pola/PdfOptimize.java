package com.obbetra.pola;

import com.obbetra.NativeLibrary;

/**
 * Each Java object is bound to one native instance, which createObject makes in every constructor
 * and destroyObject releases. Natively implemented members and the _handle field are looked up by
 * their exact Java names, so renaming any of them can break the link to the library.
 */
public class PdfOptimize extends NativeLibrary
{
	// Handle of the native instance, used by the native side.
	protected long _handle;

	///////////////////////////////////
	// CONSTRUCTORS AND INIT METHODS
	///////////////////////////////////

	static
	{
		// The first initialize only links if the native library is already loaded in this process.
		// Otherwise the native method is unbound and throws UnsatisfiedLinkError, which the catch
		// below handles by loading the library and trying once more.
		try
		{
			// This version string must match the one in the retry below, so change both together.
			PdfOptimize.initialize("4.8.0.0");
		}
		catch (UnsatisfiedLinkError e)
		{
			// The library is loaded only on this fallback path. If this load or the second
			// initialize fails, the error escapes the static block, and the class cannot be used
			// for the rest of the run.
			System.loadLibrary("PdfOptimizeAPI");
			// This is the same call as the try block, now that the library is loaded. It is not
			// guarded, so a second failure is not caught.
			PdfOptimize.initialize("4.8.0.0");
		}
	}

	// Main constructor. Creates the native instance.
	public PdfOptimize()
	{
		// The boolean from createObject is not checked in any of the constructors.
		createObject();
	}

	// Special constructor. Call open on file.
	public PdfOptimize(String filePath, String pwd)
	{
		createObject();
		// open needs the native instance, so createObject must run first. The boolean from open is
		// dropped here, so a constructed object may hold no open document; callers can check
		// getErrorCode or getPageCount.
		open(filePath, pwd);
	}

	// Special constructor. Call open on memory.
	public PdfOptimize(byte[] pdfData, String pwd)
	{
		createObject();
		// As with the file constructor, the boolean from openMem is not passed back to the caller.
		openMem(pdfData, pwd);
	}

	/// Initializes the license key.
	public static native boolean setLicenseKey(String licenseKey);

	/// Returns whether the license is valid.
	public static native boolean getLicenseIsValid();


	///////////////////////////////////
	// MISC METHODS THAT CAN BE USED WITHOUT INSTANTIATING A PDFOPTIMIZE OBJECT
	///////////////////////////////////


	/// Returns the current product version.
	public static native String getProductVersion();

	// Sets the Color Management engine to use with the product
	// Returns true if it was possible to set the new Color Management engine correctly, false otherwise
	public static native boolean setCMSEngine(String engine);


	///////////////////////////////////
	// NATIVE METHODS
	///////////////////////////////////

	// Creates the native PdfOptimize instance
	private native boolean createObject();

	// Deletes the current instance
	public native void destroyObject();

	/// <summary>Opens a PDF document.</summary>
	/// <param name="filePath">The path of the PDF to optimize.</param>
	/// <param name="password">The password needed to open the PDF.</param>
	/// <returns>True on success.</returns>
	public native boolean open(String filePath, String password);

	/// <summary>Opens a PDF document.</summary>
	/// <param name="data">A byte array containing the PDF data.</param>
	/// <param name="password">The password needed to open the PDF.</param>
	/// <returns>True on success.</returns>
	public native boolean openMem(byte[] data, String password);

	/// <summary>Saves the optimized PDF.</summary>
	/// <param name="toFilePath">The path to save the optimized PDF to.</param>
	/// <param name="userPassword">The user password to use for encrypting the output.</param>
	/// <param name="ownerPassword">The owner password to use for encrypting the output.</param>
	/// <param name="permissions">The permissions to use for encrypting the output.</param>
	/// <returns>True on success.</returns>
	public native boolean saveAs(String toFilePath, String userPassword, String ownerPassword, int permissions);

	/// <summary>Saves the last modifications.</summary>
	/// <returns>True on success.</returns>
	public native boolean saveInMemory();

	/// <summary>
	/// Retrieves the PDF data that have been saved in memory using the
	/// <see cref="SaveInMemory"/> method.
	/// </summary>
	/// <returns> In-memory PDF data.</returns>
	public native byte[] getPdf();

	/// <summary>Closes the current document.</summary>
	/// <returns>True on success.</returns>
	public native boolean close();

	/// <summary>
	/// Returns the error code describing the most recent error that occurred.
	/// </summary>
	public native int getErrorCode();

	/// <summary> Gets or sets the bitonal compression.</summary>
	public native int getBitonalCompression();

	public native void setBitonalCompression(int value);

	/// <summary>Gets or sets the allowed bitonal compressions.</summary>
	public native int getBitonalCompressions();

	public native void setBitonalCompressions(int value);

	/// <summary>Gets or sets the Monochrome compression.</summary>
	public native int getMonochromeCompression();

	public native void setMonochromeCompression(int value);

	/// <summary>Gets or sets the Color compression.</summary>
	public native int getColorCompression();

	public native void setColorCompression(int value);

	/// <summary>Gets or sets the Continuous compressions.</summary>
	public native int getContinuousCompressions();

	public native void setContinuousCompressions(int value);

	/// <summary>Gets or sets the Indexed compressions.</summary>
	public native int getIndexedCompressions();

	public native void setIndexedCompressions(int value);

	/// <summary>Gets or sets the ForceRecompression property.</summary>
	public native boolean getForceRecompression();

	public native void setForceRecompression(boolean value);

	/// <summary>Gets or sets the ForceCompressionTypes property.</summary>
	public native boolean getForceCompressionTypes();

	public native void setForceCompressionTypes(boolean value);

	/// <summary>Gets or sets the property providing image strategy conservative.</summary>
	public native boolean getImageStratConserv();

	public native void setImageStratConserv(boolean value);

	/// <summary>Gets or sets the Resolution DPI.</summary>
	public native float getResolutionDPI();

	public native void setResolutionDPI(float value);

	/// <summary>Gets or sets the Threshold DPI.</summary>
	public native void setThresholdDPI(float value);

	/**
	 * The setter for this property is declared before its getter. The order of native declarations
	 * has no effect on binding.
	 */
	public native float getThresholdDPI();

	/// <summary>Gets or sets the color conversion.</summary>
	public native int getColorConversion();

	public native void setColorConversion(int value);

	/// <summary>Gets or sets the DitheringMode.</summary>
	public native int getDitheringMode();

	public native void setDitheringMode(int value);

	/// <summary>Gets or sets the Image Quality.</summary>
	public native int getImageQuality();

	public native void setImageQuality(int value);

	// This is an alias for getImageQuality()
	public int getCompressionQuality()
	{
		// This delegates to the native getter, so both names always read one shared setting.
		return getImageQuality();
	}

	// This is an alias for setImageQuality()
	public void setCompressionQuality(int value)
	{
		// This delegates to the native setter, so a value set under either name is seen by both
		// getters.
		setImageQuality(value);
	}

	/// <summary>Gets or sets the ClipImages property.</summary>
	public native boolean getClipImages();

	public native void setClipImages(boolean value);

	/// <summary>Gets or sets the Reduce Color Complexity.</summary>
	public native boolean getReduceColorComplexity();

	public native void setReduceColorComplexity(boolean value);

	/// <summary>Gets or sets the MRC mask compression.</summary>
	public native int getMrcMaskCompression();

	public native void setMrcMaskCompression(int value);

	/// <summary>Gets or sets the MRC layer compression.</summary>
	public native int getMrcLayerCompression();

	public native void setMrcLayerCompression(int value);

	/// <summary>Gets or sets the MRC recognize pictures option.</summary>
	public native boolean getMrcRecognizePictures();

	public native void setMrcRecognizePictures(boolean value);

	/// <summary>Gets or sets the MRC picture compression.</summary>
	public native int getMrcPictCompression();

	public native void setMrcPictCompression(int value);

	/// <summary>Gets or sets the MRC layer quality.</summary>
	public native int getMrcLayerQuality();

	public native void setMrcLayerQuality(int value);

	/// <summary>Gets or sets the MRC layer resolution.</summary>
	public native float getMrcLayerResolutionDPI();

	public native void setMrcLayerResolutionDPI(float value);

	/// <summary>Gets or sets the ExtractImages property.</summary>
	public native boolean getExtractImages();

	public native void setExtractImages(boolean value);

	/// <summary>Gets or sets the ExtractFonts property.</summary>
	public native boolean getExtractFonts();

	public native void setExtractFonts(boolean value);

	/// <summary>Gets or sets the RemoveReduntantObjects property.</summary>
	public native boolean getRemoveReduntantObjects();

	/**
	 * The getter above is spelled getRemoveReduntantObjects while this setter is spelled
	 * setRemoveRedundantObjects. Each name must match its native binding, so neither can be
	 * renamed alone.
	 */
	public native void setRemoveRedundantObjects(boolean value);

	/// <summary>Gets or sets the Linearize property.</summary>
	public native boolean getLinearize();

	public native void setLinearize(boolean value);

	/// <summary>Gets or sets the strip option.</summary>
	public native int getStrip();

	public native void setStrip(int value);

	/// <summary>Gets or sets the Flatten Signature Fields property.</summary>
	public native boolean getFlattenSignatureFields();

	public native void setFlattenSignatureFields(boolean value);

	/// <summary>Renames a font in the output.</summary>
	/// <param name="oldFontName">String containing the name of the font to be modified.</param>
	/// <param name="newFontName">String containing the new name of the font.</param>
	/// <returns>True on success.</returns>
	public native boolean renameFont(String oldFontName, String newFontName);

	/// <summary>Unembeds the given font.</summary>
	public native boolean unembedFont(String fontName);

	/// <summary> Gets or sets the ConvertToCFF property.</summary>
	public native boolean getConvertToCFF();

	public native void setConvertToCFF(boolean value);

	/// <summary>Gets or sets the Resolution DPI for color image recompression.</summary>
	public native float getColorResolutionDPI();

	public native void setColorResolutionDPI(float value);

	/// <summary>Gets or sets the Threshold DPI for color image recompression.</summary>
	public native void setColorThresholdDPI(float value);

	/**
	 * As with ThresholdDPI, the setter comes first. The color threshold is a separate property
	 * from the resolution set by setColorResolutionDPI.
	 */
	public native float getColorThresholdDPI();

	/// <summary>Gets or sets the Resolution DPI for bi-tonal image recompression.</summary>
	public native float getBitonalResolutionDPI();

	public native void setBitonalResolutionDPI(float value);

	/// <summary>Gets or sets the Threshold DPI for bi-tonal image recompression.</summary>
	public native void setBitonalThresholdDPI(float value);

	public native float getBitonalThresholdDPI();

	/// <summary>Gets or sets the Resolution DPI for monochrome image recompression.</summary>
	public native float getMonochromeResolutionDPI();

	public native void setMonochromeResolutionDPI(float value);

	/// <summary>Gets or sets the Threshold DPI for monochrome image recompression.</summary>
	public native void setMonochromeThresholdDPI(float value);

	public native float getMonochromeThresholdDPI();

	/// <summary>Lists the images available in the loaded document.</summary>
	/// <param name="logPath">logPath is the path to the log file that will contain the list of images.</param>
	/// <returns>True on success.</returns>
	public native boolean listImages(String logPath);

	/// <summary>
	/// Writes a log of fonts available in the document to a file.
	/// </summary>
	/// <param name="logPath">logPath is the path to the log file that will contain the list of fonts.</param>
	/// <returns>True on success.</returns>
	public native boolean listFonts(String logPath);

	/// <summary>Gets or sets whether font subsetting in enabled or disabled.</summary>
	public native boolean getSubsetFonts();

	public native void setSubsetFonts(boolean value);

	/// <summary>Gets or sets whether merging of embedded fonts is enabled or disabled.</summary>
	public native boolean getMergeEmbeddedFonts();

	public native void setMergeEmbeddedFonts(boolean value);

	/// <summary>
	/// Gets or sets whether removal of embedded standard fonts is enabled or disabled.
	/// </summary>
	public native boolean getRemoveStandardFonts();

	public native void setRemoveStandardFonts(boolean value);

	/// <summary>
	/// Gets or sets whether non-symbolic embedded fonts are removed from the document.
	/// </summary>
	public native boolean getRemoveNonSymbolicFonts();

	public native void setRemoveNonSymbolicFonts(boolean value);

	/// <summary>
	/// Gets or sets whether the resource optimizer is enabled or disabled.
	/// </summary>
	/// <returns>true if the resource optimizer is enabled, false otherwise.</returns>
	public native boolean getOptimizeResources();

	public native void setOptimizeResources(boolean value);

	/// <summary>Gets the number of pages in the loaded document.</summary>
	/// <returns> The number of pages in the document.</returns>
	public native int getPageCount();

	/// <summary>
	/// Sets the version of the output document.
	/// </summary>
	/// <param name="version">the version of the document ("1.0", "1.1", "1.2", etc.)</param>
	/// <returns>true on success.</returns>
	public native boolean setVersion(String version);

	/// <summary>Sets a dictionary key/value in the output document's Info Entry.</summary>
	/// <param name="infoEntryKey">the key to be set.</param>
	/// <param name="infoEntryValue">the value to be set.</param>
	/// <returns>true on success.</returns>
	public native boolean setInfoEntry(String infoEntryKey, String infoEntryValue);

	/// <summary>
	/// Sets the optimization profile for the output document.
	/// </summary>
	/// <param name="profile">the profile constant.</param>
	public native void setProfile(int profile);

	/**
	 * Linearizes a PDF file.
	 */
	public static native boolean linearizeFile(String filePath, String ownerPassword, String toFilePath, String userPassword, String path, int permissions);

	// Initializes the native library for the given version.
	protected static native void initialize(String version);

	// The finalizer is called by GC when the object is being destroyed. Disposes all native resources attached to this object.
	protected void finalize() throws Throwable
	{
		// This runs only when the garbage collector reclaims the object, at no fixed time. It
		// calls the same public destroyObject that callers can invoke directly.
		destroyObject();
	}
}
