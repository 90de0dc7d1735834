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
    private final String mTitle;

    /**
     * The id and title are fixed here; a changed account needs a new row.
     */
    public ListData(String id, IncomingCallMode incomingCallMode, String title, boolean isDefault, String type) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
