/*
 * Speaks text through a TextToSpeech engine in a locale chosen per direction (1 or 2, with 0
 * treated as 1) and animates a speaker button while speech runs. The engine reports readiness
 * through onInit; until it succeeds localeFor returns null, so nothing is spoken. speakText works
 * as a toggle: a call during speech stops it instead. The utterance callbacks set and clear the
 * speaking flag, which the icon animation reads at each step to decide whether to go on.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.ImageButton;

import com.milenex.ref.countries.free.MyApplication;

import java.util.Locale;

public class SpeechPlayer
        extends UtteranceProgressListener
        implements TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    private final MyApplication app;
    /**
     * ready is set by onInit; speaking is set in onStart and cleared by onDone, onError and
     * onStop; whiteIcons and button hold the last speakText call's choice.
     */
    private Boolean ready = false, speaking = false, whiteIcons = true;
    private ImageButton button;

    public SpeechPlayer(MyApplication app) {
        this.app = app;
        // Engine setup finishes later, when it calls onInit on this object.
        tts = new TextToSpeech(this.app, this);
        tts.setOnUtteranceProgressListener(this);
    }

    /**
     * Returns null when the engine isn't ready or app.isReference is set.
     */
    public Locale localeFor(int direction) {
        if (direction == 0) direction = 1;
        if (!ready) return null;
        if (app.isReference)
            return null;
        // The direction's locale code from resources, lowercased, is matched against the
        // lowercased language codes of the installed locales, e.g. "en" against "en".
        String lowerCode = app.getString(direction == 1 ? com.milenex.ref.countries.free.R.string.direction1locale : com.milenex.ref.countries.free.R.string.direction2locale).toLowerCase();
        Locale result = null;
        boolean found = false;
        // Match by language first, fall back to matching by country
        for (Locale locale : Locale.getAvailableLocales()) {
            // Only locales the engine reports as LANG_COUNTRY_AVAILABLE count; the loop doesn't
            // stop, so the last match in list order wins.
            if (locale.getLanguage().toLowerCase().equals(lowerCode) && (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
                result = locale;
                found = true;
            }
        }
        // Second pass compares the same code with country codes instead.
        if (!found) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getCountry().toLowerCase().equals(lowerCode) && (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE))
                    result = locale;
            }
        }
        return result;
    }

    public Boolean isDirectionAvailable(int direction) {
        // Same answer as hasLocale; localeFor also maps 0 to 1, so either check suffices.
        return hasLocale(direction == 0 ? 1 : direction);
    }

    public Boolean hasLocale(int direction) {
        return localeFor(direction == 0 ? 1 : direction) != null;
    }

    public void speakIfAvailable(String text, Integer forDirection, ImageButton button, Boolean whiteIcons) {
        if (forDirection == 0) forDirection = 1;
        // Returns silently when no voice fits the direction.
        if (!hasLocale(forDirection)) return;
        speakText(text, forDirection, button, whiteIcons);
    }

    public void speakText(String text, Integer forDirection, ImageButton button, Boolean whiteIcons) {
        if (forDirection == 0) forDirection = 1;
        // While speaking, a call only stops the engine; onStop then clears speaking, so the next
        // call speaks again.
        if (speaking) {
            tts.stop();
            return;
        }
        // Stored before speaking because onStart and the animation read them; each call replaces
        // them.
        this.button = button;
        this.whiteIcons = whiteIcons;
        Locale locale = localeFor(forDirection);
        if (locale != null) {
            tts.setLanguage(locale);
            speak(text);
        }
    }

    private void speak(String text) {
        // Every call uses the same utterance id, and QUEUE_FLUSH drops anything still queued.
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }


    @Override
    public void onDone(String utteranceId) {
        speaking = false;
    }

    @Override
    public void onError(String utteranceId) {
        speaking = false;
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        // tts.stop() ends the utterance here, not in onDone.
        speaking = false;
    }

    @Override
    public void onInit(int status) {
        // Any other status leaves ready as it was.
        switch (status) {
            case TextToSpeech.ERROR:
                ready = false;
                break;
            case TextToSpeech.SUCCESS:
                ready = true;
                break;
        }
    }

    @Override
    public void onStart(String utteranceId) {
        speaking = true;
        // The engine calls this on a thread of its own, so the icon is animated on the button's.
        button.post(this::animateSpeakerIcon);
    }

    /**
     * One cycle fades to 0.4 and shows the mute icon, to 0.7 with the low-volume icon, then to 1
     * with the full-volume icon, each step 220 ms, so 660 ms per cycle; it restarts while speaking
     * holds.
     */
    private void animateSpeakerIcon() {
        button.animate().alpha(0.4f).setDuration(220).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (whiteIcons) {
                    button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_mute_white_36dp);
                } else {
                    button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_mute_black_36dp);
                }
                // When speech has ended, the else branch restores the full-volume icon at full
                // opacity.
                if (speaking) { // speaking could stop in between
                    button.animate().alpha(0.7f).setDuration(220).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (whiteIcons) {
                                button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_down_white_36dp);
                            } else {
                                button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_down_black_36dp);
                            }
                            if (speaking) { // speaking could stop in between
                                button.animate().alpha(1f).setDuration(220).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (whiteIcons) {
                                            button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_white_36dp);
                                        } else {
                                            button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_black_36dp);
                                        }
                                        button.setAlpha(1f);
                                        // The next cycle starts from the animation callback, not a
                                        // loop, so it stops once speaking turns false.
                                        if (speaking) animateSpeakerIcon();
                                    }
                                });
                            } else {
                                if (whiteIcons) {
                                    button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_white_36dp);
                                } else {
                                    button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_black_36dp);
                                }
                                button.setAlpha(1f);
                            }
                        }
                    });
                } else {
                    if (whiteIcons) {
                        button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_white_36dp);
                    } else {
                        button.setImageResource(com.milenex.ref.countries.free.R.drawable.ic_volume_up_black_36dp);
                    }
                    button.setAlpha(1f);
                }
            }
        });
    }
}
