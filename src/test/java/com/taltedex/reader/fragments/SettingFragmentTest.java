/*
 * Hosts SettingFragment in a plain support FragmentActivity and taps its rows. For a row that
 * starts a selection screen, the test builds that screen, taps its choices and feeds its result
 * back to the host. It then checks the page's labels and the system or stored setting. Setup
 * records a 30-second screen-off time in both Settings.System and BookPreferences and puts a font
 * name into the shared Config. restoreConfig resets the font and night mode because Config
 * outlives each test.
 */
package com.taltedex.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.taltedex.reader.R;
import com.taltedex.reader.activity.AboutActivity;
import com.taltedex.reader.activity.CloseScreenSelectActivity;
import com.taltedex.reader.activity.RestSelectActivity;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.entities.Config;
import com.taltedex.reader.font.FontsActivity;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SettingSharePreference;
import com.taltedex.reader.utils.BookUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J21: each row of the Settings page, hosted as MainActivity hosts it (a support FragmentActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * The activity that holds the fragment; started activities and results go through its shadow.
     */
    private FragmentActivity host;
    private SettingFragment page;

    @Before
    public void showPage() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The phone's own screen-off time, recorded at start as MainActivity does.
        Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // BookPreferences keeps the value the system setting returns to when the system-time
        // option is chosen, as the first test checks.
        new BookPreferences(host).setSystemScreenOffTimeout(30000);
        Config.getInstance().setFontName("方正黑体"); // picked earlier in the reader
        page = new SettingFragment();
        // commitNow attaches the fragment synchronously, so its view exists when a test starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    @After
    public void restoreConfig() { // Config is a singleton kept across tests
        Config.getInstance().setFontName("系统字体");
        Config.getInstance().setDayOrNight(false);
    }

    private String label(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the screen it starts. */
    private Activity open(int row, Class<? extends Activity> screen) {
        page.getView().findViewById(row).performClick();
        // Robolectric only records the started intent, so the screen is built here from it after
        // checking that it names the expected class.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the given views of the screen, then returns to the page with its result. */
    private void choose(Activity screen, int... taps) {
        for (int tap : taps) {
            screen.findViewById(tap).performClick();
        }
        // Delivers the screen's result code and data to the host as if the screen had finished, so
        // the page's result handling runs and updates its labels.
        shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private int screenOffTimeout() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @Test
    public void screenOffChoiceReachesTheSystemSetting() throws Exception {
        // With the recorded 30000 ms, the label first reads 系统时间.
        assertEquals("系统时间", label(R.id.close_time));
        // The second interval option is expected to set the phone's timeout to 600000 ms and show
        // 10分钟.
        choose(open(R.id.setting_close_screen, CloseScreenSelectActivity.class), R.id.close_screen_interval_two);
        assertEquals("10分钟", label(R.id.close_time));
        assertEquals(600000, screenOffTimeout());

        // The first option restores the recorded 30000 ms instead of leaving 600000 in place.
        choose(open(R.id.setting_close_screen, CloseScreenSelectActivity.class), R.id.close_screen_interval_one);
        assertEquals("系统时间", label(R.id.close_time));
        assertEquals(30000, screenOffTimeout());
    }

    @Test
    public void restAndFontChoicesShow() {
        // The rest label starts at 45 minutes, and the second rest option gives 90.
        assertEquals("45分钟", label(R.id.rest_state));
        choose(open(R.id.setting_rest, RestSelectActivity.class), R.id.rest_interval_two);
        assertEquals("90分钟", label(R.id.rest_state));

        assertEquals("方正黑体", label(R.id.font_type));
        FontsActivity fonts = (FontsActivity) open(R.id.setting_typeface, FontsActivity.class);
        fonts.getLvFonts().measure(1080, 1920);
        fonts.getLvFonts().layout(0, 0, 1080, 1920);
        // Taps the first font row's button, then returns; the page is expected to show 系统字体 even
        // though setup stored 方正黑体.
        fonts.getLvFonts().getChildAt(0).findViewById(R.id.downLoadButton).performClick();
        choose(fonts);
        assertEquals("系统字体", label(R.id.font_type));
    }

    @Test
    public void cacheNightWifiAndAbout() throws Exception {
        File text = File.createTempFile("book", ".txt");
        Files.write(text.toPath(), "第一章 开始\n正文。".getBytes("UTF-8"));
        Book book = new Book();
        book.setBookPath(text.getPath());
        // Opening a book through BookUtils leaves cache files, and after setUserVisibleHint(true)
        // the size label is expected to be non-zero.
        new BookUtils(host).openBook(book);
        page.setUserVisibleHint(true);
        assertTrue(label(R.id.cache_size).endsWith("B") && !label(R.id.cache_size).equals("0B"));
        page.getView().findViewById(R.id.setting_cache).performClick();
        // Tapping the cache row empties the cache, after which both the label and
        // BookUtils.getCacheFileSize report 0B. The message appears in the toast_text view of the
        // toast's custom layout.
        assertEquals("0B", label(R.id.cache_size));
        assertEquals("0B", BookUtils.getCacheFileSize(host));
        assertEquals("缓存已清空", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());

        // Reads the current night flag first, so the check holds whatever an earlier test left;
        // the tap must flip Config and the switch together.
        boolean night = Config.getInstance().getDayOrNight();
        SwitchCompat nightSwitch = page.getView().findViewById(R.id.setting_night);
        nightSwitch.performClick();
        assertEquals(!night, Config.getInstance().getDayOrNight());
        assertEquals(!night, nightSwitch.isChecked());

        page.getView().findViewById(R.id.setting_wifi).performClick();
        // One tap is expected to turn the stored Wi-Fi flag on, so the test relies on it starting
        // off.
        assertTrue(SettingSharePreference.getWifi(host));

        page.getView().findViewById(R.id.setting_about).performClick();
        // The about row is only checked for the intent it records; AboutActivity is not built.
        assertEquals(AboutActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
