/*
 * Decides at launch whether sign-in can be skipped, and otherwise lets the user sign in with
 * Google, Facebook or e-mail. onCreate shows the splash screen, then either refreshes the stored
 * user and moves on, or switches to the sign-in layout, where each of the three buttons first
 * requires the terms checkbox. The Google and Facebook flows start other activities, and their
 * results come back through onActivityResult. A successful account is turned into a UserME by
 * saveUserDataLocally and refreshed, then goToHome opens Main and finishes this activity. E-mail
 * sign-in is handed to the LoginEmail fragment.
 */
package tz.co.ewallet.hedhi.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult for Google sign-in and matched again in
     * onActivityResult.
     */
    private static final int GOOGLE = 1;
    private static final String TAG = "LoginActivity";
    /**
     * Created only when a Facebook sign-in starts and null before that, which onActivityResult
     * checks before forwarding a result to it.
     */
    private CallbackManager callbackManager;
    /**
     * progressBar and acceptTerms are assigned only in showLoginUI; every method that uses them is
     * reached from the sign-in buttons, so that layout is already showing.
     */
    private ProgressBar progressBar;
    private CheckBox acceptTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result is treated as "no stored user" and leads to the sign-in screen below.
        UserME user = UserME.create(DB.getInstance(this));
        // The splash is shown in both branches, so it stays on screen while refreshData runs until
        // goToHome or showLoginUI replaces it.
        showSplashScreen();
        if (user != null) {
            user.refreshData(this, this::goToHome);
        } else {
            showLoginUI();
        }
    }

    private void showSplashScreen() {
        setContentView(R.layout.activity_splash_screen);
        // If the package lookup fails, the TextView is never touched and keeps whatever text the
        // layout gives it.
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
            TextView text = findViewById(R.id.versionText);
            text.setText(getString(R.string.version, version));

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VERSION_NAME_ERROR:", "Error when trying to display version name:", e);
        }

    }

    private void saveUserDataLocally(String name, String email, Uri picUri) {
        // The account's display name, e-mail and picture become the local user; Main opens only
        // after the refresh calls goToHome.
        UserME user = UserME.create(email, name, picUri, this);
        user.refreshData(this, this::goToHome);

    }

    private void signInGoogle() {
        progressBar.setVisibility(View.VISIBLE);
        // The e-mail scope is requested because onActivityResult passes account.getEmail() on to
        // saveUserDataLocally.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle; a connection failure goes
        // to showConnectionError, which hides the progress bar again.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionResult ->
                        showConnectionError(connectionResult.getErrorMessage()))
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The outcome arrives in onActivityResult under the GOOGLE request code.
        startActivityForResult(signInIntent, GOOGLE);
    }

    private void showConnectionError(String errorMessage) {
        Log.e("Connection Error", "kuna makosa hapa" + errorMessage);
        progressBar.setVisibility(View.GONE);
    }

    private void goToHome(UserME userME) {
        // Extra logging only for users whose name contains "devuser"; the null check comes first
        // because the name is read.
        if (userME!=null&&userME.name.contains("devuser")){
            Log.e("refereshuser","found userlevel"+userME.level);
        }
        startActivity(new Intent(this, Main.class));
        // Finishing removes the sign-in screen, so Back from Main does not return to it.
        finish();
    }

    private void showLoginUI() {
        setContentView(R.layout.sign_in_activity);
        // Each button checks the terms first; if the box is unchecked, isTermsAccepted shows a
        // toast and the sign-in does not start.
        findViewById(R.id.signInGoogle).setOnClickListener(v -> {
            if (isTermsAccepted())
                signInGoogle();
        });
        findViewById(R.id.signInFacebook).setOnClickListener(v -> {
            if (isTermsAccepted())
                signFacebook();
        });
        findViewById(R.id.signInEmail).setOnClickListener(v -> {
            if (isTermsAccepted())
                signInEmail();
        });
        progressBar = findViewById(R.id.progressBar);
        acceptTerms = findViewById(R.id.acceptTermsCheckbox);
    }

    boolean isTermsAccepted() {
        if (acceptTerms.isChecked()) {
            return true;
        }
        Toast.makeText(this, R.string.please_accept_term, Toast.LENGTH_SHORT).show();
        return false;
    }

    private void signFacebook() {
        // A fresh CallbackManager is made on every attempt and replaces the previous one;
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {


            @Override
            public void onSuccess(LoginResult loginResult) {
                // The signed-in profile is read from the SDK's current profile; when it is null
                // the flow stops here and no user is saved.
                Profile fbProfile = Profile.getCurrentProfile();
                if (fbProfile == null) {
                    return;
                }
                // Facebook's profile id fills the e-mail argument, and the picture URI is
                // requested at 128x128.
                saveUserDataLocally(fbProfile.getName(), fbProfile.getId(), fbProfile.getProfilePictureUri(128, 128));
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Log.e("jibu ni", "Jina lake ni: ");
                showConnectionError(e.toString());
            }
        });
        // Asks for the public profile and e-mail; the result comes back through onActivityResult
        // and then the callback above.
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void signInEmail() {
        // The fragment replaces the full-page container and is put on the back stack, so Back
        // returns to the sign-in buttons.
        LoginEmail email = new LoginEmail();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.full_page_fragment, email, "email_login")
                .addToBackStack("email_login")
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hidden on every result, including a cancelled or failed one, before the result is handed
        // on.
        progressBar.setVisibility(View.GONE);
        // Facebook gets the result first; if its manager consumes it, the Google branch is
        // skipped.
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == GOOGLE) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the
                // exception is logged and the user stays on the sign-in screen.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                if (account != null) {
                    saveUserDataLocally(account.getDisplayName(), account.getEmail(), account.getPhotoUrl());
                }
            } catch (ApiException e) {
                Log.e(TAG, "Google sign in failed", e);
            }
        }

    }
}
