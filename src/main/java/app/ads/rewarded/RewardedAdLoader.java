/*
 * Runnable that stores a context, ad unit id, request and load callback until it is run. When run,
 * it builds a yq from the context and unit id and passes it the result of adRequest.a() together
 * with the callback.
 */
package app.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.Vo;
import com.google.android.gms.internal.ads.yq;

public final class RewardedAdLoader implements Runnable {
   public final String adUnitId;
   public final RewardedAdLoadCallback callback;
   public final AdRequest adRequest;
   public final Context context;

   public RewardedAdLoader(final Context context, final String adUnitId, final AdRequest adRequest, final RewardedAdLoadCallback callback) {
      this.context = context;
      this.adUnitId = adUnitId;
      this.adRequest = adRequest;
      this.callback = callback;
   }

   @Override
   public final void run() {
      try {
         new yq(context, adUnitId).d(adRequest.a(), callback);
      } catch (final IllegalStateException e) {
         // Only IllegalStateException is caught here, tagged "RewardedAd.load"; any other
         // exception leaves run.
         Vo.c(context).b(e, "RewardedAd.load");
      }
   }
}
