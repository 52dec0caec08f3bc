/*
 * Asks for a set of runtime permissions and reports a map from each permission name to whether it
 * was granted. createIntent and getSynchronousResult route through buildIntent and
 * synchronousResult, and the request intent comes from the shared Companion, which stores the
 * names under the same extra key that parseResult later reads. synchronousResult skips the dialog
 * when nothing is asked or everything is already granted; otherwise the launcher sends the intent
 * and parseResult decodes the names and grant codes it returns.
 */
package app.contract;

import android.app.Activity;
import android.content.Context;
import androidx.activity.result.contract.ActivityResultContract;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * Stateless holder of the intent builder, shared by every instance.
     */
    public static final Companion companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        return buildIntent(context, input);
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, String[] input) {
        return synchronousResult(context, input);
    }

    public Intent buildIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return companion.buildRequestIntent(input);
    }

    /**
     * Answers without any dialog in two cases: an empty input gives an empty map, and an input
     * whose every permission is already granted gives each name mapped to true, in input order
     * because a LinkedHashMap keeps insertion order. Duplicate names collapse to one key.
     */
    public ActivityResultContract.SynchronousResult synchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult(MapsKt.emptyMap());
        }
        for (String permission : input) {
            // If any permission is still missing, this returns null so the system dialog runs.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Sizes the map to hold input.length entries without rehashing, with a floor of 16; for 3
        // permissions mapCapacity gives 5, which is raised to 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
        Map linkedHashMap = new LinkedHashMap(capacity);
        for (String permission : input) {
            linkedHashMap.put(permission, Boolean.TRUE);
        }
        return new ActivityResultContract.SynchronousResult(linkedHashMap);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        Map map;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                map = MapsKt.emptyMap();
                return map;
            }
            String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (intArrayExtra != null && stringArrayExtra != null) {
                Collection grantStates = new ArrayList(intArrayExtra.length);
                for (int grantResult : intArrayExtra) {
                    // Only PERMISSION_GRANTED counts as granted. Every other code becomes false.
                    grantStates.add(Boolean.valueOf(grantResult == PackageManager.PERMISSION_GRANTED));
                }
                // Null names are dropped before pairing, and zip stops at the shorter list, so
                // surplus names or codes are ignored: names [A, B, C] with codes [0, -1] give
                // {A=true, B=false}. toMap keeps the last value for a repeated name.
                map = MapsKt.toMap((Iterable) CollectionsKt.zip((Iterable) ArraysKt.filterNotNull(stringArrayExtra), grantStates));
            } else {
                map = MapsKt.emptyMap();
            }
        } else {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The names go under the same extra key that parseResult reads back from the reply.
         */
        public final Intent buildRequestIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }
}
