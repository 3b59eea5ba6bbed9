/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout): the window flags this app uses.
 */
package wei.mark.standout.constants;

public class StandOutFlags {
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
}
