/*
 * Parcelable pair of a plan id and a day index, written in the SafeParcelable format under field
 * ids 1 and 2.
 */
package app.plan;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlanRef extends AbstractSafeParcelable {
   /**
    * The creator rebuilds instances from a parcel and has to read the same field ids that
    * writeToParcel writes.
    */
   public static final Parcelable.Creator<PlanRef> CREATOR = new PlanRefCreator();
   private final int dayIndex;
   private final String planId;

   public PlanRef(String planId, int dayIndex) {
      this.planId = planId;
      this.dayIndex = dayIndex;
   }

   public final int getDayIndex() {
      return dayIndex;
   }

   public final String getPlanId() {
      return planId;
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      // finishObjectHeader needs the offset returned here to close the object after both fields.
      int headerStart = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeString(out, 1, planId, false);
      SafeParcelWriter.writeInt(out, 2, dayIndex);
      SafeParcelWriter.finishObjectHeader(out, headerStart);
   }
}
