// Stand-in for the softphone SDK's request handle: the token a pending request or registration returns.
package cz.dorvezo.ali;

/**
 * Identifies a pending library request or a registered callback. The library keeps the request
 * alive while it runs; callers keep the handle to tell that a request was started.
 */
public class Handle {
}
