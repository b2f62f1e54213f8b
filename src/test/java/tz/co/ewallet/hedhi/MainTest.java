package tz.co.ewallet.hedhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {
    private Main main;

    @Before
    public void openMain() {
        signIn("Amina", "amina@example.com");
        main = Robolectric.setupActivity(Main.class);
    }

    private void menu(int item) {
        ((Toolbar) main.findViewById(R.id.a_toolbar)).getMenu().performIdentifierAction(item, 0);
        waitUntil(() -> true);
    }

    @Test
    public void tabsSetTitleAndBackStepsLeft() {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {"Home", "Chat", "Forum", "History"};
        int[] icons = {R.drawable.ic_tab_home, R.drawable.ic_tab_chat, R.drawable.ic_tab_forum, R.drawable.ic_tab_history};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text)).getText().toString());
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        tabs.getTabAt(3).select();
        waitUntil(() -> true);
        assertEquals("History", main.getTitle().toString());
        for (int page = 2; page >= 0; page--) {
            main.onBackPressed();
            waitUntil(() -> true);
            assertEquals(page, main.pager.getCurrentItem());
            assertEquals(titles[page], main.getTitle().toString());
            assertFalse(main.isFinishing());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensSettingsSharesLinkAndSwitchesLanguage() {
        menu(R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id="));
        menu(R.id.language);
        ShadowDialog.getLatestDialog().findViewById(R.id.swahili).performClick();
        waitUntil(() -> true);
        assertEquals("sw", main.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
