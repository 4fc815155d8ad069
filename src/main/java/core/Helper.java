package core;

import android.app.Activity;
import android.content.Context;

public class Helper {

    /** A dialog may be shown only over an activity that is not finishing. */
    public boolean canShow(Context context) {
        // Any other context, such as the application, never shows one.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
