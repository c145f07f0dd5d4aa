/*
 * Decodes images from content URIs, files, file descriptors, streams, byte arrays or paths into
 * bitmaps bounded by a target size, and also reads orientation, renders app icons and scales or
 * rotates bitmaps. decodeUri and decodeFile open a source and hand it to decodeScaled.
 * decodeScaled does a bounds-only pass through decodeObject to choose inSampleSize, then a full
 * decode, then resizeBitmap or scaleDownBitmap. An OutOfMemoryError gets one retry with a cheaper
 * pixel config or a doubled sample size. The scale and rotate helpers recycle their input once
 * they produce a new bitmap, so callers must keep only the returned one.
 */
package com.android.volley.extra;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    
    /**
     * Asks the content provider for the orientation column first. If the query throws, returns no
     * cursor or returns no row, "file" URIs fall back to the EXIF tag and every other URI yields
     * 0.
     */
    public static int getOrientation(Context context, Uri uri) {
        String[] cols = new String[] {MediaStore.Images.ImageColumns.ORIENTATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, cols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the provider query gave no usable row.
        return "file".equals(uri.getScheme()) ? getOrientationFromPath(uri.getPath()) : 0;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees, and any failure such as an unreadable path
     * yields 0. Each flipped variant maps to the rotation it is paired with, for example
     * TRANSVERSE gives 90 and FLIP_VERTICAL gives 180, and the mirroring is dropped.
     */
    public static int getOrientationFromPath(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotation;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotation = 270;
                    break;
                // Covers NORMAL, FLIP_HORIZONTAL, UNDEFINED and a missing tag, which
                // getAttributeInt reports as NORMAL.
                default:
                    rotation = 0;
            }
            return rotation;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Tries a file descriptor first. If the provider cannot open one, it retries with an input
     * stream, and a FileNotFoundException from that second open propagates to the caller.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxWidth, int maxHeight,
            ImageView.ScaleType scaleType, BitmapFactory.Options options, boolean exact)
            throws FileNotFoundException {
        try {
            ContentResolver cr = context.getContentResolver();
            ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
            try {
                return decodeScaled(fd, maxWidth, maxHeight, scaleType, options, exact);
            } finally {
                // The descriptor is closed whether the decode returns or throws.
                IoUtils.closeQuietly(fd);
            }
        } catch (FileNotFoundException e) {
            ContentResolver cr = context.getContentResolver();
            InputStream in = cr.openInputStream(uri);
            try {
                // If this stream does not support mark, decodeScaled skips the bounds pass and
                // decodes without sampling.
                return decodeScaled(in, maxWidth, maxHeight, scaleType, options, exact);
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Renders the icon drawable into a new ARGB_8888 bitmap at its intrinsic size, using 128 for
     * any non-positive intrinsic dimension. Shrinking happens only when both limits are positive
     * and smaller than both icon dimensions. For example, a 192x192 icon with limits 96x96 is
     * resized, while a 64x64 icon with the same limits is drawn at 64x64.
     */
    public static Bitmap decodeAppIcon(Context context, String packageName, int maxWidth,
            int maxHeight, ImageView.ScaleType scaleType) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        Drawable drawable = pm.getApplicationIcon(packageName);
        Bitmap bitmap;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0) {
            width = 128;
        }
        if (height <= 0) {
            height = 128;
        }
        if (maxWidth > 0 && maxHeight > 0 && maxWidth < width && maxHeight < height) {
            // The width result goes into a temporary because the height call, with its arguments
            // swapped, still needs the original width.
            int scaledWidth = ImageRequest.getResizedDimension(maxWidth, maxHeight, width, height,
                    scaleType);
            height = ImageRequest.getResizedDimension(maxHeight, maxWidth, height, width, scaleType);
            width = scaledWidth;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Setting the bounds to the whole bitmap makes the drawable stretch to fill it.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));

        return bitmap;
    }

    /**
     * Stretches the bitmap to exactly maxWidth x maxHeight without keeping the aspect ratio, and
     * only when both dimensions exceed their limits. For example, 1000x800 with limits 900x900 is
     * returned unchanged. The input is recycled only after the scaled copy exists, so if scaling
     * fails the original comes back intact.
     */
    public static Bitmap scaleDownBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        Bitmap newBitmap = bitmap;
        if (newBitmap != null && maxWidth > 0 && maxHeight > 0 && bitmap.getWidth() > maxWidth
                && bitmap.getHeight() > maxHeight) {
            try {
                newBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
                bitmap.recycle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return newBitmap;
    }

    /**
     * When clipImage is true, the bitmap is always scaled to exactly dstWidth x dstHeight,
     * enlarging it if needed. When false, it is scaled only if both dimensions exceed the target.
     * A null bitmap or a non-positive target returns the input as is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int dstWidth, int dstHeight, boolean clipImage) {
        Bitmap newBitmap = bitmap;
        if (newBitmap == null || dstWidth <= 0 || dstHeight <= 0) {
            return bitmap;
        }
        try {
            if (clipImage) {
                return scaleBitmap(bitmap, dstWidth, dstHeight);
            }
            if (bitmap.getWidth() > dstWidth && bitmap.getHeight() > dstHeight) {
                return scaleBitmap(bitmap, dstWidth, dstHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean mirror) {
        Bitmap newBitmap = bitmap;
        // Java's % keeps the sign, so -90 stays -90 and 450 becomes 90. At 0 the input is returned
        // untouched, so mirroring is applied only together with a nonzero rotation.
        degrees %= 360;
        if (newBitmap != null && degrees != 0) {
            try {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                if (mirror) {
                    // Post-concatenated after the rotation, so the flip is horizontal in output
                    // coordinates.
                    m.postScale(-1, 1);
                }
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        m, false);
                // The input is recycled only once the rotated copy exists, so a failed
                // createBitmap leaves the input usable and returns it.
                bitmap.recycle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return newBitmap;
    }
    
    /**
     * Recycles the input unconditionally, so the caller must stop using it after this call.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        bitmap.recycle();
        return newBitmap;
    }

    public static Bitmap decodeFile(File file, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
            BitmapFactory.Options options, boolean exact) throws FileNotFoundException {
        // Throws FileNotFoundException if the file cannot be opened. The descriptor is closed
        // after decoding either way.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            return decodeScaled(fd, maxWidth, maxHeight, scaleType, options, exact);
        } finally {
            IoUtils.closeQuietly(fd);
        }
    }

    /**
     * Mutates the passed options (inJustDecodeBounds, inSampleSize, inPreferredConfig). It returns
     * null once options.mCancel is set, which requestCancelDecode does. With a non-positive limit
     * there is no bounds pass, and both post-processing helpers return the bitmap unchanged.
     */
    public static Bitmap decodeScaled(Object data, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
            BitmapFactory.Options options, boolean exact) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        // The bounds pass marks a stream, reads it once and then resets it to the mark. Streams
        // without mark support skip straight to a full-size decode.
        if (maxWidth > 0 && maxHeight > 0 && (!(data instanceof InputStream) || ((InputStream) data).markSupported())) {
            try {
                if (data instanceof InputStream) {
                    ((InputStream) data).mark(Integer.MAX_VALUE);
                }
                // Makes BitmapFactory fill outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                decodeObject(data, options);
            } finally {
                // Runs even if the bounds pass throws, so the full decode never runs in
                // bounds-only mode and reads the stream from its start. A failed reset is rethrown
                // unchecked.
                options.inJustDecodeBounds = false;
                if (data instanceof InputStream) {
                    try {
                        ((InputStream) data).reset();
                    } catch (IOException e) {
                        throw sneakyThrow(e);
                    }
                }
            }
            // Honors a cancel requested during the bounds pass before committing memory to a full
            // decode.
            if (options.mCancel) {
                return null;
            }
            // In exact mode the sample size comes from the raw size against the limits, and
            // resizeBitmap later forces the exact target size.
            if (exact) {
                options.inSampleSize = ImageRequest.findBestSampleSize(options.outWidth, options.outHeight,
                        maxWidth, maxHeight);
            } else {
                // The width result is held in initialSize so the height call still sees the
                // original maxWidth. Both fitted dimensions then drive the sample size and replace
                // maxWidth and maxHeight for scaleDownBitmap.
                int initialSize = ImageRequest.getResizedDimension(
                        maxWidth, maxHeight, options.outWidth, options.outHeight, scaleType);
                maxHeight = ImageRequest.getResizedDimension(
                        maxHeight, maxWidth, options.outHeight, options.outWidth, scaleType);
                options.inSampleSize = ImageRequest.findBestSampleSize(options.outWidth, options.outHeight,
                        initialSize, maxHeight);
                maxWidth = initialSize;
            }
        }

        Throwable oom = null;
        Bitmap bitmap = null;
        // At most two attempts. The first OutOfMemoryError switches ARGB_8888 to RGB_565, which
        // halves the bytes per pixel (4 to 2); otherwise it doubles inSampleSize, for example 2 to
        // 4. A second OutOfMemoryError stays recorded and is rethrown. Any other throwable ends
        // the loop at once.
        for (int i = 0; i < 2; ++i) {
            if (options.mCancel) {
                return null;
            }
            try {
                bitmap = decodeObject(data, options);
                if (exact) {
                    bitmap = resizeBitmap(bitmap, maxWidth, maxHeight, exact);
                } else {
                    // Allows one eighth of slack. For example, limits 400x300 leave the bitmap
                    // alone unless it exceeds 450x337 in both dimensions (300/8 truncates to 37),
                    // and a larger bitmap is stretched to exactly 450x337.
                    bitmap = scaleDownBitmap(bitmap, maxWidth + maxWidth / 8, maxHeight + maxHeight / 8);
                }
                // Cleared so that a success after an earlier OutOfMemoryError is not rethrown.
                oom = null;
                break;
            } catch (OutOfMemoryError e) {
                oom = e;
                if (options.inPreferredConfig == Bitmap.Config.ARGB_8888) {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                } else {
                    options.inSampleSize *= 2;
                }
            } catch (Throwable t) {
                oom = t;
                t.printStackTrace();
                break;
            }
        }
        if (oom != null) {
            // Rethrows the original error unwrapped, even though this method declares no
            // exceptions.
            throw sneakyThrow(oom);
        }
        return bitmap;
    }

    /**
     * Dispatches on the runtime type of data. Any other non-null object, such as a String or File,
     * is decoded as the path given by toString(), and null yields null. BitmapFactory also returns
     * null for undecodable data or in bounds-only mode.
     */
    public static Bitmap decodeObject(Object data, BitmapFactory.Options options) {
        Bitmap result = null;
        if (data instanceof ParcelFileDescriptor) {
            result = BitmapFactory.decodeFileDescriptor(
                    ((ParcelFileDescriptor) data).getFileDescriptor(), null, options);
        } else if (data instanceof FileDescriptor) {
            result = BitmapFactory.decodeFileDescriptor((FileDescriptor) data, null, options);
        } else if (data instanceof InputStream) {
            result = BitmapFactory.decodeStream((InputStream) data, null, options);
        } else if (data instanceof byte[]) {
            result = BitmapFactory.decodeByteArray((byte[]) data, 0, ((byte[]) data).length, options);
        } else if (data != null) {
            result = BitmapFactory.decodeFile(data.toString(), options);
        }
        return result;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
