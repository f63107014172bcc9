package ch.tordevia.passsecurium.core.model;

/**
 * The access a folder grants, with the "access" value the server sends for each.
 */
public enum AccessType {
    WRITE("write"),
    READ("read");

    private final String mValue;

    AccessType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
