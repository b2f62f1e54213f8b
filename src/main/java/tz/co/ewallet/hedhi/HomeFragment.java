/*
 * Builds the home tab in one of two layouts. With no saved period data, a first-launch layout
 * offers settings, chat and a breast self-test. Otherwise a data layout shows period length, cycle
 * length, today's cycle day and a state message coloured for today. Chat opens by moving the
 * activity's main_pager to the chat page. The self-test is added as a back-stack fragment in
 * full_page_fragment. On a period's first day the data layout shows only a feedback panel; on
 * other days a PeriodStateView is built over the root view, and built again in onResume from
 * freshly loaded state.
 */
package tz.co.ewallet.hedhi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tz.co.ewallet.hedhi.breast_test.BreastTestPager;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.period_status.PeriodStates;
import tz.co.ewallet.hedhi.period_status.views.PeriodStateView;
import tz.co.ewallet.hedhi.period_status.views.PeriodTheme;

public class HomeFragment extends Fragment {

    TextView chatText; // to hold the text for chatting customer with healthcarer or healthcarer with customer
    // periodTheme will hold the color values to be used in the view depending on the state of the periodStates.
    PeriodTheme periodTheme;
    PeriodStateView periodStateView;

    /**
     * Loaded in onCreateView and read again in onResume, which needs it to pick the same screen.
     */
    PeriodStates periodStates;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;

        periodStates = new PeriodStates(getContext());
        // Captured once as strings for the labels of the data layout.
        String periodDays = String.valueOf(periodStates.getPeriodDays());
        String cycleDays = String.valueOf(periodStates.getCycleDays());
        String cycleDay = String.valueOf(periodStates.getCycleDayNumber());

        /*if the app is first launched*/
        if (periodStates.isNotSet()) {
            rootView = inflater.inflate(R.layout.home_fragment, container, false);
            rootView.findViewById(R.id.breast_test).setOnClickListener(v -> openSelfBreastTest());


            UserME user = UserME.create(DB.getInstance(rootView.getContext()));
            // Without a user, only the breast-test action works on this layout; the start and chat
            // buttons stay unwired.
            if (user == null) {
                return rootView;
            }

            chatText = rootView.findViewById(R.id.chat_text);

            boolean isHealthCareWorker = user.isGynaecologist();
            chatText.setText(isHealthCareWorker ? R.string.chat_with_customer : R.string.chat_with_gynaecologist);
            LinearLayout startButton = rootView.findViewById(R.id.start_button);
            startButton.setOnClickListener(v -> goToSettings(rootView.getContext()));
            LinearLayout startChatButton = rootView.findViewById(R.id.startChatButton);
            startChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChat();
                }
            });
        }
        /*if the app is not first launched*/
        else {
            rootView = inflater.inflate(R.layout.home_with_data, container, false);
            rootView.findViewById(R.id.breast_test).setOnClickListener(v -> openSelfBreastTest());

            LinearLayout startChatButton = rootView.findViewById(R.id.startChatButton);
            startChatButton.setOnClickListener(v -> openChat());

            UserME user = UserME.create(DB.getInstance(rootView.getContext()));
            // Here breast test and chat are wired before the user check; without a user, the
            // calendar, labels and state view are skipped.
            if (user == null) {
                return rootView;
            }
            chatText = rootView.findViewById(R.id.chat_text);


            boolean isHealthCareWorker = user.isGynaecologist();
            chatText.setText(isHealthCareWorker ? R.string.chat_with_customer : R.string.chat_with_gynaecologist);
            //when the calendar button is clicked
            LinearLayout viewCalendar = rootView.findViewById(R.id.view_calendar);
            viewCalendar.setOnClickListener(view -> {
                periodStateView = new PeriodStateView(rootView, periodStates);
                periodStateView.openCalendar(rootView);
            });


            // A separate instance is re-based at the current time to pick today's theme, leaving
            // periodStates untouched for the calendar and state view.
            PeriodStates helper = new PeriodStates(rootView.getContext());
            helper.resetBaseDate(System.currentTimeMillis());

            periodTheme = new PeriodTheme(helper.getState(), rootView.getContext());

            TextView periodDayLabel = rootView.findViewById(R.id.period_length);
            TextView cycleLabel = rootView.findViewById(R.id.cycle_length2);
            TextView stateRemark = rootView.findViewById(R.id.status_message);
            TextView todayDay = rootView.findViewById(R.id.status_message_today);
            periodDayLabel.setText(periodDays);
            cycleLabel.setText(cycleDays);
            stateRemark.setText(periodTheme.getMessage());
            todayDay.setText(cycleDay);

            Log.e("geladte", "dw" + periodStates.getLateDays());
            if (periodStates.isNotSet()) {
                goToSettings(rootView.getContext());
                return rootView;
            }

            // The feedback panel replaces the usual state view for this day; onResume keeps to the
            // same rule.
            if (periodStates.isPeriodStartingToday()) {
                // ask for the feedback on period parent layout
                rootView.findViewById(R.id.feedback).setVisibility(View.VISIBLE);
                return rootView;
            } else {
                // Built only for what its constructor does with rootView; the instance itself is
                // not kept.
                new PeriodStateView(rootView, periodStates);
            }
        }


        return rootView;
    }

    /**
     * Wires the chat button and, when a user exists, picks its label by whether that user is a
     * gynaecologist.
     */
    private void setChattingLabel(View rootView) {
        final UserME user = UserME.create(DB.getInstance(rootView.getContext()));

        final LinearLayout startChating = rootView.findViewById(R.id.startChatButton);
        startChating.setOnClickListener(v -> openChat());
        TextView chatingLabel = startChating.findViewById(R.id.chat_text);

        Log.e("mtumaiaji", "mtumiaji wa hapani " + (user != null ? user.level : null));
        if (user == null) {
            return;
        }
        chatingLabel.setText(user.isGynaecologist() ? R.string.chat_with_customer : R.string.chat_with_gynaecologist);
        PeriodStates ps = new PeriodStates(rootView.getContext());
        Log.e("geladte", "dw" + ps.getLateDays());
    }

    /**
     * The context must be the hosting Activity; it is cast and finished so that back from Settings
     * does not return here. The "new" extra is passed to Settings.
     */
    private void goToSettings(Context context) {
        Intent settingsIntent = new Intent(context, Settings.class);
        settingsIntent.putExtra("new", "new");
        startActivity(settingsIntent);
        ((Activity) context).finish();
    }

    /**
     * Writes the given state through the shared DB instance.
     */
    private void savePeriodState(View rootView, PeriodStates periodStates, boolean animate) {
        Log.e("hapa imeingia", "kwa hapa imeingia");
        periodStates.save(DB.getInstance(rootView.getContext()));
    }

    /**
     * Does nothing when the fragment is detached or the host has no main_pager.
     */
    private void openChat() {
        if (this.getActivity() == null) {
            return;
        }
        ViewPager chatPager = this.getActivity().findViewById(R.id.main_pager);
        if (chatPager == null) {
            return;
        }
        chatPager.setCurrentItem(KONST.CHAT_PAGE);
    }

    /**
     * The back-stack entry lets back remove the self-test and show home again.
     */
    private void openSelfBreastTest() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        BreastTestPager breastTest = new BreastTestPager();
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.full_page_fragment, breastTest, "message-viewing")
                .addToBackStack("message-viewing")
                .commit();
    }

    /**
     * Shows a short toast saying the feature is not yet available.
     */
    private void showFeatureNotAvailable() {
        Toast.makeText(getContext(), R.string.feature_not_yet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = this.getView();
        if (view == null) {
            return;
        }
        // Reloads state so a resumed view reflects changes saved while it was paused; getView is
        // null before the view exists.
        // On the first day of a period the feedback-only screen stays, as in onCreateView.
        if (!periodStates.isNotSet() && !periodStates.isPeriodStartingToday()) {
            // The stored periodStates decides the screen, while a newly loaded instance supplies
            // the data shown.
            new PeriodStateView(view, new PeriodStates(view.getContext()));
        }
    }
}
