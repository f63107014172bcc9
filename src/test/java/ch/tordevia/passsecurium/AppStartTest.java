/*
 * Checks what the application's own onCreate does at start. On a first start it stores one demo
 * account, filled from the demo string resources, under the account id kept in shared preferences,
 * and it starts SetupActivity. Once the first-start flag is cleared, calling onCreate again starts
 * LockActivity and leaves the account count at one.
 */
package ch.tordevia.passsecurium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.LockActivity;
import ch.tordevia.passsecurium.ui.activities.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the application started from the manifest opens Setup first, Lock later. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCreatesDemoAccountAndOpensSetupLaterStartsOpenLock() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric created the application before the test ran, so these reads see what its
        // onCreate left in the database and in preferences.
        Account account = DatabaseConnector.getInstance().getAccount(app, SharedPreferencesUtil.getAccountId(app));
        assertEquals(app.getString(R.string.demo_lite), account.getTitle());
        assertEquals(app.getString(R.string.default_demo_login), account.getUsername());
        assertEquals(app.getString(R.string.default_demo_password), account.getPassword());
        assertEquals(app.getString(R.string.default_url), account.getUrl());
        assertEquals(1, DatabaseConnector.getInstance().getAccounts(app).size());
        // getNextStartedActivity removes the intent it returns, so the later read sees only what
        // the second onCreate starts.
        assertEquals(SetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SharedPreferencesUtil.putFirstStart(false, app);
        // Calling onCreate by hand imitates a later start in the same process. The count of one
        // that follows shows the demo account is not added a second time.
        app.onCreate();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DatabaseConnector.getInstance().getAccounts(app).size());
    }
}
