/*
 * Stand-in for the AdWhirl ad SDK's layout, which no registry serves. It holds the members the
 * app calls and shows no ad: it is an empty RelativeLayout that keeps its size limits.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	protected AdWhirlInterface mInterface;
	protected int mMaxWidth;
	protected int mMaxHeight;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		mInterface = i;
	}

	public void setMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void setMaxHeight(int height) {
		mMaxHeight = height;
	}

	/** Would fetch the next ad; the stand-in fetches nothing. */
	public void rotateThreadedNow() {
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
}
