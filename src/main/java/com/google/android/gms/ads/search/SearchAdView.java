/*
 * Hosts one ad view as its first child and forwards the ad listener, size and unit id to an
 * AdViewDelegate. onMeasure sizes this view to that child. With no visible child it uses the
 * configured AdSize in pixels instead. The result is never below the suggested minimums and is
 * clamped by the parent's specs. onLayout then centres the child in the resulting bounds. The
 * delegate is consulted during measuring only in the no-child branch, where a NullPointerException
 * is logged and treated as having no size.
 */
package com.google.android.gms.ads.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.AdViewDelegate;
import com.google.android.gms.internal.AdsLog;
import com.google.android.gms.internal.a70;

/**
 * View group that centres a single ad view inside its bounds.
 */
@a70
public final class SearchAdView extends ViewGroup {
    /**
     * Holds the ad state this view delegates to.
     */
    private AdViewDelegate delegate;

    /**
     * Sets the ad listener.
     */
    public final void setAdListener(AdListener adListener) {
        delegate.setAdListener(adListener);
    }

    /**
     * Returns the ad listener.
     */
    public final AdListener getAdListener() {
        return delegate.getAdListener();
    }

    /**
     * Sets the size of the ad.
     *
     * @param adSize the desired ad size.
     */
    public final void setAdSize(AdSize adSize) {
        // The single size is wrapped in a one-element array because setAdSizes takes an array.
        delegate.setAdSizes(new AdSize[]{adSize});
    }

    /**
     * Returns the currently specified ad size.
     *
     * @return the currently specified ad size.
     */
    public final AdSize getAdSize() {
        return delegate.getAdSize();
    }

    /**
     * Sets the id of the ad unit.
     *
     * @param adUnitId the ad unit id.
     */
    public final void setAdUnitId(String adUnitId) {
        delegate.setAdUnitId(adUnitId);
    }

    /**
     * Returns the id of the ad unit.
     */
    public final String getAdUnitId() {
        return delegate.getAdUnitId();
    }

    /**
     * @see ViewGroup#onMeasure
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first child is measured and laid out; any further children are ignored.
        View child = getChildAt(0);

        int width = 0;
        int height = 0;

        if (child != null && child.getVisibility() != GONE) {
            // The child's measured size becomes this view's wanted size before the minimum and
            // spec rules below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        } else {
            // With no visible child, the configured ad size sets the measurement, so space is
            // still reserved without a child.
            AdSize adSize = null;
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                // If NPE is thrown, the measured size falls back to the suggested minimum.
                AdsLog.warn("Unable to retrieve ad size.", e);
            }

            // A null size, whether from the caught exception or returned by the delegate, leaves
            // width and height at 0, so only the suggested minimums apply.
            if (adSize != null) {
                Context context = getContext();
                // The size is converted through the view's Context because measured dimensions are
                // in pixels.
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            }
        }

        // Sizes are raised to the suggested minimums, then resolveSize clamps them to the parent's
        // spec: an AT_MOST spec of 300 with a wanted 320 gives 300.
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        // Under EXACTLY the spec size wins outright; under UNSPECIFIED the wanted size is kept.
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View
                .resolveSize(height, heightMeasureSpec));
    }

    /**
     * @see ViewGroup#onLayout
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);

        // There is nothing to place when there is no child or it is GONE.
        if (child == null || child.getVisibility() == GONE) {
            return;
        }

        // Only the extent matters: the child is placed in this view's own coordinates, which start
        // at 0.
        int width = right - left;
        int height = bottom - top;
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child. An odd leftover rounds toward zero, so the extra pixel goes right or
        // bottom. A child larger than the bounds gets a negative offset: width 300 with child 320
        // gives left -10.
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;

        // The child keeps its measured size; centring only moves it and never shrinks it.
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }

    /**
     * Prevent default constructor access.
     */
    protected SearchAdView() {
        super(null);
    }
}
