/*
 * Hosts one preference fragment built from R.xml.pref. The fragment schedules the daily verse
 * again whenever "verTime" changes. Once a TextToSpeech engine reports ready, it fills the
 * "pref_audio_voices" list, storing for each voice a value in the format the chapter screen
 * parses. The engine is created with the fragment's preferences and shut down in its onDestroy.
 */
package bible.commentary;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of R.xml.pref. The voice list comes from the speech engine, and a new verse time
 * schedules the daily notification again.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.INSTANCE.setupWindow(this, getWindow());
        // After a recreate the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private TextToSpeech textToSpeech;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref, rootKey);
            // The listener runs before the new value is saved, so the time is passed in directly
            // instead of being read from preferences. Returning true lets the value be stored.
            findPreference("verTime").setOnPreferenceChangeListener((preference, time) -> {
                AppHelper.INSTANCE.scheduleNotification(1, (String) time, requireContext(), "day", "ProsperDaughters", 1, "verTime");
                return true;
            });
            ListPreference voices = findPreference("pref_audio_voices");
            textToSpeech = new TextToSpeech(requireContext().getApplicationContext(), status -> {
                // If init fails or the engine lists no voices, the list keeps whatever R.xml.pref
                // gives it.
                if (status != TextToSpeech.SUCCESS || textToSpeech.getVoices() == null) return;
                // Each value is "name;locale;quality;latency;requiresNetwork;[features]", as the
                // chapter screen reads it.
                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (Voice voice : textToSpeech.getVoices()) {
                    names.add(voice.getName());
                    // Names and values are added in step, so entry i and value i describe the same
                    // voice. E.g. voice es-x-f-female, locale es_ES, quality 400, latency 200, no
                    // network need and feature net gives
                    // "es-x-f-female;es_ES;400;200;false;[net]".
                    values.add(voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency()
                            + ";" + voice.isNetworkConnectionRequired() + ";[" + String.join(",", voice.getFeatures()) + "]");
                }
                voices.setEntries(names.toArray(new String[0]));
                voices.setEntryValues(values.toArray(new String[0]));
            }, "com.google.android.tts");
        }

        @Override
        public void onDestroy() {
            // Releases the engine's connection to the speech service.
            textToSpeech.shutdown();
            super.onDestroy();
        }
    }
}
