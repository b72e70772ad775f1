/*
 * Starts the app through Harness and checks that the first screen is HomeActivity and that its
 * text begins with the app name on a line of its own.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startShowsHomeWithTitleAndScreens() {
        Activity home = Harness.start();
        assertTrue(home instanceof HomeActivity);
        String text = Harness.screenText();
        assertTrue(text, text.startsWith(home.getString(R.string.app_name) + "\n"));
    }
}
