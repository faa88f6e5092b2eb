package com.brivalor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Static helpers about the running app's package name, label, version and install source.
 */
public abstract class ApplicationUtil
{
    /** An Emum to Refer to different distribution sources (major app-stores)*/
    public static enum AppStoreType
    {
        /** Amazon Appstore for Android */
        AMAZON,
        /** Google Play */
        GOOGLE_PLAY,
    }

    /**
     * Get the current Android application package name.
     *
     * @param context Current context.
     * @return Application package name.
     */
    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }

    /**
     * Get the current Android application name.
     *
     * @param context Current context.
     * @return Application name.
     */
    public static String getName(Context context)
    {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        // Stays null when the application info is missing or the lookup throws.
        String name = null;

        try {
            applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                packageManager = context.getPackageManager();
                name = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (Exception e) {
            Assert.fail(e);
        }

        return name;
    }

    /**
     * Get the current Android application version name.
     *
     * @param context Current context.
     * @return Application version name.
     */
    public static String getVersion(Context context)
    {
        PackageInfo packageInfo = null;
        String versionName = null;
        try {
            // Flag 0 requests no optional package data, since only versionName is read.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }

        return versionName;
    }

    /**
     * Maps the installer package to a store. Any installer starting with "com.android" counts as
     * Google Play. Any other non-null installer fails an assertion and falls back to Amazon.
     */
    public static AppStoreType getInstallerAppStore(Context context)
    {
        String appStore = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // A missing installer package is assumed to be the Amazon Appstore.
        if(appStore == null) {
            return AppStoreType.AMAZON;
        } else if (appStore.startsWith("com.android")) {
            return AppStoreType.GOOGLE_PLAY;
        }

        Assert.fail("Unknown app store package: " + appStore);
        return AppStoreType.AMAZON;
    }

    public static Uri getMarketWebsiteUri(Context context)
    {
        Uri marketUri = null;
        // Both store addresses identify the app by its package name.
        switch (getInstallerAppStore(context)) {
        case GOOGLE_PLAY:
            marketUri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName(context));
            break;
        case AMAZON:
            marketUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName(context));
            break;
        default:
            // Not reached while getInstallerAppStore returns only the two enum values. The result
            // then stays null.
            Assert.fail("Unknown app store: " + getInstallerAppStore(context));
        }

        return marketUri;
    }
}
