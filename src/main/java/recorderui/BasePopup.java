package recorderui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The base of the plug-ins' popups: a PopupWindow sized to its content view.
 */
public class BasePopup extends PopupWindow {

    public BasePopup(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
