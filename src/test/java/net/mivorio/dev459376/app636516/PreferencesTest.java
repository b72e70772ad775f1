/*
 * Checks the podcast preferences screen, which is launched directly. Its play-mode ListPreference
 * is found inside the fragment in podcast_pref_content. Tests compare the preference's summary and
 * PodcastPreferences.getDefaultPlayMode with what was stored or picked, where STREAM is the
 * starting default and index 1 of play_mode_labels is the DOWNLOAD label.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static AppCompatActivity open() {
        return (AppCompatActivity) Harness.launch(
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class));
    }

    /**
     * Reaches the preference through the fragment the activity hosts, using the same key that play
     * code reads from default shared preferences.
     */
    private static ListPreference playMode(AppCompatActivity a) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                a.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) f.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithItsTitleAndUp() {
        AppCompatActivity a = open();
        // The screen text starts with the toolbar title, which is the preferences menu label,
        // followed by a newline.
        assertTrue(Harness.screenText().startsWith(a.getString(R.string.options_menu_preferences) + "\n"));
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test
    public void showsThePlayModeWithTheCurrentEntryAsSummary() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        AppCompatActivity a = open();
        String download = app.getResources().getStringArray(R.array.play_mode_labels)[1];
        assertEquals(download, playMode(a).getSummary().toString());
        assertTrue(Harness.screenText().contains(download));
    }

    @Test
    public void choosingTheOtherModeUpdatesTheSummaryAndTheDefaultPlayMode() {
        AppCompatActivity a = open();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(a));
        playMode(a).performClick();
        Harness.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog is DOWNLOAD; both the summary and the stored default follow
        // the pick.
        shadowOf(dialog.getListView()).performItemClick(1);
        Harness.idle();
        assertEquals(a.getResources().getStringArray(R.array.play_mode_labels)[1], playMode(a).getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(a));
    }

    @Test
    public void upClosesTheScreen() {
        // Home is started first so that an activity is left to return to when up finishes this
        // screen.
        Harness.start();
        AppCompatActivity a = open();
        shadowOf(a).clickMenuItem(android.R.id.home);
        Harness.idle();
        assertTrue(a.isFinishing());
        assertTrue(Harness.top() instanceof HomeActivity);
    }
}
