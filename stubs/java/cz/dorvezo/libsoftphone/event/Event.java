// Stand-in for the softphone SDK's history event: one call or message of the event history, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A history event: who it was with, which account and stream it belongs to, when it happened and
 * how it ended. Directions and results are bit values, so queries can combine them into masks.
 */
public abstract class Event {
    public static final int DIRECTION_INCOMING = 1;
    public static final int DIRECTION_OUTGOING = 2;

    /** Not ended yet. */
    public static final int RESULT_NONE = 0;
    /** Answered, delivered. */
    public static final int RESULT_SUCCESS = 1;
    /** An incoming call nobody answered. */
    public static final int RESULT_MISSED = 2;
    /** Rejected, busy, failed to send or upload. */
    public static final int RESULT_FAILED = 4;

    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long mEventId = sNextId.getAndIncrement();
    private final int mDirection;
    private int mResult = RESULT_NONE;
    @NonNull private Timestamp mTimestamp = Timestamp.now();
    @Nullable private String mAccountId;
    @Nullable private String mAccountName;
    @Nullable private EventStream mStream;
    private final List<RemoteUser> mRemoteUsers = new ArrayList<>();
    private final Map<String, String> mAttributes = new HashMap<>();
    private final JSONObject mTransients = new JSONObject();

    /**
     * Runtime-only values that are not kept in history (e.g. "notifyUser", "codecs",
     * "netInterfaceName", "readElsewhere"); change them with {@link #putTransient}.
     */
    @NonNull public Json.Dict transients = emptyDict();

    protected Event(int direction) {
        if (direction != DIRECTION_INCOMING && direction != DIRECTION_OUTGOING) {
            throw new IllegalArgumentException("Unknown direction " + direction);
        }
        mDirection = direction;
    }

    private static Json.Dict emptyDict() {
        return Json.parse("{}").asDict();
    }

    /** Unique positive id, in creation order. */
    public long getEventId() {
        return mEventId;
    }

    /** {@link #DIRECTION_INCOMING} or {@link #DIRECTION_OUTGOING}. */
    public int getDirection() {
        return mDirection;
    }

    /** One of the RESULT_ values. */
    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    /** When the event started. */
    @NonNull
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @Nullable
    public String getAccountId() {
        return mAccountId;
    }

    /** The account's title as shown to the user. */
    @Nullable
    public String getAccountName() {
        return mAccountName;
    }

    public void setAccount(@Nullable String accountId, @Nullable String accountName) {
        mAccountId = accountId;
        mAccountName = accountName;
    }

    /** The conversation the event belongs to, or null. */
    @Nullable
    public EventStream getStream() {
        return mStream;
    }

    @Nullable
    public String getStreamKey() {
        return mStream == null ? null : mStream.key;
    }

    public void setStream(@Nullable EventStream stream) {
        mStream = stream;
    }

    public int getRemoteUserCount() {
        return mRemoteUsers.size();
    }

    /** The remote user at index; throws IndexOutOfBoundsException outside 0..count-1. */
    @NonNull
    public RemoteUser getRemoteUser(int index) {
        return mRemoteUsers.get(index);
    }

    public void addRemoteUser(@NonNull RemoteUser user) {
        mRemoteUsers.add(user);
    }

    /** A stored attribute, e.g. the "Diversion" header of a call; null when unset. */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name); else mAttributes.put(name, value);
    }

    /**
     * Sets a transient value (string, number, boolean, Map or Collection); null removes it.
     */
    public void putTransient(@NonNull String key, @Nullable Object value) {
        try {
            mTransients.put(key, value == null ? null : JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Transient " + key + " is not a JSON value", e);
        }
        transients = Json.parse(mTransients.toString()).asDict();
    }
}
