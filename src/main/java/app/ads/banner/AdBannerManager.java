/*
 * Keeps one banner AdView in static fields shared by all callers, and moves it between containers.
 * show builds and loads the banner once, then attaches it to the given container. hide detaches it
 * and leaves matching bottom padding, and destroy detaches it and releases it. All three methods
 * log any Throwable through Logger instead of throwing.
 */
package app.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import app.collage.assets.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdBannerManager {
    /**
     * Created at most once until destroy runs, then reused by every later show.
     */
    private static AdView adView = null;
    /**
     * The container that currently holds adView, or null when the banner is not attached anywhere.
     */
    private static ViewGroup container = null;

    public static void destroy()
    {
        try {
            if (adView != null) {
                // Taken out of its container first, so no destroyed banner stays on screen.
                hide(null, container);
                adView.destroy();
                adView = null;
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public static void show(Activity activity, ViewGroup adContainer) {
        try {
            // Already shown in this container: adding it again would make addView throw, because
            // the view already has a parent.
            if (container != null && container == adContainer && adView != null)
                return;
            // Detaches the banner from a previous container so it has no parent when addView runs
            // below.
            if (container != null)
                hide(null, container);
            // The activity is used only here, on first creation; later calls reuse the already
            // loaded banner.
            if (adView == null && activity != null && adContainer != null) {
                MobileAds.initialize(activity.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
                adView = new AdView(activity);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            if (adView != null && adContainer != null) {
                try {
                    // Clears the bottom padding that hide left as a placeholder, since the banner
                    // now fills that space.
                    adContainer.setPadding(0, 0, 0, 0);
                    adContainer.addView(adView);
                    container = adContainer;
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public static void hide(Activity activity, ViewGroup adContainer) {
        try {
            if (adContainer != null && adView != null) {
                int index = adContainer.indexOfChild(adView);
                // Acts only when the banner is a child of the given container; otherwise container
                // keeps its old value.
                if (index != -1) {
                    adContainer.removeView(adView);
                    // Keeps the space the banner took by using its last laid-out height as bottom
                    // padding.
                    adContainer.setPadding(0, 0, 0, adView.getHeight());
                    container = null;
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }
}
