package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.CollectionBackports;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoltWebView extends WebView implements WebViewHelperWebChromeClient.CustomViewListener {

    /**
     * Extra header sent with every loadBoltUrl request.
     */
    public static final Map<String, String>  boltHeaders = CollectionBackports.mapOf("X-Pugpig-Bolt-Reader", "true");

    private boolean isCustomViewVisible = false;
    private OnOverScrolledListener onOverScrolledListener;
    final Handler customViewHandler = new Handler(Looper.getMainLooper());
    final ArrayList<Rect> stealTouchRects = new ArrayList<>();
    ViewPager2 parentViewPager = null;
    SwipeRefreshLayout attachedSwipeRefreshLayout = null;
    /**
     * A swipe whose vertical travel is at least as large as its horizontal travel turns off the
     * parent ViewPager2 swiping.
     */
    final GestureDetector scrollGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                // If scrolling (vertically or horizontally) on a WebView, disable scrolling the ViewPager
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return handleScroll(e1, e2);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return handleScroll(e1, e2);
                }

                // Returns true whether or not the swipe was claimed.
                private boolean handleScroll(MotionEvent e1, MotionEvent e2) {
                    if (e1 != null && e2 != null) {
                        float dx = Math.abs(e2.getX() - e1.getX());
                        float dy = Math.abs(e2.getY() - e1.getY());
                        if (dx <= dy) {
                            // Assumes parentViewPager is set. onTouchEvent only feeds this
                            // detector when a parent pager was found.
                            parentViewPager.setUserInputEnabled(false);
                        }
                    }
                    return true;
                }
            });
    private boolean stealingTouches = false;
    private float touchStartX;
    /**
     * Twice the system touch slop, used as the horizontal distance that switches off
     * pull-to-refresh while touches are being stolen.
     */
    private final float scaledHorizontalTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;

    public BoltWebView(Context context) {
        super(context);
    }

    public BoltWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoltWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() {
        // The view references are dropped after the WebView is destroyed, so the pager and the
        // refresh layout are not kept alive.
        super.destroy();

        // Remove references which might hold on to other components
        parentViewPager = null;
        onOverScrolledListener = null;
        attachedSwipeRefreshLayout = null;
    }

    // For preventing touches to this WebView, so our ViewPager can scroll.
    // Otherwise, WebViews with horizontal scrolling (eg. tables) eat all of the touches!
    public void clearStealTouchAreas() {
        stealTouchRects.clear();
    }

    public void addStealTouchArea(Rect rect) {
        stealTouchRects.add(rect);
    }

    /**
     * Values are in CSS pixels and are scaled by screen density. Origins are rounded down and
     * sizes rounded up, so each area covers at least the whole element. Example: at density 2.5,
     * x=3 becomes 7 and w=3 becomes 8. Invalid JSON stops parsing, but areas added before the
     * error are kept.
     */
    public void addStealTouchAreasFromJson(String jsonStr) {
        try {
            float deviceMultiplier = App.getDevice().density();
            JSONArray stealTouchesJsonArr = JSONUtils.parseArray(jsonStr);
            for (int i=0; i < stealTouchesJsonArr.length(); i++) {
                JSONObject stealTouchJson = stealTouchesJsonArr.getJSONObject(i);
                int x = (int) Math.floor(stealTouchJson.getInt("x") * deviceMultiplier);
                int y = (int) Math.floor(stealTouchJson.getInt("y") * deviceMultiplier);
                int w = (int) Math.ceil(stealTouchJson.getInt("w") * deviceMultiplier);
                int h = (int) Math.ceil(stealTouchJson.getInt("h") * deviceMultiplier);
                Rect rect = new Rect(x, y, x + w, y + h);
                addStealTouchArea(rect);
            }
        } catch (JSONException ignored) {}
    }

    private boolean shouldStealTouches(int xPos, int yPos) {
        for (Rect r : stealTouchRects) {
            // Rects are in content coordinates, so callers must add the scroll offset to the touch
            // position.
            if (r.contains(xPos, yPos)) {
                return true;
            }
        }
        return false;
    }

    // Load a URI, with special headers and settings
    public void loadBoltUrl(String url) {
        // Proxy URLs are loaded with caching turned off.
        if (WebServer.isProxyUrl(url)) {
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        super.loadUrl(url, boltHeaders);
    }

    public interface OnOverScrolledListener {
        /**
         * Called when the web view has been over-scrolled.
         *
         * @param scrollX the destination x coordinate
         * @param scrollY the destination y coordinate
         * @param clampedX true if scrollX was clamped to an overscrolling boundary
         * @param clampedY true if scrollY was clamped to an overscrolling boundary
         */
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    //CustomViewListener
    @Override
    public void onShowCustomView() {
        isCustomViewVisible = true;
    }

    @Override
    public void onHideCustomView() {
        // Cancels any earlier pending reset, so only the last hide starts the one-second
        // countdown.
        customViewHandler.removeCallbacksAndMessages(null);
        // For one second after a custom view closes, scrolls back to y = 0 are still blocked, so
        // the page does not jump to the top.
        customViewHandler.postDelayed(()-> {
            isCustomViewVisible = false;
        }, 1000);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // While a custom view is showing, any overscroll that would land at the top is refused.
        if (isCustomViewVisible && (deltaY + scrollY) == 0) {
            return false;
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (isCustomViewVisible && y == 0) {
            return;
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if ( onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        onOverScrolledListener = listener;
    }

    public void setAttachedSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        attachedSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Find the first parent viewpager so that, for example, scrolling horizontally on a table
        // won't scroll the ViewPager
        // (also see our scrollGestureDetector above)
        View parentView = null;
        if (getParent() instanceof View) {
            parentView = ((View) getParent());
        }
        // Walks up the parents to the nearest ViewPager2. The search stops at a parent that is not
        // a View, and then leaves parentViewPager unchanged.
        while (parentView != null && !(parentView instanceof ViewPager2)) {
            if (parentView.getParent() instanceof View) {
                parentView = ((View) parentView.getParent());
            }
            else {
                parentView = null;
            }
        }
        if (parentView instanceof ViewPager2) {
            parentViewPager = (ViewPager2) parentView;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a parent pager, touch events go straight to the WebView.
        if (this.parentViewPager != null) {
            // Only do this if ViewPager2 is enabled, so we don't intercept events
            // that aren't required to be stolen
            if (this.parentViewPager.isUserInputEnabled()) {
                scrollGestureDetector.onTouchEvent(ev);
            }

            final int action = ev.getAction();

            // These events allow us to determine whether a horizontal scroll is occurring, so we
            // can turn off bounce (if attached) when scrolling horizontally.
            if (action == MotionEvent.ACTION_MOVE) {
                if (!this.stealingTouches) {
                    if (this.parentViewPager.isUserInputEnabled()) {
                        // The scroll offset is added because the steal rects are in page
                        // coordinates.
                        if (this.shouldStealTouches((int) ev.getX() + this.getScrollX(), (int) ev.getY() + this.getScrollY())) {
                            this.parentViewPager.setUserInputEnabled(false);
                            this.stealingTouches = true;
                        }
                    }
                }
                // Pull-to-refresh is turned off only once stealing has begun and the finger has
                // moved sideways past the slop.
                if (stealingTouches && this.attachedSwipeRefreshLayout != null &&
                        this.attachedSwipeRefreshLayout.isEnabled() &&
                        // If the horizontal movement exceeds scaledHorizontalTouchSlop, it's probably deliberate -
                        // horizontal scrolling of the WebView, so turn off the bounce
                        // This ensures the bounce works if the user is scrolling diagonally.
                        Math.abs(ev.getX() - this.touchStartX) > scaledHorizontalTouchSlop) {
                    this.attachedSwipeRefreshLayout.setEnabled(false);
                }
            } else {
                // Only DOWN and UP are handled here. ACTION_CANCEL does not re-enable the pager or
                // the refresh layout.
                if (action == MotionEvent.ACTION_DOWN) {
                    this.touchStartX = ev.getX();
                } else if (action == MotionEvent.ACTION_UP) {
                    // When the finger lifts, the pager and refresh layout are turned back on and
                    // stealing stops, ready for the next gesture.
                    this.parentViewPager.setUserInputEnabled(true);
                    if (this.attachedSwipeRefreshLayout != null) {
                        if (!this.attachedSwipeRefreshLayout.isEnabled()) {
                            this.attachedSwipeRefreshLayout.setEnabled(true);
                        }
                    }
                    this.stealingTouches = false;
                }
            }
        }
        // The WebView's own handling always runs, whether or not touches were stolen.
        return super.onTouchEvent(ev);
    }
}
