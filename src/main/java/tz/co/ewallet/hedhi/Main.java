/*
 * Main screen: a four-page ViewPager holding home, chat, forum and history fragments, linked to a
 * TabLayout. Each tab gets a custom icon-and-text view from the home_menus arrays. Selecting a tab
 * sets the activity title from the same titles array. Stopping the activity returns the pager to
 * the home page. Back moves one page lower until home, where it falls through to the normal back
 * behaviour.
 */
package tz.co.ewallet.hedhi;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tz.co.ewallet.hedhi.chatting.ChatLogin;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.forum.ForumPagerFragment;

public class Main extends Hedhi {
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.a_toolbar);
        setSupportActionBar(toolbar);
        pager = findViewById(R.id.main_pager);
        // The adapter must be set before setupWithViewPager so that one tab is made per page;
        // setTabs then decorates those tabs.
        pager.setAdapter(new CustomPagerAdapter(this));

        TabLayout tabs = findViewById(R.id.main_tabs);
        tabs.setupWithViewPager(pager);
        setTabs(tabs);

    }

    @Override
    protected void onStop() {
        super.onStop();
        pager.setCurrentItem(KONST.HOME_PAGE);
    }

    private void setTabs(final TabLayout tabs) {
        Resources resources = getResources();

        // Both arrays are indexed by tab position and need at least as many entries as there are
        // tabs; a missing icon id becomes 0.
        final String[] titles = resources.getStringArray(R.array.home_menus);
        TypedArray icons = resources.obtainTypedArray(R.array.home_menus_icons);

        for (int i = 0, count = tabs.getTabCount(); i < count; i++) {
            View root = getLayoutInflater().inflate(R.layout.icon_with_text, tabs, false);
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab == null) {
                continue;
            }
            TextView title = root.findViewById(R.id.text);
            title.setText(titles[i]);

            ImageView icon = root.findViewById(R.id.icon);
            icon.setImageResource(icons.getResourceId(i, 0));

            tab.setCustomView(root);
        }
        // Released after the loop; the TypedArray must not be read after this call.
        icons.recycle();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTitle(titles[tab.getPosition()]);
                setTabColor(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabColor(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setTabColor(TabLayout.Tab tab, boolean selected) {
    }

    @Override
    public void onBackPressed() {
        int currentItem = pager.getCurrentItem();
        // From page n, back shows page n - 1, so the user steps back toward home one page at a
        // time.
        if (currentItem == KONST.HOME_PAGE) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(currentItem - 1);
        }
    }

    private static class CustomPagerAdapter extends FragmentPagerAdapter {
        Main main;
        String[] titles;

        CustomPagerAdapter(Main main) {
            super(main.getSupportFragmentManager());
            // The title is set once when the adapter is built; later changes come from tab
            // selection.
            main.setTitle(R.string.title_hedhi);
            this.main = main;
            titles = main.getResources().getStringArray(R.array.home_menus);
        }

        /**
         * Positions are matched against KONST constants plus a literal 3, and must agree with
         * getCount's four pages; any other position yields null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case KONST.HOME_PAGE:
                    return new HomeFragment();
                case KONST.CHAT_PAGE:
                    return new ChatLogin();
                case KONST.FORUM_PAGE:
                    return new ForumPagerFragment();
                case 3:
                    return new HistoryFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
