// Stand-in for the softphone SDK's voicemail data: message counts a voicemail box reports.
package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail data of an account.
 */
public final class Voicemail {

    private Voicemail() {}

    /**
     * Message counts of one voicemail box, as reported by a message-waiting notification.
     */
    public static class Record {
        public final int newMessages;
        public final int oldMessages;

        public Record(int newMessages, int oldMessages) {
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
