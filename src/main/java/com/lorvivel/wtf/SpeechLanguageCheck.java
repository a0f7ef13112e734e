package com.lorvivel.wtf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Checks the speech engine for the assistant's voice read-out.
 */
public final class SpeechLanguageCheck {

    private SpeechLanguageCheck() {
    }

    /** Runs onUnsupported when the engine can't speak the language (the default one when null). */
    public static void checkLanguage(TextToSpeech textToSpeech, Locale locale, Runnable onUnsupported) {
        int availability = textToSpeech.isLanguageAvailable(locale != null ? locale : Locale.getDefault());
        if (availability < TextToSpeech.LANG_AVAILABLE) {
            onUnsupported.run();
        }
    }
}
