package net.welvilin.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import net.welvilin.vpn.R;
import net.welvilin.vpn.ui.login.Login;
import net.welvilin.vpn.ui.signup.SignUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, with the stand-ins of stubs/ running. It opens
 * the launcher activity from the manifest, then each activity the app starts in turn, prints what
 * each screen shows and saves a PNG of it under target/screens. With -Dstart.signup=user:password:email
 * or -Dstart.login=user:password it types them into SignUp (opened from Login's menu) or Login and
 * presses the button, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer();
        api.start();
        VpnServer vpn = new VpnServer(); // on the node addresses of nodes.json, so Connect reaches a node
        vpn.start(VpnServer.NODES);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = Host.open(launcher);
            for (int shown = 1; screen != null && shown <= 8; shown++) {
                Host.waitUntil(() -> false, 1500);
                System.out.print(Host.describe(screen));
                File png = new File(System.getProperty("start.screens", "target/screens"),
                        shown + "-" + screen.getClass().getSimpleName() + ".png");
                Host.savePng(screen, png);
                System.out.println("  [png] " + png);
                act(screen);
                screen = Host.next(20000);
            }
        } finally {
            vpn.stop();
            api.stop();
        }
    }

    private static void act(Activity screen) {
        String signup = System.getProperty("start.signup", "");
        String login = System.getProperty("start.login", "");
        if (screen instanceof Login && !signup.isEmpty()) {
            shadowOf(screen).clickMenuItem(R.id.menu_signup);
        } else if (screen instanceof SignUp && !signup.isEmpty()) {
            String[] values = signup.split(":", 3);
            type(screen, R.id.username, values[0]);
            type(screen, R.id.password, values[1]);
            type(screen, R.id.email, values[2]);
            screen.findViewById(R.id.signup).performClick();
        } else if (screen instanceof Login && !login.isEmpty()) {
            String[] values = login.split(":", 2);
            type(screen, R.id.username, values[0]);
            type(screen, R.id.password, values[1]);
            screen.findViewById(R.id.login).performClick();
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
