package com.android.volley.extra;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void decodeFitsInsideCoversOrMatchesTheLimits() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] data = png.toByteArray();
        // Fits inside 100x100, ratio kept.
        assertEquals("100x75", size(BitmapUtils.decodeScaled(data, 100, 100, ScaleType.FIT_CENTER, null, false)));
        // Covers 100x100 (133x100), and the 1/8 slack keeps it from being cut to exactly that.
        assertEquals("149x112", size(BitmapUtils.decodeScaled(data, 100, 100, ScaleType.CENTER_CROP, null, false)));
        // Exact: the limits as they are.
        assertEquals("100x50", size(BitmapUtils.decodeScaled(data, 100, 50, ScaleType.CENTER_CROP, null, true)));
        // A markable stream: measured, rewound, then decoded.
        assertEquals("100x75", size(BitmapUtils.decodeScaled(new BufferedInputStream(
                new ByteArrayInputStream(data)), 100, 100, ScaleType.FIT_CENTER, null, false)));
        // No limits: full size.
        assertEquals("400x300", size(BitmapUtils.decodeScaled(data, 0, 0, ScaleType.CENTER_CROP, null, false)));
    }
}
