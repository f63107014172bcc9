/*
 * Lock screen that must be passed before the app continues. The typed master password is compared
 * with the one stored in preferences. When fingerprint use is enabled in preferences, a
 * fingerprint check is also started at creation. Either success goes through unlock, which sets
 * preference flags and finishes. onResume marks logout as active and unlock clears that flag.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

import java.util.Date;

public class LockActivity extends AppCompatActivity {

    @BindView(R.id.masterPassword)
    TextInputLayout mMasterPasswordLayout;
    @BindView(R.id.fingerprint_layout)
    View mFingerprintLayout;


    private String mPasswordText;
    /**
     * Counts failed password attempts since the last hint dialog.
     */
    private int loginAttempts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(SharedPreferencesUtil.getMasterPassword(this))) {
            finish();
        }

        setContentView(R.layout.lock_activity);
        ButterKnife.bind(this);

        if (SharedPreferencesUtil.isUseFingerprint(this)) {
            mFingerprintLayout.setVisibility(View.VISIBLE);
            fingerprintAuthenticate();
        }

        // Loaded once after binding; onClick compares every attempt against this value.
        mPasswordText = SharedPreferencesUtil.getMasterPassword(this);
    }

    @OnClick(R.id.next)
    public void onClick(View v) {
        final String masterPassword = mMasterPasswordLayout.getEditText().getText().toString();

        // An empty entry never unlocks, even if it would match.
        if (!TextUtils.isEmpty(masterPassword) && masterPassword.equals(mPasswordText)) {
            unlock();
            return;
        } else {
            mMasterPasswordLayout.setError(getString(R.string.password_does_not_match));
        }

        // The hint appears on every third failure: the counter goes 0 to 1 to 2, and the third
        // failure finds 2, shows the hint and resets to 0.
        if (loginAttempts == 2) {
            loginAttempts = 0;
            DialogUtil.showHintDialog(this);
        } else {
            loginAttempts++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks logout as active each time the lock screen comes to the front; unlock is the only
        // place here that clears it.
        SharedPreferencesUtil.putLogoutIsActive(true, this);
    }

    private void fingerprintAuthenticate() {
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                unlock();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {

            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void unlock() {
        // Stores a pause timestamp one second ahead of the current time, together with the flag
        // that MainActivity reads on resume to log in.
        SharedPreferencesUtil.putLastPauseTimestamp(new Date().getTime() + 1000, LockActivity.this);
        SharedPreferencesUtil.putJustReturnedFromLockScreen(true, LockActivity.this);
        SharedPreferencesUtil.putLogoutIsActive(false, this);
        finish();
    }
}
