/*
 * Lets the user replace the stored master password and its hint after typing the current one
 * again. The fields are bound in onCreate, and both the toolbar done action and the editor action
 * of the hint field run the same change routine. That routine validates the form and, only when
 * every check passes, writes the new password and hint to shared preferences and closes the
 * screen. The lock check inherited from BaseActivity still runs on each resume.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

/**
 * Activity to change master password
 *
 */
public class ChangeMasterPasswordActivity extends BaseActivity {

	/**
	 * Current master password as typed; change compares it with the stored one.
	 */
	private EditText password;
	private EditText newPassword;
	private EditText confirm;
	private EditText hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_master_password);
		password = (EditText) findViewById(R.id.input_password);
		newPassword = (EditText) findViewById(R.id.input_new_password);
		confirm = (EditText) findViewById(R.id.input_confirm_password);
		hint = (EditText) findViewById(R.id.input_hint);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The clear icon replaces the usual back arrow, so the up action reads as cancel;
		// onOptionsItemSelected handles it by finishing without saving anything.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		hint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is the action id reported when the Enter key fires the listener, so
				// pressing Enter in the last field submits the form like the done action;
				// returning true consumes the event.
				if (id == R.id.start || id == EditorInfo.IME_NULL) {
					change();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.change_master_password_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_done:
				change();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Attempts to perform data validation of fields:
	 * checks that they are not empty and that new password fies matches.
	 * If there are form errors, the errors are presented
	 * and no actual change is attempted.
	 */
	private void change() {

		// Reset errors.
		password.setError(null);
		newPassword.setError(null);
		confirm.setError(null);
		hint.setError(null);

		// Store values at the time of the change attempt.
		String passwordStr = password.getText().toString();
		String newPasswordStr = newPassword.getText().toString();
		String confirmStr = confirm.getText().toString();
		String hintStr = hint.getText().toString();

		// The checks form one else-if chain, so only the first failing rule gets an error and the
		// focus. For example, with a correct current password, all fields filled and new password
		// "abcd", the chain stops at the length rule for the new password, and a mismatch with
		// confirm is not reported until the new password has at least 5 characters.
		boolean cancel = false;
		View focusView = null;

		// Check if fields are empty
		if (TextUtils.isEmpty(passwordStr)) {
			password.setError(getString(R.string.error_field_required));
			focusView = password;
			cancel = true;
		} else if (!SharedPreferencesUtil.getMasterPassword(this).equals(passwordStr)) {
			password.setError(getString(R.string.password_does_not_match));
			focusView = password;
			cancel = true;
		} else if (TextUtils.isEmpty(newPasswordStr)) {
			newPassword.setError(getString(R.string.error_field_required));
			focusView = newPassword;
			cancel = true;
		} else if (TextUtils.isEmpty(confirmStr)) {
			confirm.setError(getString(R.string.error_field_required));
			focusView = confirm;
			cancel = true;
		} else if (TextUtils.isEmpty(hintStr)) {
			hint.setError(getString(R.string.error_field_required));
			focusView = hint;
			cancel = true;
		} else if (passwordStr.length() < 5) {
			password.setError(getString(R.string.password_should_be));
			focusView = password;
			cancel = true;
		} else if (newPasswordStr.length() < 5) {
			newPassword.setError(getString(R.string.password_should_be));
			focusView = newPassword;
			cancel = true;
		} else if (!newPasswordStr.equals(confirmStr)) {
			confirm.setError(getString(R.string.password_does_not_match));
			focusView = confirm;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't change anything and focus the form field with an error.
			focusView.requestFocus();
		} else {
			// The password is stored before the hint, and both come from the values read at the
			// start of this call.
			SharedPreferencesUtil.putMasterPassword(newPasswordStr, this);
			SharedPreferencesUtil.putHint(hintStr, this);
			finish();
		}
	}
}
