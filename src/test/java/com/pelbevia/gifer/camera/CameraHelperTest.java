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
        // No preference (0x0) and no preferred video size.
        assertEquals("2560x1440", text(CameraHelper.findVideoSize(parameters, 0, 0)));
    }

    @Test
    public void manySizesWithEqualLongerSidesSortWithoutThrowing() {
        // 39 sizes in this order made the sort throw while equal longer sides compared 1 both ways.
        Camera.Parameters parameters = offering("preview-size-values=1280x720;video-size-values="
                + "320x240,1280x640,1440x1080,3264x2448,480x360,3840x2160,1856x1392,1920x1440,2048x1536,"
                + "1600x1200,352x288,1280x720,1792x1344,2340x1080,480x320,1088x1088,1440x720,640x480,"
                + "2560x1440,1280x960,1024x768,176x144,2160x1080,720x480,800x480,720x720,2304x1728,"
                + "1920x960,3264x1836,640x360,240x320,2400x1080,1920x1080,960x720,800x600,2880x2160,"
                + "1920x864,960x540,3264x1504");
        // 1280x640 fits too, but its ratio 0.5 is not above 0.5.
        assertEquals("1280x720", text(CameraHelper.findVideoSize(parameters, 1280, 720)));
    }
}
