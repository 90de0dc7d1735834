package cz.dorvezo.wizard;

/**
 * Empty class with no fields or methods.
 */
public class CallIntegrationFragment { }
