/*
 * Lists the top-level screens by title and opens the one tapped. TITLES and SCREENS run in
 * parallel: the list position indexes both, so the title at entry i opens class i. Up is offered
 * only when a parent class from the activity_000_classes array exists and is not this screen.
 */
package net.mivorio.dev459376.app636516;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen (activity 000): lists the top-level screens; a tap opens one. */
public class HomeActivity extends MivorioActivity {

    /**
     * Both arrays must keep the same length and order, or a tap opens the wrong screen or goes out
     * of bounds.
     */
    static final int[] TITLES = {R.string.Website395559_activity_title, R.string.Podcast25030_activity_title,
            R.string.Podcast25031_activity_title, R.string.Podcast25032_activity_title,
            R.string.Podcast25033_activity_title};
    static final Class<?>[] SCREENS = {Website395559.class, Podcast25030.class, Podcast25031.class,
            Podcast25032.class, Podcast25033.class};

    private static final NavigationHelper helper = new NavigationHelper();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // findParent takes the first name here whose class loads and is not HomeActivity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail screen, so Up starts the parent with FLAG_ACTIVITY_CLEAR_TOP and
        // then finishes, instead of only finishing.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
}
