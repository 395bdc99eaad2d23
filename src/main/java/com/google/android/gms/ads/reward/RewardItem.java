/*
 * Carries one reward, which RewardedVideoAdListener.onRewarded receives.
 */
package com.google.android.gms.ads.reward;

/**
 * Declares only the reward's type and its amount.
 */
public interface RewardItem {
	String getType();
	int getAmount();
}
