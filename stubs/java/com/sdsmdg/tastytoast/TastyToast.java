// Stand-in for the TastyToast library (not served): shows a plain Toast with the text.
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

public class TastyToast {
    public static Toast makeText(Context context, String text, int length, int type) {
        // The type is ignored here, so every toast is plain; the library shows a styled toast with
        // an icon for each type.
        Toast toast = Toast.makeText(context, text, length == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }
}
