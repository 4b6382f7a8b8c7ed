/*
 * Runs FontsActivity against a local StaticFileServer that serves font files from a folder, and
 * checks the row buttons through download, failure and selection. openFonts starts the server and
 * resets the font in the shared Config before building the activity. The @After hook stops the
 * server and resets the font again. Row 0 is the font in use at start; rows 1 to 3 are fetched
 * from the server when tapped. Downloads finish off the main thread, so waitUntil polls while
 * idling the main looper.
 */
package com.taltedex.reader.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.taltedex.reader.R;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.entities.Font;
import com.taltedex.reader.view.DownLoadButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import filehost.StaticFileServer;

/** J16: fonts downloaded from the stand-in font host and picked. */
@RunWith(RobolectricTestRunner.class)
public class FontsActivityTest {

    private StaticFileServer server;

    @After
    public void stopServer() {
        server.stop();
        useSystemFont();
    }

    private static void useSystemFont() { // Config is a singleton kept across tests
        Config.getInstance().setFontName("系统字体");
        Config.getInstance().setTypefacePath("");
    }

    private FontsActivity openFonts(File served) throws Exception {
        server = new StaticFileServer(served);
        server.start(new File(StaticFileServer.DEFAULT_KEYSTORE));
        // The font is reset before the activity exists, so row 0 shows as in use when the list
        // first binds.
        useSystemFont();
        return Robolectric.buildActivity(FontsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FontsActivity.class)).setup().get();
    }

    private static DownLoadButton button(FontsActivity activity, int row) {
        RecyclerView list = activity.getLvFonts();
        // The list is measured and laid out on every call, so a holder exists for the requested
        // row after any change in the adapter.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.downLoadButton);
    }

    /** The app's font folder, as FontsPresenter chose it. */
    private static String fontFolder(FontsActivity activity) {
        // Entry 1 of the adapter's font list carries the folder that downloads are saved into; the
        // tests build file paths under it.
        return ((FontsAdapter) activity.getLvFonts().getAdapter()).fonts.get(1).getPath();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Allows up to 400 rounds of 25 ms, about 10 seconds, and idles the main looper each round
        // so posted download callbacks can run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsAMissingFontAndPicksIt() throws Exception {
        FontsActivity activity = openFonts(new File(StaticFileServer.DEFAULT_ROOT));
        assertEquals("使用中", button(activity, 0).getText().toString());
        assertEquals("下载", button(activity, 1).getText().toString());

        button(activity, 1).performClick();
        // The label changing to 使用 marks the download as finished; the saved file is then compared
        // byte for byte with the served one.
        waitUntil(() -> "使用".equals(button(activity, 1).getText().toString()));
        File font = new File(fontFolder(activity), "fz_new_kaiti.ttf");
        assertArrayEquals(Files.readAllBytes(new File(StaticFileServer.DEFAULT_ROOT, "fz_new_kaiti.ttf").toPath()),
                Files.readAllBytes(font.toPath()));

        // A second tap on a downloaded row selects it. Config gets the font name and file path,
        // rows 1 and 0 swap labels, and the activity result carries the chosen Font under
        // font_update.
        button(activity, 1).performClick();
        assertEquals("方正楷体", Config.getInstance().getFontName());
        assertEquals(font.getPath(), Config.getInstance().getTypefacePath());
        assertEquals("使用中", button(activity, 1).getText().toString());
        assertEquals("使用", button(activity, 0).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("方正楷体", ((Font) shadow.getResultIntent().getSerializableExtra("font_update")).getName());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndTheRowDownloadable() throws Exception {
        File served = Files.createTempDirectory("fonthost").toFile();
        FontsActivity activity = openFonts(served);
        FontsAdapter adapter = (FontsAdapter) activity.getLvFonts().getAdapter();

        button(activity, 2).performClick(); // the host has no such file
        // Waits on the adapter's isDownloading flag rather than on a label, because a failed
        // download leaves the label as it was.
        waitUntil(() -> !adapter.isDownloading);
        assertEquals("下载", button(activity, 2).getText().toString());
        // An empty font folder after the failure shows that no partial file was kept.
        assertEquals(0, new File(fontFolder(activity)).list().length);

        // The file is copied into the served folder only afterwards, so the same row succeeding on
        // a second tap shows the failure left it downloadable.
        Files.copy(new File(StaticFileServer.DEFAULT_ROOT, "fz_fangsong.ttf").toPath(),
                new File(served, "fz_fangsong.ttf").toPath());
        button(activity, 2).performClick();
        waitUntil(() -> "使用".equals(button(activity, 2).getText().toString()));
        assertTrue(new File(fontFolder(activity), "fz_fangsong.ttf").isFile());
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        FontsActivity activity = openFonts(Files.createTempDirectory("fonthost").toFile());
        button(activity, 3).performClick(); // the host has no such file
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The failure is checked through the toast text rather than through the row state.
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }
}
