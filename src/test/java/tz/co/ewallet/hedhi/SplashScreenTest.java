/*
 * Checks that the splash screen shows the version text and then, on main-looper time alone, opens
 * the sign-in activity and finishes itself.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.login.LoginActivity;

public class SplashScreenTest extends AppTest {
    @Test
    public void showsVersionThenOpensSignIn() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());
        // At 2900 ms nothing has started yet; another 100 ms reaches 3000 ms, which starts
        // LoginActivity and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }
}
