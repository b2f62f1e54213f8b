/*
 * Drives LoginActivity through email, Google and Facebook sign-in against the test server and the
 * sign-in stubs. `open` starts the activity, optionally ticking the terms box, and every other
 * helper needs it called first. `click` presses a button and returns the next activity it started,
 * or null. `typeAndEnter` fills and submits the form in the "email_login" fragment. `stored` reads
 * the signed-in user back from the database, or null if none. Each successful way in ends with the
 * activity finishing and Main started.
 */
package tz.co.ewallet.hedhi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.services.MyFirebaseMessage;

public class LoginActivityTest extends AppTest {
    /**
     * Set by open; the helpers below all act on this instance.
     */
    private LoginActivity login;

    private void open(boolean acceptTerms) {
        login = Robolectric.setupActivity(LoginActivity.class);
        if (acceptTerms)
            ((CheckBox) login.findViewById(R.id.acceptTermsCheckbox)).setChecked(true);
    }

    private Intent click(int button) {
        login.findViewById(button).performClick();
        waitUntil(() -> true);
        // Reading the next started activity removes it from the shadow's queue, so a later check
        // only sees activities started afterwards.
        return shadowOf(login).getNextStartedActivity();
    }

    private void assertMainOpened() {
        // Main is started only once sign-in has finished, so the activity's finishing is awaited
        // before the started intent is read.
        waitUntil(login::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private UserME stored() {
        return UserME.create(DB.getInstance(app));
    }

    private void typeAndEnter(String name, String email, String password) {
        View form = login.getSupportFragmentManager().findFragmentByTag("email_login").getView();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.enter).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void emailSignInStoresUserAndOpensMain() {
        // A push token is set before sign-in because sign-in reads it from this static field.
        MyFirebaseMessage.token = "push-1";
        open(true);
        click(R.id.signInEmail);
        typeAndEnter("Amina", "amina@example.com", "100%secret");
        assertMainOpened();
        assertEquals("Amina", stored().name);
        assertEquals("amina@example.com", stored().email);
        // A new email account is stored with level 4, while the gynaecologist's account below
        // comes back with level 2.
        assertEquals(4, stored().level);
        assertTrue(stored()._id > 0);
    }

    @Test
    public void emailSignInWithAnotherPasswordIsRefused() {
        // The account is first created with password 'secret', so entering 'guess' for the same
        // email meets an existing account.
        ask("users.php", "{what:'login',login:'amina@example.com',password:'secret'}");
        open(true);
        click(R.id.signInEmail);
        typeAndEnter("Amina", "amina@example.com", "guess");
        TextView status = login.getSupportFragmentManager().findFragmentByTag("email_login").getView().findViewById(R.id.status_message);
        waitUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.wrong_password), status.getText().toString());
        // A refused password must store no user and start no activity.
        assertNull(stored());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldShowsFieldsEmpty() {
        open(true);
        click(R.id.signInEmail);
        // A password of only spaces counts as empty, and the message appears at once, so it is not
        // awaited.
        typeAndEnter("Amina", "amina@example.com", "  ");
        TextView status = login.getSupportFragmentManager().findFragmentByTag("email_login").getView().findViewById(R.id.status_message);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(login.getString(R.string.fields_empty), status.getText().toString());
        assertNull(stored());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void everyWayInNeedsTheTermsAccepted() {
        open(false);
        for (int button : new int[]{R.id.signInEmail, R.id.signInGoogle, R.id.signInFacebook}) {
            // Toasts are cleared before each button so the check sees the toast this press raised.
            ShadowToast.reset();
            assertNull(click(button));
            assertEquals(login.getString(R.string.please_accept_term), ShadowToast.getTextOfLatestToast());
        }
        // Without the terms accepted, the email button must never add the email form.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("email_login"));
    }

    @Test
    public void googleSignInStoresAccountAndOpensMain() {
        open(true);
        Intent request = click(R.id.signInGoogle);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.getAction());
        // receiveResult hands the extras to the activity's onActivityResult for the request that
        // click returned.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Neema")
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "neema@example.com")
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "content://photos/neema.png"));
        assertMainOpened();
        assertEquals("Neema", stored().name);
        assertEquals("neema@example.com", stored().email);
        assertEquals(Uri.parse("content://photos/neema.png"), stored().picture.getPictureURI());
    }

    @Test
    public void facebookSignInStoresAccountAndOpensMain() {
        open(true);
        Intent request = click(R.id.signInFacebook);
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ID, "1234567").putExtra(LoginManager.EXTRA_NAME, "Zawadi"));
        assertMainOpened();
        assertEquals("Zawadi", stored().name);
        // Facebook gives no email here, so the account id is what gets stored as the email.
        assertEquals("1234567", stored().email);
    }

    @Test
    public void cancelledSignInsStayOnSignInAndAnotherWayStillWorks() {
        open(true);
        // Facebook is cancelled with null data and Google with an empty Intent. Both must leave no
        // user, hide the progress bar and start nothing.
        shadowOf(login).receiveResult(click(R.id.signInFacebook), Activity.RESULT_CANCELED, null);
        shadowOf(login).receiveResult(click(R.id.signInGoogle), Activity.RESULT_CANCELED, new Intent());
        waitUntil(() -> true);
        assertNull(stored());
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // After both cancels, signing in with Google must still work.
        shadowOf(login).receiveResult(click(R.id.signInGoogle), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Neema")
                        .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "neema@example.com"));
        assertMainOpened();
        assertEquals("neema@example.com", stored().email);
    }

    @Test
    public void returningUserIsRefreshedAndOpensMain() {
        MyFirebaseMessage.token = "push-2";
        // A user already stored before the activity opens is a returning user; the terms box is
        // left unticked, yet Main still opens.
        UserME.create(GYNAECOLOGIST, "Dr Juma", Uri.EMPTY, app);
        open(false);
        assertMainOpened();
        // The server's answer refreshes the stored user, raising the level to 2 for the
        // gynaecologist's email and giving a server id.
        assertEquals(2, stored().level);
        assertTrue(stored()._id > 0);
    }

    @Test
    public void returningUserOpensMainWhenServerIsDown() {
        MyFirebaseMessage.token = "push-3";
        UserME.create("amina@example.com", "Amina", Uri.EMPTY, app);
        server.stop();
        open(false);
        assertMainOpened();
        // With the server down the stored user is kept unrefreshed, so its _id stays -1 and its
        // name stays Amina.
        assertEquals(-1, stored()._id);
        assertEquals("Amina", stored().name);
    }
}
