/*
 * Abstract subtype of the ads library's AdLoadCallback that adds no members.
 */
package app.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback {}
