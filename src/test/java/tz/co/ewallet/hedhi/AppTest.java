package tz.co.ewallet.hedhi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;
import tz.co.ewallet.hedhi.chatting.ActivityChatting;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.Tuma;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.services.MyFirebaseMessage;

/**
 * Base of the app's tests: a fresh server stand-in on the port of KONST.BASE_URL with one
 * gynaecologist, and a fresh database and static state for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTest {
    protected static final String GYNAECOLOGIST = "doctor@example.com";
    protected StubServer server;
    protected Application app;

    private final java.util.Set<Thread> threadsBefore = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(URI.create(KONST.BASE_URL).getPort(), GYNAECOLOGIST).start();
        resetStatics();
    }

    @After
    public void stopServer() throws Exception {
        // The app's request threads and busy runners of this test finish here, so none opens the
        // database again between two tests or writes into the next test's one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            long end = System.currentTimeMillis() + 5000;
            while (!threadsBefore.contains(thread) && thread.isAlive() && System.currentTimeMillis() < end
                    && (thread.getName().startsWith("Thread-")
                    || thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE))
                Thread.sleep(10);
        }
        server.stop();
        DB db = DB.getInstance(app);
        db.sqlDB.close();
        db.sqlDB = null;
        resetStatics();
    }

    private void resetStatics() throws Exception {
        MyFirebaseMessage.token = null;
        java.lang.reflect.Field chat = UserME.class.getDeclaredField("chatExprirationDate");
        chat.setAccessible(true);
        chat.setLong(null, 0);
        java.lang.reflect.Field active = ActivityChatting.class.getDeclaredField("active");
        active.setAccessible(true);
        active.setBoolean(null, false);
    }

    /** Stores a signed-in user with a push token, registered on the server like the app does. */
    protected UserME signIn(String name, String email) {
        MyFirebaseMessage.token = "token-" + email;
        UserME user = UserME.create(email, name, Uri.EMPTY, app);
        UserME[] refreshed = new UserME[1];
        user.refreshData(app, u -> refreshed[0] = u);
        waitUntil(() -> refreshed[0] != null);
        return UserME.create(DB.getInstance(app));
    }

    /** Posts a request to the server stand-in the way the app does. */
    protected static String ask(String file, String json) {
        return new Tuma(RuntimeEnvironment.getApplication()).tuma("/" + file, "data=" + json);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
