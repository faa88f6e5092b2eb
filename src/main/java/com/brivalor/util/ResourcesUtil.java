package com.brivalor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Looks up resources by name and reads the app's label and version.
 */
public class ResourcesUtil
{
    /**
     * toString gives the resource type name that getIdentifier expects.
     */
    public static enum ResType
    {
        DRAWABLE{public String toString(){return "drawable";}},
        LAYOUT{public String toString(){return "layout";}},
        STRING{public String toString(){return "string";}},
        STYLE{public String toString(){return "style";}}
    };


    /**
     * Get the resource Id of an Android resource by providing the resource name.
     *
     * @param resName Resource name.
     * @param resType Type of resource.
     * @return The resource Id. Return 0 if the resource Id is not found.
     */
    public static int getResIdFromName(Context context, String resName, ResType resType)
    {
        if(StringUtil.isNullOrEmpty(resName))
            return 0;

        // Resolved in this app's package. getIdentifier returns 0 when the name is not found.
        return context.getResources().getIdentifier(resName, resType.toString(), context.getPackageName());
    }


	/**
     * Get a String resource by its resource name.
     *
     * @param resName String resource name.
     * @return String resource. Returns null if no resource can be found.
     */
    public static String getStringFromName(Context context, String resName)
    {
        if(StringUtil.isNullOrEmpty(resName))
            return null;

        String result = null;

		try {
			// An unknown name gives id 0, which makes getString throw. The catch turns that into a
			// null result.
			int resId = getResIdFromName(context, resName, ResType.STRING);
			result = context.getResources().getString(resId);
		} catch (Exception ex) {}

        return result;
    }


	/**
	 * Specify a size, in density-independent pixels, and the density multiplier of the current device, to get a pixel value that can be used in your application code.
	 * @param densityPixels The density-independent pixel value to convert to pixels.
	 * @return Number of pixels of the specified density.
	 */
	public static int densityPixelsToPixels(Context context, final int densityPixels)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
		// 0.5 = 5.
		return (int)(densityPixels * density + 0.5f);
	}


	/**
	 * Read the content of a text file.
	 * @param pFile Text file to read.
	 * @return Content of the file or null if an error occurs.
	 */
	public static String readFileContent(File pFile)
	{
		byte[] buffer = null;
		try (InputStream inputStream = new FileInputStream(pFile)) {
			// The buffer is sized from available() when the file is opened. A single read may
			// return fewer bytes, so the loop repeats until the buffer is full or the stream ends.
			buffer = new byte[inputStream.available()];
			// Fill the buffer, stopping when it is full or the stream ends
			int offset = 0;
			int count;
			while (offset < buffer.length && (count = inputStream.read(buffer, offset, buffer.length - offset)) != -1)
				offset += count;
		} catch (Exception e) {
			Assert.fail(e);
		}

		// Decodes with the platform default charset. Returns null only when the failure comes
		// before the buffer is allocated.
		return buffer == null ? null : new String(buffer);
	}

	/**
     * Get a drawable resource by its resource name.
     *
     * @param resName Drawable resource name.
     * @return Loaded resource. Returns null if no resource can be found.
     */
	public static Drawable getDrawableFromName(Context context, String resName)
	{
		if(StringUtil.isNullOrEmpty(resName))
            return null;

    	Resources res = context.getResources(); 
    	
    	int resId = getResIdFromName(context, resName, ResType.DRAWABLE);
    	
		// An unknown name fails this assertion, which only logs, and gives null.
		Assert.assertTrue("Resource not found: \"" + resName + "\"", resId != 0);
		
    	return resId == 0 ? null : res.getDrawable(resId);     	
	}


	public static String getApplicationName(Context context)
	{
		String name = null;
	    try {
	    	ApplicationInfo applicationInfo = context.getApplicationInfo();
	    	PackageManager packageManager = context.getPackageManager();
	    	if (applicationInfo != null)
	    		name = packageManager.getApplicationLabel(applicationInfo).toString();
	    	
	    } catch (Exception e) {
	    	// On failure, the name stays null.
	    	Assert.fail();
	    }
	    
		return name;
	}
	
	
	public static String getApplicationVersion(Context context)
    {
        PackageInfo pkgInfo = null;
        // Stays "-1" when the package cannot be found.
        String version = "-1";
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return version;
    }
}
