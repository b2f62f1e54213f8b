package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/**
 * Stand-in for Facebook Login's callback manager (a sign-in service that can't be had here):
 * hands the sign-in screen's result to the callback registered through LoginManager.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginManager.Callbacks();
        }
    }
}
