/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout): the frame of one floating
 * window, which the service fills with its view.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class Window extends FrameLayout {
    public final int id;

    public Window(Context context, int id) {
        super(context);
        this.id = id;
    }
}
