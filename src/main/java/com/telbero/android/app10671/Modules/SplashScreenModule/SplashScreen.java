/*
 * Shows a full-screen, non-cancelable launch dialog over an activity and later dismisses it,
 * drawing up to ten layered images into it. show and hide capture the activity and post their work
 * to its UI thread. Both runnables and the scaling methods take the shared lock and test the
 * static dialog, which init builds lazily and hide clears, so the next show builds a fresh one.
 * Layout, view IDs and drawable names switch between tablet and phone variants, and each layer
 * bitmap is scaled to the screen once its view has run the posted task.
 */
package com.telbero.android.app10671.Modules.SplashScreenModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.telbero.android.app10671.R;
import com.telbero.android.app10671.SGApplicationInfosUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class SplashScreen {
    /**
     * Remembered so hide can still find the activity when called with null, without keeping the
     * activity alive.
     */
    private static WeakReference<Activity> weakActivityReference;
    /**
     * Single shared dialog; null means none has been built yet or hide has released it.
     */
    private static Dialog dialog;

    /**
     * Upper bound for the layer numbers tried, counting from 1; numbers without a matching
     * drawable are skipped.
     */
    private static int MAXIMUM_UNIFIED_LAUNCH_SCREEN_LAYERS = 10;

    /**
     * Guards the dialog across the show and hide runnables and the posted scaling work.
     */
    private static final Object lock = new Object();

    // Show the application's splashscreen
    public static void show(final Activity activity) {
        weakActivityReference = new WeakReference<>(activity);

        // Quick check on the calling thread; the runnable rechecks isShowing under the lock before
        // showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        Runnable runnable = () -> {
            synchronized (lock) {
                // The activity may begin finishing before the UI thread runs this, so no dialog is
                // built or shown for it then.
                if (activity.isFinishing()) {
                    return;
                }

                init(activity);

                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        };

        activity.runOnUiThread(runnable);
    }

    // Hide the application's splashscreen
    public static void hide(Activity activity) {
        if (activity == null) {
            if (weakActivityReference == null) {
                return;
            }
            // May still be null if the activity has been collected, which the next check handles.
            activity = weakActivityReference.get();
        }

        if (activity == null || dialog == null) {
            return;
        }

        final Activity currentActivity = activity;
        Runnable runnable = () -> {
            synchronized (lock) {
                // The dialog may already have been released by an earlier hide call
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }

                boolean isDestroyed = currentActivity.isDestroyed();

                // Dismiss is only attempted on a live activity, yet the dialog is dropped in every
                // case so a later show starts over.
                if (!currentActivity.isFinishing() && !isDestroyed) {
                    dialog.dismiss();
                }

                dialog = null;
            }
        };

        activity.runOnUiThread(runnable);
    }

    private static void init(final Activity activity) {
        // Built once per show cycle; repeated show calls reuse the existing dialog.
        if (dialog != null) {
            return;
        }
        dialog = new Dialog(activity, R.style.SplashScreen_Fullscreen);
        dialog.setContentView(getUnifiedLaunchScreenLayout());
        dialog.setCancelable(false);
        // Must follow setContentView, since the layer ImageViews are looked up inside the dialog's
        // content.
        drawUnifiedLaunchScreenLayers(activity);
    }

    private static void drawUnifiedLaunchScreenLayers(Activity activity) {
        for (int layerNumber = 1; layerNumber <= MAXIMUM_UNIFIED_LAUNCH_SCREEN_LAYERS; layerNumber++) {
            drawUnifiedLaunchScreenLayerImage(activity, layerNumber);
        }
    }

    private static void drawUnifiedLaunchScreenLayerImage(Activity activity, int layerNumber) {
        Resources activityResources = activity.getBaseContext().getResources();
        // For layer 3 on a phone this asks for @drawable/sg_unified_launch_screen_3.
        String layerResourceName = "@drawable/" + getUnifiedLaunchScreenImageName() + "_" + layerNumber;
        String activityPackageName = activity.getBaseContext().getPackageName();
        int layerResourceIdentifier = activityResources.getIdentifier(layerResourceName, null, activityPackageName);

        if (layerResourceIdentifier == 0) {
            // Layer resource ID does not exist, e.g. if there are less than 10 layers
            return;
        }

        // The layout may hold fewer layer views than the limit, so a missing view is also skipped.
        ImageView layerImageView = dialog.findViewById(getResourceIdentifierForUnifiedLaunchScreen(layerNumber));

        if (layerImageView == null) {
            return;
        }

        // Posted so the scaling runs later on the view's queue; by then hide may have released the
        // dialog, which the scaling methods check under the lock.
        layerImageView.post(() -> {
            int screenWidth = activityResources.getDisplayMetrics().widthPixels;
            int screenHeight = activityResources.getDisplayMetrics().heightPixels;
            // CENTER_CROP views get the fill scaling, every other scale type gets the fit scaling.
            if (layerImageView.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
                scaleImageFill(screenWidth, screenHeight, layerResourceIdentifier, layerImageView);
            } else {
                scaleImageFit(screenWidth, screenHeight, layerResourceIdentifier, layerImageView);
            }
        });
    }

    /**
     * Builds the view ID name from the layout variant plus the layer number, e.g.
     * UnifiedLaunchScreenLayer3 for phone layer 3.
     */
    private static int getResourceIdentifierForUnifiedLaunchScreen(int layerNumber) {
        String layersName = getUnifiedLaunchScreenLayersName(getUnifiedLaunchScreenLayout());

        Resources resources = dialog.getContext().getResources();
        return resources.getIdentifier(layersName + layerNumber, "id",
                dialog.getContext().getPackageName());
    }

    private static void scaleImageFit(int screenWidth, int screenHeight, int layerResourceIdentifier, ImageView layerImageView) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the drawable's stored pixel size, with no density scaling or subsampling.
        options.inScaled = false;
        options.inSampleSize = 1;

        synchronized (lock) {
            if (dialog == null) {
                return;
            }

            int imageViewWidth = screenWidth; // (uses whole screen width when drawing unified launch screen image)
            int imageViewHeight = screenHeight; // (uses whole screen height when drawing unified launch screen image)

            SoftReference<Bitmap> srcBitmapRef = new SoftReference<>(BitmapFactory.decodeResource(
                    dialog.getContext().getResources(), layerResourceIdentifier, options));

            int inWidth = srcBitmapRef.get().getWidth();
            int inHeight = srcBitmapRef.get().getHeight();

            // Scales to the view width or height, maintaining aspect ratio
            float scale;
            // For a 1000x2000 image on a 1080x1920 screen, the height exceeds 1920, so scale is
            // 1080/1000 = 1.08 and the output is 1080x2160.
            if (inHeight > imageViewHeight) {
                scale = (float) imageViewWidth / inWidth;
            } else {
                scale = (float) imageViewHeight / inHeight;
            }

            int outWidth = Math.round(inWidth * scale);
            int outHeight = Math.round(inHeight * scale);

            SoftReference<Bitmap> bitmapRef = new SoftReference<>(Bitmap.createScaledBitmap(srcBitmapRef.get(), outWidth, outHeight, true));

            layerImageView.setImageBitmap(bitmapRef.get());
        }
    }

    private static void scaleImageFill(int screenWidth, int screenHeight, int layerResourceIdentifier, ImageView layerImageView) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = 1;

        synchronized (lock) {
            if (dialog == null) {
                return;
            }

            int imageViewWidth = screenWidth; // (uses whole screen width when drawing unified launch screen image)
            int imageViewHeight = screenHeight; // (uses whole screen height when drawing unified launch screen image)

            SoftReference<Bitmap> srcBitmapRef = new SoftReference<>(BitmapFactory.decodeResource(
                    dialog.getContext().getResources(), layerResourceIdentifier, options));

            int outWidth;
            int outHeight;
            int inWidth = srcBitmapRef.get().getWidth();
            int inHeight = srcBitmapRef.get().getHeight();

            float scaleWidth = ((float) inWidth) / imageViewWidth;
            float scaleHeight = ((float) inHeight) / imageViewHeight;

            // Fills outside (especially in the larger image dimension)
            float scale = Math.min(scaleWidth, scaleHeight);
            // scale is the smaller input-to-screen ratio; for a 2160x3840 image on a 1080x1920
            // screen both ratios are 2, so the image is divided down to 1080x1920.
            if (scale > 1) {
                outWidth = Math.round(inWidth / scale);
                outHeight = Math.round(inHeight / scale);
            } else {
                outWidth = Math.round(inWidth * scale);
                outHeight = Math.round(inHeight * scale);
            }

            SoftReference<Bitmap> bitmapRef = new SoftReference<>(Bitmap.createScaledBitmap(srcBitmapRef.get(), outWidth, outHeight, true));

            layerImageView.setImageBitmap(bitmapRef.get());
        }
    }

    /**
     * Chooses the layout from the tablet flag; getUnifiedLaunchScreenLayersName must recognize the
     * tablet layout ID to pick matching view names.
     */
    private static int getUnifiedLaunchScreenLayout() {
        // Returns layout ID for app type
        return SGApplicationInfosUtil.isIsTabletApp() ? R.layout.unified_launch_screen_tablet : R.layout.unified_splash_screen;
    }

    private static String getUnifiedLaunchScreenLayersName(int layoutID) {
        // Returns layers layer name for app type
        return layoutID == R.layout.unified_launch_screen_tablet ? "UnifiedLaunchScreenTabletLayer" : "UnifiedLaunchScreenLayer";
    }

    private static String getUnifiedLaunchScreenImageName() {
        // Returns launch screen image name for app type
        return SGApplicationInfosUtil.isIsTabletApp() ? "sg_unified_launch_screen_tablet" : "sg_unified_launch_screen";
    }
}
