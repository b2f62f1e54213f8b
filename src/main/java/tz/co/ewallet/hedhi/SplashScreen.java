/*
 * Shows the app version on a splash screen with no title bar. After SPLASH_TIME_OUT milliseconds
 * it opens LoginActivity and finishes, so pressing back does not return here.
 */
package tz.co.ewallet.hedhi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import tz.co.ewallet.hedhi.login.LoginActivity;

public class SplashScreen extends AppCompatActivity {
  public static int SPLASH_TIME_OUT = 3000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This has to come before setContentView, because window features cannot be requested once the
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_splash_screen);
    try {
      String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      TextView versionText = findViewById(R.id.versionText);
      versionText.setText("Version " + versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup is only logged, and the splash still moves on to login.
      Log.e("VERSION_NAME_ERROR:", "Error when trying to display version name:", e);
    }

    new Handler().postDelayed(() -> {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }, SPLASH_TIME_OUT);
  }
}
