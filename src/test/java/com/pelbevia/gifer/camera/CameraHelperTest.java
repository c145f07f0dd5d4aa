package com.pelbevia.gifer.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How CameraHelper picks a preview or video size from what the camera offers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    private static Camera.Parameters offering(String settings) {
        Camera.Parameters parameters = Camera.open().getParameters();
        parameters.unflatten(settings);
        return parameters;
    }

    private static String text(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void previewSizeTakesAnExactMatchElseThePreferredVideoSize() {
        Camera.Parameters parameters = offering("preview-size-values=1920x1080,1280x720,960x720,640x480;"
                + "preferred-preview-size-for-video=640x480");
        assertEquals("1280x720", text(CameraHelper.findPreviewSize(parameters, 1280, 720)));
        // No 1000x720, and no size that fits has a ratio up to 0.72: the preferred one wins over 960x720.
        assertEquals("640x480", text(CameraHelper.findPreviewSize(parameters, 1000, 720)));
    }

    @Test
    public void videoSizeTakesTheLargestFittingSizeOfTheTargetRatio() {
        Camera.Parameters parameters = offering("preview-size-values=1280x720;"
                + "video-size-values=1920x1080,960x720,640x360,320x180");
        assertEquals("640x360", text(CameraHelper.findVideoSize(parameters, 1280, 720)));
    }

    @Test
    public void withNothingSmallEnoughTheLargestSizeIsTaken() {
        // No video sizes: the preview sizes are used.
        Camera.Parameters parameters = offering("preview-size-values=1920x1080,2560x1440");
        assertEquals("2560x1440", text(CameraHelper.findVideoSize(parameters, 1280, 720)));
    }
}
