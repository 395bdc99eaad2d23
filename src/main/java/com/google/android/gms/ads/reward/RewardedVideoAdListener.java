/*
 * Callback set on an InterstitialAd through setRewardedVideoAdListener, which forwards it
 * unchanged to the delegate.
 */
package com.google.android.gms.ads.reward;

/**
 * Callbacks without arguments, plus one taking the reward and one taking the error code of a
 * failed load.
 */
public interface RewardedVideoAdListener {
	void L();
	void M();
	void S();
	void U();
	void Y();
	void onRewarded(RewardItem item);
	void onRewardedVideoAdFailedToLoad(int value);
}
