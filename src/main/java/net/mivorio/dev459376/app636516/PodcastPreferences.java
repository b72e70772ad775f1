/*
 * Activity that shows the podcast preference fragment under a toolbar with up navigation, and
 * gives other code a static way to read the default play mode from the default shared preferences.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;
	
    /**
     * Gives STREAM when no value is stored; a stored name must match a PlayMode constant or
     * valueOf throws IllegalArgumentException. The key matches the list preference the fragment
     * looks up.
     */
    public static PlayMode getDefaultPlayMode( Context context )
    {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if( prefs != null )
        {
            String modeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf( modeName );
        }

        return( mode );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the content view
        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so recreating the activity leaves one fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar first, or getSupportActionBar below finds no
        // bar to set up.
        if (toolbar != null) { setSupportActionBar(toolbar); }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    // close this screen when the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if( item.getItemId() == android.R.id.home) {

            // finish ourselves
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Called after super.onStop so AdLoader is told once this screen is no longer visible.
        AdLoader.onActivityStopped( PodcastPreferences.this );
    }
}
