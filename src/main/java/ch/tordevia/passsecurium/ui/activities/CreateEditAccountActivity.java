/*
 * Creates a new Account or edits an existing one, depending on whether the launching intent
 * carries an account id extra. With the id, onCreate loads the account from DatabaseConnector into
 * the four input layouts and the menu shows a delete action; without it the form starts empty and
 * delete stays hidden. Saving validates the fields, copies them into either the reloaded account
 * or a new Account, then updates or adds it and finishes. Deleting asks for confirmation first.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.Constants;

/**
 * Activity for creating or editing of Accounts
 *
 */
public class CreateEditAccountActivity extends BaseActivity {

	private TextInputLayout mTitleTextView;
	private TextInputLayout mUsernameTextView;
	private TextInputLayout mPasswordTextView;
	private TextInputLayout mUrlTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_edit_account_activity);

		mTitleTextView = (TextInputLayout) this.findViewById(R.id.titleLinearLayout);
		mUsernameTextView = (TextInputLayout) this.findViewById(R.id.usernameLinearLayout);
		mPasswordTextView = (TextInputLayout) this.findViewById(R.id.passwordLinearLayout);
		mUrlTextView = (TextInputLayout) this.findViewById(R.id.urlLinearLayout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The presence of the extra, not its value, selects edit mode; -1 is only the fallback
		// when the extra holds no int.
		if (getIntent().hasExtra(Constants.ACCOUNT_ID)) {
			showAccountDetails(DatabaseConnector.getInstance().getAccount(this, getIntent().getIntExtra(Constants.ACCOUNT_ID, -1)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_menu, menu);
		// Delete applies only to an account that already exists, so the item is shown only in edit
		// mode.
		menu.findItem(R.id.action_delete).setVisible(getIntent().hasExtra(Constants.ACCOUNT_ID));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_done:
				attemptSave();
				break;
			case R.id.action_delete:
				attemptDelete();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void attemptDelete() {
		// The account is loaded only to put its title into the confirmation message; the delete
		// itself goes by id.
		Account account = DatabaseConnector.getInstance().getAccount(this, getIntent().getIntExtra(Constants.ACCOUNT_ID, -1));
		new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.delete_account), account.getTitle()))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Deleting and closing happen only on the positive button; the negative
						// button has no listener and just dismisses the dialog.
						DatabaseConnector.getInstance().deleteAccount(CreateEditAccountActivity.this, getIntent().getIntExtra(Constants.ACCOUNT_ID, -1));
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	private void attemptSave() {

		// Reset errors.
		mTitleTextView.setError(null);
		mPasswordTextView.setError(null);
		mUrlTextView.setError(null);
		mUsernameTextView.setError(null);

		// Store values at the time of the save attempt.
		String title = mTitleTextView.getEditText().getText().toString();
		String url = mUrlTextView.getEditText().getText().toString();
		String username = mUsernameTextView.getEditText().getText().toString();
		String password = mPasswordTextView.getEditText().getText().toString();

		// Only the first empty field, in the order title, URL, username, password, gets an error;
		// unlike the master password screen, no field is given focus.
		boolean cancel = false;

		// Check if fields are empty
		if (TextUtils.isEmpty(title)) {
			mTitleTextView.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if (TextUtils.isEmpty(url)) {
			mUrlTextView.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if (TextUtils.isEmpty(username)) {
			mUsernameTextView.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if (TextUtils.isEmpty(password)) {
			mPasswordTextView.setError(getString(R.string.error_field_required));
			cancel = true;
		}

		if (!cancel) {
			Account account = null;
			// In edit mode the stored account is reloaded and modified, so anything outside these
			// four fields keeps its stored value; otherwise a new Account is filled and then
			// added.
			if (getIntent().hasExtra(Constants.ACCOUNT_ID)) {
				account = DatabaseConnector.getInstance().getAccount(this, getIntent().getIntExtra(Constants.ACCOUNT_ID, -1));
			} else {
				account = new Account();
			}
			// This reads the values again from the views rather than from the locals validated
			// above; both are read within the same call, so they match.
			saveInfoToAccount(account);
			if (getIntent().hasExtra(Constants.ACCOUNT_ID)) {
				DatabaseConnector.getInstance().updateAccount(this, account);
			} else {
				DatabaseConnector.getInstance().addAccount(this, account);
			}
			finish();
		}
	}

	private void showAccountDetails(Account account) {
		// A null account, for example when no account has the given id, leaves the form empty.
		if (account != null) {
			mTitleTextView.getEditText().setText(account.getTitle());
			mUsernameTextView.getEditText().setText(account.getUsername());
			mPasswordTextView.getEditText().setText(account.getPassword());
			mUrlTextView.getEditText().setText(account.getUrl());
		}
	}

	private void saveInfoToAccount(Account account) {
		if (account != null) {
			account.setTitle(mTitleTextView.getEditText().getText().toString());
			account.setUsername(mUsernameTextView.getEditText().getText().toString());
			account.setPassword(mPasswordTextView.getEditText().getText().toString());
			account.setUrl(mUrlTextView.getEditText().getText().toString());
		}
	}
}
