package materialdialog.commons.color;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public interface ColorCallback {
    /**
     * Receives the dialog and the chosen colour as a packed ARGB int.
     */
    void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor);
}
