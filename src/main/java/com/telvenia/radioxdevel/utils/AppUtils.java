package com.telvenia.radioxdevel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Transformation;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.model.PlanningItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers the screens share: sizes, colours, image transformations, JSON, sharing.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /** Longest side of the images createResizeTransformation leaves. */
    private static final int MAX_IMAGE_SIZE = 600;

    private AppUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Multiplies the brightness (HSV value) of color by factor, keeping alpha; 0.8 darkens by a
     * fifth, 1.5 brightens (the value stays within 0..1).
     */
    public static int scaleBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, Math.max(0f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** color with its alpha set to alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Math.min(1f, Math.max(0f, alpha)) * 255), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /** Colours a level meter: its progress in color over a track in backgroundColor. */
    public static void setupProgressBar(ProgressBar progressBar, int color, int backgroundColor) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);
    }

    /** The background of the menu cards: the theme's gradient colour fading to its shade. */
    public static Drawable createAppGradient() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{MainActivity.gradientColor, MainActivity.gradientShadeColor});
        gradient.setCornerRadius(0f);
        return gradient;
    }

    /** Picasso transformation for list images: the image cropped to a square with rounded corners. */
    public static Transformation getImageTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int size = Math.min(source.getWidth(), source.getHeight());
                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;
                Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                float radius = size / 10f;
                canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(source, -x, -y, paint);
                if (output != source)
                    source.recycle();
                return output;
            }

            @Override
            public String key() {
                return "rounded-square";
            }
        };
    }

    /** Picasso transformation that scales an image down so its longer side is at most 600 px. */
    public static Transformation createResizeTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int longer = Math.max(source.getWidth(), source.getHeight());
                if (longer <= MAX_IMAGE_SIZE)
                    return source;
                float scale = (float) MAX_IMAGE_SIZE / longer;
                Bitmap output = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                        Math.max(1, Math.round(source.getHeight() * scale)), true);
                if (output != source)
                    source.recycle();
                return output;
            }

            @Override
            public String key() {
                return "resize-" + MAX_IMAGE_SIZE;
            }
        };
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The JSON object in text, or null when text is not one. */
    public static JSONObject parseJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The day's name (planning_fragment_tab_names) for a planning day key "mon".."sun"; else the key. */
    public static String getTabName(Context context, String dayKey) {
        int index = Arrays.asList(PlanningItem.DAYS).indexOf(dayKey);
        if (index < 0)
            return dayKey;
        return context.getResources().getStringArray(R.array.planning_fragment_tab_names)[index];
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shares bitmap with text through the apps that take images: the image is written to the
     * cache and handed over through the app's FileProvider.
     */
    public static void shareImage(Context context, Bitmap bitmap, String text) {
        File dir = new File(context.getCacheDir(), "camera");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "shareImage: no cache dir");
            return;
        }
        File file = new File(dir, "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_msg));
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
