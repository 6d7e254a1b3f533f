/* Stand-in for the MobFox ad SDK's banner callbacks. */
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadFailed(RequestException e);

	void bannerLoadSucceeded();

	void noAdFound();
}
