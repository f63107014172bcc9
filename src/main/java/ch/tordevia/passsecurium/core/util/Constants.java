/*
 * Shared string keys and an action name. ACCOUNT_ID also serves as the preference key in
 * SharedPreferencesUtil.
 */
package ch.tordevia.passsecurium.core.util;

public class Constants {

    private static final String PACKAGE = "com.beatdown.passsecurium.";

    public static final String KEY_ID = "key_id";
    public static final String IS_EDIT = "is_edit";
    public static final String FOLDER_ID = "folder_id";
    public static final String ROOT_FOLDER = "root";
    public static final String PARENT_FOLDER_ID = "parent_folder_id";
    public static final String ACCOUNT_ID = "account_id";
    /**
     * The action name is PACKAGE followed by "sessionexpired".
     */
    public static final String SESSION_EXPIRED_ACTION = PACKAGE + "sessionexpired";

}
