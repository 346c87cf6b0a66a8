package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

    private DeviceUtils() {
    }

    // The minimum dimensions of a tablet in dips.
    private static final float MIN_TABLET_WIDTH_DIPS = 480.0f;
    private static final float MIN_TABLET_HEIGHT_DIPS = 640.0f;

    // Nominal iPhone and iPad dimensions in pixels
    private static final float IOS_PHONE_WIDTH = 320.0f;
    private static final float IOS_PHONE_HEIGHT = 480.0f;
    private static final float IOS_TABLET_WIDTH = 640.0f;
    private static final float IOS_TABLET_HEIGHT = 960.0f;

    /**
     * Filled once and never refreshed on rotation unless clearScreenBoundsCache is called. Until
     * then the width and height keep the orientation of the first call.
     */
    private static RectF cachedScreenBounds = null;

    public static boolean isRunningOnDeviceWithMinimumAPILevel(int apiLevel) {
        return (Build.VERSION.SDK_INT >= apiLevel);
    }

    /**
     * Pixel bounds of the default display with the origin at 0,0.
     */
    public static RectF screenbounds(Context context) {
        if (cachedScreenBounds != null) {
            return cachedScreenBounds;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        // Display.getSize is only available from API level 13; older versions
        // use the deprecated width and height getters
        if (isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        cachedScreenBounds = new RectF(0, 0, size.x, size.y);
        return cachedScreenBounds;
    }

    public static String screenBoundsString(Context context) {
        RectF screenBoundsRect = screenbounds(context);
        // Truncates toward zero, giving for example "1080x1920".
        Integer width = (int) screenBoundsRect.width();
        Integer height = (int) screenBoundsRect.height();
        return width + "x" + height;
    }

    /**
     * Produces, for example, "android;manufacturer=M;model=X;api=19".
     */
    public static String deviceInformation() {
        return "android;manufacturer=" + Build.MANUFACTURER + ";model=" + Build.MODEL + ";api=" + Build.VERSION.SDK_INT;
    }

    /**
     * The app's label from the manifest. Falls back to the package name when the lookup fails or
     * the label is empty.
     */
    public static String getApplicationName(Context context) {
        String applicationName = context.getPackageName();

        // Try to convert the package name to the application name defined in the manifest
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationName, PackageManager.GET_META_DATA);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            if (label != null && label.length() > 0) {
                applicationName = label.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Unable to get app name from package - " + e.getLocalizedMessage());
        }

        return applicationName;
    }

    /**
     * Returns null when the package is not found; versionName itself may also be null.
     */
    public static String getApplicationVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Unable to get app version from package - " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Checks if the device is a Retina device (display density of 2x)
     */
    public static Boolean isRetinaDisplay(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        // Float tolerance, so only a density of 2.0 qualifies; 1.5 and 3.0 both return false.
        if (Math.abs(density - 2.0f) < 0.001f) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the device running is a tablet or phone.
     *
     * @return True if a tablet, False if a phone
     */
    public static Boolean isRunningOnTabletDevice(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        // The clamp keeps a zero or tiny density from producing infinite or huge dip sizes.
        if (density < 0.5f) {
            density = 0.5f;
        }

        // Calculate the screen size in dips, accounting for screen orientation.
        float width = (metrics.widthPixels / density);
        float height = (metrics.heightPixels / density);
        boolean isTablet = false;
        // The thresholds swap with orientation so a device classifies the same in either rotation.
        // Both comparisons are strict.
        if (width > height) {
            // Wide landscape
            if (width > MIN_TABLET_HEIGHT_DIPS && height > MIN_TABLET_WIDTH_DIPS) {
                isTablet = true;
            } else {
                isTablet = false;
            }
        } else {
            // Tall portrait
            if (width > MIN_TABLET_WIDTH_DIPS && height > MIN_TABLET_HEIGHT_DIPS) {
                isTablet = true;
            } else {
                isTablet = false;
            }
        }
        return isTablet;
    }

    public static float contentScaleFactor(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(Context context) {
        RectF screenBounds = screenbounds(context);
        boolean isRunningOnTablet = isRunningOnTabletDevice(context);
        return DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(screenBounds, isRunningOnTablet);
    }

    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(RectF screenBounds, boolean isRunningOnTablet) {
        // Null bounds give the neutral factors 1,1.
        if (screenBounds == null) {
            return new PointF(1.0f, 1.0f);
        }
        float targetDeviceWidth = isRunningOnTablet ? IOS_TABLET_WIDTH : IOS_PHONE_WIDTH;
        float targetDeviceHeight = isRunningOnTablet ? IOS_TABLET_HEIGHT : IOS_PHONE_HEIGHT;

        // Check for a landscape orientation and swap width and height if necessary since the dimensions
        // are defined in terms of Portrait orientation.
        if (screenBounds.width() > screenBounds.height()) {
            float temp = targetDeviceWidth;
            targetDeviceWidth = targetDeviceHeight;
            targetDeviceHeight = temp;
        }

        // For example, a portrait phone at 1080x1920 gives 1080/320 = 3.375 and 1920/480 = 4.0.
        float scaleFactorX = screenBounds.width() / targetDeviceWidth;
        float scaleFactorY = screenBounds.height() / targetDeviceHeight;
        return new PointF(scaleFactorX, scaleFactorY);
    }

    /**
     * Call this after a configuration change so that the next screenbounds call reads the display
     * again.
     */
    public static void clearScreenBoundsCache() {
        cachedScreenBounds = null;
    }

}
