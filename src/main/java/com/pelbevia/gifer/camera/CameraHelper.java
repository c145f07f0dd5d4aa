/*
 * Opens a camera by lens direction and picks preview or video sizes from the parameters a camera
 * reports. The facing helpers scan camera indices and open the first one whose facing matches, or
 * return null if none does. findPreviewSize returns an exact supported match when there is one.
 * Otherwise it, like findVideoSize, hands a candidate list and the preferred video size to
 * chooseSize. chooseSize sorts that list in place by longer side and picks a size by area and
 * aspect ratio, falling back to the preferred size.
 */
package com.pelbevia.gifer.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.pelbevia.gifer.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机工具类
 * <p>
 * 里面只能放跟Camera相关,和activity啦这些没关系的公共方法
 */

public class CameraHelper {

    /**
     * 打开后置摄像头camera
     *
     * @return camera instance
     */
    public static Camera openBackCamera() {
        return openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera openFrontCamera() {
        return openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * 默认打开后想camera
     */
    public static Camera openCamera() {
        // Camera.open() with no index opens the first back-facing camera and returns null if the
        // device has none.
        return Camera.open();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera openCameraByFacing(int facing) {

        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 0) {

            // One CameraInfo is reused, and getCameraInfo overwrites its fields for each index.
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    // Returns the lowest index with the requested facing; opening can still throw
                    // if that camera is in use.
                    return Camera.open(i);
                }
            }
        }
        // Null when the device reports no cameras or none faces the requested way, so callers must
        // check before use.
        return null;
    }

    public static Camera.Size findPreviewSize(Camera.Parameters parameters, int width, int height) {

        Camera.Size ppsfv;
        // The current preview size is only logged; the variable is reused below for the preferred
        // video size.
        ppsfv = parameters.getPreviewSize();
        if (ppsfv != null) {
            Log.d("CameraHelper", "Camera preferred preview size for iamge is " + ppsfv.width + "x" + ppsfv.height);
        }

        // Width and height must both match exactly, so a portrait request such as 720x1280 never
        // matches a landscape entry 1280x720.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }

        Log.w("CameraHelper", "Unable to set preview size to " + width + "x" + height);
        ppsfv = parameters.getPreferredPreviewSizeForVideo();
        return chooseSize(width, height, parameters.getSupportedPreviewSizes(), ppsfv);
    }

    public static Camera.Size findVideoSize(Camera.Parameters parameters, int width, int height) {
        Camera.Size ppsfv;
        ppsfv = parameters.getPreferredPreviewSizeForVideo();
        List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        // Devices without separate video sizes return null here, so the preview list stands in.
        if (null != supportedVideoSizes) {
            return chooseSize(width, height, supportedVideoSizes, ppsfv);
        }

        return chooseSize(width, height, parameters.getSupportedPreviewSizes(), ppsfv);
    }

    // 选择一个好的window大小作为surface大小, 目前只是为了限制分辨率，并不避免拉伸问题
    private static Camera.Size chooseSize(int targetWidth, int targetHeight, List<Camera.Size> supportSizes, Camera.Size videoSize) {

        int maxSide;
        float proportion;

        // A 0x0 target means "no preference", and the preferred video size, if any, becomes the
        // target.
        if (targetWidth == 0 && targetHeight == 0 && videoSize != null) {
            targetWidth = videoSize.width;
            targetHeight = videoSize.height;
        }
        // proportion is the short side over the long side, so a 1280x720 target gives 720/1280 =
        // 0.5625. With a 0x0 target and no preferred size it is 0/0, which is NaN. Then no ratio
        // test passes, every size fails the area test, and the first sorted size is returned.
        maxSide = Math.max(targetWidth, targetHeight);
        proportion = Math.min(targetWidth, targetHeight) * 1f / maxSide;

        // Sorts the caller's list in place, longest side first; sizes with equal longest sides
        // keep their reported order.
        Collections.sort(supportSizes, new SizeComparator());

        Camera.Size result = null;
        // 不大于目标分辨率的尺寸中最大的一个
        Camera.Size biggestNotLarger = null;

        Logger.debug("CameraHelper", "target w:" + targetWidth + " target h:" + targetHeight);

        // 从大到小依次确认，找到不大于目标分辨率且比例接近的尺寸
        for (Camera.Size size : supportSizes) {
            // Compares areas, not sides, so a size wider than the target but smaller in area still
            // passes.
            if ((targetWidth * targetHeight) < (size.width * size.height)) {
                continue;
            }
            // The first size in sort order that passes the area test, kept as a fallback in case
            // no ratio matches.
            if (biggestNotLarger == null) {
                biggestNotLarger = size;
            }
            // Ratio is height over width, which for landscape sizes lines up with proportion. With
            // a 1280x720 target, 1920x1080 fails on area, 1280x720 gives 0.5625 and is taken, and
            // 640x480 at 0.75 would be skipped.
            float cur = size.height * 1f / size.width;
            Logger.debug("CameraHelper", " size w:" + size.width + " h:" + size.height + " scale:" + cur + "target:" + proportion);

            // The range excludes 0.5 and includes the target ratio, so a 2:1 size is never chosen
            // here, and no size squarer than the target is accepted.
            if (cur > 0.5 && cur <= proportion) {
                result = size;
                Logger.info("CameraHelper", "find nearly size");
                break;
            }
        }

        // 没有找到接近的就直接用推荐的
        if (result == null) {
            // The preferred video size wins over biggestNotLarger and is returned even if it
            // exceeds the target.
            if (videoSize != null) {
                Logger.info("CameraHelper", "use video recomaned size");
                result = videoSize;
                return result;
            }

            if (biggestNotLarger != null) {
                Logger.info("CameraHelper", "find bigest witch just less than recommaned");
                result = biggestNotLarger;
            } else {
                Logger.info("CameraHelper", "not matched any return most bigest");
                // After sorting this is the size with the longest side; an empty list throws here.
                result = supportSizes.get(0);
            }
        }

        Logger.info("CameraHelper", "nearly size width:" + result.width + " nearly size height:" + result.height);

        return result;
    }

    static class SizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return compareByMaxSide(lhs, rhs);
        }

        /**
         * Orders by longer side, descending; equal longer sides compare equal.
         */
        public int compareByMaxSide(Camera.Size lhs, Camera.Size rhs) {

            Integer lMax = Math.max(lhs.width, lhs.height);
            Integer rMax = Math.max(rhs.width, rhs.height);
            // Negative when lhs has the longer side, so sorting puts larger sizes first.
            return lMax > rMax ? -1 : (lMax.equals(rMax) ? 0 : 1);
        }
    }

    /**
     * 设置连续对焦,如果支持的话
     *
     * @param parameters
     */
    public static void enableContinuousAutoFocus(Camera.Parameters parameters) {
        // Only changes the Parameters object; the caller must pass it to Camera.setParameters for
        // the mode to take effect.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            Logger.info("CameraHelper", "set camera as auto focus");
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
    }
}
