/*
 * Handles the options menu shared by the activities. Settings opens the Settings activity. Share
 * sends a plain-text store link through a chooser. Language shows a two-button dialog that
 * switches the app locale to English or Swahili, then restarts the current activity so its
 * resources reload. handle reports every item as consumed, including ids it does not match.
 */
package tz.co.ewallet.hedhi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class MenuHandler {
    private AppCompatActivity activity;
    public MenuHandler(AppCompatActivity activity){
        this.activity = activity;
    }
    public boolean handle(MenuItem item){
        switch (item.getItemId()){
            case R.id.menu_settings:
                goToSettings();
                break;
            case R.id.share: shareTextUrl();
                break;
            // The last case needs no break; items with unmatched ids fall through to the same true
            // result.
            case R.id.language: showLanguageDialog();
        }
        return  true;
    }


    private void goToSettings(){
        Intent settingsIntent = new Intent(activity, Settings.class);
        activity.startActivity(settingsIntent);
    }

    private void showLanguageDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        View linearlayout = activity.getLayoutInflater().inflate(R.layout.language_dialog, null);
        TextView enButton = linearlayout.findViewById(R.id.english);
        TextView swahButton = linearlayout.findViewById(R.id.swahili);

        dialogBuilder.setView(linearlayout);
        final Dialog dialog = dialogBuilder.create();

        // Each button applies its locale and then closes the dialog.
        enButton.setOnClickListener(view -> {setLanguage("en");dialog.dismiss();});
        swahButton.setOnClickListener(view -> {setLanguage("sw");dialog.dismiss();});

        dialog.show();
    }


    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The chosen share target is cleared from this task when the task is reset from the
        // launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Hedhi App");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=tz.ltd.ewallet.hedhi");

        activity.startActivity(Intent.createChooser(share, "Share Installation Link"));
    }

    private void setLanguage(String language){
        Resources resources = this.activity.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // The locale is set on the application resources; views already built keep their old text,
        // which is why the activity is restarted below.
        conf.locale = new Locale(language);
        resources.updateConfiguration(conf, dm);

        Intent refresh = new Intent(this.activity, this.activity.getClass());
        // Starts a new instance of the same activity with clear flags and finishes the current
        // one, so the old-language screen is not left behind.
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.activity.startActivity(refresh);
        this.activity.finish();
    }
}
