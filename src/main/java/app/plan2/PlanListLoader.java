package app.plan2;

import M2.g_2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for the plan list, keyed to the application context so no Activity is kept
 * alive.
 */
public class PlanListLoader {
    private static PlanListLoader instance;
    private final Context appContext;
    private final k2.r_2 moshi;
    private List plans;

    public PlanListLoader(Context context) {
        this.appContext = context.getApplicationContext();
        this.moshi = new k2.r_2.b_2().c();
        this.plans = new ArrayList<>();
    }

    /**
     * Synchronized so two first callers cannot build two instances; later contexts passed in are
     * ignored.
     */
    public static synchronized PlanListLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PlanListLoader(context);
        }
        return instance;
    }

    public List getPlans() {
        // An empty list counts as not loaded, so a missing or empty asset is retried on every
        // call.
        if (this.plans.isEmpty()) {
            try (InputStream input = this.appContext.getAssets().open("plan_list.json")) {
                ParameterizedType listType = k2.u_2.j(List.class, PlanInfo.class);
                // A null parse result is replaced with an empty list so callers never see null.
                this.plans = (List) this.moshi.d(listType).a(g_2.a(g_2.c(input)));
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
