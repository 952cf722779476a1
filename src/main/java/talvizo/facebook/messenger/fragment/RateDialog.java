/*
 * AlertDialog subclass that only forwards its two protected constructors, plain or with a theme
 * resource, to the superclass.
 */
package talvizo.facebook.messenger.fragment;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class RateDialog extends AlertDialog {
    protected RateDialog(Context context) {
        super(context);
    }

    protected RateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
