/*
 * An empty public class with no fields, methods or behavior.
 */
package cz.dorvezo.wizard;

public class CallIntegrationFragment { }
