/*
 * Preference fragment that inflates the podcast preference screen and keeps each list preference's
 * summary showing its chosen entry; it listens for changes only between onResume and onPause.
 */
package net.mivorio.dev459376.app636516;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference            playModePreference;

    // install the preference screen and look up the play mode preference
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast needs the preference with this key in the XML to be a ListPreference.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with registering in onResume, so no change callbacks reach a
        // paused fragment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( prefs != null ) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // show the current entry of the play mode preference
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( prefs != null ) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key )
    {
        // Any changed key is looked up; keys that are not on this screen or are not list
        // preferences are ignored.
        Preference pref = super.findPreference(key);
        if( pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
