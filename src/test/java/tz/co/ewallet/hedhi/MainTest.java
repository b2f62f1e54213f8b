/*
 * Checks Main's four tabs, back navigation and options menu with a signed-in user. The first test
 * walks back from the history tab one page at a time until back on Home finishes the activity. The
 * second follows each menu item to the activity or dialog it starts, and switches the language to
 * Swahili and back by rebuilding Main from the restart intent it fires.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {
    @Test
    public void tabsTitlesBackAndMenu() {
        signIn("Asha", "asha@example.com");
        Main main = Robolectric.setupActivity(Main.class);
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {"Home", "Chat", "Forum", "History"};
        int[] icons = {R.drawable.ic_tab_home, R.drawable.ic_tab_chat, R.drawable.ic_tab_forum, R.drawable.ic_tab_history};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            assertEquals(titles[i], HomeFragmentTest.text(tab.getCustomView(), R.id.text));
            ImageView icon = tab.getCustomView().findViewById(R.id.icon);
            // Icons are compared by the resource id each drawable was created from, not by pixels.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        tabs.getTabAt(3).select();
        waitUntil(() -> true);
        assertEquals("History", main.getTitle().toString());
        assertEquals(3, main.pager.getCurrentItem());
        // Each back press from pages 3, 2 and 1 moves one page left and keeps Main open; only back
        // on page 0 finishes it.
        for (int page = 2; page >= 0; page--) {
            main.onBackPressed();
            assertEquals(page, main.pager.getCurrentItem());
            assertFalse(main.isFinishing());
        }
        assertEquals("Home", main.getTitle().toString());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensSettingsSharesAndSwitchesLanguage() {
        signIn("Asha", "asha@example.com");
        Main main = Robolectric.setupActivity(Main.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=tz.ltd.ewallet.hedhi"));

        shadowOf(main).clickMenuItem(R.id.language);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.english));
        dialog.findViewById(R.id.swahili).performClick();
        waitUntil(() -> true);
        assertFalse(dialog.isShowing());
        // Picking Swahili changes the application's resource locale, after which Main starts
        // itself again and finishes.
        assertEquals("sw", app.getResources().getConfiguration().locale.getLanguage());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The restart intent is run as a new Main so the test can see the Swahili tab titles that
        // the changed locale yields.
        Main swahili = Robolectric.buildActivity(Main.class, restart).setup().get();
        TabLayout tabs = swahili.findViewById(R.id.main_tabs);
        String[] titles = {"Nyumbani", "Mazungumzo", "Jukwaa", "Historia"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], HomeFragmentTest.text(tabs.getTabAt(i).getCustomView(), R.id.text));
        shadowOf(swahili).clickMenuItem(R.id.language);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.english).performClick();
        // Switching back to English goes the same way and is checked on the first tab only.
        Main english = Robolectric.buildActivity(Main.class, shadowOf(swahili).getNextStartedActivity()).setup().get();
        tabs = english.findViewById(R.id.main_tabs);
        assertEquals("Home", HomeFragmentTest.text(tabs.getTabAt(0).getCustomView(), R.id.text));
    }
}
