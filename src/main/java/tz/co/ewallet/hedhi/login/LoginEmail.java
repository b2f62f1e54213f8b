/*
 * Fragment holding the e-mail sign-in form (name, e-mail, password). On Enter it trims and checks
 * the fields, then asks UserME.login to verify the password. A null user shows the wrong-password
 * message; otherwise a local UserME is built from the typed name and e-mail with no picture,
 * refreshed, and the host activity is swapped for Main. showError posts to the UI thread, so the
 * login and refresh callbacks can report errors through it.
 */
package tz.co.ewallet.hedhi.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.UserME;

public class LoginEmail extends Fragment {
    private TextView statusMessage;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_email_activity, container, false);
        // The inflated view is passed along so login can look up the input fields from it.
        view.findViewById(R.id.enter).setOnClickListener((v) -> login(view));
        statusMessage = view.findViewById(R.id.status_message);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    private void saveUserDataLocally(String name, String email, Uri picUri) {
        UserME user = UserME.create(email, name, picUri, getContext());
        // The refreshed user is ignored; only its arrival matters before moving on.
        user.refreshData(getContext(), u -> goHome());
    }

    private void login(View view) {
        // Shows progress and hides any earlier error before a new attempt.
        progressBar.setVisibility(View.VISIBLE);
        statusMessage.setVisibility(View.GONE);
        EditText name = view.findViewById(R.id.name);
        EditText email = view.findViewById(R.id.email);
        EditText password = view.findViewById(R.id.password);
        // Trimming first means a field containing only spaces counts as empty.
        String nameText = name.getText().toString().trim();
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString().trim();
        if (nameText.isEmpty() || emailText.isEmpty() || passwordText.isEmpty()) {
            showError(R.string.fields_empty);
        } else {
            // The server checks the password; an e-mail it does not know yet signs up with it.
            new UserME().login(emailText, passwordText, getContext(), user -> {
                if (user == null) showError(R.string.wrong_password);
                else saveUserDataLocally(nameText, emailText, Uri.EMPTY);
            });
        }
    }

    private void goHome() {
        Activity activity = getActivity();
        // When the fragment is detached, showError is called but also returns early without an
        // activity, so nothing is shown.
        if (activity == null) {
            showError(R.string.could_not_connect_error_message);
        } else {
            activity.startActivity(new Intent(activity, Main.class));
            activity.finish();
        }
    }

    /**
     * message is a string resource id, passed straight to setText.
     */
    private void showError(int message) {
        Activity activity = getActivity();
        // Detached fragment: there is no UI to show the error on
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            statusMessage.setVisibility(View.VISIBLE);
            statusMessage.setText(message);
        });
    }
}
