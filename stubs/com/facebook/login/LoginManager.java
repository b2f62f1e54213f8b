package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stand-in for Facebook Login (a sign-in service that can't be had here): opens the host's
 * sign-in screen for a result; the account comes back in that result's intent under the EXTRA_*
 * keys, and a result without an id is a cancelled sign-in.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PICTURE = "picture";
    public static final String EXTRA_ERROR = "error";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).callback = callback;
    }

    /**
     * The permissions are ignored in this stub, unlike Facebook's LoginManager, which asks the
     * user to grant those read permissions; whatever screen answers ACTION_LOGIN decides what
     * comes back.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public static class Callbacks implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null)
                return false;
            if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ID) == null) {
                callback.onCancel();
            } else {
                String picture = data.getStringExtra(EXTRA_PICTURE);
                Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_ID),
                        data.getStringExtra(EXTRA_NAME), picture == null ? Uri.EMPTY : Uri.parse(picture)));
                callback.onSuccess(new LoginResult());
            }
            return true;
        }
    }
}
