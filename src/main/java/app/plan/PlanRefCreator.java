/*
 * Rebuilds a PlanRef from a SafeParcel-encoded Parcel. It walks the tagged fields until it reaches
 * the object's end position, then builds the value from the fields it found.
 */
package app.plan;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a PlanRef back from the SafeParcel fields that PlanRef.writeToParcel writes.
 */
public final class PlanRefCreator implements Parcelable.Creator<PlanRef> {
    @Override
    public PlanRef createFromParcel(Parcel in) {
        // Returns the absolute position where this object's fields stop. The loop below must not
        // read past it.
        int end = SafeParcelReader.validateObjectHeader(in);
        String planId = null;
        int dayIndex = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            // Field 1 is the plan id and field 2 the day index. Unknown ids are skipped, so extra
            // fields still parse. A field that is never seen keeps its default of null or 0.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    planId = SafeParcelReader.createString(in, header);
                    break;
                case 2:
                    dayIndex = SafeParcelReader.readInt(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Throws unless reading stopped exactly at the end position.
        SafeParcelReader.ensureAtEnd(in, end);
        return new PlanRef(planId, dayIndex);
    }

    @Override
    public PlanRef[] newArray(int size) {
        return new PlanRef[size];
    }
}
