package tz.co.ewallet.hedhi.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;

public class UserMETest extends AppTest {
    @Test
    public void blankPasswordIsNeitherSetNorCorrectAndOnlyTheExactOneIs() {
        DB db = DB.getInstance(app);
        UserME user = UserME.create("amina@example.com", "Amina", Uri.EMPTY, app);
        assertFalse(user.isSetPassword());
        assertFalse(user.isCorrectPassword(null));
        user.savePassword("  ", db);
        assertFalse(UserME.create(db).isSetPassword());
        assertFalse(UserME.create(db).isCorrectPassword("  "));
        user.savePassword("secret", db);
        assertTrue(UserME.create(db).isCorrectPassword("secret"));
        assertFalse(UserME.create(db).isCorrectPassword("secret "));
    }
}
