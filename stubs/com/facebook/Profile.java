package com.facebook;

import android.net.Uri;

/**
 * Stand-in for Facebook Login's profile (a sign-in service that can't be had here): the account
 * that the last sign-in handed back.
 */
public class Profile {
    private static Profile currentProfile;
    private final String id;
    private final String name;
    private final Uri picture;

    public Profile(String id, String name, Uri picture) {
        this.id = id;
        this.name = name;
        this.picture = picture;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return picture;
    }
}
