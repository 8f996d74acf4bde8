/*
 * Receives the colour a ColorChooserDialog reports as selected, as a packed ARGB int.
 */
package materialdialog.commons.color;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

public interface ColorCallback {
    void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor);
}
