/*
 * Lists the folders and keys of one folder for the current account, loaded from the local database
 * into a FoldersAdapter, and lets the user open, copy, edit, delete, add and filter them.
 * mCurrentParentFolderId is the shared state: goToFolder and backAction change it, while onResume,
 * addAction and the create dialog read it. Tapping a key calls showKeyDetails, which either swaps
 * a KeyDetailsFragment into the side container or starts KeyDetailsActivity, depending on
 * mDualPane; onActivityCreated sets mDualPane after the view exists. Server changes come back
 * through callbacks: a swipe, syncAction or a delete fetches the full folder tree, then reruns
 * onResume to reload the list from the database.
 */
package ch.tordevia.passsecurium.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.AccessType;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.network.RequestQueueManager;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.ClipboardUtil;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.NetworkUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.BaseActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditFolderActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.KeyDetailsActivity;
import ch.tordevia.passsecurium.ui.adapters.FoldersAdapter;
import ch.tordevia.passsecurium.ui.components.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment so vsemi klyuchami
 */
public class ListOfKeysFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Pokazyvaetsya li panel detalei ryadom so spiskom
     */
    private boolean mDualPane;


    /**
     * Adapter dly folderov i kluchei
     */
    private FoldersAdapter mFoldersAdapter;


    /**
     * Vybrannaya poziciya
     */
    private int mCurCheckPosition = 0;


    /**
     * Identtifikator tekushego folderagde po defoltu eto root
     */
    private String mCurrentParentFolderId = Constants.ROOT_FOLDER;

    /**
     * Swipe
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Sozdanie spiska klyuchei
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_of_keys_fragment, container, false);

        // Labels in these arrays line up with the selectedIndex cases below. For folders, 0 is
        // edit and 1 is delete. For keys, 0 is copy login, 1 copy password, 2 edit and 3 delete.
        // Reordering either array requires reordering the matching switch.
        final String[] folderItems = {getString(R.string.edit), getString(R.string.delete)};
        final String[] keyItems = {getString(R.string.copy_login), getString(R.string.copy_pass), getString(R.string.edit), getString(R.string.delete)};

        RecyclerView swipeListView = (RecyclerView) root.findViewById(R.id.listOfKeysListView);

        // Short taps: a key opens its details and marks its row selected, and a folder replaces
        // the list with that folder's contents. Any other item type is ignored.
        mFoldersAdapter = new FoldersAdapter(new FoldersAdapter.OnKeyItemClickListener() {
            @Override
            public void onKeyItemClicked(View clicked, IKeyItem iKeyItem, int position) {
                switch (iKeyItem.getType()) {
                    case PASSWORD:
                        // Passes the adapter position, which showKeyDetails stores as the current
                        // choice later used by editAction.
                        showKeyDetails(position, iKeyItem.getId());
                        clicked.setSelected(true);
                        break;
                    case FOLDER:
                        goToFolder((Folder) iKeyItem);
                        break;
                    default:
                        break;
                }
            }
        }, new FoldersAdapter.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClicked(final IKeyItem iKeyItem) {
                switch (iKeyItem.getType()) {
                    case PASSWORD:
                        DialogUtil.showListItemsDialog(getContext(), keyItems, new DialogUtil.OnDialogSelectorListener() {
                            @Override
                            public void onSelectedOption(int selectedIndex) {
                                switch (selectedIndex) {
                                    case 0:
                                        // The cast assumes every PASSWORD item is a Key instance.
                                        ClipboardUtil.copyToClipboardWithToast(getActivity(), R.string.login_was_copied, ((Key) iKeyItem).getUsername(getActivity()));
                                        break;
                                    case 1:
                                        ClipboardUtil.copyToClipboardWithToast(getActivity(), R.string.password_was_copied, ((Key) iKeyItem).getPassword(getActivity()));
                                        break;
                                    case 2:
                                        editItem(iKeyItem);
                                        break;
                                    case 3:
                                        deleteItem(iKeyItem);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        break;
                    case FOLDER:
                        DialogUtil.showListItemsDialog(getContext(), folderItems, new DialogUtil.OnDialogSelectorListener() {
                            @Override
                            public void onSelectedOption(int selectedIndex) {
                                switch (selectedIndex) {
                                    case 0:
                                        editItem(iKeyItem);
                                        break;
                                    case 1:
                                        deleteItem(iKeyItem);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        swipeListView.setAdapter(mFoldersAdapter);


        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh runs the same sync as syncAction. The spinner is stopped by
        // onFinishSyncAction, or at once when offline.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncAction();
            }
        });

        swipeListView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        ((BaseActivity) getActivity()).setOnServerErrorAction(onFinishSyncAction);

        return root;
    }


    /**
     * Zagruzka elementov iz bazy dannyh
     */
    @Override
    public void onResume() {
        super.onResume();

        // Clearing before addAll keeps rows from doubling each time the fragment resumes. The
        // folder reloaded is whichever one mCurrentParentFolderId points to, so the user stays in
        // the same folder after returning from another screen.
        mFoldersAdapter.clear();
        mFoldersAdapter.addAll(DatabaseConnector.getInstance().getKeyItems(getActivity(),
                mCurrentParentFolderId,
                SharedPreferencesUtil.getAccountId(getContext()),
                true), true);
    }


    /**
     * Dobavlenie papki ili klyucha, yesli est' prava na zapis'
     */
    public void addAction() {
        // Creating is allowed only when the current folder is found and has WRITE access. A
        // missing folder record or any other access type shows the permissions alert instead.
        Folder folder = DatabaseConnector.getInstance().getFolder(getActivity(), mCurrentParentFolderId);
        if (folder != null && folder.getAccessType() == AccessType.WRITE) {
            addFolderOrKey();
        } else {
            DialogUtil.showAlert(getActivity(), R.string.you_dont_have_enough_permissions);
        }
    }

    /**
     * Deystviya s syncronizaciei
     */
    public void syncAction() {
        // When offline, the spinner is turned off right away because no server call will run to
        // stop it. When online, onFinishSyncAction reloads the list and stops it; onCreateView
        // also passes that same runnable to the activity as its server-error action.
        if (NetworkUtil.isConnected(getActivity())) {
            updateFoldersFromServer(onFinishSyncAction, false);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Perehod k roditelskoi papke
     */
    public void backAction() {
        // Reads the folder being shown to find where to go up to. If it is not in the database,
        // nothing changes.
        Folder folderFrom = DatabaseConnector.getInstance().getFolder(getActivity(), mCurrentParentFolderId);
        if (folderFrom != null) {
            // The comparison ignores case. Reaching the root resets the title to the folders label
            // and clears the subtitle set by goToFolder, then loads the root items with the same
            // flag onResume uses instead of going through goToFolder.
            if (folderFrom.getParentFolderId().equalsIgnoreCase(Constants.ROOT_FOLDER)) {
                getActivity().setTitle(getString(R.string.folders));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
                mCurrentParentFolderId = Constants.ROOT_FOLDER;
                mFoldersAdapter.clear();
                mFoldersAdapter.addAll(DatabaseConnector.getInstance().getKeyItems(
                        getActivity(),
                        Constants.ROOT_FOLDER,
                        SharedPreferencesUtil.getAccountId(getContext()), true), true);
            } else {
                // For a deeper folder, the parent record is loaded and goToFolder updates the
                // title, subtitle, current id and list. If the parent is missing, the view stays
                // where it is.
                Folder folderTo = DatabaseConnector.getInstance().getFolder(getActivity(), folderFrom.getParentFolderId());
                if (folderTo != null) {
                    goToFolder(folderTo);
                }
            }
        }
    }

    /**
     * Deistvie udalit element
     */
    private void deleteItem(IKeyItem iKeyItem) {
        if ("lite".equalsIgnoreCase("lite")) {
            DialogUtil.showLiteVersioAlert(getActivity());
        } else {
            // Key instances go to the key delete request, and every other item is treated as a
            // folder. Both requests share onDeleteAction as their completion callback.
            if (iKeyItem instanceof Key) {
                RequestQueueManager.deleteKey(
                        getActivity(),
                        iKeyItem.getId(),
                        onDeleteAction);
            } else {
                RequestQueueManager.deleteFolder(
                        getActivity(),
                        iKeyItem.getId(),
                        onDeleteAction);
            }
        }
    }

    /**
     * Obnovlenie spiska posle udaleniya
     */
    private Runnable onDeleteAction = new Runnable() {
        @Override
        public void run() {
            // After a delete, the full folder tree is fetched again with a progress message. Only
            // after that does onResume reload the list from the database, so removed rows
            // disappear.
            updateFoldersFromServer(new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            }, true);
        }
    };

    /**
     * Obnovlenie dannyh iz servera
     */
    private void updateFoldersFromServer(Runnable onSuccessAction, boolean showProgress) {
        // The overload that takes a string resource shows the updating-folder message. Deletes
        // pass true here, while syncAction passes false and relies on the swipe spinner.
        if (showProgress) {
            RequestQueueManager.getFullFolderTree(getActivity(), onSuccessAction, R.string.updating_folder, SharedPreferencesUtil.getAccountId(getContext()));
        } else {
            RequestQueueManager.getFullFolderTree(getActivity(), onSuccessAction, SharedPreferencesUtil.getAccountId(getContext()));
        }
    }

    /**
     * Metod redaktirovaniya elementa
     */
    private void editItem(IKeyItem iKeyItem) {
        // The item's class picks both the activity and the extra name: a Key opens the password
        // editor with KEY_ID, and any other item opens the folder editor with FOLDER_ID.
        boolean isKey = iKeyItem instanceof Key;
        Intent intent = new Intent(getActivity(), isKey ? CreateEditPasswordActivity.class : CreateEditFolderActivity.class);
        intent.putExtra(Constants.IS_EDIT, true);
        intent.putExtra(isKey ? Constants.KEY_ID : Constants.FOLDER_ID, iKeyItem.getId());
        startActivity(intent);
    }


    /**
     * Redaktirovanie deystviya
     */
    public void editAction() {
        // Works on mCurCheckPosition, the row last opened through showKeyDetails or restored from
        // saved state. The bounds check covers a list that now holds fewer rows than when the
        // position was stored. For example, with 3 items and a stored position of 5, it returns
        // without doing anything. A folder at that position is ignored, because only keys are
        // edited here.
        if (mFoldersAdapter.getItemCount() > 0) {
            if (mCurCheckPosition < 0 || mCurCheckPosition >= mFoldersAdapter.getItemCount()) {
                return;
            }
            IKeyItem keyItem = mFoldersAdapter.getItem(mCurCheckPosition);
            if (keyItem != null && keyItem instanceof Key) {
                Intent intent = new Intent(getActivity(), CreateEditPasswordActivity.class);
                intent.putExtra(Constants.IS_EDIT, true);
                intent.putExtra(Constants.KEY_ID, keyItem.getId());
                startActivity(intent);
            }

        }
    }


    /**
     * Zavershenie sinhronizacii
     */
    private Runnable onFinishSyncAction = new Runnable() {
        @Override
        public void run() {
            // Reloads from the database before stopping the spinner, so the list is already
            // current when the refresh indicator disappears.
            onResume();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * Dialog vybora: sozdat' papku ili klyuch
     */
    private void addFolderOrKey() {
        // List positions follow this array: 0 creates a folder and 1 creates a key. The labels are
        // fixed strings, not resources.
        final String[] options = new String[]{"Folder", "Key"};
        ListView lv = new ListView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options);
        lv.setAdapter(adapter);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog is built before the click listener is attached, so the listener can cancel it
        // after a choice.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(lv)
                .setTitle(R.string.create_new)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), CreateEditFolderActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), CreateEditPasswordActivity.class);
                        break;
                    default:
                        break;
                }

                if (intent != null) {
                    // IS_EDIT false plus the current folder id tell the create screen to add a new
                    // item inside the folder being shown.
                    intent.putExtra(Constants.IS_EDIT, false);
                    intent.putExtra(Constants.PARENT_FOLDER_ID, mCurrentParentFolderId);
                    startActivity(intent);
                }

                // Runs on every tap, closing the chooser whether or not an activity was started.
                dialog.cancel();
            }
        });

        dialog.show();
    }


    /**
     * Perehod v papku
     */
    private void goToFolder(Folder folder) {
        // Sets the title and subtitle before loading, so the action bar matches the folder even
        // when it turns out to be empty.
        getActivity().setTitle(folder.getTitle());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(folder.getComplicationName(getActivity()));
        // Updating the shared id first means a later onResume reloads this folder rather than the
        // previous one.
        mCurrentParentFolderId = folder.getId();

        mFoldersAdapter.clear();
        List<IKeyItem> items = DatabaseConnector.getInstance().getKeyItems(getActivity(), mCurrentParentFolderId, SharedPreferencesUtil.getAccountId(getContext()), false);
        // A null or empty result shows a folder-is-empty toast and fills the adapter with an empty
        // list, so the adapter is never handed null.
        if (items == null || items.size() == 0) {
            ((BaseActivity) getActivity()).showToast(R.string.folder_is_empty);
            mFoldersAdapter.addAll(new ArrayList<IKeyItem>(0), false);
        } else {
            mFoldersAdapter.addAll(items, false);
        }
    }


    /**
     * Opredelenie rezhima dvuh panelei
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Two-pane mode means the activity layout contains a visible details container. This runs
        // after onCreateView, so the flag is known before showKeyDetails needs it.
        View detailsFrame = getActivity().findViewById(R.id.listOfKeysDetailsFragmentContainer);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the "curChoice" key that onActivityCreated reads back after recreation.
        outState.putInt("curChoice", mCurCheckPosition);
    }


    /**
     * Pokazat detali klyucha
     */
    public void showKeyDetails(int index, String keyId) {
        // Recorded in both modes, so editAction and saved state always know the last opened row.
        mCurCheckPosition = index;

        if (mDualPane) {
            KeyDetailsFragment detailsFragment = (KeyDetailsFragment)
                    getFragmentManager().findFragmentById(R.id.listOfKeysDetailsFragmentContainer);
            // A details pane already showing the same key is kept. Otherwise a new fragment
            // replaces it.
            if (detailsFragment == null || !keyId.equals(detailsFragment.getArguments().getString("id"))) {
                detailsFragment = KeyDetailsFragment.newInstance(index, keyId);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.listOfKeysDetailsFragmentContainer, detailsFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            }

        } else {
            // Single-pane mode opens a separate activity, using the same "index" and "id" extra
            // names that KeyDetailsFragment.newInstance uses as arguments.
            Intent intent = new Intent();
            intent.setClass(getActivity(), KeyDetailsActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("id", keyId);
            startActivity(intent);
        }
    }


    /**
     * Filtraciya po zaprosu
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry on with its default submit handling after the
        // filter runs.
        mFoldersAdapter.getFilter().filter(query);
        return false;
    }

    /**
     * Esli zamenili bukvy
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering on every change keeps the list in step while the user types. Returning true
        // marks the change as handled.
        mFoldersAdapter.getFilter().filter(newText);
        return true;
    }


}
