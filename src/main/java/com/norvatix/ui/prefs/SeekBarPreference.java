/*
 * Keeps one int preference in step with a seek bar: onBindView sets the bar from the stored value,
 * and drag or key changes are mapped back and stored through setValue. setValue persists the value
 * and rewrites the summary. Position 0 stands for the 0 default, so the bar has one more step than
 * the range holds.
 */
package com.norvatix.ui.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.norvatix.R;

/**
 * Preference storing an int chosen on a seek bar, from valueMin to valueMax, or 0 for the
 * server's default. The bar's first position is 0; position p above it is valueMin + p - 1.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Last value set; it starts at 0 and is the fallback when nothing is persisted yet.
	 */
	private int mValue;
	private final int mValueMin;
	private final int mValueMax;
	/**
	 * True while the bar is dragged; the value is stored when the drag ends.
	 */
	private boolean mTrackingTouch = false;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.seekBarPreferenceStyle);
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyle, 0);
		
		// Bounds default to 0 and 100 when the layout gives none.
		mValueMin = a.getInt(R.styleable.SeekBarPreference_valueMin, 0);
		mValueMax = a.getInt(R.styleable.SeekBarPreference_valueMax, 100);
		
		a.recycle();
		
		setWidgetLayoutResource(R.layout.preference_widget_seekbar);
	}
	
	private int toProgress(int value) {
		if (value == 0) {
			return 0;
		}
		// With valueMin 10 and valueMax 50: 10 gives 1 and 50 gives 41. 60 is capped to 41 and 5
		// is raised to 1, so out-of-range values show at the nearest end.
		return Math.max(0, Math.min(value, mValueMax) - mValueMin) + 1;
	}
	
	private int toValue(int progress) {
		return progress == 0 ? 0 : mValueMin + progress - 1;
	}
	
	private void storeProgress(SeekBar seekBar) {
		int value = toValue(seekBar.getProgress());
		// An unchanged value is not persisted again.
		if (value != mValue) {
			setValue(value);
		}
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		// The max is set before the progress because the bar clamps progress to its max; for the
		// range 10 to 50 it is 41.
		seekBar.setMax(mValueMax - mValueMin + 1);
		seekBar.setProgress(toProgress(mValue));
		seekBar.setEnabled(isEnabled());
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Falls back to 0, the default value, when the attribute has no int.
		return a.getInt(index, 0);
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Keys move the bar without a drag, so their steps are stored at once.
		if (fromUser && !mTrackingTouch) {
			// The bar's own setProgress in onBindView reports fromUser false, so binding never
			// stores a value.
			storeProgress(seekBar);
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, mValue, still 0 at this point, is the fallback for a missing persisted
		// int.
		setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}
	
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTrackingTouch = true;
	}
	
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTrackingTouch = false;
		// The whole drag ends up as a single stored value.
		storeProgress(seekBar);
	}
	
	/**
	 * Persists the value and shows it in the summary: the default text for 0, otherwise the
	 * range message with the value.
	 */
	public void setValue(int value) {
		mValue = value;
		
		persistInt(value);
		
		if (value == 0) {
			setSummary(getContext().getString(R.string.filter_item_range_default));
		} else {
			setSummary(getContext().getString(R.string.filter_item_range_message, value));
		}
	}
}
