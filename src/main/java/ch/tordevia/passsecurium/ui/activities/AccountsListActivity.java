/*
 * Lists the stored accounts in a vertical RecyclerView. Its AccountsAdapter is created once in
 * onCreate and refilled from DatabaseConnector on every onResume. The list therefore follows
 * changes made on other screens, such as CreateEditAccountActivity, once the user comes back.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.ui.adapters.AccountsAdapter;

/**
 * Activity listing the accounts; a row opens the account for editing
 */
public class AccountsListActivity extends BaseActivity {

    /**
     * Kept as a field so that onResume can refill the same adapter that onCreate attached.
     */
    private AccountsAdapter mAccountsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView accountsRecyclerView = (RecyclerView) findViewById(R.id.accountsRecyclerView);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty. onResume, which runs after onCreate, loads the first rows.
        mAccountsAdapter = new AccountsAdapter();
        accountsRecyclerView.setAdapter(mAccountsAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded each time, so accounts added, edited or deleted meanwhile are shown.
        mAccountsAdapter.addAll(DatabaseConnector.getInstance().getAccounts(this));
    }
}
