/*
 * Abstract subtype of the ads library's AdLoadCallback that adds no members.
 */
package app.ads.rewardedinterstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedInterstitialAdBase extends AdLoadCallback {}
