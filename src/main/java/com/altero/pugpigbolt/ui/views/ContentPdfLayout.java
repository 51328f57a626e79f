/*
 * Shows one PDF page, or a two-page spread, as a zoomable image with a sharper overlay and
 * tappable link hotspots. setContentUrl or setSpreadContentUrls downloads each page. renderBitmap
 * wraps each download in a PdfPageRenderer and draws it into one shared baseline bitmap. postReady
 * counts the finished downloads down on the UI thread and then shows either an error or the
 * finished bitmap. When a zoom or pan ends, renderOverlay redraws the visible area at the current
 * scale on a worker thread, and renderGeneration lets it drop results that are out of date.
 * isZombie is set in onDestroy under pdfBitmapLock, and after that the download callbacks and the
 * renderer stop touching the views and bitmaps.
 */
package com.altero.pugpigbolt.ui.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPdfLayout
    extends ConstraintLayout
    implements ContentView
{
    /**
     * Host callbacks. onDestroy sets this to null, so showAppbar, showLoadingMask, scheduleTips
     * and flashHotspots check it before use.
     */
    private ContentViewDelegate       delegate;
    private LoadingErrorViewHelper    errorViewHelper;
    /**
     * Shows the low-resolution baseline bitmap. Its current scale and translation decide where
     * renderOverlay draws the sharp pages.
     */
    private ZoomableImageView         imageView;
    /**
     * Holds the sharp render of the current viewport. Every zoom or scroll hides it until a new
     * render is posted.
     */
    private AppCompatImageView        overlayView;
    private View                      highlightView;
    /**
     * A single page (affinity none) is stored as the left renderer. The right renderer is only set
     * for the right page of a spread.
     */
    private PdfPageRenderer           lPdfPageRenderer;
    private PdfPageRenderer           rPdfPageRenderer;
    /**
     * Each URL is set to null once its download succeeds. Any URL still non-null after all
     * downloads finish marks a failed page, which the retry button fetches again and which makes
     * the error retriable.
     */
    private String                    url;
    private String                    lUrl;
    private String                    rUrl;
    private Story                     story;
    private Story                     lStory;
    private Story                     rStory;
    /**
     * Number of downloads whose postReady has not yet run. It is decremented on the UI thread, and
     * the page is displayed only when it reaches zero.
     */
    private int                       expectedPages;
    /**
     * Width in pixels of one page inside the baseline bitmap. It is 0.5 of the screen width for
     * spreads and 0.75 for single pages.
     */
    private int                       pdfBaselineWidth;
    /**
     * Baseline bitmap shared by the page downloads. postReady hands it to imageView and then sets
     * this to null, so onDestroy only recycles a bitmap that was never shown. Guarded by
     * pdfBitmapLock.
     */
    private Bitmap                    pdfBitmap;

    /**
     * Last download failure. It is set from download callbacks, then read and cleared once all
     * pages have reported.
     */
    private final AtomicReference<Exception> pendingException = new AtomicReference<>();
    private final Object              pdfBitmapLock = new Object();

    /**
     * The scroll listener treats 0 as app bar fully shown and minus the bar height as fully
     * hidden.
     */
    private int                       appBarVerticalOffset;
    /**
     * Time in milliseconds until which scrolling cannot toggle the app bar again.
     */
    private long                      debounceScrollUntil = 0;

    /**
     * Volatile because download callbacks and the renderer thread read it as well as the UI
     * thread.
     */
    private volatile boolean          isZombie = false;
    /**
     * False while a highlight or the hotspot hint animation runs. dispatchTouchEvent then swallows
     * all touches.
     */
    private boolean                   touchEnabled = true;

    public ContentPdfLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        imageView.invalidate();
        overlayView.invalidate();
    }

    @Override protected void onFinishInflate()
    {
        super.onFinishInflate();

        View errorView = findViewById(R.id.content_pdf_error);
        errorViewHelper = new LoadingErrorViewHelper(errorView,
            StringUtils.getLocalisableString(R.string.webview_loading_error_title),
            StringUtils.getLocalisableString(R.string.webview_loading_error_retry));
        // Retry shows the mask and fetches only the URLs that were not cleared by a successful
        // download. A single-page URL takes precedence. For a spread, setSpreadContentUrls then
        // counts only the pages still missing.
        errorViewHelper.retryButton.setOnClickListener(view -> {
            showLoadingMask(true);
            errorViewHelper.hide();
            if (url != null) {
                setContentUrl(url, false);
            }
            else if (lUrl != null || rUrl != null) {
                setSpreadContentUrls(lUrl, rUrl);
            }
        });

        imageView = findViewById(R.id.imageview);
        overlayView = findViewById(R.id.overlayview);
        highlightView = findViewById(R.id.highlightview);
        highlightView.setBackgroundColor(App.getTheme().content_pdf_selection_colour);
        imageView.maxScale = 6.0f;
        // The zoom callback hides the overlay and bumps the render generation, so any render
        // already running is discarded. Its argument is cast to boolean, and when that value is
        // false the app bar is shown.
        imageView.setOnZoomChanged(panGestureRecognizer -> {
            overlayView.setVisibility(INVISIBLE);
            resetRenderOverlay();
            boolean unzoomed = (boolean)panGestureRecognizer;
            if (!unzoomed) {
                showAppbar(true);
            }
        });
        // The tap point is in normalized image coordinates. openStoryAtPoint treats x = 0.5 as the
        // middle of a spread.
        imageView.setOnTapped(value -> {
            PointF point = (PointF)value;
            openStoryAtPoint(point);
        });
        // The second argument is the vertical scroll delta. The overlay is hidden even while
        // debounced, because the content has moved.
        imageView.setOnScrollChanged((integer, integer2) -> {
            overlayView.setVisibility(INVISIBLE);
            if (System.currentTimeMillis() < debounceScrollUntil) {
                return;
            }
            int deltaY = (int)integer2;
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            AppBarLayout appbar = delegate.contentGroupFragment().getAppbarLayout();

            // Displays the app bar if the user forces the panning.
            if (appbar != null
                && deltaY > touchSlop
                && appBarVerticalOffset == -appbar.getHeight()) {
                showAppbar(true);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            }
            // Hides the app bar if the user forces the panning.
            else if (deltaY < -touchSlop && appBarVerticalOffset == 0) {
                showAppbar(false);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            }
        });
        // A gesture start invalidates any pending render, and the gesture end requests a fresh one
        // for the final viewport.
        imageView.setOnChangeStart(() -> resetRenderOverlay());
        imageView.setOnChangeEnd(() -> renderOverlay());
    }

    @Override public void setDelegate(ContentViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override public void setContentUrl(String contentUrl, boolean hardVisit)
    {
        // Set before the download starts, so the single callback's postReady brings the count to
        // zero.
        expectedPages = 1;
        url = contentUrl;
        // postReady posts its work to this view, so the countdown and the view updates run on the
        // UI thread whatever thread calls back.
        App.getDownloader().download(url, (response, ex) -> {
            if (!isZombie) {
                if (response != null) {
                    renderBitmap(response, Story.SpreadAffinity.none);
                    scheduleTips(Story.SpreadAffinity.none);
                    // Cleared only on success, so the retry handler and the retriable flag see
                    // only failed pages.
                    url = null;
                }
                else {
                    pendingException.set(ex);
                }
                postReady();
            }
        });
    }

    @Override public void setSpreadContentUrls(String lContentUrl, String rContentUrl)
    {
        lUrl = lContentUrl;
        rUrl = rContentUrl;
        // Ends as the number of non-null URLs, for example 2 for a full spread or 1 if only the
        // right page is given. Decrements happen only in runnables posted by postReady. If both
        // URLs are null, nothing downloads and postReady never runs.
        expectedPages = 0;
        if (lUrl != null) {
            expectedPages = 1;
            App.getDownloader().download(lUrl, (response, ex) -> {
                if (!isZombie) {
                    if (response != null) {
                        renderBitmap(response, Story.SpreadAffinity.left);
                        scheduleTips(Story.SpreadAffinity.left);
                        lUrl = null;
                    }
                    else {
                        pendingException.set(ex);
                    }
                    postReady();
                }
            });
        }
        if (rUrl != null) {
            ++ expectedPages;
            App.getDownloader().download(rUrl, (response, ex) -> {
                if (!isZombie) {
                    if (response != null) {
                        renderBitmap(response, Story.SpreadAffinity.right);
                        scheduleTips(Story.SpreadAffinity.right);
                        rUrl = null;
                    }
                    else {
                        pendingException.set(ex);
                    }
                    postReady();
                }
            });
        }
    }

    @Override public void setStory(Story story)
    {
        this.story = story;
    }

    @Override public void setSpreadStories(Story lStory, Story rStory)
    {
        this.lStory = lStory;
        this.rStory = rStory;
    }

    @Override public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType)
    {
        // Nothing to do
    }

    @Override public void persistScrollState()
    {
        // Nothing to do
    }

    @Override public void restoreScrollState()
    {
        // Nothing to do
    }

    @Override public void onAppBarOffsetChanged(int verticalOffset)
    {
        // Stored for the scroll listener's show and hide checks.
        appBarVerticalOffset = verticalOffset;
    }

    @Override public void onResume()
    {
        // Nothing to do
    }

    @Override public void onPause()
    {
        // Nothing to do
    }

    @Override public void onAuthChanged()
    {
        // Nothing to do
    }

    @Override public void onDestroy()
    {
        // The flag is set and the pending bitmap recycled under the same lock that renderBitmap
        // and postReady take. Each of them then either sees the flag or finishes handing the
        // bitmap off first.
        synchronized(pdfBitmapLock) {
            isZombie = true;

            // The view is detached from its bitmap first. pdfBitmap is non-null only if it was
            // never handed to imageView.
            imageView.setImageBitmap(null);
            if (pdfBitmap != null) {
                pdfBitmap.recycle();
                pdfBitmap = null;
            }
        }
        if (lPdfPageRenderer != null) {
            lPdfPageRenderer.onDestroy();
            lPdfPageRenderer = null;
        }
        if (rPdfPageRenderer != null) {
            rPdfPageRenderer.onDestroy();
            rPdfPageRenderer = null;
        }
        overlayView.setImageBitmap(null);
        // The gesture listeners are cleared so none of them fires into this view after
        // destruction.
        imageView.setOnZoomChanged(null);
        imageView.setOnTapped(null);
        imageView.setOnScrollChanged(null);
        imageView.setOnChangeStart(null);
        imageView.setOnChangeEnd(null);
        delegate = null;
    }

    @Override public void onVisibilityChanged(boolean visible)
    {
        // Nothing to do
    }

    /**
     * Always returns true. While touchEnabled is false, touches are consumed and dropped instead
     * of reaching the children.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (touchEnabled) {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    //region Private - Rendering

    private void postReady()
    {
        // Only the runnable that brings the count to zero shows a result. If any page failed, the
        // error view replaces the content, and the offline message is preferred over the exception
        // text. Otherwise the baseline bitmap is shown and a sharp overlay is requested 500 ms
        // later.
        post(() -> {
            synchronized(pdfBitmapLock) {
                if (!isZombie && --expectedPages == 0) {
                    Exception ex = pendingException.get();
                    if (ex != null) {
                        pendingException.set(null);

                        String errorMessage = !App.getDevice().isConnected() ?
                            StringUtils.getLocalisableString(R.string.not_online_message) :
                            ex.getLocalizedMessage();
                        // Retriable when any page URL was not cleared, which means its download
                        // failed.
                        boolean retriable = (url != null || lUrl != null || rUrl != null);
                        errorViewHelper.displayError(errorMessage, retriable);
                        showLoadingMask(false);
                    }
                    else {
                        imageView.setImageBitmap(pdfBitmap);
                        // imageView now owns the bitmap. Dropping this reference keeps onDestroy
                        // from recycling a bitmap that is on screen.
                        pdfBitmap = null;
                        postDelayed(() -> {
                            renderOverlay();
                        }, 500);
                        delegate.onContentReady();
                        flashHotspots();
                    }
                }
            }
        });
    }

    /**
     * Snapshot of the viewport for one overlay render. generation ties it to renderGeneration so a
     * stale result can be recognized.
     */
    static class RenderContext
    {
        int generation;
        int targetWidth;
        int targetHeight;
        float scale;
        PointF translate;

        private RenderContext()
        {
        }

        /**
         * Copies every field, but the translate PointF reference is shared with the copy.
         */
        RenderContext duplicate()
        {
            RenderContext ctxt1 = new RenderContext();
            ctxt1.generation = generation;
            ctxt1.targetWidth = targetWidth;
            ctxt1.targetHeight = targetHeight;
            ctxt1.scale = scale;
            ctxt1.translate = translate;
            return ctxt1;
        }
    }

    /**
     * Bumped by every render request and every gesture start or zoom. A rendered overlay is shown
     * only if its generation still matches. Guarded by pendingRenderLock, like pendingRender.
     */
    private int                       renderGeneration = 0;
    /**
     * Non-null while a renderer thread is working. A new request then only updates this context
     * instead of starting another thread.
     */
    private RenderContext             pendingRender = null;
    private final Boolean             pendingRenderLock = false;

    /**
     * Merges requests together. The first request starts a worker thread. Later requests overwrite
     * pendingRender, and the worker keeps rendering until the context it drew matches the latest
     * generation.
     */
    private void renderOverlay()
    {
        // No renderer means no page has loaded yet.
        if (isZombie || lPdfPageRenderer == null && rPdfPageRenderer == null) {
            return;
        }
        boolean startRenderer;
        synchronized(pendingRenderLock) {
            ++ renderGeneration;
            startRenderer = false;
            if (pendingRender == null) {
                startRenderer = true;
                pendingRender = new RenderContext();
            }
            pendingRender.generation = renderGeneration;
            pendingRender.targetWidth = overlayView.getWidth();
            pendingRender.targetHeight = overlayView.getHeight();
            pendingRender.scale = imageView.currentScale();
            pendingRender.translate = imageView.currentTranslation();
        }
        if (startRenderer) {
            new Thread("PDF renderer") {
                public void run()
                {
                    Bitmap renderBitmap = null;
                    RenderContext ctxt = null;
                    try {
                        long startTimeMillis = System.currentTimeMillis();
                        synchronized(pendingRenderLock) {
                            ctxt = pendingRender.duplicate();
                        }
                        for (;;) {
                            // The bitmap from the previous pass is reused unless the overlay size
                            // changed.
                            if (renderBitmap == null
                                || renderBitmap.getWidth() != ctxt.targetWidth
                                || renderBitmap.getHeight() != ctxt.targetHeight)
                            {
                                renderBitmap = Bitmap.createBitmap(
                                    ctxt.targetWidth, ctxt.targetHeight, Bitmap.Config.ARGB_8888);
                            }
                            // The bitmap starts transparent, and opaque white is painted only
                            // under each page's rectangle, so the gaps stay see-through.
                            renderBitmap.eraseColor(0);
                            Canvas canvas = new Canvas(renderBitmap);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);
                            {
                                // Converts page units to screen pixels: baseline width per page
                                // times zoom, divided by the page width. Example: 540 × 2 / 612 ≈
                                // 1.76. Both pages use this same scale.
                                float scale = (pdfBaselineWidth * ctxt.scale)
                                    / (lPdfPageRenderer != null ? lPdfPageRenderer : rPdfPageRenderer).pageWidth;
                                if (lPdfPageRenderer != null) {
                                    Matrix m = new Matrix();
                                    m.postScale(scale, scale);
                                    m.postTranslate(ctxt.translate.x, ctxt.translate.y);
                                    RectF r = new RectF(
                                        0, 0, lPdfPageRenderer.pageWidth, lPdfPageRenderer.pageHeight);
                                    m.mapRect(r);
                                    canvas.drawRect(r, paint);
                                    lPdfPageRenderer.renderInto(renderBitmap, m);
                                }
                                if (rPdfPageRenderer != null) {
                                    Matrix m = new Matrix();
                                    // Shifts the right page by one page width, using the left
                                    // page's width when it exists, before scaling. Example: an
                                    // offset of 612 units becomes 1080 px at scale 1.76, before
                                    // the viewport translation.
                                    m.postTranslate(lPdfPageRenderer != null ?
                                        lPdfPageRenderer.pageWidth : rPdfPageRenderer.pageWidth, 0);
                                    m.postScale(scale, scale);
                                    m.postTranslate(ctxt.translate.x, ctxt.translate.y);
                                    RectF r = new RectF(
                                        0, 0, rPdfPageRenderer.pageWidth, rPdfPageRenderer.pageHeight);
                                    m.mapRect(r);
                                    canvas.drawRect(r, paint);
                                    rPdfPageRenderer.renderInto(renderBitmap, m);
                                }
                            }
                            boolean again = false;
                            // If a gesture or request bumped the generation during the draw, the
                            // loop renders again from the latest context. Otherwise pendingRender
                            // is cleared inside the same lock, so the next request starts a new
                            // thread.
                            synchronized(pendingRenderLock) {
                                if (ctxt.generation != renderGeneration) {
                                    ctxt = pendingRender.duplicate();
                                    again = true;
                                }
                                else {
                                    pendingRender = null;
                                }
                            }
                            if (!again) {
                                break;
                            }
                        }
                        App.getLog().d(
                            "PDF hi-res overlay rendered at %d x %d (x%f) in %dms",
                            ctxt.targetWidth, ctxt.targetHeight, ctxt.scale,
                            System.currentTimeMillis() - startTimeMillis);
                    }
                    catch(Throwable e) {
                    }

                    if (renderBitmap != null) {
                        final Bitmap finalRenderBitmap = renderBitmap;
                        final RenderContext finalCtxt = ctxt;
                        post(() -> {
                            // On the UI thread, the result is dropped if a newer request or
                            // gesture changed the generation after this context was captured.
                            synchronized(pendingRenderLock) {
                                if (finalCtxt.generation != renderGeneration) {
                                    return;
                                }
                            }
                            overlayView.setImageBitmap(finalRenderBitmap);
                            overlayView.setVisibility(VISIBLE);
                        });
                    }
                }
            }.start();
        }
    }

    private void resetRenderOverlay()
    {
        synchronized(pendingRenderLock) {
            // A render in progress sees the mismatch. Its posted result is ignored, and the worker
            // loops once more from pendingRender.
            ++ renderGeneration;
        }
    }

    /**
     * Runs from a download callback. The first page to arrive creates the baseline bitmap, sized
     * from its own aspect ratio. The second page of a spread draws into the same bitmap, so both
     * pages share the first page's height.
     */
    private void renderBitmap(final Response response, Story.SpreadAffinity affinity)
    {
        // Example with a 1080 px screen: a spread page gets 540 px, making a 1080 px bitmap, while
        // a single page gets 810 px.
        final boolean landscapeWidth = (affinity != Story.SpreadAffinity.none);
        PdfPageRenderer renderer = new PdfPageRenderer(response);
        if (affinity == Story.SpreadAffinity.left || affinity == Story.SpreadAffinity.none) {
            lPdfPageRenderer = renderer;
        }
        else {
            rPdfPageRenderer = renderer;
        }
        Bitmap renderBitmap;
        synchronized(pdfBitmapLock) {
            if (isZombie) {
                return;
            }
            renderBitmap = pdfBitmap;
        }
        if (renderBitmap == null) {
            // Recomputed only when no bitmap exists yet, so both halves of a spread use the same
            // width.
            pdfBaselineWidth = (int)((landscapeWidth ? 0.5f : 0.75f) * App.getDevice().getScreenWidth());
            if (pdfBaselineWidth > 0) {
                if (renderer.pageWidth > 0 && renderer.pageHeight > 0) {
                    float aspectRatio = (float)renderer.pageWidth / (float)renderer.pageHeight;
                    renderBitmap = constructPdfBitmap(aspectRatio, landscapeWidth);
                }
            }
        }
        // The bitmap is stored back under the lock. If onDestroy ran since the first check, the
        // method stops before drawing.
        synchronized(pdfBitmapLock) {
            if (isZombie) {
                return;
            }
            pdfBitmap = renderBitmap;
        }
        try {
            if (renderBitmap != null) {
                if (affinity == Story.SpreadAffinity.left) {
                    // The left page is drawn at the origin, scaled so its width equals the
                    // baseline width.
                    float scaleToBaseline = ((float)pdfBaselineWidth / lPdfPageRenderer.pageWidth);
                    Matrix m = new Matrix();
                    m.postScale(scaleToBaseline, scaleToBaseline);
                    lPdfPageRenderer.renderInto(renderBitmap, m);
                }
                else if (affinity == Story.SpreadAffinity.right) {
                    // Right page is drawn beside the left page, offset by one page width
                    float scaleToBaseline =
                        ((float)pdfBaselineWidth / (lPdfPageRenderer != null ? lPdfPageRenderer : rPdfPageRenderer).pageWidth);
                    Matrix m = new Matrix();
                    m.postTranslate((lPdfPageRenderer != null ? lPdfPageRenderer : rPdfPageRenderer).pageWidth, 0);
                    m.postScale(scaleToBaseline, scaleToBaseline);
                    rPdfPageRenderer.renderInto(renderBitmap, m);
                }
                else if (affinity == Story.SpreadAffinity.none) {
                    // A single page is drawn with a null Rect rather than a matrix.
                    renderer.renderInto(renderBitmap, (Rect)null);
                }
            }
        }
        catch (Throwable t) {
            // Errors after destruction are not logged.
            if (!isZombie) {
                App.getLog().w("PDF can't render: %s", t.getLocalizedMessage());
            }
        }
    }

    private Bitmap constructPdfBitmap(float aspectRatio, boolean landscapeWidth)
    {
        // A spread bitmap is twice the baseline width, and the height follows the first page's
        // aspect ratio. Example: 540 and 612/792 give 1080 × 698.
        int targetWidth = pdfBaselineWidth * (landscapeWidth ? 2 : 1);
        int targetHeight = (int)((float)pdfBaselineWidth / aspectRatio);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            // After running out of memory, it tries again with both sides cut to a quarter, for
            // example 270 × 174. If that also fails, null is returned and renderBitmap skips
            // drawing.
            targetWidth = (pdfBaselineWidth / 4) * (landscapeWidth ? 2 : 1);
            targetHeight /= 4;
            try {
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e2) {
                App.getLog().i("PDF can't render (OOM)");
            }
        }
        if (bitmap != null) {
            // Filled opaque white so the areas of a page with nothing drawn show as paper.
            bitmap.eraseColor(0xFFFFFFFF);
        }
        return bitmap;
    }

    private void showAppbar(boolean show)
    {
        // Does nothing after onDestroy has cleared the delegate.
        if (delegate != null) {
            delegate.showAppbar(show);
        }
    }

    //endregion

    //region Private - Hotspots

    private void openStoryAtPoint(PointF tappedUV)
    {
        // For a spread, a tap on the left half maps to the left story and a tap on the right half
        // to the right story. x is rescaled in place to that page's 0 to 1 range. Example: 0.7
        // becomes (0.7 − 0.5) × 2 = 0.4 on the right page. uvScalar and uvOffset convert hotspot
        // coordinates back to whole-image coordinates.
        Story thisStory;
        float uvScalar = 1.0f;
        float uvOffset = 0.0f;
        if (lStory == null && rStory == null) {
            thisStory = this.story;
        }
        else {
            if (tappedUV.x < 0.5) {
                thisStory = lStory;
            }
            else {
                thisStory = rStory;
                tappedUV.x -= 0.5;
                uvOffset = 0.5f;
            }
            tappedUV.x *= 2;
            uvScalar = 2.0f;
        }
        // A spread half with no story ignores taps.
        if (thisStory == null) {
            return;
        }
        // Each group carries a "url" and a "hotspots" array of x, y, w, h rectangles in normalized
        // page coordinates.
        JSONArray hotspotGroups = thisStory.pdfHotspots();
        for (int groupCount = 0; groupCount < hotspotGroups.length(); ++ groupCount) {
            try {
                JSONObject group = hotspotGroups.getJSONObject(groupCount);
                JSONArray hotspots = group.optJSONArray("hotspots");
                if (hotspots != null) {
                    for (int hotspotCount = 0; hotspotCount < hotspots.length(); ++ hotspotCount) {
                        JSONObject hotspot = hotspots.getJSONObject(hotspotCount);
                        // A missing key gives NaN, and every comparison RectF.contains makes with
                        // NaN is false, so such a hotspot never matches.
                        float x = (float)hotspot.optDouble("x");
                        float y = (float)hotspot.optDouble("y");
                        float w = (float)hotspot.optDouble("w");
                        float h = (float)hotspot.optDouble("h");
                        RectF rect = new RectF(x, y, x + w, y + h);
                        if (rect.contains(tappedUV.x, tappedUV.y)) {
                            String url = group.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                Uri givenUri = Uri.parse(url);
                                String scheme = givenUri.getScheme();
                                // Relative and http or https URLs are resolved against the story.
                                // URLs with other schemes pass through unchanged.
                                if (scheme == null || scheme.startsWith("http")) {
                                    url = thisStory.resolveRelativeUrl(url);
                                }
                                if (!TextUtils.isEmpty(url)) {
                                    // Touch is blocked while the highlight fades in over 200 ms.
                                    // The animation's end handler opens the URL and unblocks
                                    // touch.
                                    touchEnabled = false;

                                    highlightView.setAlpha(0.0f);
                                    highlightView.setVisibility(VISIBLE);

                                    // Example: a right-page hotspot at x = 0.2 maps to 0.2 / 2 +
                                    // 0.5 = 0.6 of the full image before converting to pixels.
                                    Point tl = imageView.normalizedToPixels((x / uvScalar) + uvOffset, y);
                                    Point br = imageView.normalizedToPixels(((x + w) / uvScalar) + uvOffset, y + h);
                                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(br.x - tl.x, br.y - tl.y);
                                    lp.leftMargin = tl.x;
                                    lp.topMargin = tl.y;
                                    lp.topToTop = ConstraintSet.PARENT_ID;
                                    lp.startToStart = ConstraintSet.PARENT_ID;
                                    highlightView.setLayoutParams(lp);
                                    requestLayout();
                                    final String targetUrl = url;
                                    highlightView.animate()
                                        .setDuration(200)
                                        .alpha(1.0f)
                                        .setListener(new AnimatorListener()
                                        {
                                            @Override public void onAnimationFinish()
                                            {
                                                openUrl(targetUrl);
                                                touchEnabled = true;
                                                highlightView.setVisibility(GONE);
                                            }
                                        })
                                        .start();

                                    // This ends only the scan of this group's hotspots; later
                                    // groups are still checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException e) {
                // A malformed group is logged and skipped, and the remaining groups are still
                // scanned.
                App.getLog().w("Malformed PDF hotspot array");
            }
        }
    }

    private void openUrl(String url)
    {
        // In-app navigation is tried first. If it declines, the URL is launched through
        // WebViewHelperClient with a deep-link source that names this view and its story.
        if (!isZombie) {
            if (!delegate.contentGroupFragment().navigateToUrl(url)) {
                FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                if (activity != null) {
                    WebViewHelperClient.launchUrl(activity, null, url,
                        new App.DeepLinkSource("ArticleView", story));
                }
            }
        }
    }

    //endregion

    //region Private - Tooltips

    private void showLoadingMask(boolean show)
    {
        if (delegate != null) {
            LoadingMaskHelper loadingMaskHelper = delegate.contentFragment().getLoadingMaskHelper();
            if (loadingMaskHelper != null) {
                if (show) {
                    loadingMaskHelper.show();
                    // This view is hidden with alpha 0 while the mask is shown, and shown again
                    // with alpha 1 when the mask is hidden.
                    setAlpha(0.0f);
                }
                else {
                    loadingMaskHelper.hide();
                    setAlpha(1.0f);
                }
            }
        }
    }

    private void scheduleTips(Story.SpreadAffinity affinity)
    {
        // The tooltip is skipped only when the page's story exists and has no hotspots. A null
        // story still gets the tip.
        if (affinity == Story.SpreadAffinity.left && lStory != null && lStory.pdfHotspots().length() == 0) {
            return;
        }
        if (affinity == Story.SpreadAffinity.right && rStory != null && rStory.pdfHotspots().length() == 0) {
            return;
        }
        if (affinity == Story.SpreadAffinity.none && story != null && story.pdfHotspots().length() == 0) {
            return;
        }

        // The anchor is a 16 px wide box at the centre of the page's part of the width. Example: a
        // 1080 px spread gives a right-page box from 802 to 818. The height is read only when the
        // delayed runnable runs, 150 ms later.
        int sectionSpan = (affinity == Story.SpreadAffinity.none ? getWidth() : (getWidth() / 2));
        int sectionStart = (affinity == Story.SpreadAffinity.right ? sectionSpan : 0);
        App.runDelayedOnMainThread(() -> {
            if (!isZombie && delegate != null) {
                App.INSTANCE.tooltipManager.scheduleTip("pdf_content_links", null, null, delegate.contentGroupFragment(), this,
                    new Rect(sectionStart + sectionSpan / 2 - 8, getHeight() / 2,
                        sectionStart + sectionSpan / 2 + 8, getHeight() / 2 + 8));
            }
        }, 150);
    }

    private void flashHotspots() {
        // A one-time hint that is skipped once the stored flag is set or when there is no image
        // yet.
        if (isZombie || delegate == null || !imageView.hasImage() ||
            UserDefaults.settings.getBoolean("com.altero.pugpigbolt.hints.seenpdfhotspots", false)) {
            return;
        }
        boolean wantHotspots = false;
        float uvScalar = 1.0f;
        float uvOffset = 0.0f;
        Story thisStory;
        // With both spread stories set, only the left story's hotspots are flashed.
        if (lStory != null) {
            thisStory = lStory;
            uvScalar = 2.0f;
        }
        else if (rStory != null) {
            thisStory = rStory;
            uvScalar = 2.0f;
            uvOffset = 0.5f;
        }
        else {
            thisStory = this.story;
        }
        JSONArray hotspotGroups = thisStory.pdfHotspots();
        for (int groupCount = 0; groupCount < hotspotGroups.length(); ++ groupCount) {
            try {
                JSONObject group = hotspotGroups.getJSONObject(groupCount);
                JSONArray hotspots = group.optJSONArray("hotspots");
                if (hotspots != null) {
                    for (int hotspotCount = 0; hotspotCount < hotspots.length(); ++ hotspotCount) {
                        JSONObject hotspot = hotspots.getJSONObject(hotspotCount);
                        float x = (float)hotspot.optDouble("x");
                        float y = (float)hotspot.optDouble("y");
                        float w = (float)hotspot.optDouble("w");
                        float h = (float)hotspot.optDouble("h");

                        // Each hotspot gets a tagged, transparent child view placed over its pixel
                        // rectangle, in the same way as the tap highlight.
                        View child = new View(getContext());
                        child.setTag("hotspot-animation");
                        addView(child);
                        child.setBackgroundColor(App.getTheme().content_pdf_hint_colour);
                        child.setAlpha(0.0f);
                        child.setVisibility(VISIBLE);

                        Point tl = imageView.normalizedToPixels((x / uvScalar) + uvOffset, y);
                        Point br = imageView.normalizedToPixels(((x + w) / uvScalar) + uvOffset, y + h);
                        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(br.x - tl.x, br.y - tl.y);
                        lp.leftMargin = tl.x;
                        lp.topMargin = tl.y;
                        lp.topToTop = ConstraintSet.PARENT_ID;
                        lp.startToStart = ConstraintSet.PARENT_ID;
                        child.setLayoutParams(lp);

                        wantHotspots = true;
                    }
                }
            }
            catch (JSONException e) {
                App.getLog().w("Malformed PDF hotspot array");
            }
        }
        if (wantHotspots) {
            touchEnabled = false;
            // The new children are marked for layout before their fade animations start.
            forceLayout();
            for (int childCount = 0; childCount < getChildCount(); ++ childCount) {
                View child = getChildAt(childCount);
                // Comparing by reference works because both places use the same string literal,
                // which Java interns.
                if (child.getTag() == "hotspot-animation") {
                    // Animates from alpha 0 up to 0.5 and back. Five repeats make six 500 ms
                    // passes, which is 3 seconds ending at 0.
                    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                        child, PropertyValuesHolder.ofFloat("alpha", 0.5f));
                    anim.setDuration(500);
                    anim.setRepeatMode(ValueAnimator.REVERSE);
                    anim.setRepeatCount(5);
                    anim.addListener(new AnimatorListener()
                    {
                        @Override public void onAnimationFinish()
                        {
                            // Touch is re-enabled and the flag is stored so the hint does not run
                            // again.
                            touchEnabled = true;
                            UserDefaults.settings.edit()
                                .putBoolean("com.altero.pugpigbolt.hints.seenpdfhotspots", true)
                                .apply();
                        }
                    });
                    anim.start();
                }
            }
        }
    }
    //endregion
}
