/*
 * Reads the signed-in Google account cached in a private SharedPreferences file, through one
 * instance per process that is built on first use. getInstance creates it once under
 * INSTANCE_LOCK. getSignedInAccount then reads the default account id, builds the per-account key
 * with buildKey and parses the stored JSON. Each of those reads goes through getString under
 * prefsLock.
 */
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
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context decides the instance, which keeps that context's application
     * context; contexts passed on later calls are ignored.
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
     * Builds "prefix:suffix" with a builder sized in advance. For example, "googleSignInAccount"
     * and "abc" give capacity 19 + 3 + 1 = 23 and the key "googleSignInAccount:abc". A null suffix
     * is written as the text "null".
     */
    private static String buildKey(String prefix, String suffix) {
        StringBuilder sb = new StringBuilder(String.valueOf(suffix).length() + prefix.length() + 1);
        sb.append(prefix);
        sb.append(":");
        sb.append(suffix);
        return sb.toString();
    }

    public GoogleSignInAccount getSignedInAccount() {
        String accountId = getString("defaultGoogleSignInAccount");
        // A missing or empty default id means no account is cached, so no second lookup is made.
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String accountJson = getString(buildKey("googleSignInAccount", accountId));
        if (accountJson != null) {
            // A JSONException from GoogleSignInAccount.zab ends in the same null as a missing
            // entry.
            try {
                return GoogleSignInAccount.zab(accountJson);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    protected final String getString(String key) {
        this.prefsLock.lock();
        try {
            // An absent key gives null rather than an empty string.
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
