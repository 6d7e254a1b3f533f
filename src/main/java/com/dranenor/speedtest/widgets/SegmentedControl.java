/*
 * Lays out its children as mutually exclusive options: once inflation finishes, each child is
 * tagged with its position and made clickable, and a click selects it, clears the others and tells
 * the registered listener. The chosen index is seeded from the selectedItem XML attribute, and a
 * stored typeface is applied to every TextView child.
 */
package com.dranenor.speedtest.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.utils.FontFactory;

import org.syrario.android.speedtes.R;

public class SegmentedControl extends LinearLayout {
	
	public static final String LOGTAG = "SegmentedControl";
	
	public interface OnSetSelectedItemListener {
		void onChange(View v, int selectedIndex);
	}
	
	/**
	 * Selected child index; -1 means none chosen, and it stays -1 while onFinishInflate shows the
	 * first child as selected.
	 */
	protected int mCurrentSelectedItem = -1;
	protected OnSetSelectedItemListener mOnSetSelectedItemListener = null;
	private Typeface mTypeface = null;
	
	public SegmentedControl(Context context) {
		super(context);
		mCurrentSelectedItem = -1;
	}

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
		mCurrentSelectedItem = styledAttrs.getInteger(R.styleable.SegmentedControl_selectedItem, -1);
		styledAttrs.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		
		for (int i = 0; i < this.getChildCount(); i++) {
			
			final View childView = this.getChildAt(i);
			
			childView.setTag(Integer.valueOf(i));
			
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedItem((Integer)childView.getTag());
				}
			});
			
			// With selectedItem 2 and three children only the third is selected; -1 selects the
			// first; an index past the last child selects none.
			boolean itemSelected = (i == mCurrentSelectedItem) || 
					(mCurrentSelectedItem == -1 && i == 0);
			
			childView.setSelected(itemSelected);

			if (mTypeface != null && childView instanceof TextView) {
				FontFactory.setTypefaceOnTextView((TextView)childView, mTypeface);
			}

		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	protected void addItem(View button) {
		
		// Reads the clicked view's own Integer tag, which addItem does not set, so callers must
		// tag the view before it is clicked.
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setSelectedItem((Integer)v.getTag());
			}
		});
		
		addView(button);
	}
	
	public void setSelectedItem(Integer value) {
		// Selects the child whose tag is the same Integer object as value, deselects the rest and
		// stores that child's index; the listener fires even if nothing matched, and it receives
		// value, not the index.
		for (int i = 0; i < getChildCount(); i++) {
			View button = getChildAt(i);
			
			if (value == button.getTag()) {
				button.setSelected(true);
				mCurrentSelectedItem = i;
			} else {
				button.setSelected(false);
			}
		}
		
		if (mOnSetSelectedItemListener != null) {
			mOnSetSelectedItemListener.onChange(this, value);
		}
	}
	
	public void setOnSelectedItemChange(OnSetSelectedItemListener onSetSelectedItemListener) {
		mOnSetSelectedItemListener = onSetSelectedItemListener;
	}

	public void sizeButtons(Activity activity) {
		for (int i = 0; i < getChildCount(); i++) {
			View button = getChildAt(i);
			SpeedTestApplication.setDimenForWidth(activity, button, R.dimen.toggle_button_width);
		}
	}
	
	public void setTypeface(Typeface typeface) {
		// Stored for onFinishInflate; children that are not TextViews are skipped.
		mTypeface = typeface;
		for (int i = 0; i < getChildCount(); i++) {
			View button = getChildAt(i);
			
			if (button instanceof TextView) {
				FontFactory.setTypefaceOnTextView((TextView)button, typeface);
			}
		}
	}

}
