/*
 * Builds a text-size picker whose form depends on how many font sizes the shared config offers:
 * hidden when resizing is disabled or at most one size exists, a segmented icon control for two or
 * three sizes, and a seek bar flanked by small and large icons for more. Theme colors are looked
 * up under keys prefixed with themePrefix, so it must be set before the view is created. Both
 * controls feed textSizeChange, which stores the chosen index through PugpigProducts, and
 * getPreferredContentSize sizes the popup from the same count.
 */
package com.altero.pugpig.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class ResizeTextFragment extends Fragment {
	private PPConfig config;
	public  String   themePrefix;

	private int numFontSizes;
	private PPSegmentedControl _textSize;			  // Segmented control
	private LinearLayout       _textSizeContinuous;   // Continuous control
	private SeekBar            _textSizeSeek;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.config      = PPConfig.sharedConfig();
		// Kept for getPreferredContentSize, which can be called without onCreateView having run.
		this.numFontSizes = PPConfig.sharedConfig().fontSizes().size();
	}	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PPTheme theme = PPTheme.currentTheme();

		int bgColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.BackgroundColor", themePrefix));
		View v = inflater.inflate(R.layout.resize_text_fragment, container, false);
		v.setBackgroundColor(bgColor);

		TextView tv = (TextView) v.findViewById(R.id.text_resize_label);
		theme.styleTextViewWithName(tv, StringUtils.machineFormat("%s.TextResize", themePrefix), 20, bgColor);
		PPStringUtils.setTextView(R.string.pugpig_title_textresize_dynamic, tv);

		_textSize           = (PPSegmentedControl) v.findViewById(R.id.text_resize);
		_textSizeContinuous = (LinearLayout)       v.findViewById(R.id.text_resize_continuous);
		
        int numFontSizes  = PPConfig.sharedConfig().fontSizes().size();
        if (config.enableTextResize()==false || numFontSizes <=1) {
        	// No text resize.
        	_textSize.setVisibility(View.GONE);
        	
		} else if (numFontSizes <= 3) {
			// Segmented control
			_textSize.setVisibility(View.VISIBLE);
			_textSizeContinuous.setVisibility(View.GONE);

			_textSize.spacerWidth = (int)theme.scaleToDisplaySize(32);
			
			ArrayList<Integer> items = new ArrayList<Integer>();
			items.add(R.drawable.small);
			// Two sizes give small and large at indices 0 and 1; three insert medium between, so
			// the segment index equals the font size index.
			if (numFontSizes > 2) {
				items.add(R.drawable.medium);				
			}
			items.add(R.drawable.large);

			_textSize.setItems(items);
			
			int textColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.NormalColor", themePrefix));
			// When the theme returns 0x010101, the normal color is instead derived to contrast
			// with bgColor.
			if (textColor == 0x010101) textColor = PPColorUtils.textColorForBackgroundColor(bgColor);
			int selBgColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.SelectionColor", themePrefix));
			
			_textSize.setNormalColor(textColor);
			_textSize.setHighlightedColor(selBgColor);
			_textSize.setSelectedColor(selBgColor);

			_textSize.setSelectedItem(PugpigProducts.contentFontSize());
			// The callback is registered by method name, so renaming textSizeChange breaks this
			// hookup.
			_textSize.addActionForControlEvents(this, "textSizeChange", 2);
		} else {
			// SeekBar
			_textSize.setVisibility(View.GONE);
			_textSizeSeek = (SeekBar)v.findViewById(R.id.text_resize_seekbar);
			// Progress runs from 0 to numFontSizes-1, matching font size indices; five sizes give
			// 0 to 4.
			_textSizeSeek.setMax(numFontSizes-1);
			_textSizeSeek.setProgress(PugpigProducts.contentFontSize());
			// The listener is attached after setProgress, so setting the initial position does not
			// write the size back.
			_textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { textSizeChange(); }
				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			
			theme.styleSeekBarWithName(_textSizeSeek, themePrefix);

			int tintColour = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.Slider.ImageTintColor", themePrefix), PPColorUtils.textColorForBackgroundColor(bgColor));
			ImageView imView = (ImageView)v.findViewById(R.id.text_resize_minimum);
			imView.setImageResource(R.drawable.small);
			PPTheme.setIconForegroundColor(imView, tintColour);
			imView = (ImageView)v.findViewById(R.id.text_resize_maximum);
			imView.setImageResource(R.drawable.large);
			PPTheme.setIconForegroundColor(imView, tintColour);
		}
		
		return v;
	}

	private void textSizeChange() {
		// _textSizeSeek is only assigned in the seek bar branch, so null means the segmented
		// control is in use.
		int sizeValue = _textSizeSeek == null ? _textSize.selectedItem() : _textSizeSeek.getProgress();
		PugpigProducts.setContentFontSize(sizeValue);
	}
	
	public Size getPreferredContentSize() {
		int width;
		// The seek bar layout gets 320dp and the segmented control 160dp, then the width is capped
		// at the device width.
		if (numFontSizes > 3) 
			width = (int)PPTheme.dpToPixels(320.0f);
		else
			width = (int)PPTheme.dpToPixels(160.0f);
	
		if (Application.deviceWidth() < width) width = Application.deviceWidth();
		return new Size(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
}
