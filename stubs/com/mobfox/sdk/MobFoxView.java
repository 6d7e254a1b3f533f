/*
 * Stand-in for the MobFox ad SDK's banner view, which no registry serves. It is a plain View that
 * fetches no ad: asked for one, it tells its listener that no ad was found.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.view.View;

public class MobFoxView extends View {
	private BannerListener mListener;

	public MobFoxView(Context context, String publisherId, Mode mode, boolean includeLocation,
			boolean animation) {
		super(context);
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	public void loadNextAd() {
		if (mListener != null) {
			mListener.noAdFound();
		}
	}

	public void pause() {
	}
}
