package com.facebook.login;

/**
 * Stand-in for Facebook Login's result (a sign-in service that can't be had here); the account
 * itself is read from Profile.getCurrentProfile().
 */
public class LoginResult {
}
