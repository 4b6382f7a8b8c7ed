/*
 * Drives MainActivity's bookshelf under Robolectric, checking how books open, list modes,
 * dragging, editing, text and audio groups, the now-playing button and the saved book order. Each
 * test seeds the database, files and sometimes preferences with store, builds a fresh MainActivity
 * with main, and taps views reached through the shelf, books and voices helpers. After each step
 * it runs the main looper so that posted work finishes. Results are read back from list rows,
 * started intents, the latest dialog or toast, and BookManager.
 */
package com.taltedex.reader;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltedex.reader.activity.VoiceGroupActivity;
import com.taltedex.reader.databases.BookManager;
import com.taltedex.reader.entities.Book;
import com.taltedex.reader.fragments.BookrackBookFragment;
import com.taltedex.reader.fragments.BookrackFragment;
import com.taltedex.reader.fragments.BookrackVoiceFragment;
import com.taltedex.reader.preferences.BookPreferences;
import com.taltedex.reader.preferences.SharePreferenceHelper;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.PopupWindowHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf page of MainActivity: J3 to J10. */
@RunWith(RobolectricTestRunner.class)
public class BookrackTest {

    /**
     * The Robolectric application, used as the Context for files, the database and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Audio groups in the JSON form stored by SharePreferenceHelper, with ids 0, 7 and 3 and the
     * first one selected; audio stored with group 7 belongs to G.
     */
    private static final String VOICE_GROUPS = "[{\"groupID\":0,\"selectFlag\":true,\"title\":\"全部\"},"
            + "{\"groupID\":7,\"selectFlag\":false,\"title\":\"G\"},{\"groupID\":3,\"selectFlag\":false,\"title\":\"新建分组\"}]";

    @Before
    public void setUp() throws Exception {
        Ui.bindMediaService();
        // the popups are kept in static fields for the one main screen of a run
        PopupWindowHelper.popupWindow = null;
        PopupWindowHelper.voicePopupWindow = null;
    }

    private Book store(String name, int type, int group) throws Exception {
        // The stored file's content is its name, so its length is what the Book records as size.
        File file = Ui.write(FileUtils.generateLocalFile(app, name, "/transmit"), "content of " + name);
        // Registers the path as a 60-second track with no preparation delay, so the MediaPlayer
        // shadow can prepare it when a row is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Book book = new Book();
        // The uuid and the name are both the file name, which lets the tests look books up by name
        // in BookManager and in rows.
        book.setUuid(name);
        book.setType(type);
        book.setGroupId(group);
        book.setBookName(name);
        book.setBookPath(file.getPath());
        book.setBookSize(file.length());
        book.setCharset("UTF-8");
        book.setOnBookshelf(true);
        new BookManager(app).createBook(book);
        return book;
    }

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work so the shelf's first load has shown before tests read
        // rows.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The 书架 page's own views (the other pages reuse some ids). */
    private static View shelf(MainActivity main) {
        return Ui.fragment(main, BookrackFragment.class).getView();
    }

    private static RecyclerView books(MainActivity main) {
        return Ui.fragment(main, BookrackBookFragment.class).getView().findViewById(R.id.recycler_view);
    }

    private static RecyclerView voices(MainActivity main) {
        ((android.support.design.widget.TabLayout) shelf(main).findViewById(R.id.tab_layout)).getTabAt(1).select();
        return Ui.fragment(main, BookrackVoiceFragment.class).getView().findViewById(R.id.recycler_view);
    }

    /** Taps 更多 and then the menu item. */
    private static void menu(MainActivity main, int item) {
        shelf(main).findViewById(R.id.reader_mode).performClick();
        // Uses whichever of the two static popups the tap showed, checking the book menu first.
        PopupWindow popup = PopupWindowHelper.popupWindow != null && PopupWindowHelper.popupWindow.isShowing()
                ? PopupWindowHelper.popupWindow : PopupWindowHelper.voicePopupWindow;
        popup.getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String names(RecyclerView list) {
        return texts(list, R.id.item_name, "");
    }

    private static int rowOf(RecyclerView list, String name) {
        // Gives the row index of a name, or -1 if it is absent; names must not contain spaces,
        // since the joined text is split on them.
        return java.util.Arrays.asList(names(list).split(" ")).indexOf(name);
    }

    private static String groups(RecyclerView list) {
        // Rows without a title view, such as the last row that adds a group, appear as +.
        return texts(list, R.id.title, "+");
    }

    /** The text of that view in each row, a space between; a row without it gives missing. */
    private static String texts(RecyclerView list, int id, String missing) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View text = Ui.row(list, i).findViewById(id);
            texts.append(text == null ? missing : ((TextView) text).getText()).append(' ');
        }
        // trim drops the trailing space left by the last row.
        return texts.toString().trim();
    }

    /** Long-presses a row and drags it a little past another, as a finger does. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = Ui.row(list, from);
        View b = Ui.row(list, to);
        float x = a.getX() + a.getWidth() / 2f;
        float y = a.getY() + a.getHeight() / 2f;
        // The target lies a quarter row past b's centre in the direction of travel on each axis.
        // signum is 0 where a and b share a column or row, so that axis stays on b's centre. For
        // example, rows 100 px wide at x 0 and 100 give a target x of 150 + 25 = 175.
        float tx = b.getX() + b.getWidth() / 2f + Math.signum(b.getX() - a.getX()) * a.getWidth() / 4f;
        float ty = b.getY() + b.getHeight() / 2f + Math.signum(b.getY() - a.getY()) * a.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time after ACTION_DOWN lets the long press fire before any move, and
        // that long press starts the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ten steps 20 ms apart move the finger evenly to the target, with event times 1020 to
        // 1200 ms after the press.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + i * 20, MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Releases at 1300 ms, then gives a second of looper time for the drop and whatever it
        // saves.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, tx, ty, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Types into the group name dialog and confirms. */
    private static void nameDialog(String name) {
        // Relies on the name dialog being the most recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String toast() {
        // Reads the text view of the app's toast layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String title(MainActivity main) {
        return ((TextView) shelf(main).findViewById(R.id.reader_group)).getText().toString();
    }

    @Test
    public void opensTextInReaderAndOtherTypesInViewer() throws Exception {
        store("a.txt", 1, 0);
        store("b.pdf", 1, 0);
        MainActivity main = main();
        RecyclerView books = books(main);
        assertEquals(2, books.getAdapter().getItemCount());

        // Rows are found by name because this test does not assume the shelf order.
        Ui.row(books, rowOf(books, "b.pdf")).performClick();
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadOtherActivity.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getStringExtra("path").endsWith("b.pdf"));

        Ui.row(books, rowOf(books, "a.txt")).performClick();
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("a.txt", ((Book) read.getSerializableExtra("bookList")).getBookName());
        // the opened book goes first and, back from the reader, carries the reading mark
        shadowOf(main).receiveResult(read, RESULT_OK, null);
        assertEquals("a.txt b.pdf", names(books));
        assertEquals(View.VISIBLE, Ui.row(books, 0).findViewById(R.id.item_mark).getVisibility());
    }

    @Test
    public void emptyShelfTipLeadsToTransferPage() {
        MainActivity main = main();
        // An empty shelf shows the tip image, and tapping it moves the main pager to page 2 with a
        // hint toast.
        View tip = Ui.fragment(main, BookrackBookFragment.class).getView().findViewById(R.id.tip_img);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("可以从电脑传输小说文件", toast());
    }

    @Test
    public void modeSwitchIsKept() throws Exception {
        store("a.txt", 1, 0);
        MainActivity main = main();
        assertTrue(books(main).getLayoutManager() instanceof GridLayoutManager);
        // Toggling the mode swaps the grid for a list whose rows carry a progress view.
        menu(main, R.id.bookrack_mode);
        assertFalse(books(main).getLayoutManager() instanceof GridLayoutManager);
        assertTrue(Ui.row(books(main), 0).findViewById(R.id.item_progress) != null);

        // A second MainActivity starts in list mode, so the choice was saved, and its menu now
        // offers the cover-mode label.
        MainActivity again = main();
        assertFalse(books(again).getLayoutManager() instanceof GridLayoutManager);
        shelf(again).findViewById(R.id.reader_mode).performClick();
        assertEquals("书封模式", ((TextView) PopupWindowHelper.popupWindow.getContentView().findViewById(R.id.bookshelf_model)).getText());
    }

    @Test
    public void dragSavesOrderOfTheShownGroup() throws Exception {
        // Books go into group 1, which is shown after picking row 1 of the book group list, and
        // audio goes into 7, which is set as the current audio group.
        store("a.txt", 1, 1);
        store("b.txt", 1, 1);
        store("x.mp3", 2, 7);
        store("y.mp3", 2, 7);
        SharePreferenceHelper.setVoiceGroupInfo(app, VOICE_GROUPS);
        SharePreferenceHelper.setVoiceCurrentGroup(app, 7);
        MainActivity main = main();
        menu(main, R.id.bookrack_group);
        Ui.row((RecyclerView) shelf(main).findViewById(R.id.group_recycler_view), 1).performClick();
        // Each list is dragged inside its own shown group, and both reversed orders must still
        // hold in a new MainActivity.
        drag(books(main), 0, 1);
        drag(voices(main), 0, 1);
        assertEquals("b.txt a.txt", names(books(main)));
        assertEquals("y.mp3 x.mp3", names(voices(main)));

        MainActivity again = main();
        assertEquals("b.txt a.txt", names(books(again)));
        assertEquals("y.mp3 x.mp3", names(voices(again)));
    }

    @Test
    public void editDeletesWithFileAndMovesToGroup() throws Exception {
        Book a = store("a.txt", 1, 0);
        store("b.txt", 1, 0);
        store("c.txt", 1, 0);
        MainActivity main = main();
        RecyclerView books = books(main);
        menu(main, R.id.bookrack_edit);
        ((android.widget.CheckBox) Ui.row(books, rowOf(books, "a.txt")).findViewById(R.id.item_check)).setChecked(true);
        shelf(main).findViewById(R.id.edit_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking delete_check before OK is what the later check that the file is gone depends on.
        dialog.findViewById(R.id.delete_check).performClick();
        dialog.findViewById(R.id.ok).performClick();
        // The deletion is checked only once the list holds two rows.
        Ui.waitFor(() -> books.getAdapter().getItemCount() == 2);
        assertNull(new BookManager(app).getBookByUUid("a.txt"));
        assertFalse(new File(a.getBookPath()).exists());

        ((android.widget.CheckBox) Ui.row(books, rowOf(books, "b.txt")).findViewById(R.id.item_check)).setChecked(true);
        shelf(main).findViewById(R.id.edit_move).performClick();
        RecyclerView groups = shelf(main).findViewById(R.id.group_recycler_view);
        // Row 2 of the group list that Move shows is the group the book gets as id 2; the tab
        // layout reappears once edit mode ends.
        Ui.row(groups, 2).performClick();
        Ui.waitFor(() -> shelf(main).findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        assertEquals(2, new BookManager(app).getBookByUUid("b.txt").getGroupId());

        menu(main, R.id.bookrack_group);
        // Showing row 2 filters the shelf to b.txt and titles the page with that group's name.
        Ui.row(groups, 2).performClick();
        assertEquals("已阅读完", title(main));
        assertEquals("b.txt", names(books));
    }

    @Test
    public void groupsAreCreatedRenamedSwitchedAndDeleted() throws Exception {
        store("a.txt", 1, 1);
        store("g.txt", 1, 6); // 6 is the id the next new group gets
        MainActivity main = main();
        RecyclerView books = books(main);
        menu(main, R.id.bookrack_group);
        RecyclerView groups = shelf(main).findViewById(R.id.group_recycler_view);
        // The last row adds a group; the new group lands at row 3, after the three fixed ones.
        Ui.row(groups, groups.getAdapter().getItemCount() - 1).performClick();
        nameDialog("新组");
        // The first tap turns on edit mode, in which rows offer rename and delete; the second tap
        // turns it off again so that row taps switch groups.
        shelf(main).findViewById(R.id.group_edit).performClick();
        Ui.row(groups, 3).findViewById(R.id.rename).performClick();
        nameDialog("改名");
        assertEquals("全部 未阅读完 已阅读完 改名 +", groups(groups));
        shelf(main).findViewById(R.id.group_edit).performClick();

        // Row 3 is the renamed group with id 6, so only g.txt shows.
        Ui.row(groups, 3).performClick();
        assertEquals("改名", title(main));
        assertEquals("g.txt", names(books));

        // deleting with the books removes them; the page goes back to 全部
        menu(main, R.id.bookrack_group);
        shelf(main).findViewById(R.id.group_edit).performClick();
        Ui.row(groups, 3).findViewById(R.id.delete).performClick();
        // The popup that offers the delete choices sits in a private static field, which is read
        // by reflection.
        PopupWindow popup = (PopupWindow) field("popupBookrackGroupDeleteWindow");
        popup.getContentView().findViewById(R.id.group_delete_all).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(new BookManager(app).getBookByUUid("g.txt"));
        assertEquals("全部", title(main));
        assertEquals("a.txt", names(books));

        // only one group stays selected, so another can be switched to
        menu(main, R.id.bookrack_group);
        // a.txt was stored in group 1, so switching to row 1 shows it under that group's title.
        Ui.row(groups, 1).performClick();
        assertEquals("未阅读完", title(main));
        assertEquals("a.txt", names(books));
    }

    @Test
    public void groupNameRulesAndFixedGroups() {
        MainActivity main = main();
        menu(main, R.id.bookrack_group);
        RecyclerView groups = shelf(main).findViewById(R.id.group_recycler_view);
        // With only the fixed groups, row 3 is the row that adds one.
        Ui.row(groups, 3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit_text);
        // Input is capped at ten characters: twelve are typed and the first ten are kept.
        edit.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", edit.getText().toString());
        // An empty name is refused with a toast.
        edit.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("分组名不能为空", toast());
        Ui.row(groups, 3).performClick();
        // A name equal to a fixed group's is also refused, and the list stays unchanged.
        nameDialog("未阅读完");
        assertEquals("分组名不能重复", toast());
        assertEquals("全部 未阅读完 已阅读完 +", groups(groups));
        // Edit mode cannot be entered while only the fixed groups exist.
        assertFalse(shelf(main).findViewById(R.id.group_edit).isClickable());

        Ui.row(groups, 3).performClick();
        nameDialog("新组");
        shelf(main).findViewById(R.id.group_edit).performClick();
        // With one new group at row 3, only that row shows a visible delete button; rows 0 to 2
        // are fixed, and row 4 adds groups.
        for (int i = 0; i < 5; i++) {
            boolean deletable = i == 3;
            assertEquals(deletable, Ui.row(groups, i).findViewById(R.id.delete) != null
                    && Ui.row(groups, i).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        }
    }

    private static Object field(String name) throws Exception {
        Field field = PopupWindowHelper.class.getDeclaredField(name);
        // null is passed to get because the field is static and has no instance.
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappingAudioBookPlaysItAndOpensPlayer() throws Exception {
        store("x.mp3", 2, 0);
        store("y.mp3", 2, 0);
        MainActivity main = main();
        RecyclerView voices = voices(main);
        int y = rowOf(voices, "y.mp3");
        // Tapping starts MusicPlayActivity with the whole list plus the tapped row's position, and
        // stores that book as the reading voice book.
        Ui.row(voices, y).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), player.getComponent().getClassName());
        List<Book> playlist = (List<Book>) player.getSerializableExtra("books");
        assertEquals("y.mp3", playlist.get(player.getIntExtra("position", -1)).getBookName());
        assertEquals("y.mp3", new BookPreferences(app).getReadingVoiceBook());
        // A tap on another book replaces the stored name.
        Ui.row(voices, rowOf(voices, "x.mp3")).performClick();
        assertEquals("x.mp3", new BookPreferences(app).getReadingVoiceBook());

        // the player's result starts the disc
        shadowOf(main).receiveResult(player, RESULT_OK, new Intent().putExtra("isPlaying", true).putExtra("position", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_1).getVisibility());
    }

    private static final int RESULT_OK = android.app.Activity.RESULT_OK;

    /** Ticks the audio book in edit mode and moves it to the group in that row of VoiceGroupActivity. */
    private static void moveVoice(MainActivity main, RecyclerView voices, String name, int groupRow) throws Exception {
        // The voice menu's edit mode moves books through VoiceGroupActivity instead of an in-page
        // group list.
        menu(main, R.id.voice_edit);
        ((android.widget.CheckBox) Ui.row(voices, rowOf(voices, name)).findViewById(R.id.item_check)).setChecked(true);
        shelf(main).findViewById(R.id.voice_move).performClick();
        VoiceGroupActivity move = Ui.next(main, VoiceGroupActivity.class);
        Ui.row((RecyclerView) move.findViewById(R.id.group_recycler_view), groupRow).performClick();
        // The group screen finishes after the pick, and its result code is then fed back to
        // MainActivity as the answer to the intent that started it.
        Ui.waitFor(move::isFinishing);
        shadowOf(main).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), null);
    }

    /** Shows the audio group in that row of VoiceGroupActivity. */
    private static void showVoiceGroup(MainActivity main, int groupRow) {
        menu(main, R.id.voice_group);
        VoiceGroupActivity change = Ui.next(main, VoiceGroupActivity.class);
        // Picking a row there chooses the shown audio group, which MainActivity applies once it
        // receives the result.
        Ui.row((RecyclerView) change.findViewById(R.id.group_recycler_view), groupRow).performClick();
        shadowOf(main).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void audioMoveSwitchAndGroupsThroughVoiceGroupScreen() throws Exception {
        store("x.mp3", 2, 0);
        store("y.mp3", 2, 7);
        store("z.mp3", 2, 0);
        SharePreferenceHelper.setVoiceGroupInfo(app, VOICE_GROUPS);
        MainActivity main = main();
        RecyclerView voices = voices(main);

        // move z into G
        moveVoice(main, voices, "z.mp3", 1);
        assertEquals(7, new BookManager(app).getBookByUUid("z.mp3").getGroupId());

        // switch to G: the grid and the playlist follow
        showVoiceGroup(main, 1);
        assertEquals("G", title(main));
        // G now holds y and z.
        assertEquals(2, voices.getAdapter().getItemCount());
        // The playlist follows the shown group, so z's position is taken from G's list.
        Ui.row(voices, rowOf(voices, "z.mp3")).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("z.mp3", ((List<Book>) player.getSerializableExtra("books")).get(player.getIntExtra("position", -1)).getBookName());
        main.catalogDelete(); // a refresh keeps the group
        assertEquals(2, voices.getAdapter().getItemCount());

        // create, rename and delete (group only) an audio group
        menu(main, R.id.voice_group);
        VoiceGroupActivity edit = Ui.next(main, VoiceGroupActivity.class);
        RecyclerView groups = edit.findViewById(R.id.group_recycler_view);
        Ui.row(groups, 2).performClick();
        nameDialog("H");
        Ui.row(groups, 3).performClick();
        nameDialog("I");
        Ui.row(groups, 4).performClick();
        nameDialog("K");
        edit.findViewById(R.id.group_edit).performClick();
        Ui.row(groups, 3).findViewById(R.id.rename).performClick();
        nameDialog("J");
        assertEquals("全部 G H J K +", groups(groups));
        // Deleting J alone finishes the screen; MainActivity falls back to 全部 with all three audio
        // books, and J leaves the stored group JSON.
        Ui.row(groups, 3).findViewById(R.id.delete).performClick();
        ((PopupWindow) field("popupBookrackGroupDeleteWindow")).getContentView().findViewById(R.id.group_delete_only).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals("全部", title(main));
        assertEquals(3, voices.getAdapter().getItemCount());
        assertFalse(SharePreferenceHelper.getVoiceGroupInfo(app).contains("\"J\""));

        // move x into K, show G, delete K with its audio: x goes too, though G is shown
        moveVoice(main, voices, "x.mp3", 3);
        showVoiceGroup(main, 1);
        menu(main, R.id.voice_group);
        VoiceGroupActivity drop = Ui.next(main, VoiceGroupActivity.class);
        drop.findViewById(R.id.group_edit).performClick();
        // Deleting K together with its audio removes x from the database even though G is shown,
        // which leaves two books of type 2.
        Ui.row((RecyclerView) drop.findViewById(R.id.group_recycler_view), 3).findViewById(R.id.delete).performClick();
        ((PopupWindow) field("popupBookrackGroupDeleteWindow")).getContentView().findViewById(R.id.group_delete_all).performClick();
        assertNull(new BookManager(app).getBookByUUid("x.mp3"));
        assertEquals(2, new BookManager(app).getBookshelfBooksByType(2).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nowPlayingButtonReopensLastTrack() throws Exception {
        store("x.mp3", 2, 0);
        store("y.mp3", 2, 0);
        MainActivity main = main();
        // nothing played yet: the audio tab is shown
        main.findViewById(R.id.music_icon).performClick();
        // With nothing played yet, the icon moves the shelf's inner pager to page 1 and asks for a
        // choice.
        assertEquals(1, ((android.support.v4.view.ViewPager) shelf(main).findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("选择需要播放的音乐", toast());

        RecyclerView voices = voices(main);
        Ui.row(voices, rowOf(voices, "y.mp3")).performClick();
        // Discards the player start from the tap, so the next call sees the intent the icon itself
        // sends.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.music_icon).performClick();
        // Now the icon reopens the player on the last tapped book.
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("y.mp3", ((List<Book>) player.getSerializableExtra("books")).get(player.getIntExtra("position", -1)).getBookName());

        // A broadcast with this action also starts the player.
        main.sendBroadcast(new Intent("com.taltedex.reader.open.music.play"));
        ShadowLooper.idleMainLooper();
        assertEquals(MusicPlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tiedBeansPutTheReadingOneLast() {
        com.taltedex.reader.entities.BookrackBean reading = new com.taltedex.reader.entities.BookrackBean();
        reading.readingFlag = true;
        com.taltedex.reader.entities.BookrackBean other = new com.taltedex.reader.entities.BookrackBean();
        // The two beans differ only in readingFlag, and the reading one comes first in the input.
        // Collections.sort is stable, so other coming first shows that compareTo ranks the reading
        // bean after the other on a tie.
        List<com.taltedex.reader.entities.BookrackBean> beans = new java.util.ArrayList<>(java.util.Arrays.asList(reading, other));
        java.util.Collections.sort(beans);
        assertEquals(other, beans.get(0));
    }

    @Test
    public void storedBookPutFirstShowsFirst() throws Exception {
        store("a.txt", 1, 0);
        store("b.txt", 1, 0);
        // Seeds saved orders in the book_order0 preferences, with mode 0 being private and commit
        // writing synchronously, so a comes before b; setOrderFirst must then put b ahead of it.
        app.getSharedPreferences("book_order0", 0).edit().putLong("a.txt", 1).putLong("b.txt", 2).commit();
        com.taltedex.reader.utils.OrderUtil.setOrderFirst(app, "b.txt", "book_order0");
        assertEquals("b.txt a.txt", names(books(main())));
    }

    @Test
    public void bookWithoutSavedOrderKeepsTheOthersInOrder() throws Exception {
        store("b.txt", 1, 0);
        store("c.txt", 1, 0);
        store("a.txt", 1, 0);
        // c.txt has no saved order and ends up after a and b, which keep their saved 1 and 2 order
        // even though they were stored as b, c, a.
        app.getSharedPreferences("book_order0", 0).edit().putLong("a.txt", 1).putLong("b.txt", 2).commit();
        assertEquals("a.txt b.txt c.txt", names(books(main())));
    }

    @Test
    public void groupOnlyDeleteKeepsOtherGroupsBooks() throws Exception {
        store("a.txt", 1, 1);
        store("g.txt", 1, 6);
        // Adds a group G with id 6 just before the id-3 entry of the default group JSON; the test
        // then deletes row 3 as G.
        SharePreferenceHelper.setBookrackGroupInfo(app, SharePreferenceHelper.BOOKRACK_GROUP_DEFAULT_INFO
                .replace("{\"groupID\":3", "{\"groupID\":6,\"selectFlag\":false,\"title\":\"G\"},{\"groupID\":3"));
        MainActivity main = main();
        menu(main, R.id.bookrack_group);
        RecyclerView groups = shelf(main).findViewById(R.id.group_recycler_view);
        shelf(main).findViewById(R.id.group_edit).performClick();
        Ui.row(groups, 3).findViewById(R.id.delete).performClick();
        ((PopupWindow) field("popupBookrackGroupDeleteWindow")).getContentView().findViewById(R.id.group_delete_only).performClick();
        menu(main, R.id.bookrack_group);
        Ui.row(groups, 1).performClick();
        assertEquals("a.txt", names(books(main)));
    }

    @Test
    public void menuOfANewMainScreenActsOnIt() throws Exception {
        store("a.txt", 1, 0);
        // The first screen's menu is used once so the static popups are bound to it before a
        // second screen is built.
        menu(main(), R.id.bookrack_mode);
        MainActivity again = main();
        // Edit chosen from the second screen must hide that screen's tab layout.
        menu(again, R.id.bookrack_edit);
        assertEquals(View.GONE, shelf(again).findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void audioTappedAfterADeletePlaysThatBook() throws Exception {
        store("x.mp3", 2, 0);
        store("y.mp3", 2, 0);
        store("z.mp3", 2, 0);
        MainActivity main = main();
        RecyclerView voices = voices(main);
        Ui.row(voices, rowOf(voices, "z.mp3")).performClick(); // z plays as the third row
        shadowOf(main).getNextStartedActivity();
        menu(main, R.id.voice_edit);
        ((android.widget.CheckBox) Ui.row(voices, rowOf(voices, "x.mp3")).findViewById(R.id.item_check)).setChecked(true);
        ((android.widget.CheckBox) Ui.row(voices, rowOf(voices, "y.mp3")).findViewById(R.id.item_check)).setChecked(true);
        shelf(main).findViewById(R.id.voice_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the shelf reloads after the delete
        // Leaves edit mode so that the next tap plays the book.
        shelf(main).findViewById(R.id.voice_complete).performClick();
        // The tap must play z from the shrunken list and not whatever sat at z's old position.
        Ui.row(voices, rowOf(voices, "z.mp3")).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals("z.mp3", ((List<Book>) player.getSerializableExtra("books")).get(player.getIntExtra("position", -1)).getBookName());
    }
}
