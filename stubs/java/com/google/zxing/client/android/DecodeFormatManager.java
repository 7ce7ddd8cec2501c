/*
 * Stand-in for the zxing Android capture classes, written for this project from the app's calls;
 * there is no camera behind it, so no preview frame ever comes and no code is scanned.
 */
package com.google.zxing.client.android;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/** Reads which barcode formats a scan intent asks for. */
public final class DecodeFormatManager {
    private DecodeFormatManager() {
    }

    /**
     * The formats named in the SCAN_FORMATS extra (comma-separated format names), else those of the
     * SCAN_MODE extra (PRODUCT_MODE, ONE_D_MODE, QR_CODE_MODE, DATA_MATRIX_MODE, AZTEC_MODE,
     * PDF417_MODE); null when the intent names none, which means any format.
     */
    public static Collection<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String formats = intent.getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            EnumSet<BarcodeFormat> set = EnumSet.noneOf(BarcodeFormat.class);
            for (String name : formats.split(",")) {
                try {
                    set.add(BarcodeFormat.valueOf(name.trim()));
                } catch (IllegalArgumentException e) {
                    // an unknown name is skipped
                }
            }
            return set.isEmpty() ? null : set;
        }
        String mode = intent.getStringExtra("SCAN_MODE");
        if ("PRODUCT_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8);
        } else if ("ONE_D_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        } else if ("QR_CODE_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.QR_CODE);
        } else if ("DATA_MATRIX_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.DATA_MATRIX);
        } else if ("AZTEC_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.AZTEC);
        } else if ("PDF417_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.PDF_417);
        }
        return null;
    }
}
