// Stand-in for androidx.appcompat.widget.AppCompatCheckBox (appcompat is not served): the framework's android.widget.CheckBox.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {
    public AppCompatCheckBox(Context context) {
        super(context);
    }
}
