/*
 * Builds a sample radio config as JSON and checks what AppConfig.RadioResultParser and AppConfig
 * make of it. The tests cover which stations count as audio and which becomes the default, the
 * JSONException when the theme is missing, an equality that disregards the fetch timestamp, and a
 * Java-serialized copy that still yields its logo. A final test covers a player of type 3 whose
 * own station list replaces the top-level one. Each test calls config() afresh, so one test's
 * edits never reach another.
 */
package com.telvenia.radioxdevel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * A data URI holding a PNG; the serialization test expects the logo bitmap made from it to be
     * 2 pixels wide.
     */
    static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    /**
     * Every theme key gets the same colour, and the stations are one VideoLive followed by two
     * AudioLive. The player's defaultStation of 7 lies past the end of the three-entry list.
     */
    static JSONObject config() throws JSONException {
        JSONObject theme = new JSONObject();
        for (String key : new String[]{"primary", "toolbarText", "secondary", "divider", "surface", "tabBar",
                "tabSelected", "playBar", "menuBackground", "meterBackground", "meter", "highlight", "accent", "gradient"})
            theme.put(key, "#123456");
        return new JSONObject()
                .put("name", "Radio")
                .put("logo", PNG)
                .put("theme", theme)
                .put("player", new JSONObject().put("type", 1).put("defaultStation", 7))
                .put("stations", new org.json.JSONArray()
                        .put(new JSONObject().put("type", "VideoLive").put("name", "TV"))
                        .put(new JSONObject().put("type", "AudioLive").put("name", "One"))
                        .put(new JSONObject().put("type", "AudioLive").put("name", "Two")))
                .put("sections", new org.json.JSONArray().put(new JSONObject().put("items", new org.json.JSONArray()
                        .put(new JSONObject().put("type", "News").put("url", "u")))));
    }

    @Test
    public void initializeKeepsAudioStationsAndADefaultInsideTheList() throws Exception {
        AppConfig config = AppConfig.RadioResultParser.parse(config()).getResult();
        config.initialize();
        // Two of the three stations are AudioLive, hence 2, while the expected default is the
        // VideoLive entry "TV", the first in the list, even though defaultStation asked for 7.
        assertEquals(2, config.getAudioChannels().size());
        assertTrue(config.hasAudio());
        assertEquals("TV", config.getDefaultStation().name);
    }

    @Test(expected = JSONException.class)
    public void configWithoutThemeIsUnreadable() throws Exception {
        JSONObject json = config();
        // Only the theme is taken away, and parse itself is expected to throw, so no result is
        // ever reached.
        json.remove("theme");
        AppConfig.RadioResultParser.parse(json);
    }

    @Test
    public void equalityIgnoresTheFetchTimeButNotTheContent() throws Exception {
        AppConfig first = AppConfig.RadioResultParser.parse(config()).getResult();
        AppConfig second = AppConfig.RadioResultParser.parse(config()).getResult();
        // The copies differ only in a timestamp 1000 ms later and must still be equal, while a
        // different name alone must make them unequal.
        second.timestamp = first.timestamp + 1000;
        assertEquals(first, second);
        assertNotEquals(first, AppConfig.RadioResultParser.parse(config().put("name", "Other")).getResult());
    }

    @Test
    public void cachedConfigReadBackWithoutPrepareStillGivesItsBitmaps() throws Exception {
        AppConfig config = AppConfig.RadioResultParser.parse(config()).getResult();
        // prepare runs on the original only; the copy read back below never has prepare called on
        // it.
        config.prepare();
        config.initialize();
        assertNotNull(config.getLogo());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(config);
        out.close();
        // Round trip through an in-memory Java serialization stream; writeObject throws
        // NotSerializableException unless AppConfig and every field it writes are serializable.
        AppConfig cached = (AppConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(config, cached);
        // The copy must rebuild its logo on demand: width 2 matches the PNG written into the
        // config.
        assertNotNull(cached.getLogo());
        assertEquals(2, cached.getLogo().getWidth());
        assertTrue(cached.hasAudio());
    }

    @Test
    public void playerOfType3BringsItsOwnStations() throws Exception {
        JSONObject json = config();
        // Type 3 together with a player-level station list holding one VideoLive entry, "Own".
        json.getJSONObject("player").put("type", 3).put("stations", new org.json.JSONArray()
                .put(new JSONObject().put("type", "VideoLive").put("name", "Own")));
        AppConfig config = AppConfig.RadioResultParser.parse(json).getResult();
        config.initialize();
        // setup runs after initialize; the assertions below expect the player's single station to
        // have replaced the three top-level ones.
        config.getPlayer().setup();
        assertEquals(1, config.getStations().size());
        assertFalse(config.hasAudio());
        assertEquals("Own", config.getDefaultStation().name);
    }
}
