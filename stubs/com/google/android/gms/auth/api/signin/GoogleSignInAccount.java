package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Sign-In's account (a sign-in service that can't be had here): the account
 * that the host's sign-in screen hands back in its result intent, under the EXTRA_* keys.
 */
public class GoogleSignInAccount {
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(Intent data) {
        displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        email = data.getStringExtra(EXTRA_EMAIL);
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        photoUrl = photo == null ? null : Uri.parse(photo);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
