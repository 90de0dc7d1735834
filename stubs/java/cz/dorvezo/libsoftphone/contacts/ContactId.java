// Stand-in for the softphone SDK's contact id: a contact's id within its source.
package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * Identifies a contact: its id within a source, plus the source. Travels in intents.
 */
public final class ContactId implements Parcelable {
    /** Key of the id in a contact dictionary. */
    public static final String KEY_ID = "id";
    /** Key of the source (see {@link ContactSource#from}) in a contact dictionary. */
    public static final String KEY_SOURCE = "source";

    @NonNull public final String id;
    @NonNull public final ContactSource source;

    public ContactId(@NonNull ContactSource source, @NonNull String id) {
        this.source = source;
        this.id = id;
    }

    /** The id of a contact dictionary, or null when its id or source is missing or unknown. */
    @Nullable
    public static ContactId from(@Nullable Json.Dict contact) {
        if (contact == null) return null;
        Json id = contact.get(KEY_ID);
        String idText = id == null ? null : id.asString();
        ContactSource source = ContactSource.from(contact.get(KEY_SOURCE));
        if (idText == null || idText.isEmpty() || source == null) return null;
        return new ContactId(source, idText);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactId && ((ContactId) o).source == source && ((ContactId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + id.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return source + "/" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(source.name());
        dest.writeString(id);
    }

    public static final Creator<ContactId> CREATOR = new Creator<ContactId>() {
        @Override
        public ContactId createFromParcel(Parcel in) {
            ContactSource source = ContactSource.valueOf(in.readString());
            return new ContactId(source, in.readString());
        }

        @Override
        public ContactId[] newArray(int size) {
            return new ContactId[size];
        }
    };
}
