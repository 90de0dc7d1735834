package cz.dorvezo.cloudsoftphone.content;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import lombok.NonNull;

/**
 * Allow to process url command.
 */
public abstract class AndroidUrlCommandProcessor {

    /** process a custom uri schema. */
    private String processUri(final Uri uri) {
        // A scheme is required: a bare string such as "calls" parses with a null scheme, so
        // processCommandUri returns false.
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }

        String uriStr = uri.getEncodedSchemeSpecificPart();
        // Some uri looks like app://app_uri and some app:app_uri
        // because of that we remove the "//"
        if (uriStr.startsWith("//")) {
            uriStr = uriStr.replaceFirst("//", "");
        }
        // Handles the form "app:?_cmd=x", leaving "_cmd=x".
        if (uriStr.startsWith("?")) {
            uriStr = uriStr.substring(1);
        }

        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }

        // URLDecoder also turns "+" into a space, so "a+b" reaches the hooks as "a b".
        return decodeUrl(uriStr);
    }

    /**
     * Parse command in given URL string.
     * 
     * @param uriString content of the URL wit app commands
     */
    public boolean processCommandUrl(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return false;
        }
        // An empty or null string returns false here without parsing.
        return processCommandUri(Uri.parse(uriString));
    }

    public boolean processCommandUri(final Uri uri) {
        String command = processUri(uri);
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        return processCommand(command);
    }

    private String decodeUrl(final String url) {
        String decoded = null;
        try {
            decoded = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return decoded;
    }

    private boolean processCommand(String command) {
        if (command.startsWith("_cmd=")) {
            return processCommand(command.replaceFirst("_cmd=", ""));
        }

        if (command.startsWith("app://")) {
            return processCommand(command.replaceFirst("app://", ""));
        }

        // Tab tags are checked first, so a string accepted as a tag never reaches
        // handleUrlCommand.
        if (isValidTabTag(command)) {
            // tab navigation
            return showTabWithId(command);
        }

        return handleUrlCommand(command);

    }

    protected abstract boolean handleUrlCommand(@NonNull String command);

    protected abstract boolean showTabWithId(String tag);

    /**
     * The command can be empty here when the decoded input was only a prefix such as "_cmd=".
     */
    protected abstract boolean isValidTabTag(@NonNull String command);
}
