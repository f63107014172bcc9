package ch.tordevia.passsecurium.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * This class holds rules to generate passwords for accounts. With these options passwords can be created with
 * lower- and uppercase characters, numbers and symbols and with different total length.
 */
public class GenerateOptions {

    /**
     * Keys missing from the JSON leave the field at its Java default: false, or 0 for length.
     */
    @SerializedName("secure")
    private boolean mIsSecure;

    /**
     * The total password length. No range is enforced here.
     */
    @SerializedName("length")
    private int mLength;

    @SerializedName("upper_case")
    private boolean mIsUpperCase;

    @SerializedName("lower_case")
    private boolean mIsLowerCase;

    @SerializedName("numbers")
    private boolean mIsNumbers;

    @SerializedName("symbols")
    private boolean mIsSymbols;

    /**
     * Getter and Setter for lower case rule.
     * return mIsLowerCase
     */
    public boolean isLowerCase() {
        return mIsLowerCase;
    }
    /**
     * The setters use the setIs prefix while the getters use is. Keep both in mind when mapping
     * these fields by name.
     */
    public void setIsLowerCase(boolean isLowerCase) {
        mIsLowerCase = isLowerCase;
    }

    /**
     * Getter and Setter for upper case rule.
     * return mIsUpperCase
     */
    public boolean isUpperCase() {
        return mIsUpperCase;
    }
    public void setIsUpperCase(boolean isUpperCase) {
        mIsUpperCase = isUpperCase;
    }

    /**
     * Getter and Setter for numbers rule.
     * return mIsNumbers
     */
    public boolean isNumbers() {
        return mIsNumbers;
    }
    public void setIsNumbers(boolean isNumbers) {
        mIsNumbers = isNumbers;
    }

    /**
     * Getter and Setter for symbols rule.
     * return mIsSymbols
     */
    public boolean isSymbols() {
        return mIsSymbols;
    }
    public void setIsSymbols(boolean isSymbols) {
        mIsSymbols = isSymbols;
    }

    /**
     * Getter and Setter for length rule.
     * return mLength
     */
    public int getLength() {
        return mLength;
    }
    public void setLength(int length) {
        mLength = length;
    }

    /**
     * Getter and Setter for security rule.
     * return mIsSecure
     */
    public boolean isSecure() {
        return mIsSecure;
    }
    public void setIsSecure(boolean isSecure) {
        mIsSecure = isSecure;
    }

}
