/*
 * Drives a full app start through TestServer.launch, checks that a config exists both in memory
 * and as a file in the app's files folder, prints the title, tab count and every visible text,
 * then renders the whole window to a PNG under target. The qualifiers fix a 360 by 640 dp xhdpi
 * screen, so the decor view has a known size to draw, and native graphics mode lets the bitmap
 * hold real pixels.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The start: the launcher intent against the radio server stand-in, up to the main screen (printed and drawn to a PNG). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void launcherFetchesTheConfigAndShowsTheMainScreen() throws Exception {
        MainActivity main = TestServer.launch();
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        assertNotNull(config);
        // The config must also be written to disk, since a later start reads this same file back.
        assertTrue(new File(main.getFilesDir(), "radioresult_527.rxdv").isFile());

        TabLayout tabs = main.findViewById(R.id.tbl);
        TextView title = main.findViewById(R.id.main_textview_title);
        System.out.println("Title: " + title.getText());
        System.out.println("Tabs: " + tabs.getTabCount() + " (icons), selected " + tabs.getSelectedTabPosition());
        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Texts: " + texts);
        // Only a count of 0 or 1 fails here; the printed lines above give the detail.
        assertTrue(tabs.getTabCount() > 1);

        View root = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this also fails if the window was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "main-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Depth first; a view that is not VISIBLE is skipped with its whole subtree, so INVISIBLE and
     * GONE branches add nothing, and only non-empty texts are kept.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
