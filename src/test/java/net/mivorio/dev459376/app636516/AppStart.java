package net.mivorio.dev459376.app636516;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches the app through its launcher intent, prints the text on
 * the screen and writes target/screen.png. Set -Dscreen=CLASS to open one screen of the app
 * directly instead, with -Dextra.NAME=VALUE string extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            Harness.start();
        } else {
            android.content.Intent intent = new android.content.Intent().setClassName(
                    "net.mivorio.dev459376.app636516", screen.contains(".") ? screen
                            : "net.mivorio.dev459376.app636516." + screen);
            for (String key : System.getProperties().stringPropertyNames())
                if (key.startsWith("extra."))
                    intent.putExtra(key.substring(6), System.getProperty(key));
            Harness.launch(intent);
        }
        Harness.advance(1000);
        System.out.println("---- screen: " + Harness.top().getClass().getSimpleName());
        System.out.print(Harness.screenText());
        File png = new File("target/screen.png");
        Harness.screenshot(png);
        System.out.println("---- picture: " + png.getAbsolutePath());
    }
}
