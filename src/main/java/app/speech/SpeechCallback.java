package app.speech;

/**
 * Told once when the speech engine has finished the text it was given.
 */
public interface SpeechCallback {
    /**
     * No result is passed; the call itself says the text is done.
     */
    void onComplete();
}
