/*
 * Decides at each process start which first screen opens. It first starts the debug inspector
 * (debug builds only), crash reporting and fingerprint support, then opens a screen. A non-first
 * start goes to the lock screen. A first start goes to setup, and if the accounts table is empty
 * it first seeds one account, built from stored credentials or from demo values. That account gets
 * id 1 in preferences, and any existing folder and key rows are linked to it.
 */
package ch.tordevia.passsecurium.ui.application;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import ch.tordevia.passsecurium.BuildConfig;
import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.LockActivity;
import ch.tordevia.passsecurium.ui.activities.SetupActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.stetho.Stetho;
import com.github.ajalt.reprint.core.Reprint;

import io.fabric.sdk.android.Fabric;

/**
 * Application entry point: starts the debugging (debug builds only), crash-reporting and
 * fingerprint libraries, then opens the first screen on every process start.
 */
public class PSApplication extends Application {

    @Override
    public void onCreate() {
        // Runs before any setup here so the framework's own application setup is done first.
        super.onCreate();
        if (BuildConfig.DEBUG) {
            Stetho.initializeWithDefaults(this);
        }
        // The core kit is built with disabled(false), so crash reporting is on in release and
        // debug builds alike.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        Fabric.with(this, crashlyticsKit);
        // Reprint is initialized here, before any screen opens, so later hardware checks such as
        // the navigation drawer's can run.
        Reprint.initialize(this);
        // Runs last so the screen choice below happens with crash reporting and fingerprint
        // support already started.
        onApplicationStart();
    }

    private void onApplicationStart(){
        // Set to true on every process start, before any screen is opened.
        SharedPreferencesUtil.putJustReturnedFromLockScreen(true, this);
        Intent i;
        if(!SharedPreferencesUtil.isFirstStart(this)) {
            i = new Intent(this, LockActivity.class);
        } else {
            // Seeds a default account only when the table is empty, so a first start that already
            // has accounts goes straight to setup.
            if(DatabaseConnector.getInstance().ifAccounsTableIsEmpty(this)){
                createAccount();
            }
            i = new Intent(this, SetupActivity.class);
        }
        // An Application is not an Activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void createAccount(){
        Account account = new Account();
        account.setTitle(this.getString(R.string._default));
        account.setUsername(SharedPreferencesUtil.getUsername(this));
        account.setPassword(SharedPreferencesUtil.getPassword(this, true));
        // Title, username, password and URL come from preferences first, so credentials already
        // stored survive into the new account.
        account.setUrl(SharedPreferencesUtil.getUrl(this));

        //demo settings
        if(TextUtils.isEmpty(account.getUsername()) || TextUtils.isEmpty(account.getPassword())){
            if("lite".equalsIgnoreCase("lite")) {
                account.setTitle(this.getString(R.string.demo_lite));
                account.setUsername(this.getString(R.string.default_demo_login));
                account.setPassword(this.getString(R.string.default_demo_password));
                account.setUrl(this.getString(R.string.default_url));
            }
        } else {
            // Only an account built from stored credentials is marked with -1 here; a demo account
            // keeps the default value from Account.
            account.setUpdated(-1L);
        }

        DatabaseConnector.getInstance().addAccount(this, account);
        // The id 1 is written both to preferences and to the object directly, without being read
        // back from addAccount.
        SharedPreferencesUtil.putAccountId(1, this);
        account.setAccountId(1);
        // The authorization string and URL are rebuilt from the final account, so demo values
        // replace any empty stored ones.
        SharedPreferencesUtil.putAuthorizationString(this, account.getUsername(), account.getPassword());
        SharedPreferencesUtil.putUrl(account.getUrl(), this);

        // Folder and key rows already in the database are linked to the new account, and each
        // table is touched only when it has rows.
        if(!DatabaseConnector.getInstance().ifFoldersTableIsEmpty(this))
            DatabaseConnector.getInstance().updateFoldersWithAccount(this, account);
        if(!DatabaseConnector.getInstance().ifKeysTableIsEmpty(this))
            DatabaseConnector.getInstance().updateKeysWithAccount(this, account);
    }
}
