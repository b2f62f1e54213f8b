/*
 * Shows a tab strip over a pager of ticket pages for the user stored in the local database. If
 * UserME.create returns null, the inflated layout is returned with no adapter or tabs set up.
 * Otherwise CustomPagerAdapter builds one TicketViewing per page, and setTabs gives each tab a
 * custom TextView title from the ticket_types array and recolours titles as selection changes.
 */
package tz.co.ewallet.hedhi.chatting;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class TicketPager extends Fragment {
    ViewPager pager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pager, container, false);
        UserME gynaecologist = UserME.create(DB.getInstance(v.getContext()));
        if(gynaecologist == null)
            return v;
        pager = v.findViewById(R.id.pager);
        pager.setAdapter(new CustomPagerAdapter(getChildFragmentManager(), gynaecologist._id));
        TabLayout tabLayout = v.findViewById(R.id.tabs);
        // setTabs must run after setupWithViewPager, because the tabs are created from the
        // adapter's pages.
        tabLayout.setupWithViewPager(pager); setTabs(tabLayout);
        return v;
    }
    private void setTabs(TabLayout tabLayout) {
        String[] tabTitles = getResources().getStringArray(R.array.ticket_types);
        int tabsCount = tabLayout.getTabCount();
        for (int i = 0; i < tabsCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab == null){
                continue;
            }
            TextView view = (TextView) getLayoutInflater().inflate(R.layout.tab_title, tabLayout, false);
            // The ticket_types array needs at least as many entries as there are tabs,
            // PAGES_COUNT, which is two.
            view.setText(tabTitles[i]);
            tab.setCustomView(view);
            // Only the first tab starts in the selected colour, matching the pager's initial page.
            setTabColor(tab, i == 0);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabColor(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabColor(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }
    private void setTabColor(TabLayout.Tab tab, boolean selected) {
        if(tab == null){
            return;
        }
        // Both values are colour resource ids, resolved to a colour value below.
        int selectedTabColor = selected ? R.color.colorPrimary : R.color.smallTitleColored;
        TextView tabView = (TextView) tab.getCustomView();
        if(tabView == null){
            return;
        }
        tabView.setTextColor(getResources().getColor(selectedTabColor));
    }

    private static class CustomPagerAdapter extends FragmentPagerAdapter {
        int gynaecologist;
        CustomPagerAdapter(FragmentManager manager, int gynaecologist) {
            super(manager);
            this.gynaecologist = gynaecologist;
        }

        @Override
        public Fragment getItem(int position) {
            TicketViewing ticketViewing = new TicketViewing();
            // Only the MY_PATIENT page, position 0, gets the user's id; every other page gets 0,
            // so its adapter queries tickets with assigned_to=0.
            int gynaecologistId = position == TicketViewing.MY_PATIENT ? gynaecologist : 0;
            ticketViewing.setGynaecologist(gynaecologistId);
            return ticketViewing;
        }

        @Override
        public int getCount() {
            return TicketViewing.PAGES_COUNT;
        }
    }
}
