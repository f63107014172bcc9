/*
 * Main screen listing keys. It hosts ListOfKeysFragment and routes the add button, search, edit
 * and back actions to it, alongside the navigation drawer. Each resume refreshes the drawer's
 * accounts. When the lock screen has just been passed and the stored account exists, it shows a
 * snackbar and logs into that account. Login stores the account in preferences and, if connected,
 * runs chained RequestQueueManager calls, each started from the previous call's completion
 * runnable, ending with a refresh of the list.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.network.RequestQueueManager;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.AdMobUtil;
import ch.tordevia.passsecurium.core.util.NetworkUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.components.NavigationDrawer;
import ch.tordevia.passsecurium.ui.fragments.ListOfKeysFragment;

public class MainActivity extends BaseActivity {

    private ListOfKeysFragment mListOfKeysFragment;
    private NavigationDrawer mNavigationDrawer;
    private FloatingActionButton mFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_keys_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNavigationDrawer = new NavigationDrawer(this, toolbar);

        // Taken from the layout rather than added in code; the add, search, edit and back handlers
        // all depend on it being present.
        mListOfKeysFragment = (ListOfKeysFragment) getSupportFragmentManager().findFragmentById(R.id.listOfKeysFragment);

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListOfKeysFragment.addAction();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNavigationDrawer.refreshAccounts();

        Account account = DatabaseConnector.getInstance().getAccount(this, SharedPreferencesUtil.getAccountId(this));
        // The flag is set by LockActivity.unlock and cleared here, so the snackbar and login
        // happen once per unlock rather than on every resume.
        if (SharedPreferencesUtil.isJustReturnedFromLockScreen(this) && account != null) {
            Snackbar.make(mFab, String.format(getString(R.string.current_account), account.getUsernameWithHost()), Snackbar.LENGTH_SHORT).show();
            SharedPreferencesUtil.putJustReturnedFromLockScreen(false, this);

            doLogin(account);
        }

        if ("lite".equalsIgnoreCase("lite")) {
            // show the ad if the user is using the lite version of the app
            AdMobUtil.showAdModIfNeeded(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_of_keys_menu, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // The fragment itself implements the query listener and receives the search text.
        searchView.setOnQueryTextListener(mListOfKeysFragment);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_edit:
                mListOfKeysFragment.editAction();
                result = true;
                break;
            case R.id.action_logout:
                // Opens the lock screen on top of this one; the lock screen marks logout active
                // when it resumes.
                startActivity(new Intent(MainActivity.this, LockActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the fragment and the default handling is not called, so this
        // activity does not finish here on its own.
        mListOfKeysFragment.backAction();
    }

    /**
     * Always stores the account id and authorization string. Without a connection nothing else
     * happens and no request is made.
     */
    public void doLogin(final Account account) {
        SharedPreferencesUtil.putAccountId(account.getAccountId(), this);
        SharedPreferencesUtil.putAuthorizationString(this, account.getUsername(), account.getPassword());
        if (NetworkUtil.isConnected(this)) {
            if ("lite".equalsIgnoreCase(
                    "lite")) {
                getComplications(account);
            } else {
                getSalt(account);
            }
        }
    }

    /**
     * Stores the account's authorization and URL, then calls the fragment's onResume directly so
     * it reloads its list with them.
     */
    private void refreshKeysList(final Account account) {
        SharedPreferencesUtil.putAuthorizationString(this, account.getUsername(), account.getPassword());
        SharedPreferencesUtil.putUrl(account.getUrl(), this);
        mListOfKeysFragment.onResume();
    }

    /**
     * First step of the full login chain; on completion it continues with getComplications for the
     * same account.
     */
    private void getSalt(final Account account) {
        RequestQueueManager.getSalt(this, account, new Runnable() {
            @Override
            public void run() {
                getComplications(account);
            }
        });
    }

    /**
     * Fetches the complications under the logging-in message, then moves on to the folder tree.
     */
    private void getComplications(final Account account) {
        RequestQueueManager.getComplications(this, new Runnable() {
            @Override
            public void run() {
                getFullFolderTree(account);
            }
        }, R.string.logging_in);
    }

    /**
     * Fetches the folder tree for this account's id, and only then refreshes the list.
     */
    private void getFullFolderTree(final Account account) {
        RequestQueueManager.getFullFolderTree(this, new Runnable() {
            @Override
            public void run() {
                refreshKeysList(account);
            }
        }, R.string.logging_in, account.getAccountId());
    }
}
