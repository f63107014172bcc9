/*
 * Builds and drives a material navigation drawer with an account header and a fixed list of
 * settings items. The constructor builds the header and drawer, then adds items in a fixed order.
 * The last-update item follows the account whose id is stored in preferences, and it is re-read
 * each time the drawer opens. refreshAccounts fills the header with one profile per stored account
 * and must run before a profile is picked, because saveAndUseAccount searches the list it loads.
 * Picking a profile logs in through MainActivity, so the activity passed in must be one for
 * account switching to work.
 */
package ch.tordevia.passsecurium.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ch.tordevia.passsecurium.BuildConfig;
import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.DialogUtil;
import ch.tordevia.passsecurium.core.util.SharedPreferencesUtil;
import ch.tordevia.passsecurium.ui.activities.AccountsListActivity;
import ch.tordevia.passsecurium.ui.activities.ChangeMasterPasswordActivity;
import ch.tordevia.passsecurium.ui.activities.CreateEditAccountActivity;
import ch.tordevia.passsecurium.ui.activities.MainActivity;

import com.github.ajalt.reprint.core.Reprint;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.Date;
import java.util.List;

public class NavigationDrawer {

    /**
     * Both stay null until the constructor's builders run; the item helpers call drawer.updateItem
     * only on later calls, once it exists.
     */
    private AccountHeader header = null;
    private Drawer drawer = null;
    private Context context;
    /**
     * Set only by refreshAccounts and read by saveAndUseAccount.
     */
    private List<Account> accounts;
    private Account activeAccount;

    /**
     * Kept as fields so refreshAccounts can add them again after the account profiles each time
     * the header is cleared.
     */
    ProfileSettingDrawerItem addAccountSDI;
    ProfileSettingDrawerItem manageAccountsSDI;

    PrimaryDrawerItem versionPDI;
    PrimaryDrawerItem aboutPDI;
    PrimaryDrawerItem privacyPolicyPDI;
    /**
     * Cached items let the helper methods change their descriptions in place on later calls
     * instead of adding duplicates.
     */
    PrimaryDrawerItem fingerprintPDI;
    PrimaryDrawerItem masterPasswordPDI;
    PrimaryDrawerItem logoutIntervalPDI;
    PrimaryDrawerItem lastUpdatePDI;
    SectionDrawerItem securitySettingsSection;

    /**
     * Header identifiers share one space with account profiles, whose identifiers start after
     * these, so no profile is handled as one of these actions.
     */
    public static final int ADD_ACCOUNT = 10;
    public static final int MANAGE_ACCOUNTS = 11;

    /**
     * Security items use the 30s and info items the 50s, so each switch case in the item click
     * listener maps to one item.
     */
    public static final int SECURITY_SETTINGS_SECTION = 30;
    public static final int SECURITY_LOGOUT_INTERVAL = 31;
    public static final int SECURITY_MASTER_PASSWORD = 32;
    public static final int SECURITY_FINGERPRINT = 33;

    public static final int ABOUT = 50;
    public static final int LAST_UPDATE = 51;
    public static final int VERSION = 52;
    public static final int PRIVACY_POLICY = 53;

    /**
     * The activity is used as the context for all intents and dialogs, and it is cast to
     * MainActivity when an account is picked.
     */
    public NavigationDrawer(final Activity context, Toolbar toolbar){
        this.context = context;
        addAccountSDI = new ProfileSettingDrawerItem()
                .withName(context.getString(R.string.add_account))
                .withIcon(R.drawable.ic_add_black_24dp)
                .withIdentifier(ADD_ACCOUNT);
        manageAccountsSDI = new ProfileSettingDrawerItem()
                .withName(context.getString(R.string.manage_accounts))
                .withIcon(R.drawable.ic_settings_black_24dp)
                .withIdentifier(MANAGE_ACCOUNTS);
        // Read from the stored account id, here and each time the drawer opens. It may be null, and
        // then the last-update item has an empty description.
        activeAccount = DatabaseConnector.getInstance().getAccount(context, SharedPreferencesUtil.getAccountId(context));

        header = new AccountHeaderBuilder()
                .withActivity(context)
                .withHeaderBackground(R.drawable.header_drawer)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // An account profile returns false after switching, leaving the event to
                        // the library's default handling; the two actions return true.
                        boolean isHandled;
                        if (profile instanceof IDrawerItem) {
                            // Identifiers are longs in the library and are narrowed to int to
                            // compare with the action constants.
                            int identifier = (int) profile.getIdentifier();
                            if (identifier == ADD_ACCOUNT) {
                                context.startActivity(new Intent(context, CreateEditAccountActivity.class));
                                isHandled = true;
                            } else if (identifier == NavigationDrawer.MANAGE_ACCOUNTS){
                                context.startActivity(new Intent(context, AccountsListActivity.class));
                                isHandled = true;
                            } else {
                                // Any profile that is not one of the two actions is treated as an
                                // account and matched by its email text.
                                saveAndUseAccount(profile);
                                isHandled = false;
                            }
                        } else {
                            isHandled = false;
                        }

                        return isHandled;
                    }
                }).build();

        drawer = new DrawerBuilder()
                .withAccountHeader(header, true)
                .withActivity(context)
                .withToolbar(toolbar)
                .addStickyDrawerItems()
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Reloads the active account from the stored id, so a switch made
                        // elsewhere shows up in the last-update description when the drawer opens.
                        activeAccount = DatabaseConnector.getInstance().getAccount(context, SharedPreferencesUtil.getAccountId(context));
                        lastUpdate();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {}
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {}
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The last-update, version and section identifiers have no case, so
                        // clicking them does nothing; the method still returns true for every
                        // item.
                        switch ((int) drawerItem.getIdentifier()) {
                            case SECURITY_MASTER_PASSWORD:
                                context.startActivity(new Intent(context, ChangeMasterPasswordActivity.class));
                                break;
                            case SECURITY_FINGERPRINT:
                                DialogUtil.showFingerprintDialog(context, null);
                                break;
                            case SECURITY_LOGOUT_INTERVAL:
                                logoutDialog();
                                break;
                            case ABOUT:
                                DialogUtil.showAboutDialog(context);
                                break;
                            case PRIVACY_POLICY:
                                Intent intent = new Intent(Intent.ACTION_VIEW
                                        , Uri.parse(context.getString(R.string.privacy_policy_url)));
                                context.startActivity(intent);
                                break;
                        }
                        return true;
                    }
                })
                .build();
        // Clears anything the builder added so the list holds only the items added below, in this
        // order.
        drawer.removeAllItems();
        drawer.removeAllStickyFooterItems();

        drawer.addItem(lastUpdate());
        drawer.addItem(securitySection());
        // The fingerprint item appears only on API 14 or newer when Reprint reports fingerprint
        // hardware.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Reprint.isHardwarePresent()) {
            drawer.addItem(fingerprint());
        }
        drawer.addItem(logoutInterval());
        drawer.addItem(masterPassword());
        drawer.addItem(privacyPolicy());
        drawer.addItem(version());
        drawer.addStickyFooterItem(about());
    }

    public void refreshAccounts(){
        accounts = DatabaseConnector.getInstance().getAccounts(context);
        // Clearing first means repeated calls rebuild the profile list instead of appending to it.
        header.clear();
        for(int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // The header position is the list index, 0 to n-1; the identifier follows the actions'.
            ProfileDrawerItem profile = new ProfileDrawerItem()
                    .withIdentifier(MANAGE_ACCOUNTS + 1 + i)
                    .withName(account.getTitle())
                    .withEmail(account.getUsernameWithHost())
                    .withIcon(account.getAccountDrawable())
                    .withNameShown(true);
            header.addProfile(profile, i);
        }
        // Runs before the two setting items are added, so the email comparison only sees account
        // profiles.
        chooseActiveAccount();
        header.addProfiles(
                addAccountSDI,
                manageAccountsSDI);
    }

    private SectionDrawerItem securitySection(){
        securitySettingsSection = new SectionDrawerItem()
                .withName(R.string.security)
                .withEnabled(false)
                .withSelectable(false)
                .withDivider(true)
                .withIdentifier(SECURITY_SETTINGS_SECTION);
        return securitySettingsSection;
    }

    private PrimaryDrawerItem fingerprint(){
        // The first call builds the item. Later calls push the cached item to the drawer again,
        // which needs drawer to be built.
        if(fingerprintPDI == null) {
            fingerprintPDI = new PrimaryDrawerItem()
                    .withName(R.string.use_fingerprint)
                    .withIdentifier(SECURITY_FINGERPRINT)
                    .withIcon(R.drawable.ic_fingerprint_black_24dp)
                    .withSelectable(false)
                    .withEnabled(true);
        } else {
            drawer.updateItem(fingerprintPDI);
        }

        return fingerprintPDI;
    }

    private PrimaryDrawerItem logoutInterval(){
        // The stored interval is cast to int and compared with each entry of the values array. No
        // match leaves index 0.
        long logoutInterval = SharedPreferencesUtil.getLogoutInteraval(context);
        String[] values = context.getResources().getStringArray(R.array.autoLogoutValues);
        String[] entries = context.getResources().getStringArray(R.array.autoLogoutEntries);

        int optionIndex = 0;
        for(int i = 0; i < values.length; i++){
            // Integer.valueOf throws NumberFormatException for any values entry that is not a
            // plain integer.
            if(Integer.valueOf(values[i]).equals((int) logoutInterval)) {
                optionIndex = i;
                break;
            }
        }

        String description = entries[optionIndex];
        if(logoutIntervalPDI == null) {
            logoutIntervalPDI = new PrimaryDrawerItem()
                    .withName(R.string.auto_logout_interval)
                    .withIdentifier(SECURITY_LOGOUT_INTERVAL)
                    .withDescription(description)
                    .withIcon(R.drawable.ic_av_timer_black_24dp)
                    .withSelectable(false)
                    .withEnabled(true);
        } else {
            // On later calls only the description changes, and updateItem redraws the item already
            // in the drawer.
            logoutIntervalPDI.withDescription(description);
            drawer.updateItem(logoutIntervalPDI);
        }
        return logoutIntervalPDI;
    }

    private void logoutDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setItems(context.getResources().getStringArray(R.array.autoLogoutEntries),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                String[] values = context.getResources().getStringArray(R.array.autoLogoutValues);
                                SharedPreferencesUtil.putLogoutInterval(Integer.valueOf(values[i]),context);
                                // Re-runs the lookup so the drawer item shows the newly stored
                                // interval at once.
                                logoutInterval();
                            }
                        })
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private PrimaryDrawerItem masterPassword(){
        // Unlike the fingerprint and interval items, these are rebuilt on each call; the
        // constructor calls each once.
        masterPasswordPDI = new PrimaryDrawerItem()
                .withName(R.string.change_master_password)
                .withIdentifier(SECURITY_MASTER_PASSWORD)
                .withIcon(R.drawable.ic_security_black_24dp)
                .withSelectable(false)
                .withEnabled(true);

        return masterPasswordPDI;
    }

    private PrimaryDrawerItem version(){
        versionPDI = new PrimaryDrawerItem()
                .withName(R.string.version)
                .withDescription(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
                .withIdentifier(VERSION)
                .withIcon(R.drawable.ic_phone_iphone_black_24dp)
                .withSelectable(false)
                .withEnabled(true);
        return versionPDI;
    }

    private PrimaryDrawerItem about(){
        aboutPDI = new PrimaryDrawerItem()
                .withName(R.string.about)
                .withIdentifier(ABOUT)
                .withIcon(R.drawable.ic_info_outline_black_24dp)
                .withSelectable(false)
                .withEnabled(true);
        return aboutPDI;
    }

    private PrimaryDrawerItem privacyPolicy(){
        privacyPolicyPDI = new PrimaryDrawerItem()
                .withName(R.string.privacy_policy)
                .withIdentifier(PRIVACY_POLICY)
                .withIcon(R.drawable.ic_assignment_turned_black_24dp)
                .withSelectable(false)
                .withEnabled(true);
        return privacyPolicyPDI;
    }

    private PrimaryDrawerItem lastUpdate(){
        PrimaryDrawerItem item;
        // With no active account, a fresh item with an empty description is returned and
        // lastUpdatePDI is left untouched. A call from onDrawerOpened ignores the return value, so
        // the item already in the drawer keeps its description.
        if(activeAccount == null) {
            item = new PrimaryDrawerItem()
                    .withName(R.string.last_update)
                    .withDescription("")
                    .withIcon(R.drawable.ic_timer_black_24dp)
                    .withIdentifier(LAST_UPDATE)
                    .withSelectable(false)
                    .withEnabled(true);
        } else {
            // Only this branch reaches updateItem, so a drawer-open refresh changes the shown text
            // only when an account was found.
            String lastUpdate = activeAccount.getTimestampString();
            if(lastUpdatePDI == null) {
                lastUpdatePDI = new PrimaryDrawerItem()
                        .withName(R.string.last_update)
                        .withDescription(lastUpdate)
                        .withIcon(R.drawable.ic_timer_black_24dp)
                        .withIdentifier(LAST_UPDATE)
                        .withSelectable(false)
                        .withEnabled(true);
            } else {
                lastUpdatePDI.withDescription(lastUpdate);
                drawer.updateItem(lastUpdatePDI);
            }
            item = lastUpdatePDI;
        }
        return item;
    }

    public void chooseActiveAccount(){
        // Matching is by the username-with-host string, not by id. The first profile whose email
        // equals it becomes active, and a null active account leaves the selection unchanged.
        if(activeAccount != null) {
            List<IProfile> profiles = header.getProfiles();
            for (IProfile profile : profiles) {
                String profileEmail = profile.getEmail().toString();
                if(profileEmail.equals(activeAccount.getUsernameWithHost())){
                    long profileId = profile.getIdentifier();
                    header.setActiveProfile(profileId);
                    break;
                }
            }
        }
    }

    /**
     * Searches the list from the last refreshAccounts. The loop has no break, so each account
     * whose username-with-host equals the profile's email is made active, stamped with the current
     * time in milliseconds and logged in through MainActivity.
     */
    public void saveAndUseAccount(IProfile newAccountProfile){
        if(newAccountProfile != null) {
            for (Account account : accounts) {
                if (account.getUsernameWithHost().equals(newAccountProfile.getEmail().toString())) {
                    activeAccount = account;
                    activeAccount.setUpdated(new Date().getTime());
                    ((MainActivity) context).doLogin(account);
                }
            }
        }
    }
}
