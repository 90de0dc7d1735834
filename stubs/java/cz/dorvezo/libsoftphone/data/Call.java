// Stand-in for the softphone SDK's call record: the live state of one call, kept in memory, no SIP network.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Live state of one call: its {@link State}, hold, media and statistics. The owner changes it
 * through the setters, which refuse moves a real call cannot make and keep the call's
 * {@link CallEvent} (times, result) in step.
 */
public class Call {

    private static final int INCOMING = 1;
    private static final int OUTGOING = 2;
    private static final int EITHER = INCOMING | OUTGOING;

    /**
     * Call states. The first five are live, the rest terminal: a terminal call never changes
     * again.
     */
    public enum State {
        IncomingTrying(INCOMING),
        IncomingRinging(INCOMING),
        /** Ringing silenced locally; the caller still hears ringing. */
        IncomingIgnored(INCOMING),
        Trying(OUTGOING),
        Established(EITHER),
        IncomingAnsweredElsewhere(INCOMING),
        IncomingMissed(INCOMING),
        IncomingRejected(INCOMING),
        IncomingForwarded(INCOMING),
        Terminated(EITHER),
        Busy(OUTGOING),
        Unauthorized(OUTGOING),
        Error(EITHER);

        private final int mDirections;

        State(int directions) {
            mDirections = directions;
        }

        /** The call is over. */
        public boolean isTerminal() {
            return ordinal() >= IncomingAnsweredElsewhere.ordinal();
        }

        /** The call ended without being set up. */
        public boolean isFailed() {
            return this == Busy || this == Unauthorized || this == Error;
        }

        boolean allows(int direction) {
            return (mDirections & direction) != 0;
        }
    }

    /** Hold state of one side. */
    public enum HoldState {
        None,
        Held,
    }

    /**
     * Hold state of both sides: {@link #local} when this side put the call on hold, {@link #remote}
     * when the far end did.
     */
    public static class HoldStates {
        @NonNull public final HoldState local;
        @NonNull public final HoldState remote;

        public HoldStates(@NonNull HoldState local, @NonNull HoldState remote) {
            this.local = local;
            this.remote = remote;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HoldStates && ((HoldStates) o).local == local && ((HoldStates) o).remote == remote;
        }

        @Override
        public int hashCode() {
            return local.hashCode() * 31 + remote.hashCode();
        }
    }

    /** The video the user wants in each direction. */
    public static class DesiredMedia {
        public final boolean incomingVideoEnabled;
        public final boolean outgoingVideoEnabled;

        public DesiredMedia(boolean incomingVideoEnabled, boolean outgoingVideoEnabled) {
            this.incomingVideoEnabled = incomingVideoEnabled;
            this.outgoingVideoEnabled = outgoingVideoEnabled;
        }
    }

    /** Which media flows, and under which RTP payload numbers. */
    public static class MediaStatus {

        /** One media type, both directions. */
        public static class Stream {
            public final boolean incomingActive;
            public final boolean outgoingActive;
            @NonNull public final String incomingPayloadNumber;
            @NonNull public final String outgoingPayloadNumber;

            public Stream(boolean incomingActive, boolean outgoingActive,
                          @NonNull String incomingPayloadNumber, @NonNull String outgoingPayloadNumber) {
                this.incomingActive = incomingActive;
                this.outgoingActive = outgoingActive;
                this.incomingPayloadNumber = incomingPayloadNumber;
                this.outgoingPayloadNumber = outgoingPayloadNumber;
            }
        }

        @NonNull public final Stream audio;
        /** Null for a call without video. */
        @Nullable public final Stream video;

        public MediaStatus(@NonNull Stream audio, @Nullable Stream video) {
            this.audio = audio;
            this.video = video;
        }
    }

    /** Whether the call is being recorded. */
    public enum RecordingStatus {
        Stopped,
        Recording,
    }

    /** Network quality figures of a call. */
    public static class Statistics {
        /** Average round trip in ms, negative while unknown. */
        public final int avgRoundTripTimeInMilliseconds;
        public final int jitterBufferPacketLossPercentage;
        /** Network jitter in microseconds. */
        public final long meteredNetworkJitter;

        public Statistics(int avgRoundTripTimeInMilliseconds, int jitterBufferPacketLossPercentage,
                          long meteredNetworkJitter) {
            this.avgRoundTripTimeInMilliseconds = avgRoundTripTimeInMilliseconds;
            this.jitterBufferPacketLossPercentage = jitterBufferPacketLossPercentage;
            this.meteredNetworkJitter = meteredNetworkJitter;
        }
    }

    // The video codec both ends agree on (H.264).
    private static final String VIDEO_PAYLOAD = "97";
    private static final HoldStates NOT_HELD = new HoldStates(HoldState.None, HoldState.None);

    @NonNull public final CallEvent event;
    private final boolean mVideoOffered;
    @NonNull private State mState;
    @NonNull private HoldStates mHoldStates = NOT_HELD;
    @NonNull private DesiredMedia mDesiredMedia;
    @NonNull private Statistics mStatistics = new Statistics(-1, 0, 0);
    @NonNull private RecordingStatus mRecording = RecordingStatus.Stopped;
    @NonNull private String mAudioPayload = "";
    private float mIncomingAudioEnergy;
    private final StringBuilder mDtmf = new StringBuilder();

    /**
     * @param event the call's history event; its direction decides which states are allowed
     * @param videoOffered the call was set up with video (for an incoming call: the caller offers it)
     */
    public Call(@NonNull CallEvent event, boolean videoOffered) {
        this.event = event;
        mVideoOffered = videoOffered;
        mState = isIncoming() ? State.IncomingTrying : State.Trying;
        mDesiredMedia = new DesiredMedia(videoOffered, videoOffered);
    }

    private boolean isIncoming() {
        return event.getDirection() == Event.DIRECTION_INCOMING;
    }

    @NonNull
    public State getState() {
        return mState;
    }

    /**
     * Moves the call to a new state. Refused (false) when the call is already terminal, the state
     * is the current one, the state belongs to the other direction, or an established call would
     * go anywhere but to an end. Reaching Established stamps the event's established time; an end
     * stamps its end time and result and drops hold.
     */
    public boolean setState(@NonNull State state) {
        if (mState.isTerminal() || state == mState || !state.allows(event.getDirection())) {
            return false;
        }
        if (mState == State.Established && !state.isTerminal()) {
            return false;
        }
        boolean wasEstablished = mState == State.Established;
        mState = state;
        if (state == State.Established) {
            event.setTimeEstablished(Timestamp.now());
            event.setResult(Event.RESULT_SUCCESS);
        } else if (state.isTerminal()) {
            event.setTimeEnded(Timestamp.now());
            event.setResult(resultOf(state, wasEstablished));
            mHoldStates = NOT_HELD;
            mRecording = RecordingStatus.Stopped;
        }
        return true;
    }

    private int resultOf(@NonNull State end, boolean wasEstablished) {
        switch (end) {
            case IncomingMissed:
                return Event.RESULT_MISSED;
            case IncomingAnsweredElsewhere:
            case IncomingForwarded:
                return Event.RESULT_SUCCESS;
            case Terminated:
                // A caller hanging up before the answer leaves a missed call; our own hang-up
                // before the answer is a failed one.
                if (wasEstablished) return Event.RESULT_SUCCESS;
                return isIncoming() ? Event.RESULT_MISSED : Event.RESULT_FAILED;
            default:
                return Event.RESULT_FAILED;
        }
    }

    @NonNull
    public HoldStates getHoldStates() {
        return mHoldStates;
    }

    /**
     * Puts this side on hold or resumes it. Only an established call can be held; false otherwise
     * or when nothing changes.
     */
    public boolean setLocalHold(boolean held) {
        return setHold(held ? HoldState.Held : HoldState.None, mHoldStates.remote);
    }

    private boolean setHold(@NonNull HoldState local, @NonNull HoldState remote) {
        HoldStates next = new HoldStates(local, remote);
        if (mState != State.Established || next.equals(mHoldStates)) {
            return false;
        }
        mHoldStates = next;
        return true;
    }

    /** The caller offered video (incoming) or the call was placed with video (outgoing). */
    public boolean offersVideo() {
        return mVideoOffered;
    }

    @NonNull
    public DesiredMedia getDesiredMedia() {
        return mDesiredMedia;
    }

    public void setDesiredMedia(@NonNull DesiredMedia desiredMedia) {
        mDesiredMedia = desiredMedia;
    }

    /** Sets the RTP payload number of the negotiated audio codec. */
    public void setAudioPayload(@NonNull String payloadNumber) {
        mAudioPayload = payloadNumber;
    }

    /**
     * Audio flows only on an established call: nothing comes in while the far end holds, nothing
     * goes out while this side holds. Video flows the same way on a call set up with video, each
     * direction as the desired media wants it.
     */
    @NonNull
    public MediaStatus getMediaStatus() {
        boolean up = mState == State.Established;
        boolean in = up && mHoldStates.remote == HoldState.None;
        boolean out = up && mHoldStates.local == HoldState.None;
        MediaStatus.Stream video = null;
        if (mVideoOffered) {
            boolean videoIn = in && mDesiredMedia.incomingVideoEnabled;
            boolean videoOut = out && mDesiredMedia.outgoingVideoEnabled;
            video = new MediaStatus.Stream(videoIn, videoOut, videoIn ? VIDEO_PAYLOAD : "", videoOut ? VIDEO_PAYLOAD : "");
        }
        return new MediaStatus(new MediaStatus.Stream(in, out, in ? mAudioPayload : "", out ? mAudioPayload : ""), video);
    }

    @NonNull
    public Statistics getStatistics() {
        return mStatistics;
    }

    /** Level of the incoming audio, 0..1; 0 whenever no audio comes in. */
    public float getIncomingAudioEnergy() {
        return getMediaStatus().audio.incomingActive ? mIncomingAudioEnergy : 0;
    }

    @NonNull
    public RecordingStatus getRecordingStatus() {
        return mRecording;
    }

    /**
     * Starts or stops recording. Only an established call is recorded; false when nothing changes.
     */
    public boolean setRecording(boolean recording) {
        RecordingStatus next = recording && mState == State.Established ? RecordingStatus.Recording
                : RecordingStatus.Stopped;
        if (next == mRecording) {
            return false;
        }
        mRecording = next;
        return true;
    }

    /**
     * Sends a DTMF digit to the remote party; only an established call carries it, and only
     * 0-9, *, # and A-D are digits.
     */
    public boolean sendDtmf(char digit) {
        if (mState != State.Established || "0123456789*#ABCD".indexOf(digit) < 0) {
            return false;
        }
        mDtmf.append(digit);
        return true;
    }

    /** The DTMF digits the remote party received, in order. */
    @NonNull
    public String getDtmf() {
        return mDtmf.toString();
    }
}
