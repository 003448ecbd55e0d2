/*
 * Picasso handler for thumbnail-scheme URIs. canHandleRequest claims them, and load decodes the
 * file at the URI's path in two passes: bounds only, to choose a power-of-two sample size, then
 * pixels. The result is rotated by the orientation query parameter.
 */
package com.lordavia.watermark.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.lordavia.watermark.provider.PhotoItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Loads the thumbnail URIs of PhotoItem.getUri (thumbnail://&lt;id&gt;/&lt;file
 * path&gt;?orientation=&lt;degrees&gt;): the image file decoded sampled down to about the
 * requested size (THUMBNAIL_SIZE when none), turned upright by its orientation.
 */
public class UriRequestHandler extends RequestHandler {
    private static final int THUMBNAIL_SIZE = 256;

    public UriRequestHandler(Context context) {
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && PhotoItem.THUMBNAIL_SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        String path = uri.getPath();
        // Without a target size, both sides default to 256.
        int width = request.hasSize() ? request.targetWidth : THUMBNAIL_SIZE;
        int height = request.hasSize() ? request.targetHeight : THUMBNAIL_SIZE;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no bitmap is
        // allocated.
        BitmapFactory.decodeFile(path, options);
        // Halves while both sides stay at least the requested size (a side given as 0 is free).
        int sampleSize = 1;
        // For example, a 4000x3000 file with a 256 target doubles the sample to 8, giving 500x375.
        // Sample 16 would give 250, below 256.
        while (options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // A file BitmapFactory cannot decode becomes an IOException, so Picasso reports the
            // load as failed.
            throw new IOException("cannot decode " + path);
        }

        String orientation = uri.getQueryParameter("orientation");
        // A missing parameter means no rotation. A non-numeric value throws NumberFormatException
        // out of load.
        int degrees = orientation == null ? 0 : Integer.parseInt(orientation);
        // Multiples of 360, including 0, skip the rotated copy.
        if (degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
