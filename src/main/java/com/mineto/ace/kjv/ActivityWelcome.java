/*
 * Serves as the app's home screen. It opens the other screens from button taps, passing along the
 * saved list text size or reading position. It also shows a banner ad and backs up or restores
 * three SQLite database files through the media store and a document picker. onCreate registers
 * the restore launcher before the layout is set, checks DailyMarks on a single background
 * executor, starts consent and ad setup, and cancels the daily alarm. If the starting intent
 * carries a chapter, onCreate forwards it to the main reader. The banner loads once both the first
 * layout pass and consent allow it, and again after a configuration change. onDestroy schedules
 * the alarm for the next day.
 */
package com.mineto.ace.kjv;

import app.bible.InfoDialogHelper;
import app.bible.BibleConstants;
import app.bible.ZoomableActivity;

import app.db.DailyMarksDb;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.mineto.ace.kjv.alarm.AlarmReceiver;
import com.mineto.ace.kjv.bookmark.ActivityBookMarkList;
import com.mineto.ace.kjv.daily.ActivityDailyReading;
import com.mineto.ace.kjv.daily.ActivityDailyReadingForActivatedPlan;
import com.mineto.ace.kjv.favorite.ActivityFavorite;
import com.mineto.ace.kjv.locator.ActivityLocator;
import com.mineto.ace.kjv.main.ActivityMain;
import com.mineto.ace.kjv.search.ActivitySearch;
import com.mineto.ace.kjv.settings.xnew.ModernActivitySettings;
import com.mineto.ace.kjv.slide.ScreenSlidePagerActivity;
import com.mineto.ace.kjv.words.OldWordsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityWelcome extends ZoomableActivity {
    /**
     * Launched from the restore menu item with a MIME-type array. It is registered in onCreate
     * because result launchers must be registered before the activity reaches the started state.
     */
    private ActivityResultLauncher<String[]> restoreLauncher;
    /**
     * Assigned in initAds, so it stays null if initAds throws before that assignment;
     * onCreateOptionsMenu checks for that.
     */
    private ConsentManager consentInfo;
    /**
     * Starts true and is replaced on the UI thread once the background DailyMarks check finishes.
     * A tap on the daily button before then reads true.
     */
    private boolean dailyPlanFlag = true;

    /**
     * Holds the banner made by the latest loadBanner call. It is paused in onPause, resumed in
     * onResume, and destroyed on configuration change and in onDestroy.
     */
    AdView bannerAd;
    /**
     * Set to true at the first global layout of the banner container. AdsInitListener reads it, so
     * a banner load can start from either side, since SDK initialisation and the first layout can
     * finish in any order.
     */
    final AtomicBoolean layoutReady = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ActivityWelcome", "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Used here only to tell the first run, when no "key" (saved reading position) exists yet,
        // from later runs.
        SharedPreferences defaultPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);

        restoreLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri == null) {
                        Toast.makeText(this, "Failed to get backed file", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Log.d("ActivityWelcome", uri.toString());
                    }

                    ContentResolver resolver = this.getContentResolver();
                    final Uri docUri = Uri.parse(uri.toString());
                    String displayName = getDisplayName(docUri);

                    // The name is lowercased and tested in order, so "dailymarks_x" replaces the
                    // DailyMarks database. A name containing both BibleMarks and DailyMarks goes
                    // to BibleMarks. An empty name from getDisplayName matches none and ends at
                    // the last toast.
                    File dest = null;
                    if (displayName.toLowerCase().contains("BibleMarks".toLowerCase())) {
                        dest = getDatabasePath("BibleMarks");
                    } else if (displayName.toLowerCase().contains("DailyMarks".toLowerCase())) {
                        dest = getDatabasePath("DailyMarks");
                    } else if (displayName.toLowerCase().contains("BibleFavorites".toLowerCase())) {
                        dest = getDatabasePath("BibleFavorites");
                    }

                    if (dest != null) {
                        ParcelFileDescriptor parcelFileDescriptor;
                        try {
                            // Opened read-only. If the provider cannot open it, the callback stops
                            // with a toast and nothing is written.
                            parcelFileDescriptor = resolver.openFileDescriptor(docUri, "r");
                        } catch (FileNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "something goes wrong!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        FileInputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        boolean restored = false;
                        try {
                            inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                            // Opening the destination truncates the current database file.
                            // transferFrom then writes src.size() bytes starting at position 0.
                            outputStream = new FileOutputStream(dest);
                            FileChannel src = inputStream.getChannel();
                            FileChannel dst = outputStream.getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                            restored = true;
                        } catch (FileNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "something goes wrong!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "something goes wrong!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        // After a copy the channels are already closed. These closes release the
                        // streams and the descriptor, and ignore any error.
                        try {
                            // If opening a stream failed, that stream is still null; the
                            // NullPointerException here is swallowed by the catch.
                            inputStream.close();
                        } catch (Exception e) {
                        }
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                        try {
                            parcelFileDescriptor.close();
                        } catch (Exception e) {
                        }
                        // restored becomes true only after the whole transfer and both channel
                        // closes succeed, so a failed copy shows only the error toast.
                        if (restored) {
                            Toast.makeText(this.getApplicationContext(), "the database file restored successfully!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached when the display name contains none of the three database names.
                        Toast.makeText(this, "The file is empty or something that is not our backup files", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Set after the launcher is registered; the button lookup and the banner container in
        // initAds both need this layout.
        setContentView(R.layout.activity_welcome);

        // On the first run, before any reading position is saved, the continue button reads
        // "Start".
        if (!defaultPref.contains("key")) {
            // Null check allows a layout variant without this button.
            Button button = findViewById(R.id.buttonContinue);
            if (button != null) {
                button.setText("Start");
                button.setBackgroundResource(R.drawable.button_more_stylish_style);
                button.setTextSize(18);
            }
        }

        // The DailyMarks query runs off the UI thread. Its result is posted back, so dailyPlanFlag
        // is written only on the main thread, where onClick4Daily reads it. The executor field
        // declared further down is already set here, because field initialisers run at
        // construction.
        executor.execute(() -> {
            DailyMarksDb dailyMarksDb = null;
            try {
                dailyMarksDb = new DailyMarksDb(this.getApplicationContext());
                boolean hasRows = dailyMarksDb.hasMarks();

                this.runOnUiThread(() -> {
                    dailyPlanFlag = hasRows;
                });
            } catch (Exception e) {
                Log.e("ActivityWelcome", "Error checking DailyMarks table", e);
            } finally {
                // The database is closed in finally even when hasMarks throws; the error is only
                // logged.
                if (dailyMarksDb != null) {
                    dailyMarksDb.close();
                }
            }
        });

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Any ad or consent setup failure is only printed, so onCreate continues. In that case
        // consentInfo can stay null.
        try {
            initAds();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the InfoDialogHelper dialog unless hasSeenUpdate reports it already seen; ad
        // consent itself is requested in initAds.
        requestConsentUpdate();

        // Does nothing on API 30 and above, where hasPermission always returns true.
        requestStoragePermission();

        // Clears any pending daily alarm while the app is open; onDestroy schedules a new one for
        // tomorrow.
        cancelAlarm();

        Intent rebootIntent = getIntent();
        // When launched with a "chapter" extra, the reader opens on top of this screen at that
        // position. A missing key arrives as null, and missing chapter or subchapter values arrive
        // as 0 from getInt.
        if (rebootIntent != null && rebootIntent.getExtras() != null && rebootIntent.getExtras().containsKey("chapter")) {
            Bundle b = rebootIntent.getExtras();
            String key = b.getString("key");
            int chapter = b.getInt("chapter");
            int subchapter = b.getInt("subchapter");
            Intent it = new Intent(this, ActivityMain.class);
            it.putExtra("key", key);
            it.putExtra("chapter", chapter);
            it.putExtra("subchapter", subchapter);
            startActivity(it);
        }
    }

    /**
     * Returns the OpenableColumns display name of the first row, or "" when the query returns null
     * or no rows.
     */
    private String getDisplayName(Uri uri) {
        String result = "";
        ContentResolver resolver = this.getContentResolver();
        // A null projection asks for all columns; only the first row's display name is read.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToNext()) {
                result = cursor.getString(displayNameColumnIndex);
            }
            cursor.close();
        }

        return result;
    }

    private void loadAds() {
        // getAndSet returns the previous value, so only the first call starts initialisation. For
        // example, when consent already allows ads, initAds calls this both directly and from the
        // consent callback, but MobileAds.initialize runs once.
        if (adRequested.getAndSet(true)) return;    // once-only

        // Initialisation runs on a new thread. AdsInitListener receives the completion and loads
        // the banner if the layout is ready.
        new Thread(() -> {
            MobileAds.initialize(this, new AdsInitListener(this));
        }
        ).start();
    }

    void loadBanner() {
        try {
            // Each call creates a new AdView and replaces the field. removeAllViews below drops
            // the previous banner, and the placeholder from initAds, from the container.
            ActivityWelcome.this.bannerAd = new AdView(this);
            bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // Size comes from the current window width, so calling again after rotation gives a
            // banner sized for the new orientation.
            bannerAd.setAdSize(getBannerAdSize());

            // Looked up in the current content view, so after setContentView in
            // onConfigurationChanged this is the new container.
            LinearLayout layout = findViewById(R.id.bannerview);
            layout.removeAllViews();
            layout.addView(bannerAd);

            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("ActivityWelcome", "loadBanner error", e);
        }
    }

    /**
     * Tries the https store listing first. If startActivity throws, for example because no
     * activity handles the URL, it logs and tries the market: scheme; a second failure is only
     * logged.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            return;
        } catch (Exception exception) {
            try {
                Log.e("ActivityWelcome", "Google Play Store: " + exception.getMessage());
                throw exception;
            } catch (Exception ex) {

            }

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                return;
            } catch (Exception ex) {
                Log.e("ActivityWelcome", "open market:// : " + ex.getMessage());
            }
        }
    }

    /**
     * Synchronously saves a copy of srcFile as backupName in Documents/folderName,
     * overwriting an existing backup of the same name.
     */
    private void saveBackupFile(String folderName, String backupName, File srcFile) throws IOException {
        ContentResolver resolver = this.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, backupName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/x-sqlite3");

        // RELATIVE_PATH exists only from API 29. Below that, the location comes from the file path
        // that findBackupFileUri creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // VERSION_CODES.Q = 29
            Log.d("VERSION_CODES", ">=29");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + folderName);
        }

        // Reusing an existing entry makes a repeat backup with the same name overwrite it instead
        // of adding a second row. Names carry a minute timestamp, so this happens when the same
        // text is used twice within one minute.
        Uri fileUri = findBackupFileUri(folderName, backupName);
        if (fileUri != null) {
            Log.d("ActivityWelcome", "fileUri != null " + fileUri);
        }
        if (fileUri == null) {
            // With no existing entry, a new media store row is inserted with the name, type and
            // relative path set above.
            fileUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            Log.d("ActivityWelcome", "fileUri == null " + fileUri.toString());
        }

        // Mode "wt" truncates the old file, so a shorter database leaves no old bytes behind.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "wt");
        // A null descriptor means nothing is written and no error is raised. Exceptions from the
        // copy propagate to the caller as IOException.
        if (pfd != null) {
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            FileInputStream fileInputStream = new FileInputStream(srcFile);
            FileChannel src = fileInputStream.getChannel();
            FileChannel dst = fileOutputStream.getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            try {
                fileOutputStream.close();
            } catch (Exception e) {
            }
            try {
                fileInputStream.close();
            } catch (Exception e) {
            }
            pfd.close();
        }
    }

    /**
     * Looks up the backup file in Documents/folderName; below Android 10 the file is created if missing.
     */
    private Uri findBackupFileUri(String folderName, String backupName) throws IOException {
        Uri fileUri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri tableUri = MediaStore.Files.getContentUri("external");
            // Placeholders are bound to selectionArgs in order: the relative folder path first,
            // then the exact file name.
            String selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
            String folderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + folderName;
            String displayName = backupName;
            String[] selectionArgs = new String[]{folderPath, displayName};
            String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};

            try (Cursor fileCursor = this.getContentResolver().query(tableUri, projection, selection, selectionArgs, null)) {
                if (fileCursor != null) {
                    int columnIndex = fileCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                    // Only the first matching row is used to build the content URI.
                    if (fileCursor.moveToFirst()) {
                        long id = fileCursor.getLong(columnIndex);
                        fileUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
                    }
                }
            }
        } else {
            // Below API 29 the file lives directly in the public Documents folder. The folder and
            // an empty file are created when missing, and an IOException from createNewFile
            // reaches the caller.
            File backupDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + File.separator + folderName);
            File backupFile = new File(backupDir, backupName);
            if (!backupFile.exists()) {
                if (backupFile.getParentFile() != null) {
                    backupFile.getParentFile().mkdirs();
                }
                backupFile.createNewFile();
            }
            fileUri = Uri.fromFile(backupFile);
        }

        return fileUri;
    }

    /**
     * Reads the schedule with defaults of enabled and 20:00. When the setting is off, no alarm is
     * set, and the one cancelled in onCreate stays cancelled.
     */
    private void rescheduleDailyAlarm() {
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        boolean autoStartTomorrow = sharedPref.getBoolean("autoStartTomorrow", true);
        int auto_start_hour = sharedPref.getInt("auto_start_hour", 20);
        int auto_start_minute = sharedPref.getInt("auto_start_minute", 0);

        if (autoStartTomorrow) {
            try {
                Intent intent = new Intent(this, AlarmReceiver.class);
                // Same target, request code 0 and flag as in cancelAlarm, so both methods build a
                // matching PendingIntent and cancel removes the earlier alarm.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Cancelling first leaves at most one pending alarm for this PendingIntent. Any
                // exception in this block is silently ignored.
                alarmManager.cancel(alarmIntent);

                // Set the alarm to trigger at the specified time
                scheduleAlarm(auto_start_hour, auto_start_minute, alarmManager, alarmIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Set the alarm to trigger tomorrow at the specified time.
     */
    private static void scheduleAlarm(int auto_start_hour, int auto_start_minute, AlarmManager alarmManager, PendingIntent alarmIntent) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Seconds and milliseconds keep the current values. For example, at 14:30:45 with 20:00,
        // the calendar becomes today 20:00:45, and adding a day gives tomorrow 20:00:45. The alarm
        // always lands on the next day, even when today's time is still ahead.
        calendar.set(Calendar.HOUR_OF_DAY, auto_start_hour);
        calendar.set(Calendar.MINUTE, auto_start_minute);

        // Schedule the alarm for tomorrow at the specified time
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // set with RTC_WAKEUP wakes the device at wall-clock time; from API 19 the system may
        // deliver it inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * A single thread, so queued background tasks run one at a time in order. It is shut down in
     * onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards loadAds so the SDK is initialised once per activity instance.
     */
    private final AtomicBoolean adRequested = new AtomicBoolean(false);

    /**
     * Adds a fixed-size placeholder AdView, sets up consent, and arranges the banner load. The
     * placeholder gets no ad request here, and the first loadBanner call removes it.
     */
    private void initAds() {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        LinearLayout layout = findViewById(R.id.bannerview);
        layout.addView(adView);

        // The consent manager is obtained from the application context, not from this activity.
        this.consentInfo = ConsentManager.getInstance(getApplicationContext());
        // The callback runs after the consent update. It may start the ad SDK and invalidates the
        // options menu so onCreateOptionsMenu re-checks whether to show the privacy item.
        consentInfo.requestConsentUpdate(this, requestConsentError -> {
            if (requestConsentError != null) {
                // Consent gathering failed.
                Log.w("ActivityWelcome", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
            }

            // Consent has been gathered.
            if (this.consentInfo.canRequestAds()) {
                loadAds();
            }
            if (this.consentInfo.isPrivacyOptionsRequired()) {
                invalidateOptionsMenu();
            }
        });

        // Also checked right away, using consent stored from an earlier session, so the SDK can
        // start without waiting for the update; the flag in loadAds keeps this to one
        // initialisation.
        if (this.consentInfo.canRequestAds()) {
            loadAds();
        }

        // Get notified when the layout is rendered, so we can get the width of the banner.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // getAndSet lets only the first layout pass continue. The listener stays registered
            // but returns at once on later passes.
            if (layoutReady.getAndSet(true)) return;
            if (this.consentInfo.canRequestAds()) {
                // The listener already runs on the UI thread, so runOnUiThread runs loadBanner
                // immediately.
                this.runOnUiThread(() -> {
                    Log.d("loadBanner", "loadBanner 333");
                    loadBanner();
                });
            }
        });

        // Applies a request configuration with default settings.
        RequestConfiguration.Builder b = new RequestConfiguration.Builder();
        MobileAds.setRequestConfiguration(b.build());
    }

    /**
     * Builds the same PendingIntent as rescheduleDailyAlarm so the two match and the cancel takes
     * effect.
     */
    public void cancelAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * The width is converted from pixels to dp for the adaptive size. For example, 1080 px at
     * density 2.75 gives 392 dp after truncating 392.7. From API 30 the current window bounds are
     * used, which follow split-screen window size.
     */
    public AdSize getBannerAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int adWidthPixels = displayMetrics.widthPixels;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // R = 30
            final WindowMetrics metrics = this.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            adWidthPixels = bounds.width();
        }

        float density = displayMetrics.density;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the body of the contact email. If the package lookup fails, the two version lines are
     * left out, but the device and app name lines remain.
     */
    String buildVersionInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            sb.append("versionName : " + versionName).append("\n");
            sb.append("versionCode : " + versionCode).append("\n");
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        sb.append("Build.MODEL: " + Build.MODEL).append("\n");
        sb.append("Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT).append("\n");
        sb.append("Build.VERSION.RELEASE : " + Build.VERSION.RELEASE).append("\n");
        sb.append("\n").append(getString(R.string.app_name)).append("\n");
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Falls back to 16 when the package lookup fails. That value is below M, so hasPermission then
     * uses ContextCompat.
     */
    protected int getTargetSdkVersion() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 16;
    }

    /**
     * Request code 120 is matched in onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        String[] permissionNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissionNeeded, 120);
        }
    }

    /**
     * Returns true on API 30 and above, so no storage permission is ever requested there. On older
     * versions both branches compare against PERMISSION_GRANTED.
     */
    public boolean hasPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//API 30
            return true;
        } else if (getTargetSdkVersion() >= Build.VERSION_CODES.M) {
            return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Appends the store link for this package to the text and lets the user pick the target app
     * from a chooser.
     */
    public void shareText(String text) {
        final String appPackageName = getPackageName();

        text += "\n\nCheck this: https://play.google.com/store/apps/details?id=" + appPackageName;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Share via"));
    }

    public void requestConsentUpdate() {
        if (!InfoDialogHelper.hasSeenUpdate(this)) {
            InfoDialogHelper.showInfoDialog(false, this);
        }
    }

    /**
     * button onClick method for onClick4Bookmark.
     *
     * @param view
     */
    public void onClick4Bookmark(View view) {
        Intent it = new Intent(this, ActivityBookMarkList.class);
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        // List screens receive the saved text size under the same key, with 22 as the default when
        // unset.
        int textSize = sharedPref.getInt("listTextSize", 22);
        it.putExtra("listTextSize", textSize);
        startActivity(it);
    }

    /**
     * button onClick method for onClick4Continue.
     *
     * @param view
     */
    public void onClick4Continue(View view) {
        startActivity(new Intent(this, ActivityMain.class));
    }

    /**
     * button onClick method for onClick4Daily.
     *
     * @param view
     */
    public void onClick4Daily(View view) {
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        boolean userError = sharedPref.getBoolean(BibleConstants.prefShowOldReadingByError, false);
        boolean userPref = sharedPref.getBoolean("pref_show_old_daily_reading", false);

        // As the branches stand, the screen depends only on the two preferences. The by-error flag
        // selects ActivityDailyReading. Otherwise, pref_show_old_daily_reading true also selects
        // ActivityDailyReading, and false selects ActivityDailyReadingForActivatedPlan.
        Class pageCls;
        if (userError) {
            pageCls = ActivityDailyReading.class;
        } else if (dailyPlanFlag) {
            if (userPref) {
                pageCls = ActivityDailyReading.class;
            } else {
                pageCls = ActivityDailyReadingForActivatedPlan.class;
            }
        } else {
            if (userPref) {
                pageCls = ActivityDailyReading.class;
            } else {
                pageCls = ActivityDailyReadingForActivatedPlan.class;
            }
        }

        Intent it = new Intent(this, pageCls);
        int textSize = sharedPref.getInt("listTextSize", 22);
        it.putExtra("listTextSize", textSize);
        startActivity(it);
    }

    /**
     * button onClick method for ActivityFavorite.
     *
     * @param view
     */
    public void onClick4Favorite(View view) {
        Intent it = new Intent(this, ActivityFavorite.class);
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        int textSize = sharedPref.getInt("listTextSize", 22);
        it.putExtra("listTextSize", textSize);
        startActivity(it);
    }

    /**
     * button onClick method for ActivityHelp.
     *
     * @param view
     */
    public void onClick4Help(View view) {
        startActivity(new Intent(this, ActivityHelp.class));
    }

    /**
     * button onClick method for onClick4Locate.
     *
     * @param view
     */
    public void onClick4Locate(View view) {
        Intent it = new Intent(this, ActivityLocator.class);
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        int textSize = sharedPref.getInt("listTextSize", 22);
        it.putExtra("listTextSize", textSize);
        // With nothing saved, the locator starts at key "01", chapter 1, subchapter 1; trim drops
        // surrounding spaces from the stored key.
        String key = sharedPref.getString("key", "01").trim();
        int chapter = sharedPref.getInt("chapter", 1);
        int subchapter = sharedPref.getInt("subchapter", 1);
        it.putExtra("key", key);
        it.putExtra("chapter", chapter);
        it.putExtra("subchapter", subchapter);
        startActivity(it);
    }

    /**
     * button onClick method to search.
     *
     * @param view
     */
    public void onClick4Search(View view) {
        Intent it = new Intent(this, ActivitySearch.class);
        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        int textSize = sharedPref.getInt("listTextSize", 22);
        it.putExtra("listTextSize", textSize);
        startActivity(it);
    }

    /**
     * button onClick method for onClick4Settings.
     *
     * @param view
     */
    public void onClick4Settings(View view) {
        startActivity(new Intent(this, ModernActivitySettings.class));
    }

    /**
     * button onClick method for onClick4Slide.
     *
     * @param view
     */
    public void onClick4Slide(View view) {
        startActivity(new Intent(this, ScreenSlidePagerActivity.class));
    }


    /**
     * button onClick method for onClick4Words.
     *
     * @param view
     */
    public void onClick4Words(View view) {
        startActivity(new Intent(this, OldWordsActivity.class));
    }

    /**
     * Handling the change here keeps this instance alive. The layout is inflated again and the
     * banner rebuilt for the new width.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_welcome);

        // The old banner is destroyed before its views are replaced.
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        // Already on the UI thread, so this runs immediately, and the new container receives a
        // banner sized for the new orientation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityWelcome.this.loadBanner();
            }
        });
    }

    /**
     * Inflates the menu, shows backup and restore on API 30 and above, and shows the privacy item
     * only when consent requires privacy options.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_welcome, menu);

        // Below API 30, these two items keep the visibility set in the menu resource.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            menu.findItem(R.id.menu_welcome_backup_db).setVisible(true);
            menu.findItem(R.id.menu_welcome_restore_db).setVisible(true);
        }

        MenuItem privacySettingsItem = menu.findItem(R.id.menu_welcome_privacy_settings);
        // consentInfo is set in initAds, which may have thrown before that line.
        privacySettingsItem.setVisible(consentInfo != null && consentInfo.isPrivacyOptionsRequired());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed and the info dialog dismissed before the next day's alarm is
        // set. The executor is shut down last; shutdownNow interrupts a DailyMarks check that is
        // still running.
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        InfoDialogHelper.dismissInfoDialog();
        rescheduleDailyAlarm();

        super.onDestroy();

        executor.shutdownNow();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.d("ActivityWelcome", "onOptionsItemSelected : " + item.getTitle());

        // Each branch handles one item; afterwards every selection is passed to the superclass.
        if (item.getItemId() == R.id.menu_welcome_share) {
            shareText("This is an quick and clean android Bible KJV app, ");
        } else if (item.getItemId() == R.id.menu_welcome_rate) {
            openPlayStore();
        } else if (item.getItemId() == R.id.menu_welcome_privacy_settings) {
            // The view with the menu item's id anchors the popup in the action bar.
            View v = findViewById(item.getItemId()); // anchor view for the popup
            PopupMenu popup = new PopupMenu(this, v);

            // Inflate menu XML into popup
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_popup, popup.getMenu());
            popup.show();

            // The listener is set after show; this still works because item taps arrive later.
            popup.setOnMenuItemClickListener(privacy_item -> {
                if (privacy_item.getItemId() == R.id.popup_item1) {
                    // Handle first item click
                    consentInfo.showPrivacyOptionsForm(this, formError -> {
                        if (formError != null) {
                            Toast.makeText(this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return true;
                }
                return false;
            });
        } else if (item.getItemId() == R.id.menu_welcome_whats_news) {
            startActivity(new Intent(this, OldWordsActivity.class));
        } else if (item.getItemId() == R.id.menu_welcome_contact_us) {
            String version_info = buildVersionInfo();

            Intent i = new Intent(Intent.ACTION_SEND);
            // The later setType call replaces this one, so the intent goes out as message/rfc822.
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.author_email)});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
            i.putExtra(Intent.EXTRA_TEXT, version_info);
            i.setType("message/rfc822");
            Intent chooser = Intent.createChooser(i, getString(R.string.message_title));
            startActivity(chooser);
        } else if (item.getItemId() == R.id.menu_welcome_backup_db) {
            // Asks for a label and backs up all three databases that exist, synchronously on the
            // UI thread, into Documents/bible_kjv_backup.
            final EditText edittext_dialog_prompt = new EditText(this);
            // setup a dialog window
            AlertDialog dialog_backup_name_prompt = new AlertDialog.Builder(this)
                    .setTitle(R.string.backup_title)
                    .setMessage(R.string.backup_msg)
                    .setView(edittext_dialog_prompt)
                    .setPositiveButton(getString(R.string.backup_btn_ok), (dialog, which) -> {
                        String text = edittext_dialog_prompt.getText().toString();
                        if (text != null) {
                            // All whitespace is removed, so " my  set " becomes "myset"; an empty
                            // label leaves the names ending in an underscore.
                            text = text.trim().replaceAll("\\s+", "");
                        }
                        String folderName = "bible_kjv_backup";

                        // Timestamp to the minute in the default locale. With label "myset", names
                        // follow BibleMarks_yyyy_MM_dd_HH_mm_myset, and the same pattern applies
                        // to DailyMarks and BibleFavorites.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
                        String dateStr = df.format(new Date());

                        // first create file names
                        String bible_marks_backup_name = "BibleMarks_" + dateStr + "_" + text;
                        String daily_marks_backup_name = "DailyMarks_" + dateStr + "_" + text;
                        String bible_favorite_backup_name = "BibleFavorites_" + dateStr + "_" + text;

                        // A missing database file is skipped. The first IOException stops the
                        // remaining copies and shows the failure toast instead of the success one.
                        try {
                            File srcFile = this.getDatabasePath("BibleMarks");
                            if (srcFile != null && srcFile.exists()) {
                                saveBackupFile(folderName, bible_marks_backup_name, srcFile);
                            }

                            srcFile = this.getDatabasePath("DailyMarks");
                            if (srcFile != null && srcFile.exists()) {
                                saveBackupFile(folderName, daily_marks_backup_name, srcFile);
                            }

                            srcFile = this.getDatabasePath("BibleFavorites");
                            if (srcFile != null && srcFile.exists()) {
                                saveBackupFile(folderName, bible_favorite_backup_name, srcFile);
                            }

                            // Success toast with the label inserted into the message.
                            Toast.makeText(this.getApplicationContext(), getString(R.string.msg_backup_safe, text), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this.getApplicationContext(), R.string.msg_backup_failed, Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton(getString(R.string.backup_btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        } else if (item.getItemId() == R.id.menu_welcome_restore_db) {
            // These types filter the picker. The restore callback picks the destination from the
            // file's display name, not its type.
            final String[] mimeTypes = new String[]{
                    "application/x-sqlite3", "application/vnd.sqlite3",
                    "application/octet-stream", "application/x-trash"};

            restoreLauncher.launch(mimeTypes);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onPause() {
        // The banner is paused before the superclass call; any exception from pause is ignored.
        if (bannerAd != null) {
            try {
                bannerAd.pause();
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 120 is the request code used in requestStoragePermission.
        if (requestCode == 120) {
            Map<String, Integer> perms = new HashMap<String, Integer>();

            // Pairs each permission with its result by position. An interrupted request delivers
            // empty arrays, which leave the map empty and lead to the denial toast.
            int pos = 0;
            for (String permission : permissions) {
                perms.put(permission, grantResults[pos]);
                pos++;
            }

            // The containsKey check comes before the Integer is unboxed for comparison.
            if (perms.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this.getApplicationContext(), "Thank You! You can backup/restore databases, make quick search now!", Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this.getApplicationContext(), "this app needs your permission to write / read external storage. Unless this permission is granted, some function may not operate properly", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        Log.d("ActivityWelcome", "onResume");
        super.onResume();

        SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_filename), 0);
        // Only the stored string "1" selects BibleOneMedium; any other value, including the
        // default "0", selects BibleOneMediumBlack.
        String pref_font_color_char = sharedPref.getString("pref_font_color_int_value", "0");
        int theme = R.style.BibleOneMediumBlack;
        if (pref_font_color_char.equalsIgnoreCase("1")) {
            theme = R.style.BibleOneMedium;
        }

        // restart without animation when the chosen theme differs from the applied one
        if (theme != themeResId) {
            // The launching intent is reused, so its extras carry over. If it holds a chapter, the
            // new instance's onCreate forwards to the reader again.
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            // Returning here skips resuming the banner of the instance that is finishing.
            return;
        }

        // Resumes the banner paused in onPause, if one has been created.
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
