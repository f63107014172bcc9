/*
 * Form for creating a new password entry or editing an existing one, with a panel that generates a
 * password. onCreate binds the six text fields and sets up the generator. When the intent's edit
 * flag is set, it fills the fields from the stored key found by its id extra. On save, one path
 * reloads that key, copies the form text into it and asks RequestQueueManager to update it; the
 * other builds a new key under the parent folder id extra and asks for it to be created. Both
 * paths then fetch the folder tree through updateFolders, and the screen closes only after that
 * fetch completes.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.GenerateOptions;
import ch.tordevia.passsecurium.core.model.ItemType;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.network.RequestQueueManager;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

public class CreateEditPasswordActivity extends BaseActivity {

    private EditText mTitleTextView;
    private EditText mUsernameTextView;
    private EditText mPasswordTextView;
    private EditText mEmailTextView;
    private EditText mUrlTextView;
    private EditText mDescriptionTextView;
    private ToggleButton mToggleSecureButton;
    private ToggleButton mToggle123Button;
    private ToggleButton mToggleAbcUpperButton;
    private ToggleButton mToggleSymbolsButton;
    /**
     * Shows the chosen generate length and is also its only source, because createOptions parses
     * this text back into a number.
     */
    private TextView mLengthTextView;
    /**
     * Read once in onCreate and decides whether saving updates an existing key or creates a new
     * one.
     */
    private boolean mIsEditMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_edit_password_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTitleTextView = (EditText) findViewById(R.id.createNewPasswordTitle);
        mUsernameTextView = (EditText) findViewById(R.id.createNewPasswordUsername);
        mPasswordTextView = (EditText) findViewById(R.id.createNewPasswordPassword);
        mEmailTextView = (EditText) findViewById(R.id.createNewPasswordEmail);
        mUrlTextView = (EditText) findViewById(R.id.createNewPasswordUrl);
        mDescriptionTextView = (EditText) findViewById(R.id.createNewPasswordDescription);
        initGenerateLayout();

        // Defaults to false when the extra is absent, so a plain launch opens an empty form for a
        // new key.
        mIsEditMode = getIntent().getBooleanExtra(Constants.IS_EDIT, false);
        if (mIsEditMode) {
            // If no key has this id, showKeyDetails leaves every field blank.
            showKeyDetails(getIntent().getStringExtra(Constants.KEY_ID));
        }

        findViewById(R.id.createNewPasswordSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("lite".equalsIgnoreCase(
                        "lite")) {

                    // the lite version doesn't allow saving passwords to the server

                    DialogUtil.showLiteVersioAlert(CreateEditPasswordActivity.this);

                } else if (mIsEditMode) {

                    // Fetches the stored key again by the same id extra and overwrites its fields
                    // with the current form text. The update runnable then refreshes the folders,
                    // and the screen closes after that.
                    Key key = DatabaseConnector.getInstance().getKey(CreateEditPasswordActivity.this, getIntent().getStringExtra(Constants.KEY_ID));
                    saveInfoToKey(key);
                    RequestQueueManager.updateKey(CreateEditPasswordActivity.this, key, new Runnable() {
                        @Override
                        public void run() {
                            updateFolders(R.string.updating_folder);
                        }
                    });
                } else {
                    // The parent folder id extra may be absent, in which case null is stored as
                    // the new key's parent.
                    createNewKey(getIntent().getStringExtra(Constants.PARENT_FOLDER_ID));
                }
            }
        });

        findViewById(R.id.createNewPasswordPasswordShowLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact visible-password type switches to hidden. Any other input type,
                // including the initial one, switches to visible, so each tap flips between the
                // two.
                if (mPasswordTextView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    mPasswordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    mPasswordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        findViewById(R.id.createNewPasswordCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without writing anything, even in edit mode.
                finish();
            }
        });
    }

    /**
     * Wires the generate button and the length seek bar. Generation sends the current toggle and
     * length state to RequestQueueManager.generateKey, and the reply only replaces the password
     * field, leaving the other fields alone.
     */
    private void initGenerateLayout() {
        final View generateLayout = findViewById(R.id.createNewPasswordGenerateLayout);
        generateLayout.findViewById(R.id.generateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestQueueManager.generateKey(CreateEditPasswordActivity.this, createOptions(), new RequestQueueManager.OnPasswordReceiveListener() {
                    @Override
                    public void onPasswordReceive(String password) {
                        // A null or empty reply keeps whatever password text is already in the
                        // field.
                        if (!TextUtils.isEmpty(password)) {
                            mPasswordTextView.setText(password);
                        }
                    }
                });
            }
        });

        mToggle123Button = (ToggleButton) generateLayout.findViewById(R.id.generate123Toggle);
        mToggleSecureButton = (ToggleButton) generateLayout.findViewById(R.id.generateSecureToggle);
        mToggleAbcUpperButton = (ToggleButton) generateLayout.findViewById(R.id.generateUpperToggle);
        mToggleSymbolsButton = (ToggleButton) generateLayout.findViewById(R.id.generateSymbolsToggle);

        SeekBar lengthSeekbar = (SeekBar) generateLayout.findViewById(R.id.symbolsNumberSeekbar);
        mLengthTextView = (TextView) generateLayout.findViewById(R.id.symbolsNumberIndicator);
        lengthSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The displayed length is the seek bar progress plus 6, so progress 0 shows 6 and
                // progress 10 shows 16.
                mLengthTextView.setText(String.valueOf(progress + 6));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Builds the generate options from the four toggles and the length indicator, reading their
     * state at the moment generate is pressed.
     */
    private GenerateOptions createOptions() {
        GenerateOptions generateOptions = new GenerateOptions();
        generateOptions.setIsUpperCase(mToggleAbcUpperButton.isChecked());
        generateOptions.setIsNumbers(mToggle123Button.isChecked());
        generateOptions.setIsSymbols(mToggleSymbolsButton.isChecked());
        generateOptions.setIsSecure(mToggleSecureButton.isChecked());
        // Integer.parseInt throws NumberFormatException if the indicator does not hold a plain
        // integer, so that text must be numeric before generate is pressed.
        generateOptions.setLength(Integer.parseInt(mLengthTextView.getText().toString()));
        return generateOptions;
    }

    /**
     * Copies a stored key into the form. The username and password getters take the activity as an
     * argument, unlike the other fields.
     */
    private void showKeyDetails(String keyId) {
        Key key = DatabaseConnector.getInstance().getKey(this, keyId);
        if (key != null) {
            mTitleTextView.setText(key.getTitle());
            mUsernameTextView.setText(key.getUsername(this));
            mPasswordTextView.setText(key.getPassword(this));
            mEmailTextView.setText(key.getEmail());
            mUrlTextView.setText(key.getUrl());
            mDescriptionTextView.setText(key.getDescription());
        }
    }

    /**
     * A null key is ignored. Otherwise every field is overwritten, so a field the user cleared is
     * saved as an empty string rather than being left unchanged.
     */
    private void saveInfoToKey(Key key) {
        if (key != null) {
            key.setTitle(mTitleTextView.getText().toString());
            key.setUsername(this, mUsernameTextView.getText().toString());
            key.setPassword(this, mPasswordTextView.getText().toString());
            key.setEmail(mEmailTextView.getText().toString());
            key.setUrl(mUrlTextView.getText().toString());
            key.setDescription(mDescriptionTextView.getText().toString());
        }
    }

    /**
     * Marks the new key as the PASSWORD item type and attaches it to the given folder before
     * sending the create request.
     */
    private void createNewKey(String parentFolderId) {
        Key key = new Key();
        saveInfoToKey(key);
        key.setParentFolderId(parentFolderId);
        key.setTypeString(ItemType.PASSWORD.getValue());
        RequestQueueManager.createKey(this, key, new Runnable() {
            @Override
            public void run() {
                updateFolders(R.string.updating_folder);
            }
        });
    }

    /**
     * Reloads the full folder tree for the account id stored in preferences, showing the given
     * message. finish is called only from the completion runnable, so the form stays open while
     * the tree loads.
     */
    private void updateFolders(int messageResourceId) {
        RequestQueueManager.getFullFolderTree(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, messageResourceId, SharedPreferencesUtil.getAccountId(this));
    }
}
