/*
 * Bitmap helpers. decodeSampledBitmap reads an image from a URI in two passes, first for its size
 * and then shrunk by a power-of-two sample size. It then turns the image upright using
 * getExifRotation. drawableToBitmap rasterises any Drawable, and getImageBounds estimates where a
 * centred image sits inside an ImageView from the view's image matrix.
 */
package com.lordavia.watermark.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    public static int getExifRotation(String path) {
        int ret = 0;
        int orientation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotation orientations map to degrees; mirrored orientations and
        // unreadable files give 0.
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED && orientation != ExifInterface.ORIENTATION_NORMAL) {
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                ret = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                ret = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                ret = 270;
            }
        }
        return ret;
    }

    public static Bitmap decodeSampledBitmap(Context context,  String imagePath, int reqWidth, int reqHeight) {
        Bitmap ret = null;
        InputStream input = null;
        Uri imageUri = Uri.parse(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this bounds-only pass, decodeStream returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;

        boolean isSample = true;
        try{
            input = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            if (input != null)
                input.close();
        }
        catch (Exception ex){
            return null;
        }

        final int width = options.outWidth;
        final int height = options.outHeight;

        // Non-positive dimensions mean the bounds pass could not read the image.
        if (width <= 0 || height <= 0)
            return null;
        float requestedWidth = reqWidth;
        float requestedHeight = reqHeight;
        // With no requested size, the screen size in dp is used instead; an image smaller than
        // that in both directions is decoded at full size with no sampling.
        if (requestedWidth <= 0 || requestedHeight <= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            requestedWidth = dm.widthPixels / dm.density;
            requestedHeight = dm.heightPixels / dm.density;
            if (width < requestedWidth && height < requestedHeight) {
                isSample = false;
                options.inJustDecodeBounds = false;
            }

        }
        if (isSample) {
            // Takes the smaller of requested and actual size on each axis, then the larger of
            // those two results.
            final float stopSize = Math.max(requestedHeight > height ? height : requestedHeight, requestedWidth > width ? width : requestedWidth);
            int i = 1;
            int inSampleSize = 1;
            int dstWidth = width;
            int dstHeight = height;
            // Doubles the sample size until the longer side fits. For 4000x3000 with 1000x800
            // requested, stopSize is 1000; 4000/2 = 2000 is too large but 4000/4 = 1000 fits, so
            // inSampleSize is 4.
            while (Math.max(dstWidth, dstHeight) > stopSize) {
                i = i << 1;
                dstWidth = width / i;
                dstHeight = height / i;
                inSampleSize = inSampleSize * 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // Keeps the decoder from rescaling for screen density on top of the sampling.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        try{
            input = context.getContentResolver().openInputStream(imageUri);
            ret = BitmapFactory.decodeStream(input, null, options);
            if (ret != null) {
                // Rotation is read from the URI's path component as a file path; when that cannot
                // be opened, getExifRotation returns 0 and the bitmap stays as decoded.
                int rotate = getExifRotation(imageUri.getPath());
                if (rotate != 0) {
                    Matrix mtx = new Matrix();
                    mtx.postRotate(rotate);
                    // Builds a new rotated bitmap; width and height swap for 90 and 270 degrees.
                    ret = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), mtx, true);
                }
            }
            if (input != null)
                input.close();
        }
        catch (Exception ex){
            ret = null;
        }

        return ret;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable with a bitmap is returned directly, without drawing.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without a positive intrinsic size are drawn into a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds to fill the new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * @Description 获取imageview中图片的 x,y,width,height
     * @param imgView imageview
     * @return imgRect[0], img left margin to view;
     *         imgRect[1], img top margin to view;
     *         imgRect[2], img width;
     *         imgRect[3], img height;
     */
    public static final int[] getImageBounds(ImageView imgView) {
        int imgRect[] = new int[4];
        float m[];
        float marginX = 0, marginY = 0;

        // Returns an all-zero rectangle when there is nothing to measure.
        if (imgView == null || imgView.getDrawable() == null)
            return imgRect;

        m = new float[9];
        imgView.getImageMatrix().getValues(m);
        // Only scale is read; translation in the matrix is ignored, and the image is assumed to be
        // centred in the view.
        float scaleX = m[Matrix.MSCALE_X];
        float scaleY = m[Matrix.MSCALE_Y];
        Drawable d = imgView.getDrawable();
        int origW = d.getIntrinsicWidth();
        int origH = d.getIntrinsicHeight();
        // Adding 0.5 before rounding rounds up, and a whole number gains one: a drawable 300 wide
        // at scale 1.5 gives 450, and round(450.5) = 451.
        int actW = Math.round(origW * scaleX + 0.5f);
        int actH = Math.round(origH * scaleY + 0.5f);
        // Integer division happens before the float assignment: a 600-wide view with a 451-wide
        // image gives (600 - 451) / 2 = 74.
        marginX = (imgView.getWidth() - actW)/2;
        marginY = (imgView.getHeight() - actH)/2;

        imgRect[0] = (int)marginX;
        imgRect[1] = (int)marginY;
        imgRect[2] = actW;
        imgRect[3] = actH;
        return imgRect;
    }

}
