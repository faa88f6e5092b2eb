/*
 * Static helpers that turn a two-letter country code into a localised string resource and start an
 * external viewer for a media bundle.
 */
package com.td.prisa;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.ResourcesUtil;

public abstract class PrisaUtil
{
    public static String getLocalisedCountryName(Context context, String countryCode)
    {
        // Code "fr" looks up the resource named "country_fr".
        Assert.assertTrue(countryCode.length() == 2);
        String resName = "country_" + countryCode;
        return ResourcesUtil.getStringFromName(context, resName);
    }


	public static boolean launchMedia(Context context, Bundle mediaBundle)
	{
		// The bundle must hold a Uri under "MediaUri" and a type under "MIME".
		Uri uri = mediaBundle.getParcelable("MediaUri");
		String mimeType = mediaBundle.getString("MIME");		
		return IntentUtil.launchMedia(context, uri, mimeType);
	}

}
