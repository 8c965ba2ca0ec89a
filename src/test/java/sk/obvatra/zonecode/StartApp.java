package sk.obvatra.zonecode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner, not a test: does the host's part of starting the app. It launches
 * SplashScreenActivity, then each screen that the last one asked for, and saves a PNG of each under
 * target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        for (int step = 1; intent != null && step <= 3; step++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            final Activity shown = activity;
            TestSupport.waitFor(new TestSupport.Condition() {
                public boolean holds() { return shown.isFinishing() || shadowOf(shown).peekNextStartedActivity() != null; }
            }, 3000);
            TestSupport.screenshot(activity, step + "-" + screen.getSimpleName());
            System.out.println("Shown: " + screen.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
