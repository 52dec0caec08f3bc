/*
 * Runnable that stores a context, ad unit id, request and load callback until it is run. When run,
 * it builds an Iq from the context and unit id and passes it the result of adRequest.a() together
 * with the callback.
 */
package app.ads.rewardedinterstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Iq;
import com.google.android.gms.internal.ads.Vo;

public final class RewardedInterstitialAdLoader implements Runnable {
   public final String adUnitId;
   public final RewardedInterstitialAdBase callback;
   public final AdRequest adRequest;
   public final Context context;

   public RewardedInterstitialAdLoader(final Context context, final String adUnitId, final AdRequest adRequest, final RewardedInterstitialAdBase callback) {
      this.context = context;
      this.adUnitId = adUnitId;
      this.adRequest = adRequest;
      this.callback = callback;
   }

   @Override
   public final void run() {
      try {
         new Iq(context, adUnitId).d(adRequest.a(), callback);
      } catch (final IllegalStateException e) {
         // Only IllegalStateException is caught, tagged "RewardedInterstitialAd.load"; any other
         // exception leaves run.
         Vo.c(context).b(e, "RewardedInterstitialAd.load");
      }
   }
}
