/*
 * Shows the details of one key by hosting a KeyDetailsFragment, which receives the launching
 * intent's extras as its arguments. The toolbar offers up navigation, and an edit action that
 * opens CreateEditPasswordActivity in edit mode for the same key.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.core.util.DeviceFormFactor;
import ch.tordevia.passsecurium.ui.fragments.KeyDetailsFragment;

public class KeyDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_details_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on first creation to avoid stacking a duplicate.
        if (savedInstanceState == null) {
            KeyDetailsFragment details = new KeyDetailsFragment();
            details.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.keyDetailsFragmentContainer, details).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.key_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.action_edit:
                Intent createEditPasswordIntent = new Intent(this, CreateEditPasswordActivity.class);
                createEditPasswordIntent.putExtra(Constants.IS_EDIT, true);
                // The key id is read from the "id" extra and forwarded under Constants.KEY_ID, so
                // the caller must supply "id" for editing to find the key.
                createEditPasswordIntent.putExtra(Constants.KEY_ID, getIntent().getStringExtra("id"));
                startActivity(createEditPasswordIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Whenever it is paused in landscape on a tablet, the activity finishes itself instead of
        // staying on the back stack.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                DeviceFormFactor.isTablet(this)) {

            finish();
        }
    }
}
