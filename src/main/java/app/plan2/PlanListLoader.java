/*
 * Parses the catalog of reading plans from the plan_list.json asset with Moshi and caches the
 * result in a process-wide singleton. getInstance builds the loader once, and getPlans parses on
 * first use.
 */
package app.plan2;


import android.content.Context;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import okio.Okio;

public class PlanListLoader {
    private static PlanListLoader instance;
    private final Context appContext;
    private final Moshi moshi;
    private List plans;

    public PlanListLoader(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // Activity that created it.
        this.appContext = context.getApplicationContext();
        this.moshi = new Moshi.Builder().build();
        this.plans = new ArrayList<>();
    }

    public static synchronized PlanListLoader getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their context argument.
            instance = new PlanListLoader(context);
        }
        return instance;
    }

    public List getPlans() {
        // An empty list counts as not loaded. After a failed read or an empty JSON array, the
        // asset is read again on the next call.
        if (this.plans.isEmpty()) {
            try (InputStream input = this.appContext.getAssets().open("plan_list.json")) {
                ParameterizedType listType = Types.newParameterizedType(List.class, PlanInfo.class);
                this.plans = (List) this.moshi.adapter(listType).fromJson(Okio.buffer(Okio.source(input)));
                // Moshi returns null for a literal JSON null; this keeps the result non-null.
                if (this.plans == null) {
                    this.plans = new ArrayList<>();
                }
            } catch (IOException e) {
                this.plans = new ArrayList<>();
            }
        }
        return this.plans;
    }
}
