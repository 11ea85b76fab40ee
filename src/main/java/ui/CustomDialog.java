package ui;

import android.app.Dialog;
import android.content.Context;

// The app's dialog with a layout of its own, such as the network error dialog
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }
}
