/*
 * Shows the forum as swipeable pages under a tab strip, with one page per entry of the forum_types
 * string array. Page i holds the PostList for forum id i + 1. Tabs use custom text views whose
 * colour follows selection: colorPrimary when selected and smallTitleColored otherwise.
 */
package tz.co.ewallet.hedhi.forum;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tz.co.ewallet.hedhi.R;

public
class ForumPagerFragment extends Fragment {
    ViewPager pager;

    @Override
    @Nullable
    public
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.forum_fragment, container, false);
        String[] forumTitle = fragmentView.getResources().getStringArray(R.array.forum_types);
        pager=fragmentView.findViewById(R.id.forum_pager);
        // The child fragment manager keeps the page fragments nested inside this fragment's
        // lifecycle.
        PagerAdapter adapter = new CustomPagerAdapter(getChildFragmentManager(),forumTitle);
        pager.setAdapter(adapter);
        TabLayout tabLayout = fragmentView.findViewById(R.id.forum_tabs);
        // setupWithViewPager creates one tab per adapter page. setTabs must run after it because
        // it relies on getTabCount.
        tabLayout.setupWithViewPager(pager);
        setTabs(tabLayout, forumTitle);
        return fragmentView;
    }

    private
    void setTabs(TabLayout layout, String[] forumTitle) {
        int count = layout.getTabCount();
        for (int i = 0; i < count; i++) {

            // The tab_title layout's root must be a TextView, both for the cast below and for
            // setTabColor.
            View v = getLayoutInflater().inflate(R.layout.tab_title, layout, false);
            final TabLayout.Tab tab = layout.getTabAt(i);
            if (tab != null) {
                ((TextView) v).setText(forumTitle[i]);
                tab.setCustomView(v);
                // Only the first tab starts highlighted, since the pager opens on page 0.
                setTabColor(tab, i == 0);
            }
        }
        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public
            void onTabSelected(TabLayout.Tab tab) {
                setTabColor(tab, true);
            }

            @Override
            public
            void onTabUnselected(TabLayout.Tab tab) {
                setTabColor(tab, false);
            }

            @Override
            public
            void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private
    void setTabColor(TabLayout.Tab tab, boolean isOn) {
        if (tab == null) return;
        // These are colour resource ids, which are resolved to actual colours below.
        int color = isOn ? R.color.colorPrimary : R.color.smallTitleColored;

        TextView tv = (TextView)tab.getCustomView();

        // A tab without a custom view is left uncoloured.
        if (tv ==null)return;

        tv.setTextColor(getResources().getColor(color));
    }

    private static
    class CustomPagerAdapter extends FragmentPagerAdapter {
        String[] forumTitles;

        CustomPagerAdapter(FragmentManager fm,
                                  @NonNull String[] forumTitles) {
            super(fm);
            this.forumTitles = forumTitles;
        }

        @Override
        public
        Fragment getItem(int position) {
            // Positions start at 0 while forum ids start at 1 (Post.create rejects forumId < 1).
            // So page 0 loads forum 1, and page 2 loads forum 3.
            return PostList.getInstance(++position);
        }

        @Override
        public
        int getCount() {
            // The page count equals the number of titles, which keeps forumTitle[i] in setTabs
            // within bounds.
            return forumTitles.length;
        }
    }
}
