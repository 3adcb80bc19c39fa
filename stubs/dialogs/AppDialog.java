// Stand-in for the builder of material-dialogs 0.9, whose support libraries are not served: a
// plain Dialog with no title that holds the custom view.
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

/**
 * Makes one untitled Dialog up front and applies each call at once; build() hands back that same
 * Dialog, where material-dialogs builds a new MaterialDialog.
 */
public final class AppDialog {

    private AppDialog() {
    }

    public static class Builder {
        private final Dialog dialog;

        public Builder(Context context) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceled) {
            dialog.setCanceledOnTouchOutside(canceled);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(view.getContext());
                scrollView.addView(view);
                view = scrollView;
            }
            dialog.setContentView(view);
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public Dialog build() {
            return dialog;
        }
    }
}
