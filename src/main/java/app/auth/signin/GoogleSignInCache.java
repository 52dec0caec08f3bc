package app.auth.signin;

import com.google.android.gms.common.internal.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class GoogleSignInCache {
    private static final Lock INSTANCE_LOCK = new ReentrantLock();
    private static GoogleSignInCache instance;
    private final SharedPreferences prefs;
    private final Lock prefsLock = new ReentrantLock();

    GoogleSignInCache(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Returns one process-wide instance built from the application context, so the first caller's
     * activity is never retained; later calls ignore their context.
     */
    public static GoogleSignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        INSTANCE_LOCK.lock();
        try {
            if (instance == null) {
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Joins prefix and suffix with a colon, e.g. ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc".
     */
    private static String buildKey(String str, String str2) {
        StringBuilder sb = new StringBuilder(String.valueOf(str2).length() + str.length() + 1);
        sb.append(str);
        sb.append(":");
        sb.append(str2);
        return sb.toString();
    }

    /**
     * Looks up the stored default account id, then the account record under its prefixed key;
     * returns null when either is absent or the record fails to parse as JSON.
     */
    public GoogleSignInAccount getSignedInAccount() {
        String string = getString("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String string2 = getString(buildKey("googleSignInAccount", string));
        if (string2 != null) {
            try {
                return GoogleSignInAccount.zab(string2);
            } catch (JSONException unused) {
            }
        }
        return null;
    }

    /**
     * Reads under the instance lock; returns null when the key is missing.
     */
    protected final String getString(String str) {
        this.prefsLock.lock();
        try {
            return this.prefs.getString(str, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
