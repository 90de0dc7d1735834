package cz.dorvezo.data.call;

/**
 * Which call controls the call screen offers for the current call; each flag shows or hides one
 * control.
 */
public class CallStates {
    /**
     * Every flag starts false, so a new instance hides all controls until a caller sets the ones
     * to show.
     */
    public boolean answer;
    public boolean answer_video;
    public boolean attTransfer;
    public boolean close;
    public boolean commands;
    public boolean conference;
    public boolean crm;
    public boolean forward;
    public boolean hangup;
    public boolean hold;
    public boolean ignore;
    public boolean main;
    public boolean mute;
    public boolean record;
    public boolean reject;
    public boolean retry;
    public boolean speaker;
    public boolean switchButton;
    public boolean transfer;
    public boolean video;
}
