// Stand-in for the softphone SDK's call action sheet setup: which action buttons a call's sheet shows.
package cz.dorvezo.libsoftphone.data;

/**
 * The action buttons offered for one call, in display order.
 */
public class CallActionSheetConfig {
}
