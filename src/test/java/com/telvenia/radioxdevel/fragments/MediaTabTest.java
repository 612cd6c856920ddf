/*
 * Tests the media tab's PhotoFragment end to end under native graphics, so bitmaps carry real
 * pixels. openMedia grants permissions, switches to the media tab and waits for the fragment.
 * pickPhoto goes on through the picker dialog and answers the gallery intent with a content URI
 * backed by an in-memory PNG. The tests then inspect the fragment's photo, savedPhotoFile and
 * photoSaved fields and the intents it starts. installFacebookApp registers a package, provider
 * and intent filter with Robolectric's package manager, so the Facebook share path finds an
 * installed app.
 */
package com.telvenia.radioxdevel.fragments;

import static com.telvenia.radioxdevel.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.utils.PhotoPicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabTest {

    /** The Facebook app's protocol versions, as its PlatformProvider answers them. */
    public static class FacebookPlatformProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same rows, whatever its URI, projection or selection. Each row is
         * one version in the single "version" column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            for (int v : new int[]{20170417, 20160327, 20141218, 20141107, 20141028, 20141001, 20140701, 20140324, 20140204, 20131107})
                versions.addRow(new Object[]{v});
            return versions;
        }
        /**
         * Only query answers with data; the other operations return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Installs a stand-in Facebook app: its package, PlatformProvider and share activity. The SDK
     * accepts an unsigned Facebook app on an emulator ("generic" brand) for a debuggable app.
     */
    static void installFacebookApp(MainActivity a) {
        ShadowBuild.setBrand("generic");
        a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        ProviderInfo platform = new ProviderInfo();
        platform.authority = "com.facebook.katana.provider.PlatformProvider";
        platform.packageName = facebook.packageName;
        platform.name = "PlatformProvider";
        facebook.providers = new ProviderInfo[]{platform};
        // installPackage makes the package and its provider visible to package manager lookups.
        // setupContentProvider binds FacebookPlatformProvider to the same authority, so resolver
        // queries there reach it.
        shadowOf(a.getPackageManager()).installPackage(facebook);
        Robolectric.setupContentProvider(FacebookPlatformProvider.class, platform.authority);
        ComponentName shareActivity = new ComponentName(facebook.packageName, "com.facebook.katana.ProxyAuth");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(shareActivity);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        // An implicit intent passed to startActivity is matched as if it carried CATEGORY_DEFAULT.
        // Without that category the filter would not resolve the PLATFORM_ACTIVITY action to this
        // activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(shareActivity, filter);
    }

    static PhotoFragment openMedia(MainActivity a) throws Exception {
        // The user has granted what the picker asks for.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.selectTab(MainActivity.mediaTabIndex);
        // top() is called for both checks because the anchor may be empty while the tab is still
        // being built.
        assertTrue(idleUntil(3000, () -> top(a) != null && top(a).getView() != null));
        return top(a);
    }

    /**
     * The cast throws if any other fragment sits in the media anchor.
     */
    static PhotoFragment top(MainActivity a) {
        return (PhotoFragment) a.getFragment(MainActivity.mediaTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.media_wrapper_anchor);
    }

    /** Taps an entry of the dialog on screen. */
    static void choose(int item) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicks by position with no view. On the take-photo dialog, 0 starts the camera and 1 the
        // gallery. On the share dialog, 0 is Facebook and 1 other apps.
        dialog.getListView().performItemClick(null, item, item);
        // A condition that is never true runs the looper for the full 300 ms.
        idleUntil(300, () -> false);
    }

    static byte[] redPng() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The decoded picture is exactly
        // red at every pixel.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks a red 400x300 picture from the gallery, as the user would through the picker's dialog. */
    static PhotoFragment pickPhoto(MainActivity a) throws Exception {
        PhotoFragment photo = openMedia(a);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] png = redPng();
        // The URI only serves as a key for the shadow resolver. The supplier hands out a fresh
        // stream on each open, so the fragment can read the picture more than once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
        photo.getView().findViewById(R.id.photo_take_imagebutton).performClick();
        choose(1);
        // The picker's intent is recorded rather than run. receiveResult delivers RESULT_OK with
        // the picture's URI back to the code that asked for it.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        idleUntil(300, () -> false);
        return photo;
    }

    @Test
    public void aPickedPhotoIsWatermarkedSavedToTheGalleryAndSharedWithOtherApps() throws Exception {
        MainActivity a = TestServer.launch();
        PhotoFragment photo = pickPhoto(a);

        assertNotNull(photo.photo);
        assertEquals(400, photo.photo.getWidth());
        // The watermark covers part of the bottom rows; the top stays the picked picture.
        assertEquals(Color.RED, photo.photo.getPixel(200, 5));
        boolean marked = false;
        // Scans row 295, near the bottom, every 5 px. A single non-red pixel anywhere along it
        // counts as the watermark.
        for (int x = 0; x < 400 && !marked; x += 5)
            marked = photo.photo.getPixel(x, 295) != Color.RED;
        assertTrue(marked);

        photo.getView().findViewById(R.id.photo_save_imagebutton).performClick();
        // The file is read right after the click, so the save has to finish within the click.
        File saved = photo.savedPhotoFile;
        assertTrue(saved.isFile() && saved.length() > 0);
        assertTrue(saved.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        assertTrue(photo.photoSaved);

        photo.getView().findViewById(R.id.photo_share_imagebutton).performClick();
        choose(1);
        // Choice 1 hands the photo to other apps. Only the start of some activity is checked.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertNotNull(share);
    }

    @Test
    public void aCameraPhotoComesBackFromTheFileTheCameraWrote() throws Exception {
        MainActivity a = TestServer.launch();
        PhotoFragment photo = openMedia(a);
        photo.getView().findViewById(R.id.photo_take_imagebutton).performClick();
        choose(0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes the photo into the file behind that URI.
        File[] files = new File(a.getCacheDir(), "camera").listFiles();
        assertEquals(1, files.length);
        java.nio.file.Files.write(files[0].toPath(), redPng());
        // The result carries no data, because the camera hands the photo back only through the
        // file.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        idleUntil(300, () -> false);
        // A width of 400 shows that the photo was read from that file.
        assertEquals(400, photo.photo.getWidth());
    }

    @Test
    public void facebookShareGoesToTheStoreWithoutItsAppAndToFacebookWithIt() throws Exception {
        MainActivity a = TestServer.launch();
        PhotoFragment photo = pickPhoto(a);

        photo.getView().findViewById(R.id.photo_share_imagebutton).performClick();
        choose(0);
        // Without the app, a toast explains it and the store page for the Facebook package opens.
        assertEquals(a.getString(R.string.contact_facebook_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.facebook.katana", shadowOf(a).getNextStartedActivity().getDataString());

        // The same fragment and photo are reused; only the installed apps change between the two
        // taps.
        installFacebookApp(a);
        photo.getView().findViewById(R.id.photo_share_imagebutton).performClick();
        choose(0);
        Intent share = shadowOf(a).getNextStartedActivity();
        // The message prints the extras, so a failure shows what the share intent carried.
        assertEquals(String.valueOf(share.getExtras()), "com.facebook.platform.PLATFORM_ACTIVITY", share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        Bundle args = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The method arguments must carry exactly one photo and the hashtag "#radiostub".
        assertEquals(1, args.getStringArrayList("PHOTOS").size());
        assertEquals("#radiostub", args.getString("HASHTAG"));
    }
}
