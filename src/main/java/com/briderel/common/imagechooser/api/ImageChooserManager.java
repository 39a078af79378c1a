/*
 * Turns a gallery pick or a camera shot into a file in the chooser folder and reports it to an
 * ImageChooserListener. choose() starts the external activity and, for the camera, fixes the
 * output path in filePathOriginal. The activity's result comes back through submit(), which runs
 * processResult on a new thread. processResult copies a gallery image into the folder or takes the
 * camera file, then may write a downsampled thumbnail beside it. The listener must be set before
 * choose(), and a recreated manager needs reinitialize() before submit() for a camera result.
 */
package com.briderel.common.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the gallery (REQUEST_PICK_PICTURE) or takes one with the camera
 * (REQUEST_CAPTURE_PICTURE). Files go into the folder that BChooserPreferences names, on external
 * storage. The activity passes the result on to submit(), which works off the main thread and
 * answers the listener there.
 */
public class ImageChooserManager {
    /**
     * Longest side, in pixels, that a thumbnail may keep; createThumbnail keeps doubling the
     * sample size until the larger dimension fits.
     */
    private static final int THUMBNAIL_SIZE = 720;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the L suffix makes the product a
     * long.
     */
    private static final long OLD_FILE_AGE = 24 * 60 * 60 * 1000L;

    private final Activity activity;
    private final int type;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    /**
     * Set only by choose() for the camera or by reinitialize(). processResult reads it for any
     * request code other than REQUEST_PICK_PICTURE, so it must hold the camera's path before such
     * a result arrives.
     */
    private String filePathOriginal;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the gallery or the camera for result with the type as request code. Returns the
     * path the camera writes to, or null for the gallery.
     */
    public String choose() throws Exception {
        // Checked up front because processResult calls the listener without a null check.
        if (listener == null) {
            throw new IllegalStateException("ImageChooserListener not set");
        }
        if (type == ChooserType.REQUEST_PICK_PICTURE) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, type);
            return null;
        } else if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            // The file is named by the current time in milliseconds, and getFolder creates the
            // folder first so the camera has somewhere to write.
            filePathOriginal = new File(getFolder(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full-size picture to this file URI instead of returning it in
            // the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePathOriginal)));
            activity.startActivityForResult(intent, type);
            return filePathOriginal;
        }
        throw new IllegalArgumentException("Cannot choose an image for type " + type);
    }

    /**
     * Restores the camera's file path after this manager was created anew.
     */
    public void reinitialize(String path) {
        filePathOriginal = path;
    }

    public void submit(final int requestCode, final Intent data) {
        // Each call starts a new thread that nothing joins; the copy and decode stay off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                processResult(requestCode, data);
            }
        }).start();
    }

    /**
     * Deletes the chooser folder's files that are older than a day.
     */
    public void clearOldFiles() {
        File[] files = getFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                // A plain file counts as old when it was last modified more than OLD_FILE_AGE
                // before now; subfolders are skipped and the result of delete() is ignored.
                if (file.isFile() && file.lastModified() < System.currentTimeMillis() - OLD_FILE_AGE) {
                    file.delete();
                }
            }
        }
    }

    private void processResult(int requestCode, Intent data) {
        try {
            File original;
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE) {
                Uri uri = data.getData();
                // The extension is first taken from the URI text; when that gives nothing, the
                // content resolver's MIME type is mapped instead, so image/png gives "png".
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (TextUtils.isEmpty(extension)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                            activity.getContentResolver().getType(uri));
                }
                original = new File(getFolder(), System.currentTimeMillis() + "." + extension);
                copy(activity.getContentResolver().openInputStream(uri), new FileOutputStream(original));
            } else {
                // Every request code other than a gallery pick is treated as the camera, whose
                // file was written at the path fixed in choose().
                original = new File(filePathOriginal);
            }
            String path = original.getAbsolutePath();
            // The extension is the text after the last dot, so /x/123.jpg gives "jpg"; a path with
            // no dot gives the whole path, since lastIndexOf returns -1.
            String extension = path.substring(path.lastIndexOf('.') + 1);
            // Without thumbnails, the listener gets the original file's path in the thumbnail
            // slot.
            String thumbnail = shouldCreateThumbnails ? createThumbnail(original, extension) : path;
            listener.onImageChosen(new ChosenImage(thumbnail, extension));
        } catch (Exception e) {
            // Any failure, including a null intent or URI, reaches the listener only as the
            // exception's text.
            listener.onError(e.toString());
        }
    }

    private String createThumbnail(File original, String extension) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the size into outWidth and outHeight, so no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Integer division, e.g. for 3000×2000: 3000/1 = 3000, /2 = 1500, /4 = 750, /8 = 375,
        // which stops at inSampleSize 8.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        // decodeFile returns null for data it cannot decode.
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + original);
        }
        String name = original.getName();
        // The thumbnail sits beside the original, so 123.jpg gives 123_thumbnail.jpg.
        File thumbnail = new File(original.getParentFile(),
                name.substring(0, name.lastIndexOf('.')) + "_thumbnail." + extension);
        OutputStream out = new FileOutputStream(thumbnail);
        try {
            // Only a png extension keeps PNG; any other is encoded as JPEG at quality 90 while the
            // file keeps its own extension.
            bitmap.compress("png".equalsIgnoreCase(extension) ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return thumbnail.getAbsolutePath();
    }

    private File getFolder() {
        // The folder name is read from preferences on each call; mkdirs() has no effect when the
        // folder already exists.
        File folder = new File(Environment.getExternalStorageDirectory(),
                new BChooserPreferences(activity).getFolderName());
        folder.mkdirs();
        return folder;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read() returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when reading or writing throws.
            in.close();
            out.close();
        }
    }
}
