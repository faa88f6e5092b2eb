package com.brivalor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Launch helpers return false instead of throwing when no activity handles the intent.
 */
public class IntentUtil
{
	/**
	 * Show a short toast to the user.
	 * @param context Current context.
	 * @param content Toast content.
	 * @return Operation success flag.
	 */
	public static boolean launchShortToast(Context context, String content)
	{
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

		return true;
	}


	/**
	 * The argument is looked up as a package name. NameNotFoundException means the package is not
	 * installed.
	 */
	public static boolean isAppInstalled(Context context, String packageName)
	{
		PackageManager packageManager = context.getPackageManager();
		boolean appInstalled;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}


	/**
	* Check if the content of the Uri scheme is from YouTube (which requires special handling in the context of clickable URLs in display ads).
	* @param uri The Uri to check.
	* @return true if the given Uri is a YouTube Uri.
	*/
	private static boolean isYoutubeUri(Uri uri)
	{
		boolean uriFromYoutube = false;

		if(uri != null) {
			// Lowercases with a fixed locale so the match does not depend on the device language.
			String uriAsLowerCaseString = uri.toString().toLowerCase(Locale.ENGLISH);

			// Check if the URL matches: http://youtube.com/
			if (uri.getScheme() != null && uri.getScheme().equals("http") && uriAsLowerCaseString.contains("youtube.com/"))
				uriFromYoutube = true;
		}

		return uriFromYoutube;
	}


	/**
	* Check if the Uri is a YouTube watch page.
	* @param uri The Uri to check.
	* @return true if the given Uri is a YouTube watch Uri.
	*/
	private static boolean isYoutubeWatchUri(Uri uri)
	{
		// The only caller passes URIs already accepted by isYoutubeUri, so the scheme is non-null
		// here.
		Assert.assertNotNull(uri);
		boolean uriFromYoutube = false;
		String uriAsLowerCaseString = uri.toString().toLowerCase(Locale.ENGLISH);

		// Check if the URL matches: http://youtube.com/watch
		if(uri.getScheme().equals("http") && uriAsLowerCaseString.contains("youtube.com/watch"))
			uriFromYoutube = true;

		return uriFromYoutube;
	}


	/**
	 * Any MIME type containing "audio", in any case, counts as audio. Null does not.
	 */
	public static boolean isAudio(String mimeContentType)
	{
		if (mimeContentType == null)
			return false;
		return mimeContentType.toLowerCase(Locale.ENGLISH).contains("audio");
	}


	/**
	* Launch a YouTube Uri, in the YouTube app when possible.
	* @param context Current context.
	* @param uri Address of the document to open.
	* @return Operation success flag.
	*/
	private static boolean launchYouTubeVideo(Context context, Uri uri)
	{
		Assert.assertNotNull(context);
		boolean youTubeVideoLaunched = false;

		// Returns false for non-YouTube URIs, so launchVideo falls back to a generic video intent.
		if (isYoutubeUri(uri)) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK allows starting from a non-activity context.
			videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Watch pages go straight to the YouTube app's WatchActivity when the app is
			// installed. If that activity is missing, the plain VIEW intent below is used instead.
			if (isYoutubeWatchUri(uri) && isAppInstalled(context, "com.google.android.youtube")) {
				try {
					android.util.Log.i("IntentUtil", "Launching Youtube Uri: " + uri);
					videoIntent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
					context.startActivity(videoIntent);
					return true;
				} catch (ActivityNotFoundException e) {
					;
				}
			}
			android.util.Log.i("IntentUtil", "Launching Youtube Uri: " + uri);
			try {
				context.startActivity(videoIntent);
				youTubeVideoLaunched = true;
			} catch (ActivityNotFoundException e) {
				;
			}
		}

		return youTubeVideoLaunched;
	}

	public static boolean launchMedia(Context context, Uri contentUri, String mimeContentType)
	{
		// Any non-audio type, including null, is launched as video.
		return isAudio(mimeContentType) ? launchAudio(context, contentUri) : launchVideo(context, contentUri);
	}

	/**
	* Launch a video intent with the given Uri scheme.
	* @param context Current context.
	* @param uri Address of the document to open.
	* @return Operation success flag.
	*/
	public static boolean launchVideo(Context context, Uri uri)
	{
		boolean videoLaunched = false;

		if (uri != null) {
			if (launchYouTubeVideo(context, uri)) {
				videoLaunched = true;
			} else {
				android.util.Log.i("IntentUtil", "Launching Video Uri: " + uri);
				Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The wildcard type lets any video player handle the URI.
				videoIntent.setDataAndType(uri, MimeType.VIDEO.toString());

				try {
					context.startActivity(videoIntent);
					videoLaunched = true;
				} catch (ActivityNotFoundException e) {
					;
				}
			}
		}

		return videoLaunched;
	}


	/**
	* Launch an audio intent with the given Uri scheme.
	* @param context Current context.
	* @param uri Address of the document to open.
	* @return Operation success flag.
	*/
	public static boolean launchAudio(Context context, Uri uri)
	{
		boolean audioLaunched = false;

		if (uri != null) {
			android.util.Log.i("IntentUtil", "Launching Audio Uri: " + uri);
			Intent audioIntent = new Intent(Intent.ACTION_VIEW);
			audioIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// Outside an activity, an activity can only be started in a new task.
			if (!(context instanceof Activity))
				audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The wildcard type lets any audio player handle the URI.
			audioIntent.setDataAndType(uri, MimeType.AUDIO.toString());

			try {
				context.startActivity(audioIntent);
				audioLaunched = true;
			} catch (ActivityNotFoundException e) {
				;
			}
		}

		return audioLaunched;
	}
}
