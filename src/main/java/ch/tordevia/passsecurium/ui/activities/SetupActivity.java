package ch.tordevia.passsecurium.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

import com.github.ajalt.reprint.core.Reprint;

/**
 * SetupActivity - tells the user to create a master password or confirm the fingerprint
 */

public class SetupActivity extends BaseActivity {

  @BindView(R.id.masterPassword) TextInputLayout mMasterPassword;

  @BindView(R.id.confirm) TextInputLayout mConfirm;

  @BindView(R.id.hint) TextInputLayout mHint;

  /**
   * run when the user clicks on next button and we finish the setup
   */
  private Runnable onNextAction = new Runnable() {
    @Override public void run() {
      SharedPreferencesUtil.putFirstStart(false, SetupActivity.this);
      SharedPreferencesUtil.putLogoutIsActive(false, SetupActivity.this);
      finish();
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setup_activity);
    ButterKnife.bind(this);
  }

  /**
   * when the next button is clicked, check the passwords and save them in shared preferences
   * also set the fingerprint authentication if supported by the device
   *
   * @param view the clicked next button
   */
  @OnClick(R.id.next) public void onClick(View view) {
    if (validateEditText(mMasterPassword)) {
      String masterPassword = mMasterPassword.getEditText().getText().toString();

      if (validate()) {
        SharedPreferencesUtil.putMasterPassword(masterPassword, view.getContext());
        SharedPreferencesUtil.putHint(mHint.getEditText().getText().toString(), view.getContext());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Reprint
            .isHardwarePresent()) {
          DialogUtil.showFingerprintDialog(this, onNextAction);
        } else {
          onNextAction.run();
        }
      }
    }
  }

  /**
   * verify if the passwords inserted by the user match
   */
  private boolean validate() {
    boolean isPassword = false;
    if (validateEditText(mMasterPassword)) {
      String masterPassword = mMasterPassword.getEditText().getText().toString();

      if (!TextUtils.isEmpty(masterPassword) && masterPassword.length() >= 5) {
        mMasterPassword.setErrorEnabled(false);
        if (validateEditText(mConfirm)) {
          String confirmPassword = mConfirm.getEditText().getText().toString();
          if (!TextUtils.isEmpty(confirmPassword) && confirmPassword.length() >= 5 && confirmPassword
              .equals(masterPassword)) {
            mConfirm.setErrorEnabled(false);
            
            isPassword = validateEditText(mHint);
            
          } else {
            mConfirm.setError(getString(R.string.password_confirmation_does_not_match));
          }
        }

      } else {
        mMasterPassword.setError(getString(R.string.password_should_be));
      }

    }
    return isPassword;
  }

  /**
   * verify if the EditText and its text are present
   *
   * @param textInputLayout layout holding the EditText
   * @return true if the EditText and its text are not null
   */
  private boolean validateEditText(TextInputLayout textInputLayout) {

    return (textInputLayout.getEditText() != null&& textInputLayout.getEditText().getText() != null);
  }

}
