package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private static Activity open(String screen) {
        return Harness.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "net.mivorio.dev459376.app636516." + screen));
    }

    /** A vertical drag, as the view receives it (Robolectric's WebView doesn't pass touches on). */
    private static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 5; i++)
            view.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / 5, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void webViewScrollsItsPageUnderTheToolbar() throws Exception {
        Activity website = open("Website395559");
        View toolbar = website.findViewById(R.id.toolbar);
        View bar = (View) toolbar.getParent();
        assertEquals(0, bar.getTop());
        // Robolectric's WebView keeps no size of its own; give it the frame a device's takes, under
        // the toolbar.
        View web = website.findViewById(R.id.webView1);
        Field bottom = View.class.getDeclaredField("mBottom");
        bottom.setAccessible(true);
        bottom.setInt(web, ((View) bar.getParent()).getHeight());
        drag(web, 400, 250);
        Harness.idle();
        assertTrue("the toolbar moved up by the drag: " + bar.getTop(), bar.getTop() < 0);
        drag(web, 250, 600);
        Harness.idle();
        assertEquals(0, bar.getTop());
    }

    @Test
    public void scrimCoversTheInset() {
        Activity website = open("Website395559");
        View root = ((ViewGroup) website.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());
        Harness.idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int inset = bitmap.getPixel(10, 10);
        int toolbar = bitmap.getPixel(10, 40);
        assertTrue(Color.blue(inset) < Color.blue(toolbar) && Color.green(inset) < Color.green(toolbar));
    }

    @Test
    public void marqueeTitleKeepsScrollingWhenTheWindowLosesFocus() throws Exception {
        FeedServer.start();
        TextView title = (TextView) Podcast25030Test.openList().findViewById(R.id.track_title);
        title.setText("A title far too long to fit on one line of the screen, so that it scrolls along");
        Harness.idle();
        title.onWindowFocusChanged(true);
        title.onWindowFocusChanged(false);
        Field marquee = TextView.class.getDeclaredField("mMarquee");
        marquee.setAccessible(true);
        Object running = marquee.get(title);
        Method isRunning = running.getClass().getDeclaredMethod("isRunning");
        isRunning.setAccessible(true);
        assertTrue((Boolean) isRunning.invoke(running));
    }

    @Test
    public void playerButtonsAreTintedByTheirState() throws Exception {
        FeedServer.start();
        ImageView play = (ImageView) Podcast25030Test.openList().findViewById(R.id.play);
        play.setPressed(true);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(play.getContext(), R.color.accent),
                PorterDuff.Mode.SRC_IN), play.getColorFilter());
        play.setPressed(false);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
    }

    @Test
    public void dividersStandBetweenTheRows() throws Exception {
        FeedServer.start();
        RecyclerView recycler = (RecyclerView) Podcast25030Test.openList().findViewById(R.id.recycler);
        Bitmap bitmap = Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888);
        recycler.draw(new Canvas(bitmap));
        for (int i = 1; i <= 2; i++) {
            int top = recycler.getChildAt(i).getTop();
            assertTrue("divider above row " + i, bitmap.getPixel(recycler.getWidth() / 2, top - 1)
                    != bitmap.getPixel(recycler.getWidth() / 2, top - 6));
        }
    }
}
