package ch.tordevia.passsecurium.core.model;

/**
 * The kinds of key items, with the "type" value the server sends for each.
 */
public enum ItemType {
    FOLDER("FOLDER"),
    PASSWORD("PASSWORD");

    private final String mValue;

    ItemType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
