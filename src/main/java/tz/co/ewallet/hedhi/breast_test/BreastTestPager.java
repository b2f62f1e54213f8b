/*
 * Presents the breast self-test instructions as swipeable pages with numbered tabs. onCreateView
 * gives the ViewPager a CustomPagerAdapter, which supplies one Instruction fragment per page,
 * links the TabLayout to the pager and then replaces each tab with a numbered TextView. A listener
 * recolours the tab labels whenever the selection changes, so the selected label stays in the
 * primary colour and the others use the secondary title colour.
 */
package tz.co.ewallet.hedhi.breast_test;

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

public class BreastTestPager extends Fragment {
  ViewPager pager;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.breast_test_pager, container, false);
    pager = view.findViewById(R.id.forum_pager);
    // The child fragment manager is used because the pages are fragments nested inside this
    // fragment.
    pager.setAdapter(new CustomPagerAdapter(getChildFragmentManager()));
    TabLayout tabs = view.findViewById(R.id.forum_tabs);
    tabs.setupWithViewPager(pager);
    // This must follow setupWithViewPager, which creates the tabs from the adapter's count.
    setTabs(tabs);
    return view;
  }

  private void setTabs(TabLayout tabs) {
    int tabCount = tabs.getTabCount();

    for (int i = 0; i < tabCount; i++) {
      TextView textView =(TextView) getLayoutInflater().inflate(R.layout.tab_title, tabs, false);
      TabLayout.Tab tab = tabs.getTabAt(i);

      if (tab == null) continue ;
      textView.setText(String.valueOf(i+1));
      tab.setCustomView(textView);
      // Tab 0 is coloured as selected at the start, because no listener event fires for the
      // initial tab.
      setTabColor(tab,i == 0);
    }

    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        setTabColor(tab,true);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        setTabColor(tab,false);
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
  }

  private void setTabColor(TabLayout.Tab tab, boolean isSelected) {
    if (tab == null) return;
    final int color;
    if (isSelected) color = R.color.colorPrimary;
    else color = R.color.smallTitleColored;

    TextView customView = (TextView) tab.getCustomView();
    // A tab without the custom label is left as it is.
    if (customView == null) return;
    customView.setTextColor(getResources().getColor(color));
  }

  private static class CustomPagerAdapter extends FragmentPagerAdapter {
    CustomPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return Instruction.getInstance(position);

    }

    @Override
    public int getCount() {
      return Instruction.PAGES;
    }
  }
}
