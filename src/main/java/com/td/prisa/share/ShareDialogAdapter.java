/*
 * Lists every activity that accepts a plain-text send intent as rows of icon and label, and
 * launches the one tapped with the shared content. The constructor fills the adapter once, and the
 * setters then supply row styling and content, which getView and the tap handler read, so they
 * must run before rows are shown or tapped. getView inflates or reuses a row, applies the optional
 * focus background and binds label, icon and the row's position as its tag. A tap reads that tag
 * back, notifies the listener, then builds an intent whose extras and target depend on the chosen
 * app.
 */
package com.td.prisa.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.share.ShareFacebookActivity;
import com.brivalor.util.Assert;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

class ShareDialogAdapter extends ArrayAdapter<ResolveInfo> {

    private IShareListener mShareListener;
    private Context mContext;
    private String mShareTextPlain;
    private String mShareTextHtml;
    private String mFacebookDescription;
    private String mSharedUrl;
    private String mShareImageUrl;
    private String mFacebookAppId;
    private PackageManager mPackageManager;
    /**
     * Layout inflated for each row; it must contain views with the ids label and icon.
     */
    private int mTextViewResourceId;
    private int mShareLabelTextColor;
    /**
     * Used only together with mShareActivityFocusDrawable; if either is null, rows keep the
     * layout's own background.
     */
    private Drawable mShareActivityBackgroundDrawable;
    private Drawable mShareActivityFocusDrawable;

    public ShareDialogAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
        mTextViewResourceId = textViewResourceId;
        mPackageManager = mContext.getPackageManager();

        retrieveAllShareActivities();
    }

    public void setShareListener(IShareListener shareListener) {
        mShareListener = shareListener;
    }

    protected void setShareActivityBackgroundDrawable(Drawable drawable){
        mShareActivityBackgroundDrawable = drawable;
    }

    protected void setShareActivityFocusDrawable(Drawable drawable){
        mShareActivityFocusDrawable = drawable;
    }

    protected void setShareLabelTextColor(int labelTextColor){
        mShareLabelTextColor = labelTextColor;
    }

    protected void setFacebookApplicationId(String facebookApplicationId) {
        mFacebookAppId = facebookApplicationId;
    }

    protected void setShareContent(String facebookDescription, String message, String messageHtml,
                                   String shareUrl, String shareImageUrl) {
        mFacebookDescription = facebookDescription;
        mShareTextPlain = message;
        mShareTextHtml = messageHtml;
        mSharedUrl = shareUrl;
        mShareImageUrl = shareImageUrl;
    }

    /**
     * Runs once from the constructor, so the list is fixed for this adapter's life.
     * MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, and sorting by visible
     * label before adding makes adapter positions follow that order.
     */
    private void retrieveAllShareActivities() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(mPackageManager));

        for (ResolveInfo resolveInfo : resolveInfoList){
            add(resolveInfo);
        }
     }

    @Override
     public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            try {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mTextViewResourceId, parent, false);
            } catch (InflateException e) {
                Assert.fail(e);
            }
        }

        // A StateListDrawable uses the first entry whose states all match, so a focused, pressed
        // or selected row shows the focus drawable, and the last entry, needing none of the three,
        // gives the normal background.
        if (mShareActivityFocusDrawable != null && mShareActivityBackgroundDrawable != null) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_focused}, mShareActivityFocusDrawable);
            sld.addState(new int[]{android.R.attr.state_pressed}, mShareActivityFocusDrawable);
            sld.addState(new int[]{android.R.attr.state_selected}, mShareActivityFocusDrawable);
            sld.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused, -android.R.attr.state_selected}, mShareActivityBackgroundDrawable);

            convertView.setBackgroundDrawable(sld);
        }

        bindRowView(position, convertView);

        return convertView;
    }

    private void bindRowView(int position, View row) {

        TextView shareLabel = (TextView) row.findViewById(R.id.label);
        shareLabel.setText(getItem(position).loadLabel(mPackageManager));

        // Opaque ARGB colors are negative ints; 0 means no color was set
        if (mShareLabelTextColor != 0){
            shareLabel.setTextColor(mShareLabelTextColor);
        }

        shareLabel.setGravity(Gravity.CENTER_VERTICAL);

        ImageView shareIcon = (ImageView) row.findViewById(R.id.icon);
        shareIcon.setImageDrawable(getItem(position).loadIcon(mPackageManager));

        // The shared click listener learns the position from this tag; it is rewritten on every
        // bind, so a recycled row reports its new position.
        row.setTag(position);
        row.setOnClickListener(mActivityClickListener);
    }

    private View.OnClickListener mActivityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int listIndex = (Integer) view.getTag();
            mShareListener.onShareActivityTouched(listIndex);
            onItemTouched(listIndex);
        }
    };

    /**
     * Starts from a plain-text send intent aimed straight at the chosen component, then adjusts it
     * by substring matches on its class name; an app matching no branch gets the plain text
     * unchanged.
     */
    private void onItemTouched(int listIndex) {
        ComponentName componentName = getComponentName(listIndex);
        String className = componentName.getClassName();
        final int MAX_TWITTER_MSG_LEN = 140;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, mShareTextPlain);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setComponent(componentName);

        // The chosen app is not launched: the intent goes to this app's ShareFacebookActivity,
        // with standard extra keys reused to carry the app id, URL, message and image URL, and the
        // description replacing the plain text.
        if (className.contains("com.facebook.katana")) {
            intent.putExtra(Intent.EXTRA_TITLE, mFacebookAppId);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mSharedUrl);
            intent.putExtra(Intent.EXTRA_SUBJECT, mShareTextPlain);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mShareImageUrl);
            intent.putExtra(Intent.EXTRA_TEXT, mFacebookDescription);

            intent.setComponent(new ComponentName(mContext, ShareFacebookActivity.class));
        } else if (className.contains("com.twitter.android")) {
            String croppedMessage = cropMessage(mShareTextPlain, MAX_TWITTER_MSG_LEN);
            intent.putExtra(Intent.EXTRA_TEXT, croppedMessage);
        } else if (className.contains("com.android.mms")) {
            String croppedMessage = cropMessage(mShareTextPlain, MAX_TWITTER_MSG_LEN);
            intent.putExtra(Intent.EXTRA_TEXT, croppedMessage);
        } else if (className.contains("com.google.android.email") || className.contains("com.android.email") ||
                className.contains("com.google.android.gm")) {
            // Mail apps get the message as subject and the HTML version rendered to styled text as
            // body.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, mShareTextPlain);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mShareTextHtml));
        }

        mContext.startActivity(intent);
    }

    private ComponentName getComponentName(int listIndex) {
        ResolveInfo shareActivity = getItem(listIndex);
        ActivityInfo activityInfo = shareActivity.activityInfo;
        return new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
    }

    /**
     * Returns the message unchanged when null or short enough; otherwise it becomes exactly
     * maxCharacterCount characters, the last three an ellipsis, and may be cut further when its
     * last http has no space after it.
     */
    public static String cropMessage(String message, int maxCharacterCount) {
        final int ELLIPSIS_LENGTH = "...".length();

        if (null != message && message.length() > maxCharacterCount) {
            // Shorten the message
            message = message.subSequence(0, maxCharacterCount - ELLIPSIS_LENGTH) + "...";

            // Make sure we don't cut a URL in the middle
            int lastUrlPosition = message.toLowerCase(Locale.ENGLISH).lastIndexOf("http");

            // With a limit of 140, if the cut text has http at index 120 and its last space at 90,
            // the result is the first 120 characters plus three dots. A text beginning with http
            // keeps its first cut.
            if (lastUrlPosition > 0) {
                int lastSpacePosition = message.lastIndexOf(' ');

                if (lastSpacePosition < lastUrlPosition) {
                    message = message.subSequence(0, lastUrlPosition) + "...";
                }
            }
        }

        return message;
    }
}
