/*
 * Screen for naming a folder and picking a complication from a list. The list adapter is filled
 * from complications cached by DatabaseConnector and, when the device is online, filled again
 * after RequestQueueManager fetches them. In edit mode the existing folder title is put into the
 * text field. In this build the save button only shows the lite-version alert, the cancel button
 * finishes, and the up action goes back.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.network.RequestQueueManager;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.NetworkUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.adapters.ComplicationsAdapter;

import java.util.List;
import java.util.Map;

/**
 * Activity for creating and editing folders
 *
 */
public class CreateEditFolderActivity extends BaseActivity {

	private ComplicationsAdapter mAdapter;
	private EditText mTitle;
	/**
	 * Set from the IS_EDIT extra; when true, the FOLDER_ID extra names the folder whose title is
	 * shown.
	 */
	private boolean mIsEditMode;
	/**
	 * Index into mAdapter of the last tapped complication; it stays 0 until the user taps a row.
	 */
	private int mSelectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_edit_folder_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mIsEditMode = getIntent().getBooleanExtra(Constants.IS_EDIT, false);
		mTitle = (EditText) findViewById(R.id.createFolderTitle);
		ListView complicationsListView = (ListView) findViewById(R.id.createFolderListView);
		mAdapter = new ComplicationsAdapter(this);
		complicationsListView.setAdapter(mAdapter);
		complicationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Marks the tapped row so the choice is visible; only the position is kept, not
				// the entry itself.
				view.setSelected(true);
				mSelectedPosition = position;
			}
		});
		findViewById(R.id.createFolderSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This build is the lite version, where saving folders is not available
				if ("lite".equalsIgnoreCase("lite")) {
					DialogUtil.showLiteVersioAlert(CreateEditFolderActivity.this);
				} else {
					String titleText = mTitle.getText().toString();
					Map.Entry<Integer, String> complication = (Map.Entry<Integer, String>) mAdapter.getItem(mSelectedPosition);
					if (complication != null && !TextUtils.isEmpty(titleText)) {
						if (mIsEditMode) {
							Folder folder = DatabaseConnector.getInstance().getFolder(CreateEditFolderActivity.this, getIntent().getStringExtra(Constants.FOLDER_ID));
							if (folder != null) {
								folder.setTitle(titleText);
								folder.setComplication(complication.getKey());
								RequestQueueManager.updateFolder(CreateEditFolderActivity.this, folder, new Runnable() {
									@Override
									public void run() {
										updateFolders(R.string.updating_folder);
									}
								});
							}
						} else {
							Folder folder = new Folder();
							folder.setTitle(titleText);
							folder.setComplication(complication.getKey());
							folder.setParentFolderId(getIntent().getStringExtra(Constants.PARENT_FOLDER_ID));
							RequestQueueManager.createFolder(CreateEditFolderActivity.this, folder, new Runnable() {
								@Override
								public void run() {
									updateFolders(R.string.updating_folder);
								}
							});
						}
					}
				}
			}

		});
		findViewById(R.id.createFolderCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CreateEditFolderActivity.this.finish();
			}
		});

		// The cached complications are shown at once, so the list has content before the network
		// request returns or when there is no connection.
		List<Map.Entry<Integer, String>> complicationsList = DatabaseConnector.getInstance().getComplications(this);
		if (complicationsList != null) {
			mAdapter.addAll(complicationsList);
		}

		// Obtain the list of all existing Complictions
		if (NetworkUtil.isConnected(this)) {
			// The callback receives no data; it reads the list from the database again, so it
			// shows whatever the request has stored there by the time it runs.
			RequestQueueManager.getComplications(this, new Runnable() {
				@Override
				public void run() {
					// When the complications receives, mAdapter should be refreshed
					List<Map.Entry<Integer, String>> complicationsList = DatabaseConnector.getInstance().getComplications(CreateEditFolderActivity.this);
					if (complicationsList != null) {
						mAdapter.addAll(complicationsList);
					}
				}
			});
		}

		// Show the title of the existing Folder (if it is the Edit mode)
		if (mIsEditMode) {
			// Only the title is restored; the complication selection keeps its default position.
			showFolderDetails(getIntent().getStringExtra(Constants.FOLDER_ID));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up action goes through onBackPressed, so it behaves like the system back button.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showFolderDetails(String folderId) {
		Folder folder = DatabaseConnector.getInstance().getFolder(this, folderId);
		if (folder != null) {
			mTitle.setText(folder.getTitle());
		}
	}

	private void updateFolders(int message) {
		// Requests the full folder tree for the account id kept in shared preferences and passes
		// the given string resource id along; the screen closes only from the completion callback,
		// after the request is done.
		RequestQueueManager.getFullFolderTree(this, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, message, SharedPreferencesUtil.getAccountId(this));
	}

}
