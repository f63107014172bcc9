/*
 * Settings screen with a cancel button and a fingerprint switch. The switch works only on Ice
 * Cream Sandwich or later when Reprint reports fingerprint hardware. It then starts from the
 * stored preference and writes each change back; otherwise it is dimmed by setDisabled.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;

import com.github.ajalt.reprint.core.Reprint;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        findViewById(R.id.settingsScreenCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final CompoundButton useFingerprint = (CompoundButton) findViewById(R.id.useFingerprint);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Reprint.isHardwarePresent()) {
                useFingerprint.setEnabled(true);
                useFingerprint.setChecked(SharedPreferencesUtil.isUseFingerprint(SettingsActivity.this));
                useFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Turning the switch on with no fingerprint registered shows a toast and
                        // unchecks it. That uncheck fires this listener again with checked false,
                        // which stores false, so the stored value never ends up true in that case.
                        if (checked
                                && !Reprint.hasFingerprintRegistered()) {

                            showToast(R.string.go_to_settings);
                            compoundButton.setChecked(false);
                        } else {
                            SharedPreferencesUtil.putUseFingerprint(checked, SettingsActivity.this);
                        }
                    }
                });
            } else {
                setDisabled(useFingerprint);
            }
        } else {
            setDisabled(useFingerprint);
        }
    }

    /**
     * Dims a view to half opacity. Before Honeycomb, where View.setAlpha is unavailable, a 50 ms
     * AlphaAnimation with fillAfter keeps the view at 0.5 after it ends.
     */
    private void setDisabled(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
            alpha.setDuration(50);
            alpha.setFillAfter(true);
            view.startAnimation(alpha);
        } else {
            view.setAlpha(0.5f);
        }
    }
}
