/*
 * Shows a paged document either full screen or as a scaled-down live page set among page
 * thumbnails (the synopsis), and switches between the two by scaling and recentring the inner page
 * control. The inner PagedDocControlEx does the paging and rendering. This layout forwards most
 * calls to it, mirrors its page and pane numbers onto the thumbnail strip through key-value
 * observation, and re-announces changes under its own keys to its own observers. Layout derives
 * the strip's page size and position from thumbScale and thumbCenter, so
 * setThumbnailPositionWithTop must supply a nonzero scale before layoutSubviews does more than
 * hide the strip. Body classes and a custom data dictionary are injected as script into each page
 * as it loads, and into the current page straight away.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

public class PPPagedDocControlWithSynopsis extends RelativeLayout implements PPPagedDocControl {

	/**
	 * Every constructor ends in setupControl, so each way of creating or inflating the view builds
	 * the same child hierarchy.
	 */
	public PPPagedDocControlWithSynopsis(Context context) {
		super(context);
		setupControl();
	}
	
	public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupControl();
	}
	
	public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupControl();
	}
	
	/**
	 * Vertical shift applied to the live page, its reflection, snapshots and the strip frame.
	 * setupControl sets it to the theme's density-scaled 30 minus the theme's document button
	 * space.
	 */
	private float _yOffset = 0.0f;
    /**
     * When false, the strip stays hidden and fullPageModeRules forces full page mode whenever a
     * data source exists.
     */
    private boolean _showSynopsis = true;
    /**
     * Last page number announced under the pageNumber key. Because it starts at -1, the first real
     * page always produces a notification in setPageNumber.
     */
    private int _pageNumber = -1;

    private final Observable.ObservationManager observationManager = new Observable.ObservationManager(this);
    /**
     * Body classes to add and to remove. addBodyClass and removeBodyClass keep the two sets
     * disjoint, so a class named in both calls ends up only in the set of the later call.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Guards registerLoadEvent so that the two load actions are added to the page control only
     * once.
     */
    private boolean hasRegisteredForLoadEvents = false;
    private boolean zoomable = false;

	public void setShowAllPanes(boolean showAllPanes) {
		thumbnailControl().setShowAllPanes(showAllPanes);
	}
	
	public void setShowReflection(boolean showReflection) {
		thumbnailControl().setShowReflection(showReflection);
	}
	
    private boolean showReflection()
    {
        return thumbnailControl().showReflection();
    }
	
	public void setPageSeparation(EdgeInsets pageSeparation) {
		thumbnailControl().setPageSeparation(pageSeparation);
	}
	
	/**
	 * Switches mode immediately, with no animation. The request first passes through
	 * fullPageModeRules, so it may be overridden, and observers get will/did notifications for
	 * fullPageMode around the whole change.
	 */
	public void setFullPageMode(boolean fullPageMode) {
		fullPageMode = fullPageModeRules(fullPageMode);
		
		willChangeValueForKey("fullPageMode");
		
		// Pre-KitKat WebView has a bug that stops zooming,
        // workaround is to hide WebView control
		androidPagedDocControlZoomBug(fullPageMode);
		
		// Fully accessible in full page mode
		int unimportant;
		// IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists only from KitKat, so older
		// versions fall back to NO. The strip and the page control always get opposite settings,
		// so screen readers reach only the mode that is showing.
		int important = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			unimportant = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
		} else {
			unimportant = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
		}
		
		if (_thumbnailControl != null) {
			_thumbnailControl.setImportantForAccessibility(fullPageMode ? unimportant : important);
		}
		if (_pageControl != null) {
			_pageControl.setImportantForAccessibility(fullPageMode ? important : unimportant);
		}
		
		if (fullPageMode) {
			resetPageControl();
			thumbnailControl().repositionContent();
		} else {
			// Synopsis mode scales the full-size page control down until its height matches the
			// thumbnail page height, then centres it on the current thumb. For a page control 800
			// high and thumbnail pages 320 high, the scale is 0.4. A zero height, as before the
			// first layout, leaves the scale at 1.
			float scaleFromPage = 1.0f;
			int w = innerPagedDocControlEx().getHeight();
			if (w != 0) {
				scaleFromPage = thumbnailControl().pageSize().height / w;
			}
			innerPagedDocControlEx().setScaleX(scaleFromPage);
			innerPagedDocControlEx().setScaleY(scaleFromPage);
			
			Point p = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
			PPViewUtils.setCenter(innerPagedDocControlEx(), p);
			thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
		}
				
		// A pinched view other than the page control is a snapshot ImageView added by tapHandler.
		// It is removed here, and the page control takes the pane the strip moved to.
		if (pinchedView() != innerPagedDocControlEx()) {
			if (pinchedView() != null) {
				PPViewUtils.removeFromSuperView(pinchedView());
			}
				
			if (dataSource() != null) {
				// Fix page/pane number if they have been changed in thumbnailControl
				setPaneNumber(thumbnailControl().paneNumber());
			}
		}
		// The live page accepts interaction only in full page mode.
		setPinchedView(null);
		innerPagedDocControlEx().setUserInteractionEnabled(fullPageMode);
		
		didChangeValueForKey("fullPageMode");
	}
	
	/**
	 * Full page means three things: no pinch is in progress, the page control is at unit scale
	 * (identity matrix or scaleX of 1), and a data source is attached. With no document, it is
	 * never full page.
	 */
	public boolean isFullPageMode() {
		return pinchedView() == null && (innerPagedDocControlEx().getMatrix().isIdentity() || innerPagedDocControlEx().getScaleX() == 1)  && innerPagedDocControlEx().dataSource() != null;
	}
	
	/**
	 * True while an animated mode change runs; the reflection is hidden for that time.
	 */
	private boolean _isChangingMode;
	
	private void setIsChangingMode(boolean isChangingMode) {
		if (isChangingMode != _isChangingMode) {
			willChangeValueForKey("isChangingMode");
			_isChangingMode = isChangingMode;
			if (reflectionView() != null) {
				reflectionView().setVisibility(isChangingMode ? View.GONE : View.VISIBLE);
			}
			didChangeValueForKey("isChangingMode");
		}
	}
	
	/**
	 * Index of the thumb nearest the strip's scroll position. setCurrentThumb ignores values
	 * outside 0 to numberOfThumbs-1.
	 */
	private int _currentThumb;
	
	private void setCurrentThumb(int newThumb) {
		if (newThumb != _currentThumb && newThumb >= 0 && newThumb < thumbnailControl().numberOfThumbs()) {
			_currentThumb = newThumb;
		}
	}

	/**
	 * Animates the mode change on KitKat and later. When animated is false, or on older versions,
	 * it falls back to the immediate version. The pinched view (the live page control, or a
	 * snapshot from tapHandler) zooms over 500 ms. The state changes run in a Handler callback
	 * posted for the same duration, so the fullPageMode did-change notification fires only after
	 * the zoom.
	 */
	public void setFullPageMode(final boolean fullPageMode, boolean animated) {
		if (!animated || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			setFullPageMode(fullPageMode);
		} else {
            // Nothing to do when the control is already in the requested mode and no tap has set
            // up a pinched view.
            if (fullPageMode == isFullPageMode() && pinchedView() == null)
            {
                return;
            }
			final boolean finalFullPage = fullPageModeRules(fullPageMode);
			
			willChangeValueForKey("fullPageMode");
			
			if (pinchedView() == null) {
				// When tapHandler has not chosen a view, the live page control itself is animated.
				setPinchedView(innerPagedDocControlEx());
			}
			// Interaction and the reflection stay off while the zoom runs; the completion turns
			// them back on through setIsChangingMode.
			innerPagedDocControlEx().setUserInteractionEnabled(false);
			
			setIsChangingMode(true);
			if (!finalFullPage) {
				updateReflectionView();
			}
			
            // Sets the zoom target. Full page scales to 1 about the view centre. Synopsis scales
            // to the thumbnail height ratio, as in the immediate version, about a centre moved
            // down by _yOffset.
            float scaleFromPage = 1.0f;
			Point pPage = null;
			if (finalFullPage) {
				pPage = new Point(getWidth() * 0.5f, getHeight() * 0.5f);
			} else {
                int w = innerPagedDocControlEx().getHeight();
                if (w != 0) {
                    scaleFromPage = thumbnailControl().pageSize().height / w;
                }

                pPage = new Point(getWidth() * 0.5f, (getHeight() * 0.5f) + _yOffset);
            }
			
			// Fully accessible in full page mode
			int unimportant = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
			// No SDK check is needed here, because this branch runs only on KitKat and later. For
			// the same reason androidPagedDocControlZoomBug is not called, since it acts only
			// below KitKat.
			int important = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
			if (_thumbnailControl != null) {
				_thumbnailControl.setImportantForAccessibility(finalFullPage ? unimportant : important);
			}
			if (_pageControl != null) {
				_pageControl.setImportantForAccessibility(finalFullPage ? important : unimportant);
			}

			PPAnimation.ZoomAnimation zoomAnimation = new PPAnimation.ZoomAnimation(pinchedView(), scaleFromPage, pPage);
			zoomAnimation.setDuration(500);

			// Completion runs after the zoom duration. If the page control or its scroll view is
			// gone by then, repositioning is skipped. The pinch is still cleared and the mode flag
			// and notifications still complete, so each will-change is paired with a did-change.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    if (isPageControlValid())
                    {
                    	if (pinchedView() != innerPagedDocControlEx()) {
                            if (pinchedView() != null) {
                                PPViewUtils.removeFromSuperView(pinchedView());
                            }

                            // Fix page/pane number if they have been changed in thumbnailControl
                            setPaneNumber(thumbnailControl().paneNumber());
                    	}

                        if (finalFullPage) {
                            resetPageControl();
                            thumbnailControl().repositionContent();
                        } else {
                            // sync the thumbnail pane number with the page control
                            thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                        }
                    }
                    setPinchedView(null);
                    innerPagedDocControlEx().setUserInteractionEnabled(finalFullPage);

                    setIsChangingMode(false);
                    didChangeValueForKey("fullPageMode");
				}
			}, zoomAnimation.getDuration());

			pinchedView().startAnimation(zoomAnimation);
		}
	}
	
	/**
	 * Decides which mode is actually applied. With no data source or zero pages the result is
	 * false, whatever was asked. With a document and the synopsis turned off it is true. Otherwise
	 * the request stands.
	 */
	private boolean fullPageModeRules(boolean fullPageMode) {
		if (dataSource() == null || dataSource().numberOfPages() == 0) {
			// no document, so never full page
			return false;
		}
		if (!_showSynopsis && dataSource() != null) {
			// no synopsis if flag is set
			return true;
		}
		return fullPageMode;
	}

	/**
	 * Takes the strip's top and bottom as fractions of this view's height. For top 0.2 and bottom
	 * 0.6, thumbScale and thumbCenter are both 0.4; the order of the two arguments does not
	 * matter.
	 */
	public void setThumbnailPositionWithTop(float top, float bottom) {
		setThumbScale(Math.abs(top - bottom));
		setThumbCenter((top + bottom) * 0.5f);
	}
	
	/**
	 * Frees cached images in the page control's image store and in the thumbnail strip. Both are
	 * null-checked, so the call does nothing harmful in edit mode, where setupControl returns
	 * early.
	 */
	public void releaseMemory() {
		if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null) {
			innerPagedDocControlEx().imageStore().releaseMemory();
		}
		if (thumbnailControl() != null)
		{
			thumbnailControl().releaseMemory();
		}
	}

	
	/**
	 * Builds the child views in a fixed order. The page control comes first, because the thumbnail
	 * strip is wired to it as its navigator and setBackgroundColor dereferences it. In the layout
	 * editor only the application's edit-mode setup runs, and no children are created.
	 */
	private void setupControl() {
		if (isInEditMode()) {
			Application.initialiseInEditModeForView(this);
			return;
		}
		
		_yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();
		
		setPageControl(new PagedDocControlEx(getContext()));
		innerPagedDocControlEx().enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
		
		setCoverView(new ImageView(getContext()));
		setThumbnailControl(new PPPagedDocThumbnailControl(getContext()));
		thumbnailControl().setShowAllPanes(true);
		
		innerPagedDocControlEx().setNavigator(thumbnailControl());
		
		innerPagedDocControlEx().setBackgroundColor(0xFFFFFFFF);
		innerPagedDocControlEx().setUserInteractionEnabled(false);
		// The page control starts at 1% scale, so it is barely visible until layoutSubviews or a
		// mode change gives it a real scale.
		innerPagedDocControlEx().setScaleX(0.01f);
		innerPagedDocControlEx().setScaleY(0.01f);
		
		// Single taps on the strip go to tapHandler, which picks a thumb and zooms into it.
		thumbnailControl().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				return tapHandler(motionEvent);
			}
		});
		
		// These observations feed observeValueForKeyPath. Strip scrolling moves the live page, and
		// page control changes are mirrored under this control's own keys.
		thumbnailControl().addObserver(this, "fractionalThumbNumber", 0, null);
		
		innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
		innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
		innerPagedDocControlEx().addObserver(this, "fractionalPageNumber", 0, null);
		
		innerPagedDocControlEx().addActionForControlEvents(this, "layoutSubviews", 2);
		
		// Child order sets drawing order: the cover image is drawn over the page control, which is
		// drawn over the strip.
		addView(thumbnailControl());
		addView(innerPagedDocControlEx());
		addView(coverView());
		
		setBackgroundColor(0xFFFFFFFF);
		// A zero last size makes the first layoutSubviews recompute the strip frame.
		_lastLayoutSize = new Size(0,0);
	}
	
	/**
	 * Dispatches observed changes. For the strip it follows fractionalThumbNumber. For the page
	 * control, each key is mapped to a flag and passed to the matching setter, which forwards to
	 * the page control if the values differ and otherwise only re-notifies this control's
	 * observers.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		if (object == thumbnailControl()) {
			if (keyPath.equals("fractionalThumbNumber"))
			{
				if (!isFullPageMode()) {
					// Ensure page number changes after thumb number
					PPDispatchUtils.performNewSelectorAfterDelay(this, "setPageNumberFromThumbnailPage", null, 0.2f);
					
					// In synopsis mode the live page follows the strip. The page number is set 0.2
					// s later, and the scaled page control is recentred on its pane's thumb,
					// shifted by _yOffset.
					Point thumbCenter = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
					
					thumbCenter.y += _yOffset;
					
					PPViewUtils.setCenter(innerPagedDocControlEx(), thumbCenter);
					if (reflectionView() != null)
					{
						// Places the reflection just under the page, half the page height plus
						// half the reflection height below the page centre. For a 320-high page
						// and a 100-high reflection, the centre moves down 210.
						thumbCenter.y += (thumbnailControl().pageSize().height + reflectionView().getHeight())*0.5f;
						PPViewUtils.setCenter(reflectionView(), thumbCenter);
					}
				}
				// Rounding picks the nearest thumb, so 2.6 becomes 3.
				setCurrentThumb(Math.round(thumbnailControl().fractionalThumbNumber()));
				
				// Set this here (as well as relying on scroll notifications) so that we notify at the same time as thumbNumber
				setThumbPageNumber(Math.round(thumbnailControl().fractionalPageNumber()));	
				// Stops snapshotting on each fractionalThumbNumber change, then restarts it if the
				// document has pages.
				suspendSnapshotting();
			}
		}
		else if (object == innerPagedDocControlEx())
		{
			// Keys not listed leave -1, which matches no case and is ignored. setupControl
			// observes paneNumber, pageNumber and fractionalPageNumber on the page control.
			int typeFlags = -1;
            switch (keyPath) {
                case "paneNumber":
                    typeFlags = 1;
                    break;
                case "pageNumber":
                    typeFlags = 2;
                    break;
                case "fractionalPaneNumber":
                    typeFlags = 4;
                    break;
                case "fractionalPageNumber":
                    typeFlags = 8;
                    break;
            }
			
			switch (typeFlags) {
				case 1:
					setPaneNumber(innerPagedDocControlEx().paneNumber());
					break;
				case 2:
					setPageNumber(innerPagedDocControlEx().pageNumber());
					break;
				case 4:
					setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
					break;
				case 8:
					setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
					break;
			}
		}
	}
	
	/**
	 * Delayed target of the strip observer. With no data source it passes -1, which
	 * setPageNumber(int) ignores because its data source check fails first.
	 */
	private void setPageNumberFromThumbnailPage() {
		if (_thumbnailControl != null && _pageControl != null) {
			setPageNumber(dataSource() == null ? -1 : Math.round(thumbnailControl().fractionalPageNumber()));	
		}
	}

	/**
	 * The RelativeLayout pass runs only when a document is attached. layoutSubviews then sets
	 * frames, scales and visibility by hand in either case.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (dataSource() != null) {
			super.onLayout(changed, l, t, r, b);
		}
		layoutSubviews();
	}
	
	/**
	 * Size used at the last full layout. Frames and scales are recomputed only when the current
	 * size differs from it.
	 */
	private Size _lastLayoutSize;
	
	/**
	 * Hides the strip unless the synopsis is enabled and there are pages, then stops if thumbScale
	 * is still 0. When the size has changed, thumbnail pages become thumbScale of this view. For
	 * 1000 by 800 at 0.4 they are 400 by 320, and the strip becomes full width and 384 high (320
	 * times 1.2), centred at 800 times thumbCenter plus _yOffset.
	 */
	public void layoutSubviews() {
		int hasPages = dataSource() != null && (dataSource().numberOfPages() != 0) ? 1 : 0;
		thumbnailControl().setHidden(!(_showSynopsis && hasPages != 0));
		
		if (thumbScale() == 0) {
			return;
		}

		final Size newSize = new Size(getWidth(), getHeight());
		boolean newSizeEqualsOldSize = newSize.equals(_lastLayoutSize);
		
		if (!newSizeEqualsOldSize)
		{
			thumbnailControl().setPageSize(new Size(Math.round(newSize.width * thumbScale()), Math.round(newSize.height * thumbScale())));
			thumbnailControl().setPageOrientation(innerPagedDocControlEx().orientationForSize(newSize));
			
			float inset = 1.2f;
			float h = Math.round(thumbnailControl().pageSize().height * inset);
			
			Rect thumbFrame = new Rect(0, (newSize.height * thumbCenter()) - (h * 0.5f) + _yOffset, newSize.width, h);
			
			ViewUtils.setViewFrame(thumbnailControl(), thumbFrame);
		}
		
		// With a document, the page control is laid out full size. In synopsis mode with no pinch,
		// it is then scaled to the thumbnail height and centred on its pane's thumb, with the
		// reflection beneath. Without a document only the orientation is updated, and
		// _lastLayoutSize stays unchanged, so the next layout with a document redoes the strip.
		if (dataSource() != null)
		{
			ViewUtils.setViewFrame(innerPagedDocControlEx(), new Rect(0, 0, getWidth(), getHeight()));
			
			innerPagedDocControlEx().setVisibility(hasPages == 0 ? GONE : VISIBLE);
			
			if (pinchedView() == null && !isFullPageMode()) {
				if (!newSizeEqualsOldSize) {
					float scale = thumbnailControl().pageSize().height/innerPagedDocControlEx().getHeight();
					innerPagedDocControlEx().setScaleX(scale);
					innerPagedDocControlEx().setScaleY(scale);
				}
				updateReflectionView();
			
				Point thumbCenter = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
				thumbCenter.y += _yOffset;
				
				PPViewUtils.setCenter(innerPagedDocControlEx(), thumbCenter);
				thumbCenter.y += (thumbnailControl().pageSize().height + (reflectionView() != null ? reflectionView().getHeight() : 0))*0.5f;
				PPViewUtils.setCenter(reflectionView(), thumbCenter);
			}
			
			_lastLayoutSize = new Size(getWidth(), getHeight());
		} else {
			updateActiveOrientation();
		}
		
		if (hasPages != 0) {
			coverView().setVisibility(GONE);
		}
		else
		{
			// The cover is shown only if there is still no document with pages 200 ms later, so a
			// document attached within that interval keeps it hidden.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dataSource() == null || dataSource().numberOfPages() == 0) {
						coverView().setVisibility(VISIBLE);
					}
				}
			}, 200);
		}
		
		// The cover is resized on each layout unless it is the view being zoomed.
		if (pinchedView() != coverView()) {
			resetCoverView();
		}
	}
	
	/**
	 * Returns the page control to full size at the centre of this view, with interaction on.
	 */
	private void resetPageControl() {
		Point newCenter = new Point(getWidth() / 2, getHeight() / 2);
		PPViewUtils.setCenter(innerPagedDocControlEx(), newCenter);
        innerPagedDocControlEx().getMatrix().reset();
        innerPagedDocControlEx().setScaleX(1.0f);
        innerPagedDocControlEx().setScaleY(1.0f);
        innerPagedDocControlEx().setUserInteractionEnabled(true);
	}
	
	/**
	 * Sizes the cover as a 3:4 portrait box whose height is thumbScale of this view's height,
	 * centred horizontally. At 800 high and a scale of 0.4 it is 240 by 320, at x 380 in a view
	 * 1000 wide. It is centred vertically on the strip and raised by the theme's button space on
	 * tablets.
	 */
	private void resetCoverView() {
		coverView().setScaleX(1.0f);
		coverView().setScaleY(1.0f);
		
		float minScale = 0.75f;
		float h = getHeight() * thumbScale();
		float w = minScale * h;
		float x = (getWidth() - w) * 0.5f;
		float yOffset = 0;
		PPTheme theme = PPTheme.currentTheme();
		yOffset = (thumbnailControl().getTop() + thumbnailControl().getHeight()/2.0f) - 0.5f*h - (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0.0f);

		Rect frame = new Rect(x, yOffset, w, h);
		
		ViewUtils.setViewFrame(coverView(), frame);
	}
	
	/**
	 * Event coordinates are relative to the strip, so its top is added to get this view's
	 * coordinates. The strip is full width at x 0, so x needs no shift. Tapping the current thumb
	 * zooms the live page. Tapping another thumb selects it and zooms a full-size snapshot of its
	 * image instead. Taps off any thumb, or during a pinch, return false.
	 */
	private boolean tapHandler(MotionEvent motionEvent) {
		Point p = new Point(motionEvent.getX(), motionEvent.getY() + thumbnailControl().getY());
		int t = thumbnailControl().thumbNumberForPoint(p, this);
		
        if (t != -1 && pinchedView() == null)
        {
        	if (t == thumbnailControl().thumbNumber())
			{
        		setPinchedView(innerPagedDocControlEx());
			}
			else
			{
				thumbnailControl().setThumbNumber(t);
				
				setPinchedView(thumbnailForCurrentPage());
				addView(pinchedView());
			}
            setFullPageMode(true, true);
            return true;
        }

        return false;
	}
	
	/**
	 * Does nothing when reflections are off. Otherwise it replaces any existing reflection with a
	 * new ImageView and positions it under the current pane's thumb. While a mode change runs, the
	 * reflection is added invisible.
	 */
	private void updateReflectionView() {
		if (showReflection()) {
			if (reflectionView() != null) {
				PPViewUtils.removeFromSuperView(reflectionView());
			}
            
            setReflectionView(new ImageView(getContext()));
            addView(reflectionView());
        
            Point thumbCenter = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
            thumbCenter.y += (thumbnailControl().pageSize().height + reflectionView().getHeight())*0.5f + _yOffset;
            PPViewUtils.setCenter(reflectionView(), thumbCenter);
            
            reflectionView().setVisibility(isChangingMode() ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Makes a view-sized ImageView of the current thumb's image, or plain white when there is
	 * none. It is centred on the thumb and scaled to thumbScale, so it starts at thumbnail size
	 * and the zoom to scale 1 fills the view.
	 */
	private ImageView thumbnailForCurrentPage() {
	
		Bitmap capture = thumbnailControl().imageForCurrentThumb();
		
		ImageView ret = new ImageView(getContext());
	
		ViewUtils.setViewFrame(ret, new Rect(0, 0, this.getWidth(), this.getHeight()));
		if (capture != null)
		{
			ret.setImageBitmap(capture);
		}
		else
		{					
			ret.setBackgroundColor(0xFFFFFFFF);
		}
			
		Point thumbCenter = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
		thumbCenter.y += _yOffset;
		PPViewUtils.setCenter(ret, thumbCenter);
		ret.setScaleX(thumbScale());
		ret.setScaleY(thumbScale());
	
		return ret;
	}
	
	/**
	 * Stop always runs first, so a document without pages is left with snapshotting off.
	 */
	private void suspendSnapshotting() {
		innerPagedDocControlEx().stopSnapshotting();
    	if (innerPagedDocControlEx().dataSource() != null && innerPagedDocControlEx().numberOfPages() > 0) {
    		innerPagedDocControlEx().startSnapshotting();
    	}
	}

	public int numberOfPages() {
		return _pageControl.numberOfPages;
	}
	
	private void setPaneNumber(int newPaneNumber) {
		setPaneNumber(newPaneNumber, false);
	}
	
	/**
	 * Does nothing without a document, and negative panes clamp to 0. A different pane is
	 * forwarded to the page control only when it is below the page count. Once the page control
	 * reports the change through the observer registered in setupControl, this method runs again
	 * and takes the second branch, which syncs the strip's pane count and position and notifies
	 * paneNumber observers.
	 */
	private void setPaneNumber(final int newPaneNumber, boolean animated) {
		if (innerPagedDocControlEx().dataSource() == null)
		{
			return;
		}
		
		int validatedNewPaneNumber = newPaneNumber < 0 ? 0 : newPaneNumber;
		
		if (innerPagedDocControlEx().paneNumber != validatedNewPaneNumber) {
			if (validatedNewPaneNumber >= 0 && dataSource() != null && dataSource().numberOfPages() > validatedNewPaneNumber) {
				innerPagedDocControlEx().setPaneNumber(validatedNewPaneNumber, animated);
			}
		} else {
			willChangeValueForKey("paneNumber");
	
			thumbnailControl().setNumberOfPanes(innerPagedDocControlEx().numberOfPanes());
			thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
			thumbnailControl().repositionContent();
			
			didChangeValueForKey("paneNumber");
		}
	}
	
	/**
	 * Page numbers at or beyond the page count, and any call without a document, are ignored.
	 */
	public void setPageNumber(int newPageNumber) {
		if (dataSource() != null && dataSource().numberOfPages() > newPageNumber) {
			setPageNumber(newPageNumber, false);
		}
	}
	
	/**
	 * Follows the same two-step pattern as setPaneNumber. A new page goes to the page control.
	 * When its pageNumber observation calls back with an equal value, _pageNumber is recorded, the
	 * strip is synced in full page mode, and observers are told. A value already recorded sends
	 * nothing.
	 */
	public void setPageNumber(int newPageNumber, boolean animated) {
		if (innerPagedDocControlEx().pageNumber != newPageNumber) {
			innerPagedDocControlEx().setPageNumber(newPageNumber, animated);
		} else if (_pageNumber != newPageNumber) {
			willChangeValueForKey("pageNumber");
	        _pageNumber = newPageNumber;
	        if (isFullPageMode()) {
	        	thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
	        	thumbnailControl().repositionContent();
	        }
	        didChangeValueForKey("pageNumber");
		}
	}
	
	/**
	 * Page update monitoring is on exactly when a document is given. Resetting _lastLayoutSize
	 * forces the next layout to redo the strip frame and page scale. With no pages, the strip is
	 * emptied and the page control hidden. layoutSubviews runs at the end, so visibility and the
	 * cover follow at once.
	 */
	public void setDataSource(DocumentDataSource datasource) {
		setMonitorPageUpdates(datasource != null);
		innerPagedDocControlEx().stopSnapshotting();
		innerPagedDocControlEx().setDataSource(datasource);
		_lastLayoutSize = new Size(0,0);
		
		if (datasource == null || datasource.numberOfPages() == 0) {
			thumbnailControl().setDataSource(null);
			thumbnailControl().setNumberOfPages(0);
			thumbnailControl().setNumberOfPanes(0);
            innerPagedDocControlEx().setVisibility(View.GONE);
		} else {
			refreshPagedDocControlForLegacyAndroid();
		}

		thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
		layoutSubviews();
	}

    public void setPaywall(PaywallView paywallView) {
    }
	
	public void setPaneManager(DocumentPaneManagement paneManager) {
		innerPagedDocControlEx().setPaneManager(paneManager);
		if (thumbnailControl() != null)
		{
			thumbnailControl().setPaneManager(paneManager);
		}
	}
	
	/**
	 * This view stays transparent. The colour is stored and applied to the page control, to its
	 * scroll view and to its main web view when those exist.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(Color.TRANSPARENT);
		setContentBackgroundColor(color);
		
		innerPagedDocControlEx().setBackgroundColor(contentBackgroundColor());
		
		if (innerPagedDocControlEx().scrollView != null) {
			innerPagedDocControlEx().scrollView.setBackgroundColor(contentBackgroundColor());
		}

		if (innerPagedDocControlEx().mainWebView != null) {
			innerPagedDocControlEx().mainWebView.setBackgroundColor(contentBackgroundColor());
		}
	}
	
	/**
	 * Below KitKat, the web view is hidden outside full page mode, as the note in setFullPageMode
	 * describes; on later versions this does nothing.
	 */
	private void androidPagedDocControlZoomBug(boolean fullPageMode) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
				&& innerPagedDocControlEx() != null && innerPagedDocControlEx().mainWebView != null) {
			innerPagedDocControlEx().mainWebView.setVisibility(fullPageMode ? VISIBLE : INVISIBLE);
		}
	}

	//
	// Properties
	// 
	
	public boolean fullPageMode() {
		return isFullPageMode();
	}
	
	private int _contentBackgroundColor;
	
	private int contentBackgroundColor() {
		return _contentBackgroundColor;
	}
	
	private void setContentBackgroundColor(int color) {
		_contentBackgroundColor = color;
	}
	
	/**
	 * Thumbnail strip; null only in edit mode.
	 */
	private PPPagedDocThumbnailControl _thumbnailControl;
	
	private PPPagedDocThumbnailControl thumbnailControl() {
		return _thumbnailControl;
	}
	
	private void setThumbnailControl(PPPagedDocThumbnailControl thumbnailControl) {
		_thumbnailControl = thumbnailControl;
	}
	
	private PagedDocControlEx _pageControl;
	
	public PagedDocControlEx innerPagedDocControlEx() {
		return _pageControl;
	}
	
	private void setPageControl(PagedDocControlEx pageControl) {
		_pageControl = pageControl;
	}
	
	private boolean isPageControlValid() {
		return (_pageControl != null && _pageControl.scrollView != null);
	}
	
	/**
	 * The view being zoomed by an animated mode change: the page control, a snapshot from
	 * tapHandler, or null when idle. layoutSubviews leaves the cover alone while the cover is this
	 * view.
	 */
	private View _pinchedView;
	
	private View pinchedView() {
		return _pinchedView;
	}
	
	private void setPinchedView(View pinchedView) {
		_pinchedView = pinchedView;
	}
	
	private ImageView _reflectionView;
	
	private ImageView reflectionView() {
		return _reflectionView;
	}
	
	private void setReflectionView(ImageView reflectionView) {
		_reflectionView = reflectionView;
	}
	
	private ImageView _coverView;
	
	public ImageView coverView() {
		return _coverView;
	}
	
	private void setCoverView(ImageView coverView) {
		_coverView = coverView;
	}
	
	private boolean isChangingMode() {
		return _isChangingMode;
	}
	
	public float thumbPageNumber() {
		return _thumbPageNumber;
	}
	private float _thumbPageNumber;
	/**
	 * Rounded page under the strip's scroll position; observers are notified only when it changes.
	 */
	private void setThumbPageNumber(float thumbPageNumber) {
		if (_thumbPageNumber != thumbPageNumber) {
			willChangeValueForKey("thumbPageNumber"); 
			_thumbPageNumber = thumbPageNumber;
			didChangeValueForKey("thumbPageNumber"); 
		}
	}
	
	/**
	 * Fraction of this view's height taken by one thumbnail page. It is 0 until
	 * setThumbnailPositionWithTop runs, and layoutSubviews skips sizing while it is 0.
	 */
	private float _thumbScale;
	private float thumbScale() {
		return _thumbScale;
	}
	
	private void setThumbScale(float thumbScale) {
		_thumbScale = thumbScale;
	}
	
	/**
	 * Vertical centre of the strip as a fraction of this view's height.
	 */
	private float _thumbCenter;
	private float thumbCenter() {
		return _thumbCenter;
	}
	private void setThumbCenter(float thumbCenter) {
		_thumbCenter = thumbCenter;
	}
	
	public DocumentDataSource dataSource() {
		return innerPagedDocControlEx().dataSource;
	}
	
	public float fractionalPaneNumber() {
		return innerPagedDocControlEx().fractionalPaneNumber;
	}
	/**
	 * A different value goes to the page control. An equal value, such as one relayed by
	 * observeValueForKeyPath, is only re-announced to this control's observers.
	 */
	private void setFractionalPaneNumber(float value) {
		if (innerPagedDocControlEx().fractionalPaneNumber() != value) {
			innerPagedDocControlEx().setFractionalPaneNumber(value);
		} else {
			willChangeValueForKey("fractionalPaneNumber");
			didChangeValueForKey("fractionalPaneNumber");
		}
	}
	
	public float fractionalPageNumber() {
		return innerPagedDocControlEx().fractionalPageNumber;
	}
	/**
	 * Uses the same relay as setFractionalPaneNumber, for the page key.
	 */
	private void setFractionalPageNumber(float fractionalPageNumber) {
		if (innerPagedDocControlEx().fractionalPageNumber() != fractionalPageNumber) {
			innerPagedDocControlEx().setFractionalPageNumber(fractionalPageNumber);
		} else {
			willChangeValueForKey("fractionalPageNumber");
			didChangeValueForKey("fractionalPageNumber");
		}
	}
	
	//
	// Methods
	// 
	
	public void setDelegate(PagedDocControlDelegate delegate) {
		innerPagedDocControlEx().setDelegate(delegate);
	}
	
	/**
	 * Observers of this control are held by observationManager, and will/did calls bracket each
	 * change to notify them.
	 */
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		observationManager.addObserver(observer, keyPath, options, context);
	}
	
	public void removeObserver(Object observer, String keyPath) {
		observationManager.removeObserver(observer, keyPath);
	}
	
	public void willChangeValueForKey(String key) {
		observationManager.willChangeValueForKey(key);
	}
	
	public void didChangeValueForKey(String key) {
		observationManager.didChangeValueForKey(key);
	}
	
	public void setScrollEnabled(boolean scrollEnabled) {
		innerPagedDocControlEx().setScrollEnabled(scrollEnabled);
	}

	public void setImageViewingEnabled(boolean imageViewingEnabled) {
		innerPagedDocControlEx().setImageViewingEnabled(imageViewingEnabled);
	}
	
	public void setUserInteractionEnabled(boolean userInteractionEnabled) {
		innerPagedDocControlEx().setUserInteractionEnabled(userInteractionEnabled);
	}
	
	public DocumentPaneManagement paneManager() {
		return innerPagedDocControlEx().paneManager();
	}
	
	public int paneNumber() {
		return innerPagedDocControlEx().paneNumber();
	}
	
	public int numberOfPanes() {
		return innerPagedDocControlEx().numberOfPanes();
	}
	
	public void startSnapshotting() {
		innerPagedDocControlEx().startSnapshotting();
	}
	
	public void stopSnapshotting() {
		innerPagedDocControlEx().stopSnapshotting();
	}
	
	public int pageNumber() {
		return innerPagedDocControlEx().pageNumber();
	}
	
	public Object savePosition() {
		return innerPagedDocControlEx().savePosition();
	}
	
	public void setImageStore(DocumentImageStore imageStore) {
		innerPagedDocControlEx().setImageStore(imageStore);
	}
	
	public void restorePosition(Object pageToRestore) {
		innerPagedDocControlEx().restorePosition(pageToRestore);
	}
	
	public void setMonitorPageUpdates(boolean monitorPageUpdates) {
		innerPagedDocControlEx().setMonitorPageUpdates(monitorPageUpdates);
	}
	
	public void initFontSizeFromUserDefaults() {
		innerPagedDocControlEx().initFontSizeFromUserDefaults();
	}
	
	public float fontSize() {
		return innerPagedDocControlEx().fontSize();
	}
	
	public void setFontSize(float fontSize) {
		innerPagedDocControlEx().setFontSize(fontSize);
	}
	
	/**
	 * Splits on spaces, so "a b" adds two classes, and each is taken out of the removal set. The
	 * load actions are registered so later pages get the classes, and the current page is updated
	 * now.
	 */
	public void addBodyClass(String cls) {
        for (String variant : cls.split(" ")) {
            final String actualVariant = variant.trim();
            classesToAdd.add(actualVariant);
            classesToRemove.remove(actualVariant);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    /**
     * Mirror of addBodyClass: each class moves into the removal set and out of the add set.
     */
    public void removeBodyClass(String cls) {
        for (String variant : cls.split(" ")) {
            final String actualVariant = variant.trim();
            classesToRemove.add(actualVariant);
            classesToAdd.remove(actualVariant);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    public Dictionary customDataDictionary() {
        return this.customInformationDictionary;
    }

    /**
     * Replaces the whole dictionary, then applies it the same way as body classes.
     */
    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        this.customInformationDictionary = customDataDictionary;

        registerLoadEvent();
        updateCurrentPageView();
    }

    /**
     * Applies the current class sets and custom data to the page already shown, marked as
     * foreground. Does nothing when no page view exists yet.
     */
    private void updateCurrentPageView() {
        WebView wv = (WebView) _pageControl.currentPageView;
        if (wv != null) {
            Dictionary dictionary = new Dictionary();
            dictionary.setBool(false, "ppIsBackground");
            String fn = PPWebViewUtils.scriptWithDataDictionary(dictionary, classesToAdd, classesToRemove, customDataDictionary());
            wv.evaluateJavaScriptFromString(fn, null);
        }
    }

    /**
     * Both actions are added once. unregisterLoadEvent removes them and clears the flag, so they
     * can be added again later.
     */
    private void registerLoadEvent() {
        if (!hasRegisteredForLoadEvents) {
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadForeground", 4194304);
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = true;
        }
    }

    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadForeground", 4194304);
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = false;
        }
    }

    private void runScriptOnLoadForeground(StringBuilder sb) {
        runScriptOnLoad(sb, false);
    }

    private void runScriptOnLoadBackground(StringBuilder sb) {
        runScriptOnLoad(sb, true);
    }

    /**
     * Builds a script from the class sets, the custom data and the background flag, and inserts it
     * into sb through insertOnLoadScriptIntoHTML. Zoom support is added to sb only when zoomable
     * is set, and the main web view's zoom follows the flag either way.
     */
    private void runScriptOnLoad(StringBuilder sb, boolean inBackground) {
        Dictionary dictionary = new Dictionary();
        dictionary.setBool(inBackground, "ppIsBackground");
        String scriptString = PPWebViewUtils.scriptWithDataDictionary(dictionary, classesToAdd, classesToRemove, customDataDictionary());
        PPWebViewUtils.insertOnLoadScriptIntoHTML(sb, scriptString);
        if (zoomable) {
            PPWebViewUtils.supportZoomable(sb);
        }
        innerPagedDocControlEx().mainWebView.setZoomEnabled(zoomable);
    }
	
	/**
	 * Turning the synopsis off resets the page scale and forces full page. Turning it on only
	 * takes effect through the next layoutSubviews and fullPageModeRules checks.
	 */
	public void setShowSynopsis(boolean showSynopsis) {
		_showSynopsis = showSynopsis;
		if (!_showSynopsis) {
			// Undo any thumbnail scaling of the page control
			innerPagedDocControlEx().setScaleX(1.0f);
			innerPagedDocControlEx().setScaleY(1.0f);
			
			setFullPageMode(true);
		}
	}
	
	/**
	 * Stops update monitoring and destroys the page control. It then cancels pending delayed
	 * scrollViewDidScroll and setPageNumberFromThumbnailPage calls, so none of them run
	 * afterwards.
	 */
	public void destroy() {
		if (_pageControl != null) {
			_pageControl.setMonitorPageUpdates(false);
			_pageControl.destroy();
			PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(_pageControl, "scrollViewDidScroll", null);
		}
		PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this, "setPageNumberFromThumbnailPage", null);
	}

	public PPUniquePageToken uniqueTokenForCurrentPage() {
		return PPUniquePageToken.uniqueTokenForCurrentPage(this.dataSource(), this.pageNumber());

	}

	/**
	 * A token that maps to no page (-1) leaves the position unchanged and returns false.
	 */
	public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
		int tokenPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, this.dataSource());
		if(tokenPageNumber > -1) {
			this.setPageNumber(tokenPageNumber, animated);
		}
		return (tokenPageNumber > -1);
	}

    /**
     * Resolves the token together with altPack. The data source is cast to
     * DocumentExtendedDataSource, so it must be one.
     */
    public boolean goToPageForUniqueToken(PPUniquePageToken token, String altPack, boolean animated) {
        int tokenPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, altPack, (DocumentExtendedDataSource) this.dataSource());
        if(tokenPageNumber > -1) {
            this.setPageNumber(tokenPageNumber, animated);
            return true;
        }
        return false;
    }

    /**
     * runScriptOnLoad reads this flag, so a change affects pages loaded afterwards.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
	
	public boolean isZoomable() {
		return this.zoomable;
	}

	// On pre-KitKat Android, trigger a delayed scroll update so the page control redraws
	private void refreshPagedDocControlForLegacyAndroid() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			PPDispatchUtils.performNewSelectorAfterDelay(innerPagedDocControlEx(), "scrollViewDidScroll", null, 2);
		}
	}
	
	
	/**
	 * Called from layoutSubviews when no document is attached. It sets the page control's
	 * orientation from this view's size.
	 */
	public void updateActiveOrientation() {
		_pageControl.currentOrientation = _pageControl.orientationForSize(new Size(getWidth(), getHeight()));
	}
	
	public int activeOrientation() {
		return _pageControl.currentOrientation;
	}
}
