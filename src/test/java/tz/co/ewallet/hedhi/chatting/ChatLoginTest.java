/*
 * Tests the password gate in front of the chat: choosing a password twice on first use, refusing a
 * wrong one, and a five-hour session after a correct entry. The helpers reach the ChatLogin form
 * either in Main's second tab or as ActivityChatting's current fragment. They fill its two fields,
 * submit by click or Enter, and read its message text. Entry is checked through the activity
 * Robolectric records as started. sessionEnd reaches the static expiry field by reflection, so a
 * test can read it and push it into the past.
 */
package tz.co.ewallet.hedhi.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class ChatLoginTest extends AppTest {
    /**
     * The ChatLogin view under test. openChatTab sets it, or a test sets it from ActivityChatting,
     * so the other helpers must run after one of these.
     */
    private View form;

    private Main openChatTab() {
        Main main = Robolectric.setupActivity(Main.class);
        selectTab(main, 1);
        // Only a ChatLogin fragment supplies the form. If none is found, form keeps its previous
        // value.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChatLogin)
                form = f.getView();
        return main;
    }

    private void selectTab(Main main, int tab) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(tab).select();
        waitUntil(() -> true);
    }

    private void type(String password, String password2) {
        ((TextView) form.findViewById(R.id.password)).setText(password);
        ((TextView) form.findViewById(R.id.password2)).setText(password2);
    }

    private void submit() {
        form.findViewById(R.id.login).performClick();
        waitUntil(() -> true);
    }

    private void pressEnter(int field) {
        View view = form.findViewById(field);
        // Both the down and the up event are sent, so a key listener that acts on either action
        // sees the Enter key.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> true);
    }

    private String message() {
        return ((TextView) form.findViewById(R.id.message)).getText().toString();
    }

    private UserME stored() {
        return UserME.create(DB.getInstance(app));
    }

    private void assertEnteredMessages(Main main) {
        // getNextStartedActivity hands out started intents one at a time. The assertNull that
        // follows proves exactly one chat screen was started, and that it was opened on
        // message-viewing.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatting.class.getName(), chat.getComponent().getClassName());
        assertEquals("message-viewing", chat.getStringExtra("open"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Field sessionEnd() throws Exception {
        // The name must match the declared field exactly. The tests call getLong(null) and
        // setLong(null, ...), which only works on a static field.
        Field end = UserME.class.getDeclaredField("chatExprirationDate");
        end.setAccessible(true);
        return end;
    }

    @Test
    public void customerChoosesPasswordTwiceAndEntersMessages() {
        signIn("Amina", "amina@example.com");
        Main main = openChatTab();
        assertEquals(main.getString(R.string.please_choose_password), message());
        assertEquals(View.VISIBLE, form.findViewById(R.id.password2).getVisibility());
        // The two entries differ only in letter case. They are refused as a mismatch, so no
        // password is stored and nothing is started.
        type("secret", "secreT");
        submit();
        assertEquals(main.getString(R.string.passwords_dont_match), message());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(stored().password);
        type("secret", "secret");
        // Enter on the confirm field submits like the login button. Afterwards the password is
        // stored and the confirm field is hidden.
        pressEnter(R.id.password2);
        assertEnteredMessages(main);
        assertEquals("secret", stored().password);
        assertEquals(View.GONE, form.findViewById(R.id.password2).getVisibility());
    }

    @Test
    public void gynaecologistWithPasswordIsRefusedWrongOneAndEntersTicketsByEnter() {
        // With a password already saved, the form shows only the single password field.
        signIn("Dr Juma", GYNAECOLOGIST).savePassword("secret", DB.getInstance(app));
        ActivityChatting chat = Robolectric.setupActivity(ActivityChatting.class);
        form = chat.currentFragment.getView();
        assertEquals(View.GONE, form.findViewById(R.id.password2).getVisibility());
        type("secre", "");
        submit();
        assertEquals(chat.getString(R.string.wrong_password), message());
        assertTrue(chat.currentFragment instanceof ChatLogin);
        type("secret", "");
        // Enter on the single field submits. The activity then swaps its current fragment for a
        // TicketPager registered under the tag ticket-viewing.
        pressEnter(R.id.password);
        assertTrue(chat.currentFragment instanceof TicketPager);
        assertEquals(chat.currentFragment, chat.getSupportFragmentManager().findFragmentByTag("ticket-viewing"));
    }

    @Test
    public void chatSessionLetsUserBackInWithoutPasswordForFiveHours() throws Exception {
        signIn("Amina", "amina@example.com").savePassword("secret", DB.getInstance(app));
        Main main = openChatTab();
        type("secret", "");
        submit();
        assertEnteredMessages(main);
        // Inside the session a wrong password still enters, because entry no longer checks the
        // password.
        type("wrong", "");
        submit();
        assertEnteredMessages(main);
        // The expiry must lie more than 299 minutes and at most 5 hours ahead. For example, a
        // session started at 10:00 ends no later than 15:00; the one minute of slack covers time
        // spent by the test.
        long left = sessionEnd().getLong(null) - System.currentTimeMillis();
        assertTrue(left > Duration.ofMinutes(299).toMillis() && left <= Duration.ofHours(5).toMillis());
        selectTab(main, 0);
        selectTab(main, 1);
        assertEnteredMessages(main);
        // Coming back to the tab inside the session starts the chat again without any input, and
        // the password field stays empty.
        assertEquals("", ((TextView) form.findViewById(R.id.password)).getText().toString());
        // An expiry one millisecond in the past ends the session. Switching tabs then starts
        // nothing, and a wrong password is refused again.
        sessionEnd().setLong(null, System.currentTimeMillis() - 1);
        selectTab(main, 0);
        selectTab(main, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        type("wrong", "");
        submit();
        assertEquals(main.getString(R.string.wrong_password), message());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
