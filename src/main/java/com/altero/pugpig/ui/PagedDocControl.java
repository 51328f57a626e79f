/*
 * A paged document viewer built on its own scroll view. One main web view shows the current page,
 * a background web view loads other pages off screen so the pane manager can snapshot them, and
 * three image views show those snapshots beside the current pane while the user scrolls. Moves
 * between panes and pages go through setPaneNumber, which scrolls, reloads the main web view when
 * the page changes, and notifies observers and control-event targets. Each web view load finishes
 * in two signals tracked in a bit mask; only when both bits are set is the page laid out, shown
 * and snapshotted. Background snapshotting is a chain of delayed loadBackgroundWebViews calls that
 * backs off during touches and scrolling and walks outward from the current page.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.panemanagement.SnapshotProgressCallback;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The control is its own scroll view and its own scroll-view delegate (see createScrollView), so
 * the scrollView field points at this instance until destroy clears it.
 */
public class PagedDocControl extends ScrollView implements ScrollViewDelegate, WebViewDelegate, Control, Observable, WebViewCustomViewDelegate {

	/**
	 * Idle means no drag is active. NoDirection is set when a drag starts and is replaced on the
	 * first scroll callback by Vertical or Horizontal, which lock the other axis until the drag or
	 * deceleration ends.
	 */
	private enum ScrollDirection {
		Idle,
		NoDirection,
		Vertical,
		Horizontal
	}

	// Control properties

	protected PagedDocControlDelegate delegate;
	/**
	 * Supplies the page count, page URLs and the page lookup used by moveToPageURL.
	 */
	protected DocumentDataSource dataSource;
	/**
	 * Maps pages to panes and lays out, displays and snapshots web views; most geometry here
	 * depends on its answers for currentOrientation.
	 */
	protected DocumentPaneManagement paneManager;
	protected DocumentImageStore imageStore;
	/**
	 * When non-null, every web view created afterwards enables local and database storage at this
	 * path.
	 */
	protected String databaseStoragePath;
	protected PagedDocControlNavigator navigator;

	/**
	 * Cached from the data source when it is set; zero makes loadMainWebView show a placeholder
	 * page.
	 */
	protected int numberOfPages;
	/**
	 * Both numbers are -1 when nothing is shown yet, which forces the next setPaneNumber to scroll
	 * and reload.
	 */
	protected int paneNumber;
	protected int pageNumber;
	/**
	 * Derived from the scroll offset in updateFractionalPosition and pushed to the navigator while
	 * scrolling.
	 */
	protected float fractionalPaneNumber;
	protected float fractionalPageNumber;

	/**
	 * 1 when the layout is wider than tall, otherwise 2 (see orientationForSize); recomputed from
	 * lastLayoutSize on each layout change.
	 */
	protected int currentOrientation;
	protected View currentPageView;

	/**
	 * Forced to false while the pane manager uses a vertical layout (see setScrollEnabled).
	 */
	protected boolean scrollEnabled;
	protected boolean userInteractionEnabled = true;
	protected boolean verticalPagingEnabled;
	protected boolean linksOpenInExternalBrowser = true;
	/**
	 * At API level KITKAT and above every load gets a fresh WebView and the old one is destroyed;
	 * below it the stopped instance is reused by createWebViewWithFrame.
	 */
	boolean recreateWebView = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

	protected boolean mediaPlaybackRequiresUserAction;
	protected boolean fragmentNavigationAnimated;
	protected int fragmentScrollOffset;

	// Implementation

	protected ScrollView scrollView;

	protected WebView mainWebView;
	/**
	 * Lower-cased meta name to content, parsed from the page HTML before it is loaded and read
	 * through metaTag.
	 */
	protected HashMap<String, String> mainWebViewMetaCache = new HashMap<String, String>();
	protected WebView backgroundWebView;
	protected HashMap<String, String> backgroundWebViewMetaCache = new HashMap<String, String>();

	protected ImageView leftImageView;
	protected ImageView rightImageView;
	protected ImageView centreImageView;
	protected ActivityIndicatorView leftBusyView;
	protected ActivityIndicatorView rightBusyView;
	protected ActivityIndicatorView centreBusyView;

	/**
	 * Set when the size changes mid-drag or mid-deceleration; the repositioning then runs from
	 * scrollViewDidEndDecelerating.
	 */
	protected boolean delayedLayoutChange;

	/**
	 * Fragment to scroll to once targetFragmentPage finishes loading; cleared when a different
	 * page is targeted or the page finishes.
	 */
	protected String targetFragment;
	protected int targetFragmentPage;

	/**
	 * True during programmatic scrolls, which stops scrollViewDidScroll from rearranging the image
	 * views and lets updateFractionalPosition add the vertical offset.
	 */
	protected boolean scrollViewAnimating;
	/**
	 * Interaction state captured at the start of an animated setPaneNumber and restored when
	 * deceleration ends.
	 */
	protected boolean savedUserInteractionEnabled;
	protected Point scrollViewDragStartPosition;
	protected ScrollDirection scrollViewDragDirection;
	protected boolean scrollViewIsDragging;
	/**
	 * Last pane and last page base pane seen by setPaneNumber; comparing them against the new
	 * values decides whether the main web view is sent behind the image views.
	 */
	protected int savedPaneNumber;
	protected int savedBasePaneNumber;

	/**
	 * Master switch for background snapshotting; the other snapshot methods do nothing while it is
	 * false.
	 */
	private boolean shouldSnapshot;
	/**
	 * Bit 1 is set when the load finishes and bit 2 when the page signals it is ready; 3 means
	 * complete. Failure sets both at once. Starting at 3 means no load is pending before the first
	 * page.
	 */
	private int mainFinishedMask;
	/**
	 * Page and size captured when the main load starts, so the finish handler lays out with the
	 * values the load was started for.
	 */
	private int mainPageNumber;
	private Size mainSize;
	/**
	 * Size seen by the last layoutSubviews; drives orientation, background web view size and
	 * change detection.
	 */
	private Size lastLayoutSize;
	private int backgroundFinishedMask;
	private int backgroundPageNumber;
	private Size backgroundSize;
	/**
	 * True from scheduling loadBackgroundWebViews until that background page is snapshotted, so
	 * only one chain is ever pending.
	 */
	private boolean backgroundBusyLoading;

	/**
	 * Main web view interaction state saved at drag start and restored by restoreWebViewScrolling.
	 */
	private boolean savedMainWebViewUserInteractionEnabled = true;
	/**
	 * Set on every accepted touch and cleared by interactionTimer once the main web view stops
	 * scrolling; background loading waits while it is true.
	 */
	private boolean isInteractionInProgress = false;
	/**
	 * Y position that keeps the background web view off screen; as topOfPages it also means keep
	 * each pane's own row, because positionImageView only overrides y for larger values.
	 */
	private static int OffScreenPos = -9999;
	/**
	 * Main web view scrollY from the previous interactionTimer check.
	 */
	private int interactionWebViewScrollY = 0;
	/**
	 * Content offset to restore after a reload; (0,0) means start at the top and nothing to
	 * restore.
	 */
	private Point refreshScrollPosition;

	/**
	 * All three constructors run initControl after the superclass constructor, so the image views,
	 * busy views and pane manager exist before any setter is called.
	 */
	public PagedDocControl(Context context) {
		super(context);
		initControl();
	}

	public PagedDocControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	@Override
	public void destroy() {

		// Cancel all performs
		removeCallbacks(interactionTimer);
		// Scheduled performs are cancelled first so none fires on a control whose views are
		// already torn down.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "loadBackgroundWebViews", null);
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "preloadImagesForCurrentPane", null);

		// Release images and detach the navigator
		if (imageStore != null) {
			imageStore.releaseMemory();
		}

		if (navigator != null) {
			navigator.setDataSource(null);
		}

		// Stop scroll view
		if (scrollView != null) {
			scrollView.setDelegate(null);
			scrollView = null;
		}

		// Release web views

		if (mainWebView != null) {
			mainWebView.setDelegate(null);
			// A tag of -1 marks the view as holding no page for any check that still runs after
			// this.
			mainWebView.setTag(-1);
			mainWebView.destroy();
			mainWebView = null;
		}

		if (backgroundWebView != null) {
			backgroundWebView.setDelegate(null);
			backgroundWebView.setTag(-1);
			backgroundWebView.destroy();
			backgroundWebView = null;
		}

		// Deregister notifications
		NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
		NotificationCenter.removeObserver(this, Application.WillResignActiveNotification, null);

		super.destroy();
	}

	public void setDelegate(PagedDocControlDelegate delegate) {
		this.delegate = delegate;
	}

	public PagedDocControlDelegate delegate() {
		return delegate;
	}

	public void setPaneManager(DocumentPaneManagement paneManager) {
		// Pushes the current image store and data source into the new manager, so switching
		// managers keeps the document.
		if (this.paneManager != paneManager) {
			this.paneManager = paneManager;
			// During initControl this runs before setImageStore, so the manager first receives the
			// null store and then the default one.
			this.paneManager.setImageStore(imageStore);
			this.paneManager.setDataSource(dataSource);
			if (this.paneManager.isVerticalLayout()) {
				setScrollEnabled(false);
			}
			// Content size depends on the manager's pane count, so it is recomputed immediately.
			refreshContentSize();
		}
	}

	public DocumentPaneManagement paneManager() {
		return paneManager;
	}

	public void setImageStore(DocumentImageStore imageStore) {
		if (this.imageStore != imageStore) {
			this.imageStore = imageStore;
			// Requires a pane manager, which initControl sets before the default image store.
			paneManager.setImageStore(this.imageStore);
			updateNavigatorDataSource();
		}
	}

	public DocumentImageStore imageStore() {
		return imageStore;
	}

	public void setDataSource(DocumentDataSource dataSource) {
		if (this.dataSource != dataSource) {

			// Replace the data source

			this.dataSource = dataSource;
			// A null source yields zero pages, which makes the next main load show the placeholder
			// HTML.
			numberOfPages = this.dataSource != null ? this.dataSource.numberOfPages() : 0;
			paneManager.setDataSource(this.dataSource);

			// Invalidate internal metadata

			paneNumber = -1;
			pageNumber = -1;
			savedPaneNumber = -1;
			savedBasePaneNumber = -1;
			if (mainWebView != null) {
				mainWebView.setTag(-1);
			}

			// Tags of -1 stop the image views from reusing snapshots of the previous document.
			leftImageView.setTag(-1);
			rightImageView.setTag(-1);
			centreImageView.setTag(-1);

			leftImageView.setVisibility(View.GONE);
			rightImageView.setVisibility(View.GONE);
			centreImageView.setVisibility(View.GONE);

			leftBusyView.setVisibility(View.GONE);
			rightBusyView.setVisibility(View.GONE);
			centreBusyView.setVisibility(View.GONE);

			updateNavigatorDataSource();

			// Update view to be clean

			refreshContentSize();
			// Pausing then running restarts the background chain from the new document's pages.
			pauseSnapshotter();
			runSnapshotter();
		}
	}

	public DocumentDataSource dataSource() {
		return dataSource;
	}

	public void setNavigator(PagedDocControlNavigator navigator) {
		if (this.navigator != navigator) {

			if (this.navigator != null) {
				// Event 2 on the navigator calls navigatorPageChanged; the old navigator is
				// detached first so it cannot move this control.
				this.navigator.removeActionForControlEvents(this, "navigatorPageChanged", 2);
			}

			this.navigator = navigator;

			if (this.navigator != null) {
				this.navigator.addActionForControlEvents(this, "navigatorPageChanged", 2);
			}

			updateNavigatorDataSource();

			if (this.navigator != null) {
				// A new navigator is synced to the current orientation and scroll position at
				// once, without waiting for the next scroll.
				this.navigator.setPageOrientation(currentOrientation);
				this.navigator.setFractionalPageNumber(fractionalPageNumber);
			}
		}
	}

	public PagedDocControlNavigator navigator() {
		return navigator;
	}

	public int numberOfPanes() {
		// Pane count depends on orientation, so it changes after repositionAfterLayoutChange
		// updates currentOrientation.
		return paneManager.numberOfPanesInOrientation(currentOrientation);
	}

	void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public int numberOfPages() {
		return numberOfPages;
	}

	public void setPaneNumber(int paneNumber) {
		setPaneNumber(paneNumber, false);
	}

	public int paneNumber() {
		return paneNumber;
	}

	public void setPageNumber(int pageNumber) {
		setPageNumber(pageNumber, false);
	}

	public int pageNumber() {
		return pageNumber;
	}

	void setFractionalPaneNumber(float fractionalPaneNumber) {
		// Wrapped in will/did change so observers registered for this key are notified; pageNumber
		// and paneNumber changes in setPaneNumber do the same.
		willChangeValueForKey("fractionalPaneNumber");
		this.fractionalPaneNumber = fractionalPaneNumber;
		didChangeValueForKey("fractionalPaneNumber");
	}

	public float fractionalPaneNumber() {
		return fractionalPaneNumber;
	}

	void setFractionalPageNumber(float fractionalPageNumber) {
		willChangeValueForKey("fractionalPageNumber");
		this.fractionalPageNumber = fractionalPageNumber;
		didChangeValueForKey("fractionalPageNumber");
	}

	public float fractionalPageNumber() {
		return fractionalPageNumber;
	}

	void setCurrentPageView(View view) {
		currentPageView = view;
	}

	public View currentPageView() {
		return currentPageView;
	}

	public void enableStorage(String databaseStoragePath) {
		this.databaseStoragePath = databaseStoragePath;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		if (this.scrollEnabled != scrollEnabled) {
			// The comparison uses the requested value, but a vertical layout always stores false.
			// The main web view is updated only while it holds the current page, and scrolling
			// inside it also needs the pane manager's permission for that page.
			this.scrollEnabled = paneManager.isVerticalLayout() ? false : scrollEnabled;
			if (mainWebView != null && (Integer)mainWebView.getTag() == pageNumber) {
				mainWebView.setScrollEnabled(this.scrollEnabled && paneManager.canScrollPageNumber(pageNumber, currentOrientation) ? true : false);
			}
		}
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void setUserInteractionEnabled(boolean userInteractionEnabled) {
		this.userInteractionEnabled = userInteractionEnabled;
	}

	public boolean isUserInteractionEnabled() {
		return userInteractionEnabled;
	}

	public void setVerticalPagingEnabled(boolean verticalPagingEnabled) {
		if (this.verticalPagingEnabled != verticalPagingEnabled) {
			this.verticalPagingEnabled = verticalPagingEnabled;
			// Turning vertical paging on also turns scrolling on; paging is applied to the main
			// web view only when its top is not above the scroll content.
			if (this.verticalPagingEnabled) {
				setScrollEnabled(true);
			}
			if (mainWebView != null && mainWebView.getTop() >= 0) {
				mainWebView.setPagingEnabled(this.verticalPagingEnabled && scrollEnabled ? true : false);
			}
		}
	}

	public boolean isVerticalPagingEnabled() {
		// Reports paging as enabled only while scrolling is also enabled.
		return verticalPagingEnabled && scrollEnabled;
	}

	public void setFragmentNavigationAnimated(boolean fragmentNavigationAnimated) {
		this.fragmentNavigationAnimated = fragmentNavigationAnimated;
	}

	public boolean isFragmentNavigationAnimated() {
		return fragmentNavigationAnimated;
	}

	public void setFragmentScrollOffset(int fragmentScrollOffset) {
		this.fragmentScrollOffset = fragmentScrollOffset;
	}

	public int fragmentScrollOffset() {
		return fragmentScrollOffset;
	}

	public void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
		if (this.mediaPlaybackRequiresUserAction != mediaPlaybackRequiresUserAction) {
			this.mediaPlaybackRequiresUserAction = mediaPlaybackRequiresUserAction;
			if (mainWebView != null) {
				// The background web view ignores this setting and always requires user action
				// (see loadBackgroundWebViewsForPageNumber).
				mainWebView.setMediaPlaybackRequiresUserAction(this.mediaPlaybackRequiresUserAction);
			}
		}
	}

	public boolean mediaPlaybackRequiresUserAction() {
		return mediaPlaybackRequiresUserAction;
	}

	public void setLinksOpenInExternalBrowser(boolean linksOpenInExternalBrowser) {
		this.linksOpenInExternalBrowser = linksOpenInExternalBrowser;
	}

	public boolean linksOpenInExternalBrowser() {
		return linksOpenInExternalBrowser;
	}

	/*
		Internal property accessors
	 */

	private void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	private ScrollView scrollView() {
		return scrollView;
	}

	private void setMainWebView(WebView mainWebView) {
		this.mainWebView = mainWebView;
	}

	private WebView mainWebView() {
		return mainWebView;
	}

	private void setBackgroundWebView(WebView backgroundWebView) {
		this.backgroundWebView = backgroundWebView;
	}

	private WebView backgroundWebView() {
		return backgroundWebView;
	}

	private void setLeftImageView(ImageView leftImageView) {
		this.leftImageView = leftImageView;
	}

	private ImageView leftImageView() {
		return leftImageView;
	}

	private void setRightImageView(ImageView rightImageView) {
		this.rightImageView = rightImageView;
	}

	private ImageView rightImageView() {
		return rightImageView;
	}

	private void setCentreImageView(ImageView centreImageView) {
		this.centreImageView = centreImageView;
	}

	private ImageView centreImageView() {
		return centreImageView;
	}

	private void setLeftBusyView(ActivityIndicatorView leftBusyView) {
		this.leftBusyView = leftBusyView;
	}

	private ActivityIndicatorView leftBusyView() {
		return leftBusyView;
	}

	private void setRightBusyView(ActivityIndicatorView rightBusyView) {
		this.rightBusyView = rightBusyView;
	}

	private ActivityIndicatorView rightBusyView() {
		return rightBusyView;
	}

	private void setCentreBusyView(ActivityIndicatorView centreBusyView) {
		this.centreBusyView = centreBusyView;
	}

	private ActivityIndicatorView centreBusyView() {
		return centreBusyView;
	}

	private void setDelayedLayoutChange(boolean delayedLayoutChange) {
		this.delayedLayoutChange = delayedLayoutChange;
	}

	private boolean delayedLayoutChange() {
		return delayedLayoutChange;
	}

	private void setTargetFragment(String targetFragment) {
		this.targetFragment = targetFragment;
	}

	private String targetFragment() {
		return targetFragment;
	}

	private void setTargetFragmentPage(int targetFragmentPage) {
		this.targetFragmentPage = targetFragmentPage;
	}

	private int targetFragmentPage() {
		return targetFragmentPage;
	}

	private void setScrollViewAnimating(boolean scrollViewAnimating) {
		this.scrollViewAnimating = scrollViewAnimating;
	}

	private boolean scrollViewAnimating() {
		return scrollViewAnimating;
	}

	private void setScrollViewDragStartPosition(Point scrollViewDragStartPosition) {
		this.scrollViewDragStartPosition = scrollViewDragStartPosition;
	}

	private Point scrollViewDragStartPosition() {
		return scrollViewDragStartPosition;
	}

	private void setScrollViewDragDirection(ScrollDirection scrollViewDragDirection) {
		this.scrollViewDragDirection = scrollViewDragDirection;
	}

	private ScrollDirection scrollViewDragDirection() {
		return scrollViewDragDirection;
	}

	private void setScrollViewIsDragging(boolean scrollViewIsDragging) {
		this.scrollViewIsDragging = scrollViewIsDragging;
	}

	private boolean scrollViewIsDragging() {
		return scrollViewIsDragging;
	}

	private void setSavedUserInteractionEnabled(boolean savedUserInteractionEnabled) {
		this.savedUserInteractionEnabled = savedUserInteractionEnabled;
	}

	private boolean savedUserInteractionEnabled() {
		return savedUserInteractionEnabled;
	}

	/*
		Public methods
	 */

	// Set animation (default is false)
	public void setPaneNumber(int paneNumber, boolean animated) {
		// The pane is converted to its page. Nothing happens when the main web view already holds
		// that page and both the pane and the page match the current ones.
		int pageNumber = paneManager.pageForPaneNumber(paneNumber, currentOrientation);
		if (mainWebView == null || ((Integer) mainWebView.getTag() != pageNumber || pageNumber != this.pageNumber || paneNumber !=
				this.paneNumber)) {
			// A pending fragment survives only if it belongs to the destination page.
			if (targetFragmentPage != pageNumber) {
				setTargetFragment(null);
				setTargetFragmentPage(0);
			}
			// The animated path (skipped when nothing is shown yet) only starts the scroll.
			// paneNumber and the web view change later, when scrollViewDidEndDecelerating calls
			// setPaneNumber without animation for the landing pane.
			if (animated && this.paneNumber != -1) {
				if (mainWebView != null && mainWebView.isLoading() && pageNumber != this.pageNumber) {
					destroyWebView(mainWebView); // If animating away from loading page, then destroy it (if not animating, leave it)
					setCurrentPageView(null);
				}
				// Background loading is halted for the animation and retried one second later.
				stopSnapshottingAndRestartAfterDelay(1.0f);
				// The interaction state is saved only on the first of several chained animated
				// calls, so the original state is restored at the end.
				if (!scrollViewAnimating) {
					savedUserInteractionEnabled = isUserInteractionEnabled();
					setScrollViewAnimating(true);
					setUserInteractionEnabled(false);
				}
				Rect frame = frameForPaneNumber(paneNumber);
				// In a vertical layout the target row may lie below the current content height, so
				// the content is grown before scrolling there.
				expandScrollViewToFit(frame);
				preloadImageViewsForJumpFromPane(this.paneNumber, paneNumber);
				scrollView.scrollTo(frame.origin, true);
				return;
			} else {
				if (this.paneNumber != paneNumber) {
					willChangeValueForKey("paneNumber");
					this.paneNumber = paneNumber;
					didChangeValueForKey("paneNumber");
					Rect frame = frameForPaneNumber(paneNumber);
					expandScrollViewToFit(frame);
					// The flag is raised only around the immediate jump so scrollViewDidScroll
					// leaves the image views alone during it.
					setScrollViewAnimating(true);
					scrollView.scrollTo(frame.origin, false);
					setScrollViewAnimating(false);
					// Any pending preload is cancelled first, so rapid jumps collapse into one
					// preload for the final pane.
					Dispatch.cancelPreviousPerformRequestsWithSelector(this, "preloadImagesForCurrentPane", null);
					Dispatch.performSelectorAfterDelay(this, "preloadImagesForCurrentPane", null, 0.0);
				}
				if (mainWebView == null || pageNumber != this.pageNumber || (Integer) mainWebView.getTag() != this.pageNumber) {
					if (this.pageNumber != pageNumber) {
						willChangeValueForKey("pageNumber");
						this.pageNumber = pageNumber;
						didChangeValueForKey("pageNumber");
						if (navigator != null) {
							navigator.setPageNumber(this.pageNumber);
						}
					}
					// A newly loaded page starts at the top; refreshCurrentPage sets a saved
					// offset instead.
					refreshScrollPosition = new Point(0,0);
					loadMainWebView();
				}
				// OffScreenPos keeps each pane's own row, and -1 means no jump is in progress, so
				// no snapshot is treated as stale.
				positionImageViewsCentredOnPane(this.paneNumber, OffScreenPos, -1);
			}
			// XOR of pane changed and base pane changed. Moving from pane 4 to 5 of one page whose
			// base pane stays 4 gives true XOR false, so the web view is pushed behind the image
			// views and showMainWebView brings it back once laid out. Moving to a new page changes
			// both, so nothing is hidden.
			boolean archiving = (savedPaneNumber == this.paneNumber ? false : true) != (savedBasePaneNumber == paneManager
					.paneForPageNumber(this.pageNumber, this.currentOrientation) ? false : true);
			savedPaneNumber = this.paneNumber;
			savedBasePaneNumber = paneManager.paneForPageNumber(this.pageNumber, this.currentOrientation);
			if (archiving) {
				hideWebView(mainWebView);
			}
			showMainWebView();
			sendActionsForControlEvents(2);
		}
	}

	// Set animation (default is false)
	public void setPageNumber(int pageNumber, boolean animated) {
		// A page maps to its base pane, so page jumps land on the page's first pane in this
		// orientation.
		setPaneNumber(paneManager.paneForPageNumber(pageNumber, currentOrientation), animated);
	}

	public boolean moveToPageURL(URL url, boolean animated) {
		// -1 means the URL is not part of this document and the caller must handle it; the URL's
		// ref is used as the fragment.
		int pageNumber = dataSource.pageNumberForURL(url);
		if (pageNumber == -1) {
			return false;
		} else {
			return moveToPageNumber(pageNumber, url.getRef(), animated);
		}
	}

	public boolean moveToPageNumber(int pageNumber, String fragment, boolean animated) {
		// On the current page the fragment applies at once. Otherwise it is stored and applied in
		// webViewDidFinishPageNumber when the page loads. The result is always true.
		if (pageNumber == this.pageNumber) {
			setMainWebViewFragment(fragment);
			moveToPaneWithFragment(fragment);
			scrollMainWebViewToFragment(fragment);
		} else {
			setTargetFragment(fragment);
			setTargetFragmentPage(pageNumber);
			setPageNumber(pageNumber, animated);
		}
		return true;
	}

	public Object savePosition() {
		// The state object comes from the pane manager and is read back by paneFromPersistentState
		// for the then-current orientation, so a position survives a rotation.
		if (paneNumber == -1) {
			return null;
		}
		return paneManager.persistentStateForPaneNumber(paneNumber, currentOrientation);
	}

	public void restorePosition(Object position) {
		if (position != null) {
			setPaneNumber(paneManager.paneFromPersistentState(position, currentOrientation));
		}
	}

	public void refreshCurrentPage() {
		// The offset is saved for showMainWebView, and tag -1 defeats the early return in
		// loadMainWebView so the same page really reloads. The main web view must exist.
		refreshScrollPosition = mainWebView.contentOffset();
		mainWebView().setTag(-1);
		loadMainWebView();
	}

	public void refreshContentSize() {
		int width;
		int height;
		boolean isVertical = paneManager.isVerticalLayout();
		// Horizontal layout has one screen-wide column per pane in a single row. Vertical layout
		// has one column per page, with rows given by the manager's width for the current page. On
		// 800x600, 10 panes give 8000x600; 5 pages with a current width of 3 give 4000x1800.
		if (isVertical) {
			width = numberOfPages();
		} else {
			width = numberOfPanes();
		}
		// With zero columns the content size is left unchanged and no event is sent.
		if (width != 0) {
			if (isVertical && pageNumber >= 0) {
				height = paneManager.widthForPageNumber(pageNumber, currentOrientation);
			} else {
				height = 1;
			}
			Size boundsSize = new Size(this.getWidth(), this.getHeight());
			scrollView.setContentSize(new Size(width * boundsSize.width, height * boundsSize.height));
			sendActionsForControlEvent(134217728, this);
		}
	}

	public void startSnapshotting() {
		shouldSnapshot = true;
		runSnapshotter();
	}

	public void stopSnapshotting() {
		// Pausing must come before clearing the flag, because pauseSnapshotter does nothing once
		// shouldSnapshot is false.
		pauseSnapshotter();
		shouldSnapshot = false;
	}

	public String stringByEvaluatingScript(String script) {
		// Synchronous evaluation; evaluateScript below returns through a callback. Both need an
		// existing main web view.
		return mainWebView.stringByEvaluatingJavaScriptFromString(script);
	}

	public void evaluateScript(String script, ValueCallback<String> callback) {
		mainWebView.evaluateJavaScriptFromString(script, callback);
	}

	public int orientationForSize(Size size) {
		// A square size counts as 2.
		return size.width > size.height ? 1 : 2;
	}

	void runSnapshotter() {

		if (shouldSnapshot) {
			startSnapshottingAfterDelay(0.5f);
		}
	}

	void pauseSnapshotter() {

		// Acts only while a background load is scheduled or running. The half-loaded background
		// view is destroyed, and its page is retried later because it still has no snapshots.
		if (shouldSnapshot && backgroundBusyLoading) {
			// Cancel the pending background load and drop the background web view
			Dispatch.cancelPreviousPerformRequestsWithSelector(this, "loadBackgroundWebViews", null);
			destroyWebView(backgroundWebView);
			backgroundBusyLoading = false;
		}
	}

	void initControl() {

		// In the layout editor, initialise interface
		if (this.isInEditMode()) {
			Application.initialiseInEditModeForView(this);
		}

		// Basic initialisation
		shouldSnapshot = true;
		lastLayoutSize = new Size(getWidth(), getHeight());
		currentOrientation = orientationForSize(lastLayoutSize);
		createScrollView();
		setPaneManager((DocumentPaneManagement) (new SinglePanePartitioning()).init());
		// Both masks start complete so no finish handling is pending before the first loads.
		mainFinishedMask = 3;
		backgroundFinishedMask = 3;

		// Default image store
		setImageStore(new InMemoryImageStore());

		// Create image views
		setLeftImageView(createImageView());
		setRightImageView(createImageView());
		setCentreImageView(createImageView());

		// Create busy views
		setLeftBusyView(createBusyView());
		setRightBusyView(createBusyView());
		setCentreBusyView(createBusyView());

		// Register notifications
		NotificationCenter.addObserver(this, "resumeNotification", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "pauseNotification", Application.WillResignActiveNotification, null);
	}

	private boolean handleClickRequest(URLRequest request) {

		// Every branch returns false, so the web view never follows the link itself. The delegate,
		// an in-document move, the in-app browser or the application handles it instead.
		final URL URL = request.URL();

		// Report the link
		if (reportDidClickLink(URL)) {
			return false;
		}

		// Move based on a URL in the current document
		if (moveToPageURL(URL, true)) {
			return false;
		}

		// For local files, or when external links are off, use the BrowserViewController if it supports the scheme
		if ((!linksOpenInExternalBrowser || URL.getProtocol().equals("file")) && BrowserViewController.isSupportedScheme(URL.getProtocol())) {
			ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
			launcher.onLoad(new RunnableWith<BrowserViewController>() { public void run(BrowserViewController controller) { controller.loadURL(URL); } });
			Application.topViewController().presentViewController(launcher);
		} else {
			// If it's anything else, have the app open it
			Application.openURL(URL);
		}

		return false;
	}

	private boolean interfaceOrientationMatchesOrientation(int orientation) {

		int interfaceOrientation = Application.orientation();
		// Orientation 1 matches landscape and 2 matches portrait; a square interface matches
		// either.
		return (interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == 1) ||
				(interfaceOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == 2) ||
				interfaceOrientation == Configuration.ORIENTATION_SQUARE;
	}

	private void updateFractionalPosition() {

		// With no content, zero width or zero panes both fractions are reset to 0 rather than
		// dividing by zero.
		if (scrollView != null && paneManager != null) {
			int numberOfPanes = numberOfPanes();
			if (scrollView.contentView() == null || scrollView.contentSize().width == 0 || numberOfPanes == 0) {
				setFractionalPaneNumber(0.0f);
				setFractionalPageNumber(0.0f);
			} else {
				if (paneManager.isVerticalLayout()) {
					// In vertical layout the x offset gives the fractional page, which is rounded
					// and clamped to a valid page, and the pane is that page's base pane.
					setFractionalPageNumber(((scrollView.contentOffset().x / scrollView.contentSize().width) * numberOfPages()));
					int pageNumber = Math.round(fractionalPageNumber);
					if (pageNumber >= numberOfPages()) {
						pageNumber = numberOfPages() - 1;
					}
					if (pageNumber < 0) {
						pageNumber = 0;
					}
					setFractionalPaneNumber(paneManager.paneForPageNumber(pageNumber, currentOrientation));
					// The vertical offset in screen heights is added only on the current page or
					// during an animation. For example, base pane 5 with y 1200 on a 600-high view
					// gives 7.0.
					if (pageNumber == pageNumber() || scrollViewAnimating) {
						setFractionalPaneNumber(fractionalPaneNumber + (scrollView.contentOffset().y / (float) getHeight()));
					}
				} else {
					// In horizontal layout the share of content width scrolled, times the pane
					// count, gives the fractional pane, and the manager converts it to a
					// fractional page.
					setFractionalPaneNumber((scrollView.contentOffset().x / scrollView.contentSize().width) * numberOfPanes);
					setFractionalPageNumber(paneManager.fractionalPageFromPane(fractionalPaneNumber, currentOrientation));
				}
			}
		}
	}

	private Rect frameForPaneNumber(int paneNumber) {
		Size boundsSize = new Size(getWidth(), getHeight());
		boolean isVertical = paneManager.isVerticalLayout();
		// Vertical layout puts the page in the column and the pane's offset within the page in the
		// row. On 800x600, a pane with page 2 and offset 1 gives (1600, 600, 800, 600).
		int pane = isVertical ? paneManager.pageForPaneNumber(paneNumber, currentOrientation) : paneNumber;
		int row = isVertical ? paneManager.offsetForPaneNumber(paneNumber, currentOrientation) : 0;
		return new Rect((pane * boundsSize.width), (row * boundsSize.height), boundsSize.width, boundsSize.height);
	}

	private void createScrollView() {

		// The control is its own scroll view; paging snaps each scroll to whole screens.
		setScrollView(this);
		super.setDelegate(this);
		scrollView.setPagingEnabled(true);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		setScrollViewDragDirection(ScrollDirection.Idle);
	}

	private void repositionAfterLayoutChange() {

		if (scrollView == null) {
			return;
		}
		// The position is saved in the old orientation so the pane manager can map it into the new
		// one.
		Object position = savePosition();
		currentOrientation = orientationForSize(lastLayoutSize);
		if (navigator != null) {
			navigator.setPageOrientation(currentOrientation);
		}
		// Resetting to -1 makes restorePosition's setPaneNumber scroll even to the same pane
		// number, and the -1 tags discard snapshots taken at the old size.
		paneNumber = -1;
		savedPaneNumber = -1;
		savedBasePaneNumber = -1;

		leftImageView.setTag(-1);
		rightImageView.setTag(-1);
		centreImageView.setTag(-1);

		// Refresh laid-out page
		boolean pageLaidOut = (mainFinishedMask == 3 && mainWebView != null
				&& (Integer) mainWebView.getTag() != -1);
		if (pageLaidOut) {
			paneManager.layoutWebView(mainWebView, lastLayoutSize, currentOrientation);
		}

		refreshContentSize();
		restorePosition(position);
		if (pageLaidOut) {
			sendActionsForControlEvent(67108864, this);
		}
		pauseSnapshotter();
		if (backgroundWebView != null) {
			// The background web view is rebuilt off screen at the new size so later snapshots
			// match the new layout.
			scrollView.removeViewInLayout(backgroundWebView);
		}
		setBackgroundWebView(createWebViewWithFrame(new Rect(0.0f, OffScreenPos, lastLayoutSize.width, lastLayoutSize.height), false));
		runSnapshotter();
		showMainWebView();
	}

	private ImageView createImageView() {

		ImageView imageView = new ImageView(getContext());
		imageView.setVisibility(View.GONE); // Hidden until positioned
		// The tag holds the pane number of the snapshot being shown; -1 means none.
		imageView.setTag(-1);
		scrollView.addView(imageView);

		return imageView;
	}

	private ActivityIndicatorView createBusyView() {

		int backgroundColor = ViewUtils.getBackgroundColor(this);
		ActivityIndicatorView busyView = new ActivityIndicatorView(getContext());
		busyView.setVisibility(View.GONE); // Hidden until positioned
		busyView.setTag(-1);
		busyView.setBackgroundColor(backgroundColor);
		// Busy views share the control's background and are styled for that color;
		// setBackgroundColor keeps them in step later.
		busyView.setStyleForColor(backgroundColor);
		scrollView.addView(busyView);

		return busyView;
	}

	// Prepares the image views for an animated jump from one pane to another
	private void preloadImageViewsForJumpFromPane(int fromPane, int toPane) {

		// For an animated jump, the scroll first snaps to startPane beside the target and then
		// animates the last one or two panes. The image views are filled so the old pane slides
		// toward the target.
		int leftToShow;
		int centreToShow;
		int rightToShow;
		int startPane;
		int centreToPosition;

		// Forward jump from 2 to 9 in horizontal layout: near 8, far 7, centre shows 8, left shows
		// 2, start pane 7, centre placed at 8, right shows 9. The left view keeps pane 2's image
		// but sits at 7, so the old pane appears to slide away. From 2 to 3, startPane is 2 and
		// left stays empty.
		if (fromPane < toPane) {

			int nearPane;
			int farPane;
			if (paneManager.isVerticalLayout()) {
				int fromPage = paneManager.pageForPaneNumber(fromPane, currentOrientation);
				int toPage = paneManager.pageForPaneNumber(toPane, currentOrientation);
				if (fromPage == toPage) {
					nearPane = toPane - 1;
					farPane = toPane - 2;
					// Within one page of a vertical layout, the near panes are the ones above the
					// target, and the direction is forced to Vertical so the image views stay in
					// the page's column.
					scrollViewDragDirection = ScrollDirection.Vertical;
				} else {
					// Across pages, the near and far panes are the base panes of the preceding
					// pages, or -1 when those pages do not exist.
					nearPane = toPage > 0 ? paneManager.paneForPageNumber(toPage - 1, currentOrientation) : -1;
					farPane = toPage > 1 ? paneManager.paneForPageNumber(toPage - 2, currentOrientation) : -1;
				}
			} else {
				nearPane = (toPane - 1);
				farPane = (toPane - 2);
			}

			centreToShow = Math.max(fromPane, nearPane);
			leftToShow = fromPane != centreToShow ? fromPane : -1;
			startPane = Math.max(fromPane, farPane);
			centreToPosition = Math.max(startPane, nearPane);
			rightToShow = toPane;

		} else {

			int nearPane;
			int farPane;
			if (paneManager.isVerticalLayout()) {
				int fromPage = paneManager.pageForPaneNumber(fromPane, currentOrientation);
				int toPage = paneManager.pageForPaneNumber(toPane, currentOrientation);
				if (fromPage == toPage) {
					nearPane = toPane + 1;
					farPane = toPane + 2;
					scrollViewDragDirection = ScrollDirection.Vertical;
				} else {
					// The large value means no such page, so the Math.min calls below pick
					// fromPane instead.
					nearPane = toPage + 1 < numberOfPages ? paneManager.paneForPageNumber(toPage + 1, currentOrientation) : 99999;
					farPane = toPage + 2 < numberOfPages ? paneManager.paneForPageNumber(toPage + 2, currentOrientation) : 99999;
				}
			} else {
				nearPane = (toPane + 1);
				farPane = (toPane + 2);
			}

			centreToShow = Math.min(fromPane, nearPane);
			rightToShow = fromPane != centreToShow ? fromPane : -1;
			startPane = Math.min(fromPane, farPane);
			centreToPosition = Math.min(startPane, nearPane);
			leftToShow = toPane;
		}
		// Views are reordered first so one already holding a needed pane is reused without
		// fetching its snapshot again.
		orderImageViewsForLeft(leftToShow, centreToShow, rightToShow);
		if (leftToShow != -1 && (Integer) leftImageView.getTag() != leftToShow) {
			Bitmap bitmap = paneManager.snapshotForPaneNumber(leftToShow, currentOrientation, 0);
			leftImageView.setImageBitmap(bitmap);
			// A -1 tag when no snapshot exists yet lets a later call try again.
			leftImageView.setTag((bitmap != null ? leftToShow : -1));
		}
		if ((Integer) centreImageView.getTag() != centreToShow) {
			Bitmap bitmap = paneManager.snapshotForPaneNumber(centreToShow, currentOrientation, 0);
			centreImageView.setImageBitmap(bitmap);
			centreImageView.setTag((bitmap != null ? centreToShow : -1));
		}
		if (rightToShow != -1 && (Integer) rightImageView.getTag() != rightToShow) {
			Bitmap bitmap = paneManager.snapshotForPaneNumber(rightToShow, currentOrientation, 0);
			rightImageView.setImageBitmap(bitmap);
			rightImageView.setTag((bitmap != null ? rightToShow : -1));
		}
		int leftPane = leftToShow != -1 && (startPane < toPane) ? startPane : leftToShow;
		int rightPane = rightToShow != -1 && (startPane > toPane) ? startPane : rightToShow;
		Rect frame = frameForPaneNumber(startPane);
		float offset = OffScreenPos;
		// For vertical movement, OffScreenPos keeps each pane's own row; otherwise every image
		// view is aligned on the target's row.
		if (scrollViewDragDirection != ScrollDirection.Vertical) {
			offset = frameForPaneNumber(toPane).origin.y;
			frame.origin.y = offset;
		}
		positionImageView(leftImageView, leftBusyView, leftPane, offset, toPane);
		positionImageView(centreImageView, centreBusyView, centreToPosition, offset, toPane);
		positionImageView(rightImageView, rightBusyView, rightPane, offset, toPane);
		// The jump to startPane is immediate; the caller then animates from here to the target.
		scrollView.scrollTo(frame.origin, false);
	}

	private void resetImageViewsForPageNumber(int pageNumber, int index, int orientation) {
		// Called as each new snapshot arrives. Any image view showing that pane loses its tag, so
		// the next positionImageView loads the fresh bitmap.
		int pane = paneManager.paneForPageNumber(pageNumber, orientation) + index;
		if ((Integer) leftImageView.getTag() == pane) {
			leftImageView.setTag(-1);
		}
		if ((Integer) rightImageView.getTag() == pane) {
			rightImageView.setTag(-1);
		}
		if ((Integer) centreImageView.getTag() == pane) {
			centreImageView.setTag(-1);
		}
	}

	private void positionImageViewsCentredOnPane(int paneNumber, float topOfPages, int jumpFrom) {

		int leftPane;
		int rightPane;
		// Neighbours are the panes above and below during a vertical drag, the base panes of the
		// adjacent pages in a vertical layout, and otherwise the adjacent panes. Out-of-range
		// neighbours such as -1 are hidden by positionImageView.
		if (scrollViewDragDirection == ScrollDirection.Vertical) {
			leftPane = paneNumber - 1;
			rightPane = paneNumber + 1;
		} else if (paneManager.isVerticalLayout()) {
			int centrePage = paneManager.pageForPaneNumber(paneNumber, currentOrientation);
			leftPane = centrePage > 0 ? paneManager.paneForPageNumber(centrePage - 1, currentOrientation) : -1;
			rightPane = centrePage + 1 < numberOfPages ? paneManager.paneForPageNumber(centrePage + 1, currentOrientation) : -1;
		} else {
			leftPane = paneNumber - 1;
			rightPane = paneNumber + 1;
		}

		// Order the image views before positioning them
		orderImageViewsForLeft(leftPane, paneNumber, rightPane);
		positionImageView(centreImageView, centreBusyView, paneNumber, topOfPages, jumpFrom);
		positionImageView(leftImageView, leftBusyView, leftPane, topOfPages, jumpFrom);
		positionImageView(rightImageView, rightBusyView, rightPane, topOfPages, jumpFrom);
	}

	// Work out left, center, right positions
	private void orderImageViewsForLeft(int left, int center, int right) {

		// The field references are swapped, not the views' positions. Example: wanting 4,5,6 with
		// tags L=3, C=4, R=5, the first check swaps left and centre (L=4, C=3), the second swaps
		// centre and right (C=5, R=3), and only the right view needs a new snapshot.
		if (left == (Integer) centreImageView.getTag()) {	    // Do left with center
			ImageView tempImage = leftImageView;
			leftImageView = centreImageView;
			centreImageView = tempImage;
		} else if (left == (Integer) rightImageView.getTag()) { // Do left with right
			ImageView tempImage = leftImageView;
			leftImageView = rightImageView;
			rightImageView = tempImage;
		}

		if (center == (Integer) leftImageView.getTag()) {  	    // Do center with left
			ImageView tempImage = leftImageView;
			leftImageView = centreImageView;
			centreImageView = tempImage;
		} else if (center == (Integer) rightImageView.getTag()) { // Do center with right
			ImageView tempImage = centreImageView;
			centreImageView = rightImageView;
			rightImageView = tempImage;
		}

		if (right == (Integer) leftImageView.getTag()) { 	    // Do right with left
			ImageView tempImage = leftImageView;
			leftImageView = rightImageView;
			rightImageView = tempImage;
		} else if (right == (Integer) centreImageView.getTag()) { // Do right with center
			ImageView tempImage = rightImageView;
			rightImageView = centreImageView;
			centreImageView = tempImage;
		}
	}

	private void positionImageView(ImageView imageView, ActivityIndicatorView busyView, int paneNumber, float topOfPages, int jumpFrom) {
		// Method has a check for valid values, since it's called on preloads during scrolling where invalid values are expected (and must be correctly ignored)
		if (paneNumber >= 0 && paneNumber < numberOfPanes()) {
			// During a jump, a view placed anywhere except the target keeps its current bitmap and
			// tag. The old pane's image can then stand in at another position without being
			// recorded as that pane.
			boolean staleSnapshot = jumpFrom != -1 && jumpFrom != paneNumber;
			boolean noChange = (Integer) imageView.getTag() == paneNumber || staleSnapshot;
			Bitmap incomingImage = null;
			// A view already tagged with this pane, or a stale one, reuses what it has; otherwise
			// a snapshot is requested, and null means none is ready yet.
			boolean hasImage = noChange ? (Integer) imageView.getTag() != -1 : (incomingImage = paneManager.snapshotForPaneNumber
					(paneNumber, currentOrientation, 0)) != null;
			Rect frame = frameForPaneNumber(paneNumber);
			// A topOfPages above the OffScreenPos sentinel overrides the frame's row; the sentinel
			// itself keeps the pane's own y.
			if (topOfPages >= OffScreenPos + 1) {
				frame.origin.y = topOfPages;
			}
			if (hasImage) {
				if (!noChange) {
					imageView.setImageBitmap(incomingImage);
				}
				ViewUtils.setViewFrame(imageView, frame);
				if (!staleSnapshot) {
					imageView.setTag(paneNumber);
				}
				imageView.setVisibility(View.VISIBLE);
				busyView.setVisibility(View.GONE);					// Hide busy
			} else {
				ViewUtils.setViewFrame(busyView, frame);
				busyView.setVisibility(View.VISIBLE);				// Show busy
				imageView.setVisibility(View.GONE);				// Hide image
			}
		} else {
			imageView.setVisibility(View.GONE);  					// Hide image
			busyView.setVisibility(View.GONE);						// Hide busy
		}
	}

	private WebView createWebViewWithFrame(Rect frame, boolean isMain) {

		WebView webView;
		// A new view starts with interaction enabled, so the saved interaction flag is reset to
		// match.
		if (recreateWebView) {
			webView = new WebView(getContext()).initWithFrame(frame);
			savedMainWebViewUserInteractionEnabled = true;
		} else if (isMain && mainWebView != null) {
			webView = mainWebView;
			ViewUtils.setViewFrame(webView, frame);
		} else if (!isMain && backgroundWebView != null) {
			webView = backgroundWebView;
			ViewUtils.setViewFrame(webView, frame);
		} else {
			webView = new WebView(getContext()).initWithFrame(frame);
		}
		// Tag -1 until webViewDidFinishPageNumber records the loaded page.
		webView.setTag(-1);
		webView.setBackgroundColor(ViewUtils.getBackgroundColor(this));
		webView.setDelegate(this);
		webView.setScrollEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		if (databaseStoragePath != null) {
			webView.setLocalStorageEnabled(true);
			webView.setDatabaseStorageEnabled(true, databaseStoragePath);
		}
		// Background views are off screen, so they and their content are kept out of
		// accessibility.
		if (!isMain) {
			webView.setImportantForAccessibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		// Index 0 puts the view behind the image and busy views; it stays hidden until showWebView
		// brings it forward.
		scrollView.addView(webView, 0);
		webView.setWebViewCallback(this);
		return webView;
	}

	private void destroyWebView(WebView oldWebView) {

		if (oldWebView != null) {
			// The delegate is cleared before stopping, so callbacks from the abandoned load are
			// not handled.
			oldWebView.setDelegate(null);
			oldWebView.stopLoading();
			oldWebView.setTag(-1);
			if (oldWebView.getParent() != null) {
				scrollView.removeViewInLayout(oldWebView);
			}
			// The field is cleared and the view destroyed only when web views are recreated.
			// Otherwise the stopped view is kept to be reused by createWebViewWithFrame.
			if (recreateWebView) {
				if (oldWebView == mainWebView) {
					mainWebView = null;
				} else if (oldWebView == backgroundWebView) {
					backgroundWebView = null;
				}
				oldWebView.destroy();
			}
		}
	}

	private void initWebView(WebView webView, int pageNumber, boolean isMain) {

		// Create request and URL

		URL URL = dataSource.urlForPageNumber(pageNumber);
		// Listeners receive the URL first, then the mutable HTML; any edits they make to the
		// builder are included in the meta cache and the loaded content.
		sendActionsForControlEvent(isMain ? 1048576 : 2097152, URL);

		// Load content

		StringBuilder mutableHTMLString = StringUtils.mutableStringWithContentsOfURL(URL);
		// A failed fetch loads an empty document rather than nothing, so the finish callbacks
		// still arrive.
		if (mutableHTMLString == null) {
			mutableHTMLString = new StringBuilder();
		}
		sendActionsForControlEvent(isMain ? 4194304 : 8388608, mutableHTMLString);

		// Load cache
		HashMap<String, String> webViewMetaCache = isMain ? mainWebViewMetaCache : backgroundWebViewMetaCache;
		buildMetaCache(webViewMetaCache, mutableHTMLString);

		// The page URL is the base, so relative resources and links resolve against the page's
		// location.
		webView.loadHTMLString(mutableHTMLString.toString(), URL);
	}

	/**
	 * Matches meta tags with name before content in either quote style; each backreference
	 * requires the closing quote to match the opening one. The second alternative matches the body
	 * tag so scanning can stop there.
	 */
	private static final Pattern metaRegEx = Pattern.compile("<meta +?name *?= *?([\"'])(.*?)\\1 +?content *?= *?([\"'])(.*?)\\3.*?>|<body", Pattern.CASE_INSENSITIVE);

	private void buildMetaCache(HashMap<String, String> cache, StringBuilder content) {
		cache.clear();
		Matcher matcher = metaRegEx.matcher(content);
		// Only meta tags before the first body tag are cached. A tag with content before name is
		// not matched, and for duplicate names the last one wins.
		while (matcher.find() && !matcher.group(0).equalsIgnoreCase("<body")) {
			cache.put(matcher.group(2).toLowerCase(), matcher.group(4)); //  meta tag converted to lowercase so that tags will have case-insensitive search
		}
	}

	private void webViewDidFinish(WebView webView, int mask) {

		if (webView == mainWebView) {
			// Once the mask is 3, further signals are ignored until the next load resets it to 0,
			// so the finish handling runs once per load. Load finished (1) then page ready (2)
			// gives 3; a failure passes 3 directly.
			if (mainFinishedMask == 3) {
				return;
			}
			mainFinishedMask |= mask;
			if (mainFinishedMask == 3) {
				webViewDidFinishPageNumber(mainWebView, mainPageNumber, mainSize, true);
			}
		}

		if (webView == backgroundWebView) {
			if (backgroundFinishedMask == 3) {
				return; // Already finished
			}
			backgroundFinishedMask |= mask;
			if (backgroundFinishedMask == 3) {
				webViewDidFinishPageNumber(backgroundWebView, backgroundPageNumber, backgroundSize, false);
			}
		}
	}

	private void webViewDidFinishPageNumber(final WebView webView, final int pageNumber, Size size, boolean isMainWebView) {

		// Hide for layout

		hideWebView(webView);

		// Update loaded page

		webView.setTag(pageNumber);
		sendActionsForControlEvent(16777216, webView);

		// Layout

		final int orientation = orientationForSize(size);
		// Layout and its position restore run only when the load size's orientation matches the
		// device, so a page loaded before a rotation is not laid out for the wrong shape.
		if (interfaceOrientationMatchesOrientation(orientation)) {
			Object position = savePosition();
			// When layout changes the pane structure, all image views are invalidated and the
			// saved position is mapped into the new panes.
			if (paneManager.layoutWebView(webView, size, orientation)) {
				leftImageView.setTag(-1);
				rightImageView.setTag(-1);
				centreImageView.setTag(-1);
				refreshContentSize();
				restorePosition(position);
			}
		}

		// Handle target fragment

		String fragment = null;
		if (isMainWebView) {
			// The fragment applies only if it was meant for this page; the target is cleared
			// either way.
			fragment = targetFragmentPage == pageNumber ? targetFragment : null;
			setTargetFragment(null);
			setTargetFragmentPage(0);
			showMainWebView();
			setMainWebViewFragment(fragment);
			moveToPaneWithFragment(fragment);
		}

		// Do snapshotting

		if (!isMainWebView || paneManager.canTakeForegroundSnapshots()) {

			final String finalFragment = fragment;
			paneManager.takeSnapshotsForWebView(webView, size, orientation, new SnapshotProgressCallback() {
				@Override
				public void run(int index, boolean hasImage) {
					// Each pane index that gets an image invalidates matching image views and
					// tells the navigator, so thumbnails update as snapshots arrive.
					if (hasImage) {
						resetImageViewsForPageNumber(pageNumber, index, orientation);
						if (navigator != null) {
							navigator.newImageForPageNumber(pageNumber, index, orientation);
						}
					}
				}
			}, new SnapshotCompletionCallback() {
				@Override
				public void run(WebView webView) {
					didFinishSnapshottingWebView(webView, finalFragment);
				}
			});

		} else {
			didFinishSnapshottingWebView(webView, fragment);
		}
	}

	private void didFinishSnapshottingWebView(WebView webView, String fragment) {

		// Scroll to fragment

		if (webView == mainWebView) {
			// The fragment scroll waits until snapshots are done, so snapshots show the page from
			// its top.
			scrollMainWebViewToFragment(fragment);
			callbackMainWebViewAfterSnapshot();
			sendActionsForControlEvent(33554432, webView);
		}

		// Continue with the next background snapshot

		if (webView == backgroundWebView) {
			backgroundBusyLoading = false;
			// A zero delay continues the chain straight to the next page without snapshots.
			startSnapshottingAfterDelay(0);
		}
	}

	private boolean webViewHasJavascriptDelay(WebView webView) {
		// A page opts into waiting for its ready signal with this meta set to yes, compared
		// case-insensitively.
		return metaTag("delaySnapshotUntilReady", webView).compareToIgnoreCase("yes") == 0;
	}

	private String metaTag(String name, WebView webView) {
		String result = null;
		if(webView == mainWebView) {
			result = mainWebViewMetaCache.get(name.toLowerCase());
		} else if(webView == backgroundWebView) {
			result = backgroundWebViewMetaCache.get(name.toLowerCase());
		}
		// Missing names, and web views other than the main and background ones, give an empty
		// string, never null.
		return result == null ? "" : result;
	}

	private void loadMainWebView() {

		// Returns early when the view already holds the page; refreshCurrentPage clears the tag to
		// get past this.
		if (mainWebView != null && (Integer) mainWebView.getTag() == pageNumber) {
			return;
		}
		// Background work halts for the main load and retries a second later, when
		// loadBackgroundWebViews also waits for the main mask.
		stopSnapshottingAndRestartAfterDelay(1.0f);
		destroyWebView(mainWebView);

		// Update page dimensions and create new web view

		mainPageNumber = pageNumber;
		mainSize = new Size(getWidth(), getHeight());
		setMainWebView(createWebViewWithFrame(frameForPaneNumber(paneNumber), true));
		mainWebView.setTag(-1);
		mainWebView.setMediaPlaybackRequiresUserAction(mediaPlaybackRequiresUserAction);
		setCurrentPageView(mainWebView);

		// Load main web view

		mainFinishedMask = 0;
		if (numberOfPages == 0) {
			mainWebView.loadHTMLString("<html><head><style>body {width:60%;font-family:Helvetica;font-size:300%;padding:25% 20%;} .small {font-size:50%;margin-top:2em;}</style><body><center><p>This page intentionally left blank.</p></center><center><p class='small'>Your data source did not return any data.</p></center></body></html>", null);
		} else {
			initWebView(mainWebView, mainPageNumber, true);
		}
	}

	// Main web view has been laid out and scaled - show it
	private void showMainWebView() {

		// Does nothing until both finish signals arrive, so calls from setPaneNumber during a load
		// are deferred to webViewDidFinishPageNumber.
		if (mainWebView != null && mainFinishedMask == 3) {

			boolean isVertical = paneManager.isVerticalLayout();
			if (isVertical) {
				// In vertical layout the content height is recomputed from the current page's
				// width, using the same formula as refreshContentSize.
				int width = numberOfPages();
				if (width != 0) {
					int height = paneManager.widthForPageNumber(pageNumber, currentOrientation);
					Size boundsSize = new Size(getWidth(), getHeight());
					scrollView.setContentSize(new Size(width * boundsSize.width, height * boundsSize.height));
				}
			}
			paneManager.displayWebView(mainWebView, paneNumber, new Size(getWidth(), getHeight()), currentOrientation);
			showWebView(mainWebView);
			// Scrolling inside the page needs both the control setting and the pane manager's
			// permission for this page.
			mainWebView.setScrollEnabled(scrollEnabled && paneManager.canScrollPageNumber(pageNumber, currentOrientation) ? true : false);
			mainWebView.setVerticalScrollBarEnabled(true);
			// A saved offset is applied once and then reset, so later shows do not jump back to
			// it.
			if (!refreshScrollPosition.equals(new Point(0,0))) {
				mainWebView.setContentOffset(refreshScrollPosition);
				refreshScrollPosition = new Point(0, 0);
			}
		}
	}

	protected boolean isWebViewHidden(WebView webView) {
		// Index 0 is behind every other child, which is where hideWebView and
		// createWebViewWithFrame put web views.
		return webView.isBringingToFront() || scrollView.subviewAtIndex(0) == webView;
	}

	// Web view is laid out - show on screen
	private void showWebView(WebView webView) {
		webView.bringToFront();
	}

	// Move web view behind the other subviews
	private void hideWebView(WebView webView) {
		// Removing and re-adding at index 0 sends the view behind the image views; showWebView
		// brings it forward again.
		scrollView.removeViewInLayout(webView);
		scrollView.addView(webView, 0);
	}

	private void callbackMainWebViewAfterSnapshot() {
		String callback = metaTag("callbackWhenSnapshotFinished", mainWebView);
		if (callback.length() != 0) {
			// A bare function name such as done becomes done(); a value ending in a closing
			// parenthesis runs as written.
			if (!callback.endsWith(")")) {
				callback = String.format("%s();", callback);
			}
			mainWebView.evaluateJavaScriptFromString(callback, null);
		}
	}

	private void scrollMainWebViewToFragment(String fragment) {

		// Runs only when scrolling is enabled. The element's top in page units is multiplied by
		// the zoom scale and the offset is subtracted: top 900, scale 2, offset 100 gives 1700.
		if (fragment != null && isScrollEnabled()) {
			float y = StringUtils.stringFloatValue(stringByEvaluatingScript(String.format(
					"var el = document.getElementById('%s');" +
					"var rect = el.getBoundingClientRect();" +
					"rect.top + document.body.scrollTop;", escapeForScript(fragment)))) * mainWebView.getScale() - fragmentScrollOffset;

			// Prevent over-scrolling by limiting to content size
			int maxScroll = (int)(mainWebView.contentSize().height - mainWebView.getHeight());
			// The result is clamped to between 0 and content height minus view height. With
			// content 3000 and view 1000, 1700 stays; content shorter than the view clamps to 0.
			y = Math.max((int)Math.min((int)y, maxScroll), 0);
			mainWebView.setContentOffset(new Point(mainWebView.contentOffset().x, (int)y), fragmentNavigationAnimated);
		}
	}

	private void setMainWebViewFragment(String fragment) {

		if (fragment != null) {
			// replaceState changes the address to include the fragment without navigating, so no
			// load is triggered.
			evaluateScript(String.format("history.replaceState(null,null,document.location.href+'#%s');", escapeForScript(fragment)), null);
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeForScript(String value) {
		// Backslashes are escaped first so the ones added for quotes and newlines are not doubled;
		// it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	private void moveToPaneWithFragment(String fragment) {

		if (fragment != null) {
			// The pane manager resolves the fragment to a pane using the load-time size; -1 means
			// it was not found.
			int pane = paneManager.paneFromFragment(fragment, mainWebView, mainSize, currentOrientation);
			if (pane != -1 && pane != paneNumber) {
				setPaneNumber(pane, false);
			}
		}
	}

	private void startSnapshottingAfterDelay(float delay) {

		// The busy flag is set when scheduling, not when loading, so repeated calls cannot queue a
		// second chain.
		if (shouldSnapshot && !backgroundBusyLoading) {
			backgroundBusyLoading = true;
			Dispatch.performSelectorAfterDelay(this, "loadBackgroundWebViews", null, delay);
		}
	}

	private void stopSnapshottingAndRestartAfterDelay(float delay) {

		// An active chain is cancelled before rescheduling, so each call pushes the next
		// background load back by the full delay.
		if (shouldSnapshot) {
			if (backgroundBusyLoading) {
				pauseSnapshotter();
			}
			startSnapshottingAfterDelay(delay);
		}
	}

	private void loadBackgroundWebViews() {

		// If snapshotting turned off
		if (!shouldSnapshot) {
			return; // Just give up
		}

		// If main is still loading, the user is interacting, or the page asks to stop snapshotting, try again later
		if (mainFinishedMask != 3 || isInteractionInProgress || metaTag
				("stopSnapshotting", mainWebView).compareToIgnoreCase("yes") == 0) {
			backgroundBusyLoading = false;
			runSnapshotter();
			return;
		}

		// Otherwise, scan for items to load
		backgroundBusyLoading = loadBackgroundWebViewsWithOrientation(currentOrientation, lastLayoutSize);
	}

	private boolean loadBackgroundWebViewsWithOrientation(int orientation, Size boundsSize) {
		if (interfaceOrientationMatchesOrientation(orientation)) {
			int pageNumber = this.pageNumber;
			// Starts at the navigator's page when it is visible, so thumbnails near where the user
			// is looking come first.
			if (navigator != null && ((View)navigator).getVisibility() == View.VISIBLE) {
				pageNumber = Math.round(navigator.fractionalPageNumber()); // Start at the visible navigator's page number
			}
			// Walks outward from the page: with page 3 it checks 3, 3, 4, 2, 5, 1, and so on, and
			// starts one load at the first page lacking snapshots.
			for (int i = 0; i < numberOfPages; i++) {
				// Load forwards
				if (loadBackgroundWebViewsForPageNumber((pageNumber + i), orientation, boundsSize)) {
					return true;
				}
				// Load backwards
				if (loadBackgroundWebViewsForPageNumber((pageNumber - i), orientation, boundsSize)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean loadBackgroundWebViewsForPageNumber(int backgroundPageNumber, int orientation, Size backgroundSize) {

		// Out-of-range pages are skipped, which lets the outward walk run past either end.
		if (backgroundPageNumber >= 0 && backgroundPageNumber < numberOfPages) {
			if (!paneManager.hasSnapshotsForPageNumber(backgroundPageNumber, orientation)) {
				destroyWebView(backgroundWebView);
				this.backgroundPageNumber = backgroundPageNumber;
				this.backgroundSize = backgroundSize;
				setBackgroundWebView(createWebViewWithFrame(new Rect(0.0f, OffScreenPos, backgroundSize.width, backgroundSize.height), false));
				backgroundWebView.setTag(-1);
				// Background pages never play media on their own, whatever the main view's setting
				// is.
				backgroundWebView.setMediaPlaybackRequiresUserAction(true);
				backgroundFinishedMask = 0;
				initWebView(backgroundWebView, backgroundPageNumber, false);
				return true;
			}
		}
		return false;
	}

	// Reset the navigator's data source and page count to match this control
	private void updateNavigatorDataSource() {
		if (navigator != null) {
			// The navigator is cleared first and then gets the image store as its source, only
			// while both a data source and an image store exist.
			navigator.setDataSource(null);
			navigator.setNumberOfPages(0);
			if (dataSource != null && imageStore != null) {
				navigator.setDataSource(imageStore);
				navigator.setNumberOfPages(numberOfPages);
			}
		}
	}

	private void navigatorPageChanged() {
		// Invoked by name from the navigator's event; the jump animates.
		setPageNumber(navigator.pageNumber(), true);
	}

	private void preloadImagesForCurrentPane() {
		preloadImagesForPane(paneNumber);
	}

	private void preloadImagesForPane(int paneNumber) {

		// Warms snapshots two and three panes away on each side, farthest first; the adjacent
		// panes are already held by the image views.
		int paneLimit = numberOfPanes();
		boolean isVertical = paneManager.isVerticalLayout();
		int centrePage = isVertical ? paneManager.pageForPaneNumber(paneNumber, currentOrientation) : 0;

		for (int i = 3; i >= 2; i--) {
			int leftPane;
			int rightPane;
			if (isVertical) {
				// In vertical layout the distance counts in pages, using their base panes.
				leftPane = centrePage - i >= 0 ? paneManager.paneForPageNumber(centrePage - i, currentOrientation) : -1;
				rightPane = centrePage + i < numberOfPages ? paneManager.paneForPageNumber(centrePage + i, currentOrientation) : -1;
			} else {
				leftPane = paneNumber - i;
				rightPane = paneNumber + i;
			}
			preloadImageForPane(leftPane, paneLimit);
			preloadImageForPane(rightPane, paneLimit);
		}
	}

	private void preloadImageForPane(int paneNumber, int paneLimit) {

		if (paneNumber >= 0 && paneNumber < paneLimit) {
			// The returned bitmap is discarded; the call only warms the cache.
			paneManager.snapshotForPaneNumber(paneNumber, currentOrientation, 1);
		}
	}

	/*
		Delegate methods
	 */

	private boolean reportDidClickLink(URL URL) {

		// True means the delegate handled the link and nothing else should.
		return delegate != null && delegate.documentDidClickLink(this, URL);
	}

	private void reportDidExecuteCommand(URL URL) {

		if (delegate != null) {
			delegate.documentDidExecuteCommand(this, URL);
		}
	}

	@Override
	public void layoutSubviews() {

		super.layoutSubviews();
		// Only real size changes count; a repeated layout at the same size does nothing.
		if (!lastLayoutSize.equals(new Size(getWidth(), getHeight()))) {
			lastLayoutSize = new Size(getWidth(), getHeight());
			// Repositioning mid-scroll would fight the gesture, so it is deferred to the end of
			// deceleration.
			if (scrollView.isDecelerating() || scrollView.isDragging()) {
				delayedLayoutChange = true;
			} else {
				if (mainWebView != null) {
					// The main frame is resized at once, but the full reposition is posted so it
					// runs after this layout pass finishes.
					ViewUtils.setViewFrame(mainWebView, frameForPaneNumber(paneNumber));
				}
				post(new Runnable() {
					@Override
					public void run() {
						repositionAfterLayoutChange();
					}
				});
			}
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if (mainWebView != null) {
			mainWebView.setBackgroundColor(color);
		}
		// The busy views are null until initControl creates them, so each is checked.
		if (leftBusyView != null) {
			leftBusyView.setBackgroundColor(color);
		}
		if (rightBusyView != null) {
			rightBusyView.setBackgroundColor(color);
		}
		if (centreBusyView != null) {
			centreBusyView.setBackgroundColor(color);
		}
	}

	@Override
	public void onShowCustomView(View webView, WebChromeClient.CustomViewCallback callback) {
		// Snapshotting stops while web content shows a custom view and resumes when it is hidden.
		stopSnapshotting();
	}

	@Override
	public void onHideCustomView() {
		startSnapshotting();
	}

	// Scroll view delegate methods

	@Override
	public void scrollViewWillBeginDragging(ScrollView view) {

		// A user drag ends any programmatic scroll, and background loading backs off.
		setScrollViewAnimating(false);
		stopSnapshottingAndRestartAfterDelay(1.0f);
		// The axis is reset only when no drag or deceleration already holds it, so grabbing a
		// moving page keeps the locked axis.
		if (scrollViewDragDirection != ScrollDirection.Horizontal && scrollViewDragDirection != ScrollDirection.Vertical) {
			scrollViewDragDirection = ScrollDirection.NoDirection;
			scrollViewDragStartPosition = scrollView.contentOffset();
			scrollView.unlock();
		}
		if (mainWebView != null) {
			savedMainWebViewUserInteractionEnabled = mainWebView.isUserInteractionEnabled();
			// The web view must not take the gesture during a page drag; restoreWebViewScrolling
			// returns the saved state.
			mainWebView.setUserInteractionEnabled(false);
		}
		scrollViewIsDragging = true;
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {

	}

	@Override
	public void scrollViewDidEndDragging(ScrollView view, boolean decelerate) {

		scrollViewIsDragging = false;
		// Without deceleration the drag ends here; otherwise scrollViewDidEndDecelerating does the
		// cleanup.
		if (!decelerate) {
			restoreWebViewScrolling();
			scrollView.unlock();
			scrollViewDragDirection = ScrollDirection.Idle;
		}
	}

	@Override
	public void scrollViewDidScroll(ScrollView view) {

		// Drop the main page if it is still loading while scrolling horizontally
		if (mainWebView != null
				&& scrollViewDragDirection == ScrollDirection.Horizontal
				&& mainWebView.isLoading()) {
			destroyWebView(mainWebView);
			setCurrentPageView(null);
		}
		stopSnapshottingAndRestartAfterDelay(1.0f);
		// Establish scroll direction
		int page;
		// The axis is decided on the first scroll of a drag. It is vertical when the main page is
		// visible on the current page and y movement exceeds x, or in a vertical layout that
		// started below the top row; otherwise horizontal. The locked coordinate is rounded to a
		// whole screen.
		if (scrollViewDragDirection == ScrollDirection.NoDirection) {
			updateFractionalPosition();
			// Webview is visible
			page = mainWebView != null && !isWebViewHidden(mainWebView) && ((Integer)mainWebView.getTag()).intValue() == Math.round(fractionalPageNumber) ? 1 : 0;
			// Webview is visible and vertical movement is dominant, or a vertical layout not on the first pane
			if (page == 1 && (Math.abs(scrollViewDragStartPosition.x - scrollView.contentOffset().x) < Math.abs(scrollViewDragStartPosition.y - scrollView
					.contentOffset().y))) {
				scrollViewDragDirection = ScrollDirection.Vertical;
				scrollViewDragStartPosition.x = Math.round(scrollViewDragStartPosition.x / scrollView.getWidth()) * scrollView.getWidth();
				scrollView.lockToX(scrollViewDragStartPosition.x);
			} else if (page == 0 && paneManager.isVerticalLayout() && scrollViewDragStartPosition.y != 0) {
				scrollViewDragDirection = ScrollDirection.Vertical;
				scrollViewDragStartPosition.x = Math.round(scrollViewDragStartPosition.x / scrollView.getWidth()) * scrollView.getWidth();
				scrollView.lockToX(scrollViewDragStartPosition.x);
			} else {
				// Horizontal is dominant
				scrollViewDragDirection = ScrollDirection.Horizontal;
				scrollViewDragStartPosition.y = Math.round(scrollViewDragStartPosition.y / scrollView.getHeight()) * scrollView.getHeight();
				scrollView.lockToY(scrollViewDragStartPosition.y);
			}
		}
		updateFractionalPosition();
		if (navigator != null) {
			navigator.setFractionalPageNumber(fractionalPageNumber);
		}
		// The image views follow the nearest pane, except during programmatic jumps, where
		// preloadImageViewsForJumpFromPane has already arranged them.
		page = Math.round(fractionalPaneNumber);
		if (!scrollViewAnimating) {
			// In a vertical layout dragged horizontally, the image views sit on the drag's row
			// instead of each pane's own row.
			float offset = (paneManager.isVerticalLayout() && scrollViewDragDirection == ScrollDirection.Horizontal ? scrollViewDragStartPosition.y
					: OffScreenPos);
			positionImageViewsCentredOnPane(page, offset, -1);
		}
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView view) {

		restoreWebViewScrolling();
		updateFractionalPosition();
		// Ends an animated setPaneNumber and restores the interaction state saved when it began.
		if (scrollViewAnimating) {
			setUserInteractionEnabled(savedUserInteractionEnabled);
			setScrollViewAnimating(false);
		}
		if (navigator != null) {
			navigator.setFractionalPageNumber(fractionalPageNumber);
		}
		// A new drag may start during deceleration; the landing pane is committed only when no
		// drag is active.
		if (!scrollViewIsDragging) {
			scrollView.unlock();
			scrollViewDragDirection = ScrollDirection.Idle;
			int page = Math.round(fractionalPaneNumber);
			if (delayedLayoutChange) {
				// paneNumber is set directly so the position saved by repositionAfterLayoutChange
				// is the landing pane.
				paneNumber = page;
				repositionAfterLayoutChange();
				delayedLayoutChange = false;
			} else {
				// The non-animated call loads the landed page and updates paneNumber and
				// pageNumber.
				setPaneNumber(page);
			}
		}
	}

	private void restoreWebViewScrolling() {
		if (mainWebView != null) {
			mainWebView.setUserInteractionEnabled(savedMainWebViewUserInteractionEnabled);
		}
	}

	// Web view delegate methods

	@Override
	public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {

		URL URL = request.URL();
		// Links with the custom scheme are signals from page scripts. The onPageReady host sets
		// mask bit 2, and other hosts go to the delegate as commands.
		if (URL.getProtocol().equals("pugpig")) {
			if (URL.getHost().equals("onPageReady")) {
				// Handle page ready from 'pugpig' scheme
				webViewDidFinish(webView, 2);
			} else {
				// Report done command from 'pugpig' scheme
				reportDidExecuteCommand(URL);
			}
			return false; // Never allow 'pugpig' URLs through handling
		}

		// If it's the main view, and it's got content, and a link has been clicked, then handle it
		if (webView == mainWebView && webView.getOriginalUrl() != null) {
			return handleClickRequest(request);
		}

		return true;
	}

	@Override
	public void webViewDidFinishLoad(WebView webView) {
		webViewDidFinish(webView, 1);
		// Pages that do not opt into the delay are treated as ready as soon as loading finishes.
		if (!webViewHasJavascriptDelay(webView)) {
			// If not using javascript callback to say page has laid out data, assume layout is finished now
			webViewDidFinish(webView, 2);
		}
	}

	@Override
	public void webViewDidFailLoadWithError(WebView webView, Exception error) {
		// Failure sets both bits, so the page is shown and snapshotted in whatever state it
		// reached instead of waiting forever.
		webViewDidFinish(webView, 3);
	}

	// Grow scroll view
	private void expandScrollViewToFit(Rect rect) {
		Size contentSize = scrollView.contentSize();
		// Only the height grows; the width and any surplus height are left for refreshContentSize
		// to reset.
		if (contentSize.height < (rect.origin.y + rect.size.height)) {
			contentSize.height = rect.origin.y + rect.size.height;
			scrollView.setContentSize(contentSize);
		}
	}

	// Notifications
	private void resumeNotification() {
		// Invoked by name from the application notifications registered in initControl; forwards
		// resume and pause to both web views.
		if (mainWebView != null) {
			mainWebView.onResume();
		}
		if (backgroundWebView != null) {
			backgroundWebView.onResume();
		}
	}

	private void pauseNotification() {
		if (mainWebView != null) {
			mainWebView.onPause();
		}
		if (backgroundWebView != null) {
			backgroundWebView.onPause();
		}
	}

	// Clears the interaction flag once the main web view has stopped scrolling
	private Runnable interactionTimer = new Runnable() {
		@Override
		public void run() {
			// Polls every 250 ms after a touch ends and clears the flag only when scrollY stays
			// the same between checks, so a fling inside the page still counts as interaction. A
			// scrollY of 400 then 520 reschedules; 520 then 520 clears.
			if (mainWebView == null || interactionWebViewScrollY == mainWebView.getScrollY()) {
				isInteractionInProgress = false;
			} else {
				interactionWebViewScrollY = mainWebView.getScrollY();
				postDelayed(interactionTimer, 250);
			}
		}
	};

	// Intercept interaction events
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		boolean result;
		// With interaction disabled, events are dropped except cancel, so a gesture already under
		// way can still end.
		if (userInteractionEnabled || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
			result = true;

			// Mark interaction in progress; the timer clears it after the touch ends
			removeCallbacks(interactionTimer);
			isInteractionInProgress = true;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					postDelayed(interactionTimer, 250);
					break;
				default:
					break;
			}
		} else {
			result = false;
		}

		return result && super.dispatchTouchEvent(event);
	}

	//-----------------------------------------------------------------------
	// Control methods

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
	}

	public void sendActionsForControlEvent(int controlEvent, Object sender) {
		em.sendActionsForControlEvents(controlEvent, sender);
	}

	/**
	 * Field initializers run before the constructor body, so the manager exists when initControl
	 * sends events.
	 */
	private Control.EventManager em = new Control.EventManager(this);

	//-----------------------------------------------------------------------
	// Observable methods

	@Override
	public void addObserver(Object target, String action, int options, Object payload) {
		om.addObserver(target, action, options, payload);
	}

	@Override
	public void removeObserver(Object target, String action) {
		om.removeObserver(target, action);
	}

	@Override
	public void willChangeValueForKey(String keyPath) {
		om.willChangeValueForKey(keyPath);
	}

	@Override
	public void didChangeValueForKey(String keyPath) {
		om.didChangeValueForKey(keyPath);
	}

	/**
	 * Backs the will/did change notifications used for the fractional and pane and page keys.
	 */
	private Observable.ObservationManager om = new Observable.ObservationManager(this);
}
