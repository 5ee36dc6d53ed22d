package com.mirerio.mix;

/**
 * The SDK's callbacks; each gets the placement of the ad.
 */
public interface MIXViewListener {

	void mixViewPreloadSucceed(String placement);

	void mixViewDidFailtoLoadAd(String placement);

	void mixViewNoAdWillPresent(String placement);

	void mixViewDidFailtoShowAd(String placement);

	void mixViewDidShowAd(String placement);

	void mixViewDidClickedAd(String placement);

	void mixViewDidClosed(String placement);
}
