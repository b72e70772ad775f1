package net.mivorio.dev459376.app636516;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference            playModePreference;

    // install the preference screen and look up the play mode preference
    @Override
    public final void a()
    {
        if(this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");
        else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.b);
            PreferenceManager preferenceManager = this.a_4;
            boolean result = false;
            // The new screen is installed only if it differs from the one already set. A message
            // is queued only if none of the same kind is pending.
            if(preferenceScreen != preferenceManager.b) {
                if(preferenceManager.b != null) {
                    preferenceManager.b.l();
                }

                preferenceManager.b = preferenceScreen;
                result = true;
            }

            if(result && preferenceScreen != null) {
                b = true;
                if(c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            // Looked up by the same key that PodcastPreferences.getDefaultPlayMode reads. onResume
            // needs this lookup to have found it.
            playModePreference = (ListPreference)this.a_4.b.b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( prefs != null ) {
            // Pairs with the registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // show the current entry of the play mode preference
        playModePreference.a((CharSequence)playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if( prefs != null ) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key )
    {
        // Changed keys that are not a ListPreference are ignored.
        Preference pref = super.a(key);
        if( pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }
}
