/*
 * Shows a horizontal strip of story thumbnails in an expanded bottom sheet, with an optional row
 * of section buttons above it and an optional layer of section lines and labels that scrolls along
 * with it. setItems stores the story list and default position, then rebuilds the adapter, the
 * section buttons and the label layer. Each rebuild step that runs sets reloadingPages, so the
 * next scroll callback jumps the button row into place instead of animating it. A single scroll
 * listener keeps the label layer's offset in step with the thumbnails and brings the button for
 * the visible story's section into view. Tapping a thumbnail reports it to the EventListener and
 * dismisses the sheet, and the show, dismiss and cancel paths report open and close.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScrubberFragment extends BottomSheetDialogFragment {

	/**
	 * Callbacks are optional: every call site checks for a null listener first.
	 */
	public interface EventListener {
		void onScrubberItemSelected(Story item, int position);
		void onScrubberOpen();
		void onScrubberClose();
	}

	private EventListener eventListener;
	private List<Story> items = new ArrayList<>();
	/**
	 * Index into items of the story opened first; the populate methods skip their work when it is
	 * not below items.size().
	 */
	private int defaultPosition;
	/**
	 * Layout manager state saved when setItems is called again with the same default position, so
	 * a reload keeps the strip's scroll offset; it is cleared when the position changes.
	 */
	private Parcelable recyclerViewState;
	/**
	 * Set by the rebuild steps and cleared by the scroll listener once it has jumped the button
	 * row without animation.
	 */
	public boolean reloadingPages;
	private RecyclerView recyclerView;
	private ScrubberAdapter adapter;
	private HorizontalScrollView sectionPickerScrollView;
	private LinearLayout sectionPickersView;
	private HorizontalScrollView sectionsScrollView;
	private FrameLayout sectionsView;
	private ObjectAnimator sectionAnimator;
	/**
	 * Target of the running animation, kept so that repeated callbacks aiming at the same offset
	 * do not restart it.
	 */
	private int sectionAnimatorTargetX;
	/**
	 * Null means the section of the default story is used when the buttons are built.
	 */
	private String selectedSection = null;
	/**
	 * One button per distinct non-empty section title, keyed by that title.
	 */
	final HashMap<String, MaterialButton> sectionButtons = new HashMap<>();
	final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		// Last completely visible position handled; starting at -1 makes the first callback act.
		int visibleItemIndex = -1;
		// Horizontal offset given to the label layer, accumulated from scroll deltas.
		int scrollX = 0;

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (linearLayoutManager == null) return;
			if (sectionsScrollView.getVisibility() != View.GONE) {
				// A zero delta comes from layout passes and from the adapter's delayed callback,
				// so the absolute offset is rebuilt from the selected thumbnail's extent minus its
				// on-screen x; e.g. extent lower bound 600 and view x 150 give 450.
				if (dx == 0) {
					if (adapter.selectedPosition == 0) {
						scrollX = 0;
					} else {
						Range<Integer> extent = adapter.horizontalExtentForPageThumb(adapter.selectedPosition);
						scrollX = extent.getLower();
						View firstView = linearLayoutManager.findViewByPosition(adapter.selectedPosition);
						if (firstView != null) {
							scrollX -= (int)firstView.getX();
						}
						if (scrollX < 0) {
							scrollX = 0;
						}
					}

					sectionsScrollView.post(() -> sectionsScrollView.setScrollX(scrollX));
				} else {
					// Relative scrolls are added up and clamped at zero, e.g. 30 then -50 gives 0,
					// not -20.
					scrollX += dx;
					if (scrollX < 0) scrollX = 0;

					sectionsScrollView.setScrollX(scrollX);
				}
			}

			if (sectionButtons.isEmpty()) return;

			int completelyVisibleItemPosition;
			// While the strip can still scroll toward its end, the first completely visible story
			// is used; at the end the last one is used, so the final sections can still be
			// reached. In right-to-left layouts the end lies in the negative direction.
			if (!recyclerView.canScrollHorizontally(LayoutDirectionUtils.isRtl() ? -1 : 1))
				completelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
			else
				completelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItemIndex != completelyVisibleItemPosition) {
				visibleItemIndex = completelyVisibleItemPosition;
				// The finder methods can return a negative position when no item is completely
				// visible, which this range check skips.
				if (visibleItemIndex < items.size() && visibleItemIndex >= 0) {
					String sectionTitle = items.get(visibleItemIndex).getSection();
					if (!TextUtils.isEmpty(sectionTitle)) {
						MaterialButton materialButton = sectionButtons.get(sectionTitle);
						if (materialButton != null) {
							Rect visibleRect = new Rect();
							// A button already fully on screen needs no scrolling.
							if (materialButton.getGlobalVisibleRect(visibleRect) && materialButton.getHeight() == visibleRect.height() && materialButton.getWidth() == visibleRect.width())
								return;

							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialButton.getLayoutParams();
							// Left to right, the button's left edge minus its margin goes to the
							// viewport start, e.g. left 300 with margin 10 gives 290; right to
							// left, its right edge plus margin is aligned with the viewport end.
							int buttonEnd = LayoutDirectionUtils.isRtl()
									? materialButton.getRight() - sectionPickerScrollView.getWidth() + layoutParams.getMarginEnd()
									: materialButton.getLeft()  - layoutParams.getMarginEnd();
							int newScrollX = Math.max(buttonEnd, 0);
							if (sectionPickerScrollView.getScrollX() != newScrollX) {
								// During a reload the row jumps straight to the target and the
								// flag is cleared; otherwise it animates over 500 ms.
								if (reloadingPages) {
									if (sectionAnimator != null) {
										sectionAnimator.cancel();
										sectionAnimator = null;
									}
									sectionPickerScrollView.setScrollX(newScrollX);
									reloadingPages = false;
								} else  {
									if (sectionAnimator != null && sectionAnimator.isRunning() && sectionAnimatorTargetX == newScrollX)
										return;

									sectionAnimatorTargetX = newScrollX;
									sectionAnimator = ObjectAnimator
											.ofInt(sectionPickerScrollView, "scrollX", sectionAnimatorTargetX)
											.setDuration(500);
									sectionAnimator.start();
								}
							}
						}
					}
				}
			}
		}
	};

	public ScrubberFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		View view = inflater.inflate(R.layout.fragment_scrubber, container, false);
		recyclerView = view.findViewById(R.id.page_recyclerview);
		// Thumbnails are laid out in one horizontal row, and item change animations are turned
		// off.
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
		recyclerView.addOnScrollListener(scrollListener);
		// Besides the selection callback, the adapter gets a task that posts a zero-delta scroll
		// 10 ms later, which makes the listener recompute the label offset and the button row.
		adapter = new ScrubberAdapter(recyclerView, this::onItemSelected, new Runnable() {
			@Override
	 		public void run() {
				recyclerView.postDelayed(() -> scrollListener.onScrolled(recyclerView, 0, 0), 10);
			}
		});
		recyclerView.setAdapter(adapter);
		// The adapter is filled before the label layer is built, because
		// populateSectionsScrollView reads the thumbnail extents from it.
		populateAdapter();

		sectionPickerScrollView = view.findViewById(R.id.sectionpicker_scroll_view);
		sectionPickersView = view.findViewById(R.id.sectionpickers_view);
		populateSectionPickerScrollView();

		sectionsScrollView = view.findViewById(R.id.sections_scroll_view);
		sectionsView = view.findViewById(R.id.sections_view);
		populateSectionsScrollView();

		// Forward touches on the section labels to the RecyclerView so that both scroll together.
		sectionsScrollView.setOnTouchListener((v, event) -> {
			if (v == sectionsScrollView)
				recyclerView.dispatchTouchEvent(event);
			// Returning false lets the scroll view handle the same touch as well.
			return false;
		});

		view.setBackgroundColor(App.getTheme().getNavigator_background_colour());
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Padding is applied here because getView returns null until onCreateView has finished.
		updatePadding();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops the reference so a later scroll does not act on an animator tied to the old view.
		sectionAnimator = null;
	}

	@Override
	public void show(@NonNull FragmentManager manager, @Nullable String tag) {
		super.show(manager, tag);
		onShow();
	}

	@Override
	public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
		// With a transaction the open callback fires before the sheet is shown; the other show
		// paths fire it afterwards.
		onShow();
		return super.show(transaction, tag);
	}

	@Override
	public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
		super.showNow(manager, tag);
		onShow();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Dismissing and cancelling both report close; a thumbnail tap goes through dismiss, so
		// the listener sees the selection and then the close.
		onClose();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		onClose();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		BottomSheetDialog sheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
		// The sheet opens fully expanded and may span the whole width.
		sheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		sheetDialog.getBehavior().setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		return sheetDialog;
	}

	private void onItemSelected(Story story, int position) {
		if (eventListener != null)
			eventListener.onScrubberItemSelected(story, position);
		dismiss();
	}

	private void onShow() {
		if (eventListener != null)
			eventListener.onScrubberOpen();
	}

	private void onClose() {
		if (eventListener != null)
			eventListener.onScrubberClose();
	}

	private void updatePadding() {

		View view = getView();
		if (view != null) {
			int padding = Display.dpToPixels(10);
			// Top and bottom padding of 10 dp applies only when there are items, so an empty sheet
			// collapses to no height.
			view.setPaddingRelative(0, items.isEmpty() ? 0 : padding, 0, items.isEmpty() ? 0 : padding);
		}
	}

	/**
	 * May be called before the view exists; each populate step checks its views for null, and
	 * onCreateView runs them again once the views are inflated.
	 */
	public void setItems(List<Story> items, int defaultPosition) {
		this.items = items;

		updatePadding();

		if (this.defaultPosition != defaultPosition) {
			this.defaultPosition = defaultPosition;
			this.selectedSection = null;
			this.recyclerViewState = null;
		} else {
			if (recyclerView != null && recyclerView.getLayoutManager() != null)
				recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
		}

		populateAdapter();
		populateSectionPickerScrollView();
		populateSectionsScrollView();
	}

	private void populateAdapter() {
		// Returns without setting reloadingPages when there is nothing valid to show.
		if (adapter == null || items.isEmpty() || defaultPosition >= items.size()) return;

		// Stops the section picker from trying to keep up with the changes to the RecyclerView while reloading.
		reloadingPages = true;
		Story defaultItem = items.get(defaultPosition);
		selectedSection = defaultItem.getSection();
		boolean restoreRecyclerViewState = false;
		if (recyclerView != null && recyclerView.getLayoutManager() != null && recyclerViewState != null)
			restoreRecyclerViewState = true;
		// The adapter gets the index of the first equal story, and its third argument is false
		// only when a saved state is restored right after.
		adapter.setItems(items, items.indexOf(defaultItem), !restoreRecyclerViewState);
		if (restoreRecyclerViewState)
			recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
	}

	private void populateSectionPickerScrollView() {
		if (sectionPickersView == null) return;

		reloadingPages = true;
		sectionPickersView.removeAllViews();
		sectionButtons.clear();

		BoltTheme boltTheme = App.getTheme();
		Context context = getContext();
		// The row is hidden when the theme turns it off, there is no context, there are no items,
		// or the default position is out of range.
		if (!boltTheme.isNavigator_sectionpicker_visible() || context == null || items.isEmpty() || defaultPosition >= items.size()) {
			sectionPickerScrollView.setVisibility(View.GONE);
			return;
		} else {
			sectionPickerScrollView.setVisibility(View.VISIBLE);
		}

		Typeface navigator_sectionpicker_font = boltTheme.getNavigator_sectionpicker_font();
		int sidePadding = Display.dpToPixels(10);
		int bottomPadding = Display.dpToPixels(5);
		// The first state matches unselected buttons and the second selected ones, and the three
		// colour arrays follow the same order.
		int[][] states = new int[][]{
				new int[] {-android.R.attr.state_selected},
				new int[] { android.R.attr.state_selected}
		};
		int[] backgroundColours = new int[] {
				boltTheme.getNavigator_sectionpicker_section_background_colour(),
				boltTheme.getNavigator_sectionpicker_selected_section_background_colour()
		};
		int[] textColours = new int[] {
				boltTheme.getNavigator_sectionpicker_section_text_colour(),
				boltTheme.getNavigator_sectionpicker_selected_section_text_colour()
		};
		int[] lineColours = new int[] {
				boltTheme.getNavigator_sectionpicker_section_border_colour(),
				boltTheme.getNavigator_sectionpicker_selected_section_border_colour()
		};

		// Picks the first story in the selected section, falling back to the default story when no
		// section is set or none matches, then records that story's section.
		final Story selectedStory = items.stream().filter(item -> !TextUtils.isEmpty(selectedSection) && item.getSection().equals(selectedSection)).findFirst().orElse(items.get(defaultPosition));
		selectedSection = selectedStory.getSection();
		for (Story item : items) {
			final String section = item.getSection();
			if (TextUtils.isEmpty(section)) {
				continue;
			} else if (sectionButtons.containsKey(section)) {
				if (item == selectedStory)
					sectionButtons.get(section).setSelected(true);
				continue;
			}

			MaterialButton materialButton = new MaterialButton(context, null, R.attr.boltOutlineButton);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, bottomPadding);
			// Only the first button gets a start margin, and every button gets an end margin,
			// giving 10 dp at both ends and between buttons.
			if (sectionButtons.isEmpty())
				layoutParams.setMarginStart(sidePadding);
			layoutParams.setMarginEnd(sidePadding);
			materialButton.setLayoutParams(layoutParams);
			materialButton.setMinimumWidth(0);
			materialButton.setMinWidth(0);
			materialButton.setMaxWidth(Integer.MAX_VALUE);
			materialButton.setSingleLine(true);
			materialButton.setAllCaps(false);
			materialButton.setText(section);
			materialButton.setSelected(item == selectedStory);

			// Buttons are made at a section's first story, so a tap selects that story in the
			// strip without dismissing the sheet, then marks only the tapped button as selected.
			materialButton.setOnClickListener(v -> {
				selectedSection = section;
				setCurrentPosition(item);
				App.getAnalytics().trackScrubberSectionSelected(section, item.getFeedId());
				LinearLayout sectionPickerView = (LinearLayout)v.getParent();
				for (int i = 0; i < sectionPickerView.getChildCount(); i++) {
					View child = sectionPickerView.getChildAt(i);
					child.setSelected(v == child);
				}
			});

			materialButton.setCornerRadius(Display.dpToPixels((int)boltTheme.getNavigator_sectionpicker_corner_radius()));
			BoltTheme.FontStyle fontStyle = boltTheme.getNavigator_sectionpicker_fontstyle();
			fontStyle.transform(materialButton);
			fontStyle.apply(materialButton, 16);
			materialButton.setTypeface(navigator_sectionpicker_font);
			materialButton.setTextColor(new ColorStateList(states, textColours));
			materialButton.setBackgroundTintList(new ColorStateList(states, backgroundColours));
			materialButton.setStrokeColor(new ColorStateList(states, lineColours));

			sectionPickersView.addView(materialButton);
			sectionButtons.put(section, materialButton);
		}
	}

	private void populateSectionsScrollView() {
		if (sectionsView == null) return;

		reloadingPages = true;
		sectionsView.removeAllViews();

		BoltTheme boltTheme = App.getTheme();
		Context context = getContext();
		// Unlike the button row, this layer does not check the default position.
		if (!boltTheme.navigator_sections_visible || context == null || items.isEmpty()) {
			sectionsScrollView.setVisibility(View.GONE);
			return;
		}

		Typeface fontFace = boltTheme.getNavigator_section_font();
		int dpToPixels = Display.dpToPixels(4);
		// A throwaway text view, styled like the labels, is used only to read the line height; 2
		// dp is added to give textHeight.
		MaterialTextView textView = new MaterialTextView(context);
		textView.setLines(1);
		textView.setText("Ay");
		textView.setTypeface(fontFace);
		boltTheme.navigator_section_fontstyle.apply(textView, 12);
		int textHeight = textView.getLineHeight() + Display.dpToPixels(2);
		int halfTextHeight = textHeight / 2;
		int rightPlusLeft = Display.dpToPixels(10);

		int itemCount = items.size();
		int curSectionStart = 0;
		boolean IS_RTL = LayoutDirectionUtils.isRtl();
		String section = items.get(curSectionStart).getSection();
		// The loop groups consecutive stories with equal sections and draws each run when the
		// section changes. For sections A, A, B, run A (0 to 2) is drawn at index 2 and run B (2
		// to 3) at the terminator. A section that appears again later gets a second run.
		for (int curSectionEnd = 0; curSectionEnd <= itemCount; curSectionEnd++) {
			// A dummy terminator after the last item closes the last section inside the loop.
			String newSection = curSectionEnd < itemCount ? items.get(curSectionEnd).getSection() : "BOLT_DUMMY_TERMINATOR";
			if (newSection.equals(section)) {
				continue;
			}

			if (curSectionEnd > 0) {
				Range<Integer> sectionStartBounds = adapter.horizontalExtentForPageThumb(curSectionStart);
				Range<Integer> sectionEndBounds = adapter.horizontalExtentForPageThumb(curSectionEnd);

				// Left to right, a run spans from its first thumbnail's start to the next run's
				// start less a 10 dp gap, e.g. 0 and 400 give width 390; right to left the ends
				// are mirrored.
				int leftX = IS_RTL ? sectionEndBounds.getUpper() + rightPlusLeft : sectionStartBounds.getLower();
				int rightX = IS_RTL ? sectionStartBounds.getUpper() : sectionEndBounds.getLower() - rightPlusLeft;
				int width = rightX - leftX;

				View line = new View(context);
				FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams(width, dpToPixels);
				// Only the last run gets a 10 dp end margin, extending the layer past it.
				lineLayoutParams.setMargins(leftX, halfTextHeight, curSectionEnd == itemCount ? rightPlusLeft : 0, 0);
				line.setLayoutParams(lineLayoutParams);

				line.setBackgroundColor(boltTheme.navigator_section_line_colour);
				sectionsView.addView(line);

				// A run with an empty section still gets a line but no label.
				if (!section.isEmpty()) {
					MaterialTextView materialTextView = new MaterialTextView(context);
					materialTextView.setLines(1);
					materialTextView.setText(section);
					materialTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					materialTextView.setTextColor(boltTheme.navigator_section_text_colour);
					materialTextView.setTypeface(fontFace);
					boltTheme.navigator_section_fontstyle.apply(materialTextView, 12);
					boltTheme.navigator_section_fontstyle.transform(materialTextView);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, textHeight);
					// The label sits below the line: half a text height above the line, the 4 dp
					// line itself, then another half, e.g. 20 + 4 + 20 = 44 px for a 40 px text
					// height.
					layoutParams.setMargins(leftX, halfTextHeight + dpToPixels + halfTextHeight, 0, halfTextHeight);
					materialTextView.setLayoutParams(layoutParams);

					sectionsView.addView(materialTextView);
				}
			}

			section = newSection;
			curSectionStart = curSectionEnd;
		}

		// The layer is shown only after every run has been added.
		sectionsScrollView.setVisibility(View.VISIBLE);
	}

	public void setCurrentPosition(Story story) {
		// Only moves the adapter's selection; it neither calls the listener nor dismisses the
		// sheet.
		if (adapter != null) adapter.selectStory(story);
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}
}
