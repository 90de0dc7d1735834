package cz.dorvezo.settings;

/**
 * One account row of the settings account list.
 */
public class ListData {

    /**
     * How the account receives incoming calls.
     */
    public enum IncomingCallMode {
        Push,
        Background,
        Off
    }

    private final String mId;
    private final IncomingCallMode mIncomingCallMode;
    private final String mTitle;
    private final boolean mIsDefault;
    private final String mType;

    public ListData(String id, IncomingCallMode incomingCallMode, String title, boolean isDefault, String type) {
        mId = id;
        mIncomingCallMode = incomingCallMode;
        mTitle = title;
        mIsDefault = isDefault;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public IncomingCallMode getIncomingCallMode() {
        return mIncomingCallMode;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public String getType() {
        return mType;
    }
}
