package com.td.prisa.share;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rosaloves.bitlyj.Bitly;
import com.td.prisa.R;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

/**
 * A custom dialog which contains all the logic needed for sharing to external applications and the social networks.
 * 
 */
public class ShareDialog extends Dialog implements IShareListener
{
	private static final int DEFAULT_ROW_RESOURCE_ID = R.layout.prisaapp_share_item_row; // Default XML file for list view item

	private Context mContext;
	private ShareDialogAdapter mShareDialogAdapter;
	/**
	 * UNKNOWN until a share method sets a type. It is reset by clearShareData on every request.
	 */
	private ShareType mShareType = ShareType.UNKNOWN; // Type of the content to share
	private Bundle mShareBundle; // Bundle of the data to be sent
	
	private String mAppUrl; // Application url
	private String mAppUrlShortened; // Bit.ly shortened application url
	private String mAppName; // Application name
	private String mBitlyLogin;
	private String mBitlyApiKey;	
	private String mFacebookAppId;
	private String mShareFacebookDefaultImageUrl; // Default image URI for Facebook
	private String mWidgetName;
	private String mShareUrl; // Share URI
	private String mShareUrlShortened; // Bit.ly shortened URI used for sharing
	
	//---- Widgets
	private LinearLayout mContent;
	private TextView mTitle;

	// From resource config
	private String mDialogTitle;
	private Drawable mActivityBackgroundDrawable;
	private Drawable mActivityFocusDrawable;
	private Drawable mTitleBackgroundDrawable;
	private Drawable mContentBackgroundDrawable;
	private int mActivityLabelTextColor;
	private int mTitleTextColor;
	private int mActivityRowLayoutId;
	
	
	private enum ShareType
	{
		UNKNOWN, APPLICATION, HITLIST_SONG, NOWPLAYING_PROGRAM, NOWPLAYING_SONG, NEWS, PODCAST;
	}


	/**
	 * Class that shortens the app url on an asynchronous thread.
	 */
	private class AsyncAppUrlShortener extends AsyncUrlShortener
	{
		@Override
		protected void onPostExecute(String shortenedUrl)
		{
			// A null result means shortening failed or there was no input. The previous value, the
			// long URL, is kept.
			if (shortenedUrl != null)
				mAppUrlShortened = shortenedUrl;
		}
	}

	
	/**
	 * Class that shortens the share url on an asynchronous thread (used for podcasts and news articles).
	 */
	private class AsyncShareUrlShortener extends AsyncUrlShortener
	{
		@Override
		protected void onPostExecute(String shortenedUrl)
		{
			if (shortenedUrl != null)
				mShareUrlShortened = shortenedUrl;
		}
	}


	/**
	 * Class that shortens a url using http://bit.ly/.  The shortened url is used in the share content.
	 * 
	 */
	private class AsyncUrlShortener extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs off the UI thread. A null URL skips the network call. Any failure from bit.ly is
		 * logged and turns into a null result, never an exception.
		 */
		@Override
		protected String doInBackground(String... urlStr)
		{
			String shortenedUrl = null;

			if (urlStr[0] != null)
			{
				// Shorten the URL using bit.ly
				try
				{
					Bitly.Provider bitly = Bitly.as(mBitlyLogin, mBitlyApiKey);
					shortenedUrl = bitly.call(Bitly.shorten(urlStr[0])).getShortUrl();
				}
				catch (Exception e)
				{
					// The failed URL and the exception are logged under the "Bitly" tag.
					Log.e("Bitly", "Exception - url/exception " + urlStr[0] + " - " + e);
				}
			}

			return shortenedUrl;
		}
	}
	/**
	 * Constructor
	 * 
	 * @param context
	 *            Android context.
	 * @param resBundle
	 *            A {@link Bundle} holding the resource configuration of the dialog.
	 */
	public ShareDialog(Context context, Bundle resBundle)
	{
		super(context);
		
		mContext = context;
		mAppUrl = ApplicationUtil.getMarketWebsiteUri(context).toString();
		// Starts as the long URL so the share text holds a working link even if bit.ly never
		// answers. The async shortener replaces it only on success.
		mAppUrlShortened = mAppUrl;

		// Must run before the adapter is built below, since the adapter takes the row layout,
		// drawables and label colour set here. mContext must already be assigned, because
		// getAppName reads it.
		initResourceConfig(resBundle);
		 
		mShareDialogAdapter = new ShareDialogAdapter(mContext, mActivityRowLayoutId);
		mShareDialogAdapter.setShareListener(this);
		mShareDialogAdapter.setShareActivityBackgroundDrawable(mActivityBackgroundDrawable);
		mShareDialogAdapter.setShareActivityFocusDrawable(mActivityFocusDrawable);
		mShareDialogAdapter.setShareLabelTextColor(mActivityLabelTextColor);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the layout "main content"
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// mContent must exist before initTitle and initContent, since both add views to it.
		mContent.setBackgroundDrawable(mContentBackgroundDrawable);
		initTitle();
		initContent();
	}
	
	
	private void initResourceConfig(Bundle resBundle)
	{
		mAppName = bundleStringWithDefault(resBundle, "AppName", getAppName());
		mBitlyLogin = bundleStringWithDefault(resBundle, "BitlyLogin", "YOUR_BITLY_LOGIN");
		mBitlyApiKey = bundleStringWithDefault(resBundle, "BitlyApiKey", "YOUR_BITLY_API_KEY");
		mFacebookAppId = bundleStringWithDefault(resBundle, "FacebookAppId", "");
		mShareFacebookDefaultImageUrl = bundleStringWithDefault(resBundle, "ImageUri", "");
		
		mDialogTitle = bundleStringWithDefault(resBundle, "TitleLabelText", getResString(R.string.share_dialog_title));
		mActivityRowLayoutId = resBundle.getInt("ListItemLayoutId", DEFAULT_ROW_RESOURCE_ID);
		mTitleTextColor = resBundle.getInt("TitleLabelColor", Color.WHITE);
		mActivityLabelTextColor = resBundle.getInt("ListItemLabelTextColor", Color.BLACK);

		
		// mTitleBackgroundDrawable
		int bgDrawableRes = resBundle.getInt("TitleBgDrawableId");
		int color;
		if(bgDrawableRes > 0)
		{
			mTitleBackgroundDrawable = mContext.getResources().getDrawable(bgDrawableRes);
		}
		else
		{
			// Used only when no title background drawable id is configured.
			color = resBundle.getInt("TitleBackgroundColor", 0xff6d84b4);	
			mTitleBackgroundDrawable = new ColorDrawable(color);
		}
		
		
		// mContentBackgroundDrawable
		bgDrawableRes = resBundle.getInt("ListBgDrawableId");
		if(bgDrawableRes > 0)
		{
			mContentBackgroundDrawable = mContext.getResources().getDrawable(bgDrawableRes);
		}
		else
		{
			color = resBundle.getInt("ListBackgroundColor", Color.WHITE);	
			mContentBackgroundDrawable = new ColorDrawable(color);
		}		
		
		
		// mActivityBackgroundDrawable
		bgDrawableRes = resBundle.getInt("ListItemBgDrawableId");
		if(bgDrawableRes > 0)
		{
			mActivityBackgroundDrawable = mContext.getResources().getDrawable(bgDrawableRes);
		}
		else
		{
			color = resBundle.getInt("ListItemBackgroundColor", Color.WHITE);	
			// List item backgrounds use a ShapeDrawable rather than a ColorDrawable, as the
			// adapter receives these for normal and focused rows.
			mActivityBackgroundDrawable = colorShapeDrawable(color);
		}		
		
		
		// mActivityFocusDrawable
		bgDrawableRes = resBundle.getInt("ListItemFocusBgDrawableId");
		if(bgDrawableRes > 0)
		{
			mActivityFocusDrawable = mContext.getResources().getDrawable(bgDrawableRes);
		}
		else
		{
			color = resBundle.getInt("ListItemFocusBgColor", Color.LTGRAY);	
			mActivityFocusDrawable = colorShapeDrawable(color);
		}		
	}
	
	
	private static String bundleStringWithDefault(Bundle bundle, String key, String defaultString)
	{
		// Only a missing key, or a null value, falls back to the default. An empty string is
		// returned as is.
		String ret = bundle.getString(key);
		if(ret == null)
			ret = defaultString;
		return ret;
	}
	
	
	private Drawable colorShapeDrawable(int color)
	{		
		ShapeDrawable sd = new ShapeDrawable(new RectShape());
		sd.getPaint().setColor(color);
		return sd;
	}


	/**
	 * Initializes the title and the drawables.
	 */
	private void initTitle()
	{
		// Must run before setContentView, which initContent calls afterwards; requesting a window
		// feature once content is set throws. This is why onCreate calls initTitle before
		// initContent.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Drawable icon = mContext.getResources().getDrawable(android.R.drawable.ic_menu_share);

		// Title widget
		mTitle = new TextView(mContext);
		mTitle.setText(mDialogTitle);
		mTitle.setTextColor(mTitleTextColor);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setGravity(Gravity.CENTER_VERTICAL);
		// The title height is half again the share icon's minimum height, for example 48 px gives
		// 72 px.
		mTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, icon.getMinimumHeight() * 3 / 2));
		mTitle.setBackgroundDrawable(mTitleBackgroundDrawable);
		mTitle.setTextSize(25);
		mTitle.setPadding(6, 4, 4, 4);
		mTitle.setCompoundDrawablePadding(6);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mContent.addView(mTitle);
	}

	
	/**
	 * Initializes the content of the view with available sharing options
	 */
	private void initContent()
	{
		// Create the list view showing all possible activities to share the content
		ListView shareActivitiesView = new ListView(mContext);
		shareActivitiesView.setAdapter(mShareDialogAdapter);
		mContent.addView(shareActivitiesView);
		
		setContentView(mContent);
	}
	

	private void clearShareData()
	{
		mWidgetName = null;
		mShareBundle = null;
		mShareType = ShareType.UNKNOWN;
		// NEWS and PODCAST keep these app URLs when their bundle has no URI, so the shared link
		// falls back to the app link.
		mShareUrl = mAppUrl;
		mShareUrlShortened = mAppUrlShortened;
	}
	
	
	/**
	 * Prepares the dialog to share the application and then displays it.
	 */
	public void shareApplication()
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			// Resets the widget name, bundle and URLs so data from the previous share does not
			// leak into this one.
			clearShareData();
			mShareType = ShareType.APPLICATION;
			mShareBundle = null;

			// Shorten the URL using bit.ly
			AsyncAppUrlShortener asyncTask = new AsyncAppUrlShortener();
			// The result lands in mAppUrlShortened on the UI thread, after show returns.
			asyncTask.execute(new String[] {mAppUrlShortened});
			show();
		}
	}


	/**
	 * Prepares the dialog to share a HitListSong history item and then displays it.
	 * @param detailsBundle The HitList current song details bundle.
	 * @param widgetName The name of the HitList widget. It is displayed to the end user.
	 */
	public void shareHitListSong(Bundle detailsBundle, String widgetName)
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			clearShareData();
			Assert.assertNotNull(detailsBundle);
			mShareType = ShareType.HITLIST_SONG;
			mShareBundle = detailsBundle;
			mWidgetName = widgetName;

			// Shorten the URL using bit.ly
			AsyncAppUrlShortener asyncTask = new AsyncAppUrlShortener();
			asyncTask.execute(new String[] {mAppUrlShortened});
			show();
		}
	}


	/**
	 * Prepares the dialog to share a news article and then displays it.
	 * @param detailsBundle The bundle holding the news article details.
	 */
	public void shareNewsArticle(Bundle detailsBundle)
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			clearShareData();
			Assert.assertNotNull(detailsBundle);
			mShareType = ShareType.NEWS;
			mShareBundle = detailsBundle;
			
			// The news URI is the link shared and the one shortened. Without it, the app URL from
			// clearShareData is used.
			Uri url = (Uri)detailsBundle.getParcelable("NewsUri");
			if(url != null)
				setShareUrl(url.toString());

			show();
		}
	}
	

	/**
	 * Prepares the dialog to share a NowPlaying program and then displays it.
	 * @param detailsBundle The bundle holding the now palying program details.
	 */
	public void shareNowPlayingProgram(Bundle detailsBundle)
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			clearShareData();
			Assert.assertNotNull(detailsBundle);
			mShareType = ShareType.NOWPLAYING_PROGRAM;
			mShareBundle = detailsBundle;

			// Shorten the URL using bit.ly
			AsyncAppUrlShortener asyncTask = new AsyncAppUrlShortener();
			asyncTask.execute(new String[] {mAppUrlShortened});
			show();
		}
	}
	

	/**
	 * Prepares the dialog to share a NowPlaying song and then displays it.
	 * @param detailsBundle The bundle holding the song details.
	 */
	public void shareNowPlayingSong(Bundle detailsBundle)
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			clearShareData();
			Assert.assertNotNull(detailsBundle);
			mShareType = ShareType.NOWPLAYING_SONG;
			mShareBundle = detailsBundle;

			// Shorten the URL using bit.ly
			AsyncAppUrlShortener asyncTask = new AsyncAppUrlShortener();
			asyncTask.execute(new String[] {mAppUrlShortened});
			show();
		}

	}
	

	/**
	 * Prepares the dialog to share a podcast and then displays it.
	 * @param detailsBundle The bundle holding the podcast details.
	 * @param widgetName The name of the Podcast or Video-Libary widget. It is displayed to the end user.
	 */
	public void sharePodcast(Bundle detailsBundle, String widgetName)
	{
		// Ignore the call while the dialog is already showing
		if(!isShowing())
		{
			clearShareData();
			Assert.assertNotNull(detailsBundle);
			mShareType = ShareType.PODCAST;
			mShareBundle = detailsBundle;
			mWidgetName = widgetName;

			// The podcast URI becomes the shared link, as with news articles.
			Uri podcastUri = (Uri)detailsBundle.getParcelable("MediaUri");
			if(podcastUri != null)
				setShareUrl(podcastUri.toString());
			
			show();
		}
	}
	
	
	/**
	 * Override the 'show' method to add a delay after the dialog is shown.
	 */
	@Override
	public void show()
	{
		super.show();
		try
		{
			// Blocks the calling thread for 300 ms after the dialog is shown. Callers on the UI
			// thread stall for that time.
			Thread.sleep(300);	
		}
		catch (InterruptedException e)
		{
			Assert.fail(e);
		}
	}
	
	
	private void setShareUrl(String url)
	{
		mShareUrl = url;
		// Both fields get the long URL first, so tapping an activity before bit.ly returns still
		// shares a valid link. onPostExecute then swaps in the short one.
		mShareUrlShortened = url;
		
		// Shorten the URL using bit.ly
		AsyncShareUrlShortener asyncTask = new AsyncShareUrlShortener();
		asyncTask.execute(new String[] { url });
	}
	
	
	/**
	 * Returns the html header in the proper language
	 * @return String formated with appname and appurl
	 */
	private String getHtmlHeader()
	{
		return String.format(getResString(R.string.share_html_header), mAppName, mAppUrlShortened);
	}


	/**
	 * Returns the html footer in the proper language
	 * @return String formated with appname and appurl
	 */
	private String getHtmlFooter()
	{
		return String.format(getResString(R.string.share_html_footer), mAppName, mAppUrlShortened);
	}


	/**
	 * Get the localized string
	 * @param resId Id of the string resource
	 * @return Localized string
	 */
	private String getResString(int resId)
	{
		return mContext.getResources().getString(resId);
	}

	/**
	 * Get the application label from the package manager
	 * @return The application name.
	 */
	private String getAppName()
	{
		// Stays null if the context gives no ApplicationInfo. That null then becomes the default
		// app name in initResourceConfig.
		String appName = null;
		
		try
		{
			// Try to get application name
			ApplicationInfo appInfo = mContext.getApplicationInfo();
			PackageManager pm =  mContext.getPackageManager();
			if (appInfo != null)
				appName = pm.getApplicationLabel(appInfo).toString();
		}
		catch (Exception e)
		{		
			Assert.fail();
		}

		return appName;	
	}


	/**
	 * Handles the touching of a share activity.  Builds the share content for the current share type,
	 * dismisses the dialog and passes the content to the adapter.
	 */
	@Override
	public void onShareActivityTouched(int listIndex)
	{
		String shareText = null;
		String shareTextHtml = null;
		String shareImage = null;
		String facebookDescription = null;
		
		switch(mShareType)
		{
			case APPLICATION:
				shareText = String.format(getResString(R.string.share_app_short), mAppName, mAppUrlShortened);
				// The application share has no HTML body of its own. Only the header and footer
				// added below make up its HTML text.
				shareTextHtml = "";
				break;
				
			case HITLIST_SONG:
				Uri songImageUrl = (Uri)mShareBundle.getParcelable("ImageUri");				
				shareImage = songImageUrl == null ? "" : songImageUrl.toString();
				
				String songTitle = bundleStringWithDefault(mShareBundle, "Title", "");
				String songArtist = bundleStringWithDefault(mShareBundle, "Artist", "");
				int hitListPosition = mShareBundle.getInt("HitListCurrentPosition");
				Assert.assertTrue(hitListPosition > 0);

				// Arguments are positional. The order app name, app URL, image, then item fields
				// must match the format resource.
				shareText = String.format(getResString(R.string.share_hitlist_song), mAppName, mAppUrlShortened, shareImage, songTitle, songArtist, hitListPosition, mWidgetName);
				shareTextHtml = String.format(getResString(R.string.share_hitlist_song_html), mAppName, mAppUrlShortened, shareImage, songTitle, songArtist, hitListPosition, mWidgetName);

				break;

			case NOWPLAYING_PROGRAM:
				Uri programImageUrl = (Uri)mShareBundle.getParcelable("ImageUri");				
				shareImage = programImageUrl == null ? "" : programImageUrl.toString();
				
				String programTitle = bundleStringWithDefault(mShareBundle, "Title", "");
				String programTime = bundleStringWithDefault(mShareBundle, "Time", "");

				shareText = String.format(getResString(R.string.share_nowplaying), mAppName, mAppUrlShortened, shareImage, programTitle, programTime);
				shareTextHtml = String.format(getResString(R.string.share_nowplaying_html), mAppName, mAppUrlShortened, shareImage, programTitle, programTime);

				break;

			case NOWPLAYING_SONG:
				Uri image = (Uri)mShareBundle.getParcelable("ImageUri");				
				shareImage = image == null ? "" : image.toString();
				
				songTitle = bundleStringWithDefault(mShareBundle, "Title", "");
				songArtist = bundleStringWithDefault(mShareBundle, "Artist", "");

				// The song reuses the program format strings, with the artist in the slot the
				// program uses for its time.
				shareText = String.format(getResString(R.string.share_nowplaying), mAppName, mAppUrlShortened, shareImage, songTitle, songArtist);
				shareTextHtml = String.format(getResString(R.string.share_nowplaying_html), mAppName, mAppUrlShortened, shareImage, songTitle, songArtist);

				break;

			case NEWS:
				image = (Uri)mShareBundle.getParcelable("ImageUri");
				shareImage = image == null ? "" : image.toString();
			
				String description = bundleStringWithDefault(mShareBundle, "Description", "");
				String title = bundleStringWithDefault(mShareBundle, "Title", "");

				shareText = String.format(getResString(R.string.share_news), mAppName, mAppUrlShortened, shareImage, title, description, mShareUrlShortened);
				shareTextHtml = String.format(getResString(R.string.share_news_html), mAppName, mAppUrlShortened, shareImage, title, description, mShareUrlShortened);
								
				// Description passed on for Facebook
				facebookDescription = mShareBundle.getString("Description");
				
				break;

			case PODCAST:
				image = (Uri)mShareBundle.getParcelable("ImageUri");				
				shareImage = image == null ? "" : image.toString();
				
				title = bundleStringWithDefault(mShareBundle, "Title", "");
				description = bundleStringWithDefault(mShareBundle, "Description", "");

				shareText = String.format(getResString(R.string.share_podcast), mAppName, mAppUrlShortened, shareImage, title, description, mShareUrlShortened, mWidgetName);
				shareTextHtml = String.format(getResString(R.string.share_podcast_html), mAppName, mAppUrlShortened, shareImage, title, description, mShareUrlShortened, mWidgetName);

				break;

			default:
				Assert.fail("Unknown share type: " + mShareType);
				// UNKNOWN is the state after clearShareData. A tap is only expected after one of
				// the share methods has set a type.
				return;
		}
		
		// Every type is wrapped in the same header and footer. Both read mAppUrlShortened at tap
		// time, so they use whatever the shortener has produced by then.
		shareTextHtml = getHtmlHeader() + shareTextHtml + getHtmlFooter();

		// A missing item image falls back to the configured Facebook default image, which may
		// itself be empty.
		if(shareImage == null || StringUtil.isEmpty(shareImage))
			shareImage = mShareFacebookDefaultImageUrl;
		
		// The dialog is dismissed before the content is handed to the adapter. The unknown-type
		// case above returns without dismissing.
		dismiss();
		mShareDialogAdapter.setFacebookApplicationId(mFacebookAppId);
		mShareDialogAdapter.setShareContent(facebookDescription, shareText, shareTextHtml, mShareUrl, shareImage);
	}
}
