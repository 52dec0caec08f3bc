/*
 * Bound service that reads a list of verse strings aloud through one TextToSpeech engine. A client
 * obtains the instance through LocalBinder and calls startPlayback, which stores the list and a
 * start index and speaks that verse. Each finished utterance triggers onDone, which advances the
 * index, broadcasts it, and speaks the next verse until the list runs out. The ready flag, set
 * only in onInit after a usable language is found, gates every public speaking method. Audio-focus
 * changes stop and resume reading, and the index plus a speaking flag are saved to preferences in
 * onDestroy and read back in onCreate.
 */
package com.mineto.ace.kjv.main;

import app.speech.SpeechCallback;

import com.mineto.ace.kjv.R;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class TTSService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Returned from onBind, so in-process clients call this service's public methods directly on
     * the instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * The onInit retry replaces this engine, and onDestroy sets it to null; the delayed retry
     * checks for that null.
     */
    public TextToSpeech tts;
    /**
     * Becomes true only in onInit once a language is accepted. While it is false, startPlayback,
     * speakText, speakWithCallback and stopSpeaking do nothing.
     */
    public boolean ready = false;
    /**
     * Null means a single text is being spoken rather than a list, and in that case onDone does
     * not advance or continue.
     */
    private List verses;
    /**
     * Index in verses of the verse being spoken. onDone increments it, and it is saved and
     * restored through preferences.
     */
    private int currentIndex = 0;
    private SpeechCallback completionCallback;
    private StopCallback stopCallback;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Caps re-initialisation of a failed engine at one attempt. It is never reset, so a later
     * failure is not retried.
     */
    private int retryCount = 0; // 重试计数
    /**
     * Set only when focus is lost while speaking, so a later gain resumes only reading that was
     * actually interrupted.
     */
    private boolean resumeAfterFocus = false;

    /**
     * Asks for lasting focus on the music stream. The current verse is spoken only if the request
     * is granted; when denied, nothing is spoken here.
     */
    private void requestAudioFocus() {
        int result = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            speakCurrentVerse();

        }
    }

    /**
     * Reads the values written by savePlaybackState. Reading resumes only if the saved flag is
     * true, and resumePlayback also requires ready.
     */
    private void restorePlaybackState() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_key), MODE_PRIVATE);
        currentIndex = prefs.getInt("tts_current_verse_index", 0);
        boolean wasSpeaking = prefs.getBoolean("tts_was_speaking", false);
        if (wasSpeaking) {
            resumePlayback();
        }
    }
    /**
     * Restarts the verse at currentIndex from its beginning, because speakCurrentVerse flushes the
     * queue rather than continuing mid-verse.
     */
    private void resumePlayback() {
        if (ready) {
            requestAudioFocus();
        }
    }

    private void savePlaybackState() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tts_current_verse_index", currentIndex);
        // The flag records whether the engine is still speaking at the moment of saving, which is
        // why onDestroy calls this before tts.stop().
        editor.putBoolean("tts_was_speaking", tts != null && tts.isSpeaking());
        editor.apply();
    }

    private void createFocusListener() {
        // Transient loss is handled the same way as permanent loss. Any other focus change, such
        // as a duck-allowed loss, hits no case and is ignored.
        focusListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // 其他应用获得音频焦点，停止播放并记下需要恢复
                    if (ready && tts.isSpeaking()) {
                        resumeAfterFocus = true;
                        // stopSpeaking also fires stopCallback, so clients are told about
                        // focus-driven stops as well as their own.
                        stopSpeaking();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // 重新获得音频焦点，继续播放
                    if (resumeAfterFocus) {
                        resumeAfterFocus = false;
                        resumePlayback();
                    }
                    break;
            }
        };
    }

    public void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same notification id that onDestroy cancels. Any exception is logged and
            // not rethrown.
            notificationManager.cancel(1001);
        } catch (Exception e) {
            Log.e("TTSService", "onDestroy: " + e.getMessage());
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No bounds check is done here; an index at or beyond verses.size() makes
        // speakCurrentVerse speak nothing.
        this.currentIndex = index;
    }

    public void setStopCallback(StopCallback callback) {
        this.stopCallback = callback;
    }

    public void speakCurrentVerse() {
        if (getCurrentIndex() < verses.size()) {
            String textRaw = (String) verses.get(getCurrentIndex());

            // 检查文本是否以 "数字:数字" 格式开头，如果是则去掉这部分
            String text = textRaw;
            // The pattern must match the whole string and needs whitespace after the reference.
            // For example, "3:16 For God so loved" is spoken as "For God so loved", while
            // "3:16For" is spoken unchanged.
            if (textRaw.matches("^\\d+:\\d+\\s.*")) {
                text = textRaw.replaceFirst("^\\d+:\\d+\\s+", "");
            }
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            // QUEUE_FLUSH drops whatever is playing or queued. The utterance id (prefix plus
            // current millis) is what makes the progress listener report this utterance to onDone.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, getString(R.string.utterance_id_prefix) + System.currentTimeMillis());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d("TTSService", "onCreate");
        super.onCreate();

        // 记录设备信息
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Log.d("TTSService", "Device manufacturer: " + manufacturer);

        // The service is the init listener, so the result arrives later in onInit; until then
        // ready stays false.
        tts = new TextToSpeech(this, this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createFocusListener();
        restorePlaybackState();
    }

    @Override
    public void onDestroy() {
        // Saving runs first, so the speaking flag is captured before the engine is stopped and
        // shut down.
        savePlaybackState();
        // 释放音频焦点
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1001);
        } catch (Exception e) {
            Log.e("TTSService", "onDestroy: " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        Log.d("TTSService", "onInit: " + status);

        // 记录设备信息
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        Log.d("TTSService", "Device info - Manufacturer: " + manufacturer + ", Model: " + model + ", Android: " + androidVersion);

        if (status == TextToSpeech.SUCCESS) {
            Log.d("TTSService", "TTS引擎初始化成功");

            // 设置语言，依次尝试英语(US)、设备默认语言、英语
            int result = tts.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w("TTSService", "英语(US)不支持，尝试设备默认语言");
                // 尝试设备默认语言
                result = tts.setLanguage(Locale.getDefault());
            }

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w("TTSService", "设备默认语言不支持，尝试英语");
                // 最后尝试英语
                result = tts.setLanguage(Locale.ENGLISH);
            }

            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.d("TTSService", "语言设置成功");
                ready = true;

                // 列出可用语音
                if (tts.getVoices() != null) {
                    Log.d("TTSService", "可用语音列表:");
                    for (android.speech.tts.Voice voice : tts.getVoices()) {
                        Log.d("TTSService", "语音: " + voice.getName() + " - " + voice.getLocale());
                    }
                }

                // Defaults are a 0.9 rate and 0.8 pitch when nothing is saved; 1.0 is the engine's
                // normal value for both.
                float rate = getSharedPreferences(getString(R.string.pref_file_key), MODE_PRIVATE).getFloat("pref_tts_speech_rate", 0.9f);
                tts.setSpeechRate(rate);
                Log.d("TTSService", "onInit: speechRate " + rate);

                float pitch = getSharedPreferences(getString(R.string.pref_file_key), MODE_PRIVATE).getFloat("pref_tts_pitch", 0.8f);
                tts.setPitch(pitch);
                Log.d("TTSService", "onInit: pitch " + pitch);


                String savedVoiceName = getSharedPreferences(getString(R.string.pref_file_key), MODE_PRIVATE).getString("VOICE_NAME", null);
                Log.d("TTSService", "onInit: savedVoiceName " + savedVoiceName);

                // Voice names are compared ignoring case. If no voice matches, the engine keeps
                // the default voice for the chosen language.
                if (savedVoiceName != null && tts.getVoices() != null) {
                    for (android.speech.tts.Voice voice : tts.getVoices()) {
                        if (voice.getName().equalsIgnoreCase(savedVoiceName)) {
                            tts.setVoice(voice); // 切换到用户设置的语音
                            break;
                        }
                    }
                }

                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // TTS开始播放时的回调
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("TTSService", "onDone " + getCurrentIndex());
                        // The callback is cleared before its one use, so a speakWithCallback listener
                        // fires for a single utterance only and may set the next one.
                        if (completionCallback != null) {
                            // The callback is taken and cleared before it runs, so a callback that
                            // calls speakWithCallback can register its successor without having it
                            // erased.
                            SpeechCallback callback = completionCallback;
                            completionCallback = null;
                            callback.onComplete();
                        }
                        // After speakText or speakWithCallback, verses is null, so a single
                        // utterance ends here without advancing the index.
                        if (verses != null) {
                            // Example: with 5 verses, finishing index 3 moves to 4, which is
                            // broadcast and spoken; finishing index 4 moves to 5, which is not
                            // below 5, so the engine stops and the notification is cancelled.
                            setCurrentIndex(getCurrentIndex() + 1);
                            if (getCurrentIndex() < verses.size()) {
                                Intent serviceIntent = new Intent("com.mineto.ace.kjv.ACTION_TTS_UPDATE");
                                // Limits the broadcast to this app's package. The extra carries
                                // the index of the verse about to be spoken.
                                serviceIntent.setPackage("com.mineto.ace.kjv");
                                serviceIntent.putExtra("currentVerseIndex", getCurrentIndex());
                                sendBroadcast(serviceIntent);

                                String textRaw = (String) verses.get(getCurrentIndex());

                                // 检查文本是否以 "数字:数字" 格式开头，如果是则去掉这部分
                                String text = textRaw;
                                if (textRaw.matches("^\\d+:\\d+\\s.*")) {
                                    text = textRaw.replaceFirst("^\\d+:\\d+\\s+", "");
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                                // Later verses are spoken directly, without asking for audio focus
                                // again.
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, getString(R.string.utterance_id_prefix) + System.currentTimeMillis());
                            } else {
                                if (ready) {
                                    tts.stop();
                                    cancelNotification();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // TTS播放错误时的回调
                    }
                });
            } else {
                Log.e("TTSService", "所有尝试的语言都不支持");
                ready = false;

                // 列出可用的TTS引擎
                if (tts != null && tts.getEngines() != null) {
                    for (android.speech.tts.TextToSpeech.EngineInfo engine : tts.getEngines()) {
                        Log.d("TTSService", "可用TTS引擎: " + engine.name + " - " + engine.label);
                    }
                }
            }
        } else {
            Log.e("TTSService", "Initialization Failed! Status: " + status);
            ready = false;

            // 如果初始化失败，尝试重新初始化
            if (retryCount < 1) {
                retryCount++;
                Log.w("TTSService", "TTS初始化失败，尝试第" + retryCount + "次重试");
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    // A service destroyed meanwhile has no engine left and gets no new one.
                    if (tts != null) {
                        tts.shutdown();
                        tts = new TextToSpeech(TTSService.this, TTSService.this);
                    }
                }, 1000); // 1秒后重试
            } else {
                Log.e("TTSService", "TTS初始化失败，已达到最大重试次数(1次)，不再重试");
                Log.e("TTSService", "最终TTS初始化失败，设备信息:");
                Log.e("TTSService", "制造商: " + manufacturer);
                Log.e("TTSService", "型号: " + model);
                Log.e("TTSService", "Android版本: " + androidVersion);
                Log.e("TTSService", "错误代码: " + status);
            }
        }
    }

    /**
     * Ignored entirely when not ready. The list is kept as passed, and the verse is then spoken
     * once here and again by requestAudioFocus when focus is granted.
     */
    public void startPlayback(List verses, int index) {
        if (ready) {
            this.verses = verses;
            setCurrentIndex(index);
            speakCurrentVerse();
            requestAudioFocus();
        }
    }

    /**
     * 朗读单个字符串
     */
    public void speakText(String text) {
        if (ready) {
            // Clearing verses stops list reading after this text. A callback still pending from
            // speakWithCallback fires when this text finishes.
            verses = null;
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, getString(R.string.utterance_id_prefix) + System.currentTimeMillis());
        }
    }

    public void speakWithCallback(String text, SpeechCallback callback) {
        if (ready) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            // The callback is stored before speak(), so onDone for this utterance finds it. No
            // callback is stored when the service is not ready.
            completionCallback = callback;
            verses = null;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, getString(R.string.utterance_id_prefix) + System.currentTimeMillis());
        }
    }

    public void stopSpeaking() {
        if (ready) {
            // Leaves verses and currentIndex unchanged, so resumePlayback restarts the same verse.
            tts.stop();
            if (stopCallback != null) {
                stopCallback.onStopped();
            }
        }
    }

    /**
     * Invoked by stopSpeaking after the engine is stopped, whether the stop came from a client or
     * from audio focus loss.
     */
    public interface StopCallback {
        void onStopped();
    }

    public class LocalBinder extends Binder {
        public TTSService getService() {
            return TTSService.this;
        }
    }
}
