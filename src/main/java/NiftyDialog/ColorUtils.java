/*
 * Builds a color matrix filter that paints every drawn pixel one solid color while keeping its
 * alpha.
 */
package NiftyDialog;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

public class ColorUtils
{

    /**
     * Creates color filter from single color given as integer
     */
    public static ColorFilter getColorFilter(int color)
    {
        int r = 0xFF0000 & color;
        // Integer division moves red down to 0-255, e.g. 0x800000 / 0xFFFF gives 128.
        r /= 0xFFFF;
        int g = 0x00FF00 & color;
        g /= 0xFF;
        int b = 0x0000FF & color;

        // The color coefficients are zero, so the source RGB is replaced by these offsets. Only
        // the alpha row passes the input through.
        float[] colorTransform =
                {
                        0, 0, 0, 0, r,
                        0, 0, 0, 0, g,
                        0, 0, 0, 0, b,
                        0, 0, 0, 1, 0
                };

        return new ColorMatrixColorFilter(colorTransform);
    }

}
