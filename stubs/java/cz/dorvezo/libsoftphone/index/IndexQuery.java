// Stand-in for the softphone SDK's index query: conditions on indexed contact fields, evaluated in memory.
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A condition on an indexed document. A document maps each field name (e.g. "source",
 * "displayName", "t9", "contactEntries") to its values; a field condition holds when any value
 * of its field satisfies it. Text is compared ignoring case.
 */
public abstract class IndexQuery {

    IndexQuery() {
    }

    /** Whether the document satisfies this query. */
    public abstract boolean matches(@NonNull Map<String, ? extends Collection<String>> document);

    /** Condition on the values of one field. */
    private abstract static class Field extends IndexQuery {
        @NonNull final String mField;

        Field(@NonNull String field) {
            mField = field;
        }

        @Override
        public boolean matches(@NonNull Map<String, ? extends Collection<String>> document) {
            Collection<String> values = document.get(mField);
            if (values == null) return false;
            for (String value : values) {
                if (value != null && matches(value.toLowerCase(Locale.ROOT))) return true;
            }
            return false;
        }

        abstract boolean matches(@NonNull String lowerCaseValue);
    }

    /** The field has exactly this value; a non-text value is compared by its text form. */
    public static class Exact extends Field {
        @NonNull private final String mValue;

        public Exact(@NonNull String field, @NonNull Object value) {
            super(field);
            mValue = String.valueOf(value).toLowerCase(Locale.ROOT);
        }

        @Override
        boolean matches(@NonNull String value) {
            return value.equals(mValue);
        }
    }

    /** The field value, or one of its space-separated words, starts with the prefix. */
    public static class Prefix extends Field {
        @NonNull private final String mPrefix;

        public Prefix(@NonNull String field, @NonNull String prefix) {
            super(field);
            mPrefix = prefix.toLowerCase(Locale.ROOT);
        }

        @Override
        boolean matches(@NonNull String value) {
            return value.startsWith(mPrefix) || value.contains(" " + mPrefix);
        }
    }

    /** The whole field value fits the pattern: '*' stands for any text, '?' for one character. */
    public static class Wildcard extends Field {
        @NonNull private final Pattern mPattern;

        public Wildcard(@NonNull String field, @NonNull String pattern) {
            super(field);
            StringBuilder regex = new StringBuilder();
            for (String part : pattern.toLowerCase(Locale.ROOT).split("(?=[*?])|(?<=[*?])")) {
                regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
            }
            mPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        @Override
        boolean matches(@NonNull String value) {
            return mPattern.matcher(value).matches();
        }
    }

    /** Holds when its added queries hold: every one for an And, any one for an Or. */
    private abstract static class Group extends IndexQuery {
        private final List<IndexQuery> mQueries = new ArrayList<>();

        public void add(@NonNull IndexQuery query) {
            mQueries.add(query);
        }

        @Override
        public boolean matches(@NonNull Map<String, ? extends Collection<String>> document) {
            boolean all = this instanceof And;
            for (IndexQuery query : mQueries) {
                if (query.matches(document) != all) return !all;
            }
            return all;
        }
    }

    /** Holds when every added query holds (so with none added, always). */
    public static class And extends Group {
    }

    /** Holds when any added query holds (so with none added, never). */
    public static class Or extends Group {
    }
}
