// Stand-in for the softphone SDK's contact filter: which contacts a listing returns.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Filter for contact listings. Contact dictionaries carry "id", "source", "displayName",
 * "sortKey" and "contactEntries" (entries with "type" tel, sip, email or url).
 */
public class ContactQuery {
    /** Only contacts with one of these ids; null for no id filter. */
    @Nullable public String[] ids;
    /** Only contacts with a tel or sip entry. */
    public boolean onlyWithPhoneNumbers;

    /** Orders contacts by sort key, then display name, ignoring case. */
    public static final Comparator<Json.Dict> ALPHABETICAL = (a, b) -> {
        int order = String.CASE_INSENSITIVE_ORDER.compare(text(a, "sortKey"), text(b, "sortKey"));
        return order != 0 ? order : String.CASE_INSENSITIVE_ORDER.compare(text(a, "displayName"), text(b, "displayName"));
    };

    public boolean matches(@NonNull Json.Dict contact) {
        if (ids != null) {
            ContactId id = ContactId.from(contact);
            boolean listed = false;
            for (String wanted : ids) {
                listed |= id != null && id.id.equals(wanted);
            }
            if (!listed) return false;
        }
        return !onlyWithPhoneNumbers || hasPhoneNumber(contact);
    }

    /**
     * The matching contacts in alphabetical order, count of them from offset on (count 0 or less:
     * all the rest).
     */
    @NonNull
    public List<Json.Dict> select(@NonNull List<Json.Dict> contacts, int offset, int count) {
        List<Json.Dict> matching = new ArrayList<>();
        for (Json.Dict contact : contacts) {
            if (matches(contact)) matching.add(contact);
        }
        Collections.sort(matching, ALPHABETICAL);
        int from = Math.max(0, Math.min(offset, matching.size()));
        int to = count <= 0 ? matching.size() : Math.min(matching.size(), from + count);
        return new ArrayList<>(matching.subList(from, to));
    }

    private static boolean hasPhoneNumber(@NonNull Json.Dict contact) {
        Json entries = contact.get("contactEntries");
        Json.Array array = entries == null ? null : entries.asArray();
        for (int i = 0; array != null && i < array.size(); i++) {
            Json.Dict entry = array.get(i).asDict();
            String type = entry == null ? null : text(entry, "type");
            if ("tel".equalsIgnoreCase(type) || "sip".equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    @NonNull
    static String text(@NonNull Json.Dict dict, @NonNull String key) {
        Json value = dict.get(key);
        String text = value == null ? null : value.asString();
        return text == null ? "" : text;
    }
}
