/*
 * Shared contract letting a folder's descendant list hold both folders and keys.
 */
package ch.tordevia.passsecurium.core.model;

public interface IKeyItem {
    public int getAccountId();

    public String getId();

    public ItemType getType();

    public String getTitle();

    public String getParentFolderId();
}
