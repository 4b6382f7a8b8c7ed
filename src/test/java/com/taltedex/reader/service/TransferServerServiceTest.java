package com.taltedex.reader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.taltedex.reader.utils.BookPreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TransferServerServiceTest {

    private static final String BOUNDARY = "----b0undary";
    private Context context;
    private ServiceController<TransferServerService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 与 MainActivity 相同：startService(new Intent(this, TransferServerService.class))
        controller = Robolectric.buildService(TransferServerService.class,
                new Intent(context, TransferServerService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** J27：浏览器上传两个文件（一本书和一个压缩包），都存进 transmit/，压缩包解压，书上架 */
    @Test
    public void browserUploadStoresFilesAndShelvesThem() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inner.txt"));
            out.write("压缩包里的书".getBytes(StandardCharsets.UTF_8));
        }
        byte[] book = "第一章 开始".getBytes(StandardCharsets.UTF_8);
        String page = post(part("upload_1", "book.txt", book) + part("upload_2", "pack.zip", zip.toByteArray()));
        assertTrue(page, page.contains("传输成功"));

        File transmit = new File(context.getExternalFilesDir(""), "transmit");
        File inner = new File(transmit, "pack/inner.txt");
        List<String> shelf = waitForShelf(2);
        assertEquals("第一章 开始", read(new File(transmit, "book.txt")));
        assertEquals(zip.size(), new File(transmit, "pack.zip").length());
        assertEquals("压缩包里的书", read(inner));
        assertTrue(shelf.toString(), shelf.contains(new File(transmit, "book.txt").getAbsolutePath())
                && shelf.contains(inner.getAbsolutePath()));

        // 同名再传一次：另起名，不覆盖
        post(part("upload_1", "book.txt", "第二版".getBytes(StandardCharsets.UTF_8)));
        assertEquals("第二版", read(new File(transmit, "book(1).txt")));
        assertEquals(3, waitForShelf(3).size());
    }

    /** GET 给出上传表单；没有选文件的上传再给表单；坏的请求体报一次失败 */
    @Test
    public void formAndEmptyAndBrokenUploads() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:8080/").openConnection();
        assertTrue(read(get.getInputStream()).contains("action=\"upload\""));

        String empty = post(part("upload_1", "", new byte[0]));
        assertTrue(empty, empty.contains("action=\"upload\""));

        String broken = post("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload_1\"; filename=\"a.txt\"\r\n\r\nab");
        assertTrue(broken, broken.contains("传输失败"));
        assertTrue(BookPreferenceHelper.getBookshelfList(context).isEmpty());
    }

    private static String part(String field, String fileName, byte[] data) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + new String(data, StandardCharsets.ISO_8859_1) + "\r\n";
    }

    private static String post(String parts) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((parts.endsWith("\r\n") ? parts + "--" + BOUNDARY + "--\r\n" : parts)
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return read(connection.getInputStream());
    }

    /** 服务的消息在主线程处理，解压在后台线程 */
    private List<String> waitForShelf(int size) throws InterruptedException {
        List<String> shelf = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shelf = BookPreferenceHelper.getBookshelfList(context);
            if (shelf.size() >= size) {
                break;
            }
            Thread.sleep(50);
        }
        return shelf;
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
