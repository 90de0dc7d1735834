package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.util.List;

/**
 * A contact picked for a group chat and which of its phone numbers to use (negative: none).
 */
public class Participant implements Parcelable {
    @NonNull private final Contact mContact;
    private final int mNumberPosition;

    public Participant(@NonNull Contact contact, int numberPosition) {
        mContact = contact;
        mNumberPosition = numberPosition;
    }

    @NonNull
    public Contact getContact() {
        return mContact;
    }

    /** Index into the contact's phones; negative when no number was chosen. */
    public int getNumberPosition() {
        return mNumberPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // A contact travels as its id (read back from the contacts) or, for a contact known only by
    // name, as the name and the chosen number.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Contact.Entry> phones = mContact.getPhones();
        boolean hasNumber = mNumberPosition >= 0 && mNumberPosition < phones.size();
        dest.writeParcelable(mContact.getContactId(), flags);
        dest.writeString(mContact.getDisplayName());
        dest.writeString(hasNumber ? phones.get(mNumberPosition).uri : null);
        dest.writeInt(mNumberPosition);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            ContactId id = in.readParcelable(ContactId.class.getClassLoader());
            String name = in.readString();
            String uri = in.readString();
            int position = in.readInt();
            // A contact made from its name and number has that number only.
            if (id == null && position >= 0) {
                position = uri == null ? -1 : 0;
            }
            return new Participant(Contact.create(id, name == null ? "" : name, uri), position);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
