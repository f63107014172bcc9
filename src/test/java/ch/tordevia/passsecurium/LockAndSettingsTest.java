/*
 * Tests the setup screen, the lock screen, auto-lock on resume, the master password change, the
 * fingerprint switch in settings and FontableTextView through Robolectric. State passes through
 * SharedPreferencesUtil: tests write preferences before building an activity and read them back
 * after interacting with it. The system properties reprint.hardware, reprint.registered and
 * reprint.touch control the fingerprint reader in each test, and the @After method clears them so
 * they cannot carry into later tests. The TestSupport helpers type and click fill in fields and
 * press buttons.
 */
package ch.tordevia.passsecurium;

import static ch.tordevia.passsecurium.TestSupport.click;
import static ch.tordevia.passsecurium.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.ChangeMasterPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.LockActivity;
import ch.tordevia.passsecurium.ui.activities.SettingsActivity;
import ch.tordevia.passsecurium.ui.activities.SetupActivity;
import ch.tordevia.passsecurium.ui.components.FontableTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4, 15, 16 and 20: setup, unlock, auto-logout, master password, settings, font. */
@RunWith(RobolectricTestRunner.class)
public class LockAndSettingsTest {

    /**
     * Gives the context for every preference read or write and for the expected strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so a reader enabled in one test is absent in the next.
     */
    @After
    public void removeFingerprintReader() {
        System.clearProperty("reprint.hardware");
        System.clearProperty("reprint.registered");
        System.clearProperty("reprint.touch");
    }

    /**
     * Returns the error shown by the TextInputLayout with that id, or null when it shows none.
     */
    private static CharSequence error(Activity activity, int textInputLayoutId) {
        return ((TextInputLayout) activity.findViewById(textInputLayoutId)).getError();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills all three fields and presses next; it is called repeatedly on one activity, each call
     * overwriting the earlier input.
     */
    private void setUp(SetupActivity setup, String password, String confirm, String hint) {
        type(setup, R.id.masterPassword, password);
        type(setup, R.id.confirm, confirm);
        type(setup, R.id.hint, hint);
        click(setup, R.id.next);
    }

    @Test
    public void setupRefusesShortOrUnmatchedPasswordsAndStoresGoodOnes() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Both an empty and a four-character password get the length error, while "12345" is
        // accepted below, so five characters is the shortest allowed.
        setUp(setup, "", "", "");
        assertEquals(app.getString(R.string.password_should_be), error(setup, R.id.masterPassword));
        setUp(setup, "1234", "1234", "digits");
        assertEquals(app.getString(R.string.password_should_be), error(setup, R.id.masterPassword));
        // A mismatch puts its error on the confirm field and keeps the screen open.
        setUp(setup, "12345", "12346", "digits");
        assertEquals(app.getString(R.string.password_confirmation_does_not_match), error(setup, R.id.confirm));
        assertFalse(setup.isFinishing());

        // Valid input stores the password and hint, clears the first-start flag and finishes the
        // screen.
        setUp(setup, "12345", "12345", "digits");
        assertEquals("12345", SharedPreferencesUtil.getMasterPassword(app));
        assertEquals("digits", SharedPreferencesUtil.getHint(app));
        assertFalse(SharedPreferencesUtil.isFirstStart(app));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupWithAReaderOffersTheFingerprintAndStoresTheAnswer() {
        // With a reader present, setup asks whether to use the fingerprint and finishes only after
        // the answer; idling lets the button's click handling run.
        System.setProperty("reprint.hardware", "true");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setUp(setup, "12345", "12345", "digits");
        assertFalse(setup.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.use_fingerprint_question), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesUtil.isUseFingerprint(app));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void unlockRefusesAWrongPasswordShowsTheHintAtTheThirdTryAndIgnoresBack() {
        SharedPreferencesUtil.putMasterPassword("12345", app);
        SharedPreferencesUtil.putHint("digits", app);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        // Back is ignored on the lock screen, and the logout flag stays set while it is shown.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertTrue(SharedPreferencesUtil.isLogoutActive(app));

        // The first and second wrong attempts show only the field error; the hint dialog appears
        // on the third.
        type(lock, R.id.masterPassword, "wrong");
        click(lock, R.id.next);
        assertEquals(app.getString(R.string.password_does_not_match), error(lock, R.id.masterPassword));
        click(lock, R.id.next);
        assertNull(ShadowDialog.getLatestDialog());
        click(lock, R.id.next);
        assertEquals("digits", message((AlertDialog) ShadowDialog.getLatestDialog()));

        // The right password finishes the screen, clears the logout flag and marks that the app
        // has just come back from the lock screen.
        type(lock, R.id.masterPassword, "12345");
        click(lock, R.id.next);
        assertTrue(lock.isFinishing());
        assertFalse(SharedPreferencesUtil.isLogoutActive(app));
        assertTrue(SharedPreferencesUtil.isJustReturnedFromLockScreen(app));
    }

    @Test
    public void fingerprintUnlocksWhenTurnedOn() {
        // With a registered fingerprint but the preference off, the lock screen stays open.
        System.setProperty("reprint.hardware", "true");
        System.setProperty("reprint.registered", "true");
        SharedPreferencesUtil.putMasterPassword("12345", app);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertFalse(lock.isFinishing());

        // With the preference on and a successful touch, a new lock screen finishes during setup
        // alone.
        System.setProperty("reprint.touch", "success");
        SharedPreferencesUtil.putUseFingerprint(true, app);
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void resumingAfterTheIntervalOrWhileALockIsPendingOpensLock() {
        // The queue is cleared so only activities started by SettingsActivity are read below.
        SharedPreferencesUtil.putFirstStart(false, app);
        shadowOf(app).clearNextStartedActivities();
        // A pause right now does not lock.
        SharedPreferencesUtil.putLastPauseTimestamp(System.currentTimeMillis(), app);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A pause 181000 ms (181 s) ago is past the auto-logout interval, so resuming starts
        // LockActivity.
        SharedPreferencesUtil.putLastPauseTimestamp(System.currentTimeMillis() - 181000, app);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SharedPreferencesUtil.putLastPauseTimestamp(System.currentTimeMillis(), app);
        // A recent pause still locks while the logout flag is set.
        SharedPreferencesUtil.putLogoutIsActive(true, app);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(LockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeMasterPasswordChecksEachRuleThenStores() {
        SharedPreferencesUtil.putMasterPassword("12345", app);
        ChangeMasterPasswordActivity screen = Robolectric.buildActivity(ChangeMasterPasswordActivity.class).setup().get();
        // Idles so the toolbar's done item exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        EditText password = (EditText) screen.findViewById(R.id.input_password);
        EditText newPassword = (EditText) screen.findViewById(R.id.input_new_password);
        EditText confirm = (EditText) screen.findViewById(R.id.input_confirm_password);
        EditText hint = (EditText) screen.findViewById(R.id.input_hint);
        String required = app.getString(R.string.error_field_required);
        String noMatch = app.getString(R.string.password_does_not_match);

        // Each press of done shows only the first failing rule, in this order: current password
        // given, current password matches, new password given, hint given, new password length,
        // then confirmation.
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(required, password.getError());
        password.setText("54321");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(noMatch, password.getError());
        password.setText("12345");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(required, newPassword.getError());
        // "abcd" fills the required field, but its length error only shows once the hint is given,
        // since the hint check comes first.
        newPassword.setText("abcd");
        confirm.setText("abcd");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(required, hint.getError());
        hint.setText("letters");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(app.getString(R.string.password_should_be), newPassword.getError());
        newPassword.setText("abcde");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        assertEquals(noMatch, confirm.getError());
        // Failed attempts leave the stored password unchanged.
        assertEquals("12345", SharedPreferencesUtil.getMasterPassword(app));

        confirm.setText("abcde");
        // The hint field's editor action submits the form just as the done item does.
        hint.onEditorAction(R.id.start);
        assertEquals("abcde", SharedPreferencesUtil.getMasterPassword(app));
        assertEquals("letters", SharedPreferencesUtil.getHint(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsSwitchNeedsAReaderAndARegisteredFingerprintAndStoresTheChoice() {
        // Without a reader the switch is disabled.
        CompoundButton useFingerprint = (CompoundButton) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.useFingerprint);
        assertFalse(useFingerprint.isEnabled());

        System.setProperty("reprint.hardware", "true");
        useFingerprint = (CompoundButton) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.useFingerprint);
        assertTrue(useFingerprint.isEnabled());
        // With a reader but no registered fingerprint, checking the switch shows a toast, unchecks
        // it again and stores false.
        useFingerprint.setChecked(true);
        assertEquals(app.getString(R.string.go_to_settings), ShadowToast.getTextOfLatestToast());
        assertFalse(useFingerprint.isChecked());
        assertFalse(SharedPreferencesUtil.isUseFingerprint(app));

        // Once a fingerprint is registered, checking stores true, a new settings screen shows it
        // checked, and unchecking stores false.
        System.setProperty("reprint.registered", "true");
        useFingerprint.setChecked(true);
        assertTrue(SharedPreferencesUtil.isUseFingerprint(app));
        useFingerprint = (CompoundButton) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.useFingerprint);
        assertTrue(useFingerprint.isChecked());
        useFingerprint.setChecked(false);
        assertFalse(SharedPreferencesUtil.isUseFingerprint(app));
    }

    @Test
    public void fontableTextViewAppliesTheFontFromItsAttributes() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.font, "materialdrawerfont-font-v5.0.0.ttf").build();
        FontableTextView view = new FontableTextView(activity, attributes);
        // Masks out other paint flags so only these three are required to be set.
        int flags = Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        assertEquals(flags, view.getPaintFlags() & flags);
        // The typeface must differ from that of a view built without the font attribute.
        assertNotEquals(new FontableTextView(activity, Robolectric.buildAttributeSet().build()).getTypeface(), view.getTypeface());
    }
}
