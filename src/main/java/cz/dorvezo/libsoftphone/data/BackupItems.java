package cz.dorvezo.libsoftphone.data;

/**
 * Kinds of stored data that can be selected for a backup or restore.
 */
public enum BackupItems {
    /**
     * All application configuration
     */
    AppConfiguration,

    /**
     * Quick dial entries
     */
    QuickDial,

    /**
     * Call history
     */
    CallHistory,
}
