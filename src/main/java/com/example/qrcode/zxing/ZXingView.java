/*
 * Decodes QR codes from camera preview frames with zxing. The constructor sets the reader's hints
 * once, and processData runs each frame's luminance plane through two binarizers in turn. One
 * MultiFormatReader is shared by every call and is reset after each decode attempt, so state from
 * one pass does not carry into the next.
 */
package com.example.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.example.qrcode.core.QRCodeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 用 zxing 识别预览帧中的二维码。
 */
public class ZXingView extends QRCodeView {
    /**
     * Built once with QR-only, UTF-8 hints; decodeWithState reuses those hints instead of setting
     * them for every frame.
     */
    private final MultiFormatReader mMultiFormatReader;

    public ZXingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
    }

    /**
     * 整帧的亮度平面交给 zxing；先用 HybridBinarizer，识别不到再用 GlobalHistogramBinarizer。
     * 只在识别线程中调用（一次一帧），reader 不会被并发使用。
     */
    @Override
    protected String processData(byte[] data, int width, int height) {
        // The crop is the whole frame (left 0, top 0, width by height) with no mirror flip, so
        // data must begin with at least width*height luminance bytes.
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = decode(new BinaryBitmap(new HybridBinarizer(source)));
        if (result == null) {
            // The second pass runs only when the first found nothing; GlobalHistogramBinarizer
            // picks one threshold for the whole image, where HybridBinarizer thresholds by local
            // blocks.
            result = decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        }
        return result == null ? null : result.getText();
    }

    /**
     * Returns null instead of throwing when zxing finds no code or cannot read it, and the finally
     * block resets the reader on both paths.
     */
    private Result decode(BinaryBitmap bitmap) {
        try {
            return mMultiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } finally {
            mMultiFormatReader.reset();
        }
    }
}
