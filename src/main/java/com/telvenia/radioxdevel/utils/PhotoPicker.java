package com.telvenia.radioxdevel.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo with the camera or pick one from the gallery for a fragment, whose
 * onActivityResult hands the result back to handleActivityResult. Also draws a logo over a photo,
 * saves it into the gallery and opens a saved file.
 */
public class PhotoPicker {

    public static final int CAMERA_REQUEST_CODE = 5271;
    public static final int PICK_REQUEST_CODE = 5272;
    private static final int PERMISSION_REQUEST_CODE = 5273;
    private static final String LOG_TAG = PhotoPicker.class.getSimpleName();
    // Photos are decoded at most this many pixels wide or high.
    private static final int MAX_SIZE = 2048;

    private final Fragment fragment;
    private File cameraFile;

    public PhotoPicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks whether to take a photo or pick one, and starts that activity for the fragment's result.
     */
    public void showPhotoDialog() {
        Context context = fragment.getContext();
        // The camera intent needs the camera permission the manifest declares, and saving into the
        // shared pictures folder needs the storage permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
        String[] items = new String[]{
                context.getString(R.string.photo_picker_camera),
                context.getString(R.string.photo_picker_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.photo_picker_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            takePhoto();
                        } else {
                            pickPhoto();
                        }
                    }
                })
                .create().show();
    }

    private void takePhoto() {
        Context context = fragment.getContext();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera writes the full-size photo into a file of ours, shared through the FileProvider.
            File dir = new File(context.getCacheDir(), "camera");
            dir.mkdirs();
            cameraFile = File.createTempFile("photo_", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
        } catch (IOException | ActivityNotFoundException | SecurityException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            fragment.startActivityForResult(intent, PICK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Reads the photo that the camera wrote or the gallery returned. The result's bitmap is null
     * when nothing could be read.
     */
    public PhotoResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        try {
            if (requestCode == CAMERA_REQUEST_CODE && cameraFile != null) {
                bitmap = rotateByExif(decode(Uri.fromFile(cameraFile)), cameraFile.getPath());
            } else if (requestCode == PICK_REQUEST_CODE && data != null && data.getData() != null) {
                bitmap = decode(data.getData());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return new PhotoResult(bitmap);
    }

    private Bitmap decode(Uri uri) throws IOException {
        Context context = fragment.getContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_SIZE || options.outHeight / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static Bitmap rotateByExif(Bitmap bitmap, String path) throws IOException {
        if (bitmap == null) {
            return null;
        }
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns a copy of photo with overlay drawn over it, centred at the bottom.
     */
    public static Bitmap overlayBitmap(Bitmap photo, Bitmap overlay) {
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlay, (result.getWidth() - overlay.getWidth()) / 2f,
                result.getHeight() - overlay.getHeight(), null);
        return result;
    }

    /**
     * Writes the bitmap as a JPEG into the shared pictures folder, in a folder named after the app,
     * and has the media scanner add it to the gallery. Returns the file, or null when it could not
     * be written.
     */
    public static File saveImageToGallery(Bitmap bitmap, Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        dir.mkdirs();
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return file;
    }

    /**
     * Opens a saved photo in an image viewer (the gallery).
     */
    public static void openImageFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    public static class PhotoResult {
        private final Bitmap bitmap;

        PhotoResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
