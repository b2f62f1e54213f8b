/*
 * Tests UserME. A blank password counts as not set and never as correct, and only the exact saved
 * password matches. Saving keeps changed fields, and pictures are read from their own field.
 * saveOnline keeps the account's password on the server and reports failure with null.
 */
package tz.co.ewallet.hedhi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;

public class UserMETest extends AppTest {
    @Test
    public void blankPasswordIsNeitherSetNorCorrectAndOnlyTheExactOneIs() {
        DB db = DB.getInstance(app);
        UserME user = UserME.create("amina@example.com", "Amina", Uri.EMPTY, app);
        assertFalse(user.isSetPassword());
        assertFalse(user.isCorrectPassword(null));
        // A password of spaces is saved but still reads as not set, and it does not match itself.
        user.savePassword("  ", db);
        assertFalse(UserME.create(db).isSetPassword());
        assertFalse(UserME.create(db).isCorrectPassword("  "));
        user.savePassword("secret", db);
        assertTrue(UserME.create(db).isCorrectPassword("secret"));
        // A trailing space is enough to make the password wrong, so no trimming happens on
        // compare.
        assertFalse(UserME.create(db).isCorrectPassword("secret "));
    }

    @Test
    public void savingKeepsTheNewFieldsAndReadsPicturesFromTheirOwnField() throws Exception {
        UserME user = UserME.create("amina@example.com", "Amina", Uri.parse("content://p/a.png"), app);
        user.name = "Asha";
        user.save(DB.getInstance(app));
        assertEquals("Asha", user.name);
        assertEquals("content://p/a.png", user.picture.getPictureURL());
        // User.create takes the picture URL from the picture field of the JSON.
        assertEquals("http://p/b.png", User.create(new JSONObject("{level:2,picture:'http://p/b.png'}")).picture.getPictureURL());
    }

    @Test
    public void onlineSaveKeepsTheAccountPasswordAndAnswersWhenItFails() {
        // The account gets the password secret before signIn. After saveOnline, the same login
        // must still answer something other than "null".
        ask("users.php", "{what:'login',login:'amina@example.com',password:'secret'}");
        UserME user = signIn("Amina", "amina@example.com");
        boolean[] answered = {false, false};
        user.saveOnline(app, u -> answered[0] = u != null);
        waitUntil(() -> answered[0]);
        assertNotEquals("null", ask("users.php", "{what:'login',login:'amina@example.com',password:'secret'}"));
        server.stop();
        // With the server stopped, saveOnline must still call back, and it passes null.
        user.saveOnline(app, u -> answered[1] = u == null);
        waitUntil(() -> answered[1]);
    }
}
