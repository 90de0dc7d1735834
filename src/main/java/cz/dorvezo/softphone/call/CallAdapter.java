/*
 * Supplies the rows of the call list. notifyDataSetChanged rebuilds a flat list of Item entries
 * from the live call and conference state, and getView draws them. A plain Item is a conference
 * summary row and a CallItem is one call with its held flag. The pick type chosen by the caller
 * decides which calls are listed, and whether a conference appears as a summary row followed by
 * its calls or as one row. getView depends on the order notifyDataSetChanged produces: it looks at
 * neighbouring rows with the same conference id to draw mixing labels, separators and participant
 * lists, and it runs each row's chronometer from its call's established time.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public class CallAdapter extends ArrayAdapter {

    public static class CallViewHolder {
        public ImageView mUserPhotoView;
        public TextView mUsernameView;
        public TextView mUsernumberView;
        public TextView mMixingView;
        public ImageView mPausedView;
        public Chronometer mCallTimeView;
        public RelativeLayout mCallView;
        public ConferenceCallSeperator mConferenceCallSeperator;
    }

    /**
     * Base row type; a plain Item stands for a whole conference, so isConference answers true here
     * and only the subclass answers false.
     */
    public class Item {
        public String mConference;
        public Item(String conference) {
            mConference = conference;
        }
        public boolean isConference() { return true; }
    }

    /**
     * One call row, tagged with the id of the conference it belongs to, which can be a conference
     * holding just this call.
     */
    public class CallItem extends Item {
        public CallEvent mEvent;
        public boolean mHeld;

        public CallItem(String conference) {
            super(conference);
        }
        public CallItem(String conference, CallEvent event, boolean held) {
            super(conference);
            mEvent = event;
            mHeld = held;
        }
        public boolean isConference() { return false; }
    }

    private Context mContext;
    private TypedArray mColorList;

    private ArrayList<Item> mItems;
    /**
     * Pixel sizes read once from dimension resources; the first row uses the first-view values and
     * every later row the regular ones.
     */
    private int mFirstViewTopMargin;
    private int mTopMargin;
    private int mFirstViewHeight;
    private int mViewHeight;

    /**
     * The pick type decides what notifyDataSetChanged lists and how getView draws conference rows;
     * ANOTHER_CALL is the default.
     */
    public static final int PICK_TYPE_ANOTHER_CALL = 0;
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    // An operation in which the user selects which call to switch to.
    public static final int PICK_TYPE_SWITCH = 3;

    private int mPickType = PICK_TYPE_ANOTHER_CALL;

    public int getPickType() {
        return mPickType;
    }

    public void setPickType(int pickType) {
        mPickType = pickType;
    }

    /**
     * Returns the live list itself, which the next notifyDataSetChanged clears and refills.
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    public CallAdapter(Context context) {
        super(context, R.layout.call_view);
        mContext = context;

        Resources resources = mContext.getResources();
        mTopMargin = resources.getDimensionPixelSize(R.dimen.call_view_info_margin_top);
        mFirstViewTopMargin = resources.getDimensionPixelSize(R.dimen.first_call_view_info_margin_top);
        mFirstViewHeight = resources.getDimensionPixelSize(R.dimen.first_call_view_height);
        mViewHeight = resources.getDimensionPixelSize(R.dimen.call_view_height);
        mItems = new ArrayList<>();
        mColorList = mContext.getResources().obtainTypedArray(R.array.color_list_500);
    }

    /**
     * Counts and rows come from mItems rather than the ArrayAdapter's built-in list.
     */
    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The position is ignored, so either every row is clickable or none is. Rows are disabled when
     * only one call is allowed at a time or when at most one non-terminal call exists.
     */
    public boolean isEnabled(int position) {
        if (CallUtil.getMaxAllowedCalls() == 1 || Instance.Calls.getNonTerminalCount() <= 1) {
            return false;
        } else {
            return true;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CallViewHolder holder;
        // Recycled rows keep their holder in the tag, so the findViewById lookups run only when a
        // row is first inflated.
        if (convertView == null) {
            holder = new CallViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.call_view, null);
            holder.mUserPhotoView = view.findViewById(R.id.userPhoto);
            holder.mUsernameView = view.findViewById(R.id.nameField);
            holder.mUsernumberView = view.findViewById(R.id.numberField);
            holder.mMixingView = view.findViewById(R.id.mixingField);
            holder.mPausedView = view.findViewById(R.id.pausedIcon);
            holder.mCallTimeView = view.findViewById(R.id.calltime);
            holder.mCallView = view.findViewById(R.id.call_view);
            holder.mConferenceCallSeperator = view.findViewById(R.id.conference_call_seperator);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CallViewHolder) view.getTag();
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mUsernameView.getLayoutParams();
        // Row 0 is drawn taller with a larger name margin. The else branch must reset both,
        // because a recycled view may come from row 0.
        if (position == 0) {
            holder.mUserPhotoView.getLayoutParams().height = mFirstViewHeight;
            holder.mCallView.getLayoutParams().height = mFirstViewHeight;
            params.topMargin = mFirstViewTopMargin;
        } else {
            holder.mCallView.getLayoutParams().height = mViewHeight;
            holder.mUserPhotoView.getLayoutParams().height = mViewHeight;
            params.topMargin = mTopMargin;
        }

        // Clears state a recycled row may carry from an earlier position; the branches below
        // switch these back on only when needed.
        holder.mPausedView.setVisibility(View.GONE);
        holder.mConferenceCallSeperator.setVisibility(View.GONE);
        holder.mCallTimeView.setVisibility(View.VISIBLE);
        Bitmap contactPhoto = null;

        Item item = getItem(position);
        String conferenceId = item.mConference;
        CallEvent call = null;
        if (!item.isConference()) {
            CallItem callItem = (CallItem)item;
            call = callItem.mEvent;
            boolean held = callItem.mHeld;

            RemoteUser remoteUser = call.getRemoteUser();
            String userName = remoteUser.getDisplayName();
            // A null or empty display name falls back to the transport URI.
            if (TextUtils.isEmpty(userName)) {
                userName = remoteUser.getTransportUri();
            }
            holder.mUsernameView.setText(userName);

            String number;
            // With a contact label the second line is the label, a space and the URI; without one
            // it is the URI alone.
            if (TextUtils.isEmpty(remoteUser.getContactLabel())) {
                number = remoteUser.getTransportUri();
            } else {
                number = remoteUser.getContactLabel() + " " + remoteUser.getTransportUri();
            }

            holder.mUsernumberView.setText(number);
            // Get contact photo if present
            ContactId contactId = remoteUser.getContactId();
            // Without a contact id or a stored photo, the bundled avatar image is used instead.
            contactPhoto = contactId != null ? DrawableUtil.getContactPhoto(contactId) : null;
            if (contactPhoto == null) {
                contactPhoto = DrawableUtil.decodeBitmapFromResource(mContext.getResources(), R.drawable.avatar);
            }

            // A ringing incoming call gets the incoming-call status text, which embeds the number,
            // on its second line and has its timer hidden. The held icon is considered only for
            // other states.
            if (Instance.Calls.getState(call) == Call.State.IncomingRinging) {
                holder.mPausedView.setVisibility(View.GONE);
                holder.mUsernumberView.setText(AndroidUtil.getString(R.string.incoming_call_status, AndroidUtil.getString(R.string.lbl_incoming_call), number));
                holder.mCallTimeView.setVisibility(View.GONE);
            } else if (held) {
                holder.mPausedView.setVisibility(View.VISIBLE);
                holder.mPausedView.setImageResource(R.drawable.ic_pause_24dp);
            }

            // The call belongs to a multi-row conference when the row before or after it has the
            // same conference id. In ANOTHER_CALL mode the summary row has that id too, so the
            // first call under it also qualifies.
            if ((position > 0 && getItem(position - 1).mConference.equals(conferenceId)) || (position < getCount()-1 && getItem(position+1).mConference.equals(conferenceId))) {

            	// Calls in the active conference show no mixing label. Calls in any other
            	// conference show it and have the pause icon hidden, even when held.
            	boolean isConferenceActive = conferenceId.equals(Instance.Calls.Conferences.getActive());

                if (!isConferenceActive) {
                    holder.mPausedView.setVisibility(View.GONE);
                }
                holder.mMixingView.setVisibility(isConferenceActive ? View.GONE : View.VISIBLE);
            } else {
                holder.mMixingView.setVisibility(View.GONE);
            }

            // Overlay the photo with the remote party's avatar color at about 70% opacity.
            final StreamParty remoteParty = new StreamParty(call.getRemoteUser().getTransportUri());
            remoteParty.match(Instance.Registration.getDefaultAccountId());
            int backgroundColor = AvatarDrawable.pickColor(remoteParty);
            // Alpha 179 out of 255 keeps the colour's RGB and lets the photo show through.
            int alphaBackgroundColor = Color.argb(179, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

            setUserPhoto(holder.mUserPhotoView, alphaBackgroundColor, new BitmapDrawable(mContext.getResources(), contactPhoto));
            // A separator marks the last call of a conference group in ANOTHER_CALL mode: the
            // previous row has the same id and the next does not. For rows [summary A, A1, A2, B1]
            // only A2 at position 2 qualifies, because A1 sees A2 next; the last row of the list
            // never gets one.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL && position > 0 && position < getCount()-1 &&
                    getItem(position - 1).mConference.equals(conferenceId) &&
                    !getItem(position + 1).mConference.equals(conferenceId)) {
                holder.mConferenceCallSeperator.setVisibility(View.VISIBLE);
            }
        } else {
            // Summary row for a conference: participant names joined by ". " on the first line and
            // the participant count on the second.
            holder.mMixingView.setVisibility(View.GONE);

            StringBuilder usernames = new StringBuilder();
            int mixedCalls;
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                // In this mode notifyDataSetChanged adds a summary only directly before two or
                // more of its calls, so position + 1 holds a CallItem.
                call = ((CallItem)getItem(position+1)).mEvent;
                RemoteUser remoteUser = call.getRemoteUser();
                String username = remoteUser.getContactLabel();
                // Unlike single-call rows, the name here is the contact label, and only a null
                // label falls back to the URI, not an empty one.
                if (username == null) {
                    username = remoteUser.getTransportUri();
                }
                usernames.append(username);

                int conferencePosition = position + 2;
                // Collects the remaining calls until the first row with a different conference id
                // or the end of the list.
                while (conferencePosition < mItems.size() && getItem(conferencePosition).mConference.equals(conferenceId)) {
                    remoteUser = ((CallItem)getItem(conferencePosition)).mEvent.getRemoteUser();
                    username = remoteUser.getContactLabel();
                    usernames.append(". ");
                    if (username == null) {
                        username = remoteUser.getTransportUri();
                    }
                    usernames.append(username);
                    conferencePosition++;
                }

                // Counts the rows from position + 1 up to the first row outside the conference.
                mixedCalls = conferencePosition - position - 1;
            } else {
                // Other pick types show a conference as a single row, so the participants are read
                // from the conference itself. A summary row exists only for conferences with more
                // than one call, so calls[0] is present, and the count covers every call the
                // conference reports.
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);

                call = calls[0];
                RemoteUser remoteUser = call.getRemoteUser();
                String username = remoteUser.getContactLabel();
                if (username == null) {
                    username = remoteUser.getTransportUri();
                }
                usernames.append(username);

                for (int i = 1; i < calls.length; i++) {
                    remoteUser = calls[i].getRemoteUser();
                    username = remoteUser.getContactLabel();
                    usernames.append(". ");
                    if (username == null) {
                        username = remoteUser.getTransportUri();
                    }
                    usernames.append(username);
                }

                mixedCalls = calls.length;
            }

            holder.mUsernameView.setText(usernames.toString());
            holder.mUsernumberView.setText(AndroidUtil.getString(R.string.lbl_participants, mixedCalls));

            // Summary rows get a plain background colour instead of a photo.
            setUserPhoto(holder.mUserPhotoView, AndroidUtil.getColor(R.color.call_screen_bg));

            // When a conference is at the top, the hosting CallActivity recolours its status bar;
            // this cast requires the adapter's context to be a CallActivity.
            if (position == 0) {
                ((CallActivity) mContext).setConferenceStatusBarColor();
            }
        }

        // For a summary row, call holds the first participant, so the conference timer follows
        // that call's established time.
        Timestamp timestamp = call.getTimeEstablished();
        if (timestamp != null) {
            // Example: elapsedRealtime 100000 ms, wall clock 1000000 ms and established 940000 ms
            // give a base of 40000, so the chronometer shows 60 seconds.
            long established = timestamp.toMilliseconds();
            // Chronometer counts from the elapsedRealtime clock, so the wall-clock established
            // time is moved onto it.
            holder.mCallTimeView.setBase(SystemClock.elapsedRealtime() - System.currentTimeMillis() + established);
            holder.mCallTimeView.start();
        } else {
            // A call with no established time, such as one still ringing, gets its timer stopped.
            holder.mCallTimeView.stop();
        }
        
        return view;
    }

    private void setUserPhoto(ImageView imageView, int backgroundColor, Drawable contactPhoto) {
        // LayerDrawable draws later layers on top, so the translucent colour covers the photo.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                contactPhoto, new ColorDrawable(backgroundColor)
        });
        imageView.setImageDrawable(drawable);
    }

    private void setUserPhoto(ImageView imageView, int backgroundColor) {
        ColorDrawable background = new ColorDrawable(backgroundColor);
        imageView.setImageDrawable(background);
    }

    public boolean isPickingAnotherCall() {
        return mPickType == PICK_TYPE_ANOTHER_CALL;
    }

    /**
     * Each refresh rebuilds the list from scratch out of live call state before the views are told
     * to redraw. The list stays empty unless the context is a CallActivity with a selected call.
     */
    public void notifyDataSetChanged() {
        mItems.clear();
        CallEvent displayedCall = null;
        if (getContext() instanceof CallActivity) {
            CallActivity callActivity = (CallActivity)getContext();
            displayedCall = callActivity.getSelectedCall();
        }
        if (displayedCall != null) {
            switch (getPickType()) {
                case CallAdapter.PICK_TYPE_ANOTHER_CALL: {
                    String[] conferences = Instance.Calls.Conferences.list();
                    for (String id : conferences) {
                        // Non-terminal calls are gathered first so that a summary row is added
                        // only when more than one remains; a conference whose calls have all ended
                        // adds nothing.
                        ArrayList<CallItem> toAdd = new ArrayList<CallItem>();
                        for (CallEvent call : Instance.Calls.Conferences.getCalls(id)) {
                            Call.State state = Instance.Calls.getState(call);
                            if (!state.isTerminal()) {
                                Call.HoldStates holdStates = Instance.Calls.isHeld(call);
                                // A call counts as held when either the local or the remote side
                                // holds it.
                                boolean isHeld = Call.HoldState.Held == holdStates.local || Call.HoldState.Held == holdStates.remote;
                                toAdd.add(new CallItem(id, call, isHeld));
                            }
                        }
                        if (toAdd.size() > 1) {
                            mItems.add(new Item(id));
                        }
                        mItems.addAll(toAdd);
                    }
                    break;
                }
                case CallAdapter.PICK_TYPE_CONFERENCE:
                case CallAdapter.PICK_TYPE_SWITCH: {
                    // Each alternative conference for the displayed call becomes one row: a
                    // summary when it has several calls, a CallItem when it has one, and nothing
                    // when it is empty. Call states are not filtered here.
                    List<String> conferences = CallUtil.getAlternativeConferences(displayedCall);

                    for (String conferenceId : conferences) {
                        CallEvent [] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                        if (calls.length == 0) {
                            continue;
                        }

                        if (calls.length > 1) {
                            mItems.add(new Item(conferenceId));
                            continue;
                        }
                        Call.HoldStates holdStates = Instance.Calls.isHeld(calls[0]);
                        boolean held = Call.HoldState.Held == holdStates.local || Call.HoldState.Held == holdStates.remote;
                        mItems.add(new CallItem(conferenceId, calls[0], held));
                    }
                    break;
                }
                case CallAdapter.PICK_TYPE_ATTENDED_TRANSFER: {
                    String[] conferences = Instance.Calls.Conferences.list();
                    for (String conferenceId : conferences) {
                        CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                        for (CallEvent call : calls) {
                            // Attended transfer lists every other non-terminal call as a flat
                            // CallItem with no summary rows, leaving out the displayed call by
                            // comparing event ids.
                            if (displayedCall.getEventId() != call.getEventId()) {
                                Call.State state = Instance.Calls.getState(call);
                                if (!state.isTerminal()) {
                                    Call.HoldStates holdStates = Instance.Calls.isHeld(call);
                                    boolean isHeld = Call.HoldState.Held == holdStates.local || Call.HoldState.Held == holdStates.remote;
                                    mItems.add(new CallItem(conferenceId, call, isHeld));
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Called last so that attached list views redraw from the rebuilt items.
        super.notifyDataSetChanged();
    }
}
