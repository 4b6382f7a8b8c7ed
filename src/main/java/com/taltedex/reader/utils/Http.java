/*
 * Runs an embedded HTTP server that lets another device on the network push files into this app. A
 * request to /upload with a multipart body stores each named file part under a transmit folder in
 * the app's files directory. Any other path, or a finished upload with no named files, gets an
 * HTML form with five file inputs that posts back to upload. Progress and outcome reach the owner
 * of the Handler as Constant messages, and archives (.zip or .rar) that were saved are passed
 * along as one joined path string.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.taltedex.reader.entities.Constant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.util.Streams;
import org.nanohttpd.fileupload.NanoFileUpload;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

public class Http extends NanoHTTPD {

    Context context;

    /**
     * Receives upload progress messages; must be non-null before any upload request arrives.
     */
    private Handler mHandler;

    public Http(Context context, Handler handler) {
        // Passes 8080 to NanoHTTPD as the port to listen on.
        super(8080);
        this.context = context;
        this.mHandler = handler;
    }

    @Override
    public Response handle(IHTTPSession session) {
        // Stays null until an upload reaches a definite outcome; a null left at the end becomes
        // the generic failure page.
        Response r = null;

        String uri = session.getUri();
        String root;
        // The root is worked out again on every request, so a change in storage state takes effect
        // on the next request.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalFilesDir("");

            if (file != null) {
                root = file.getAbsolutePath();
            } else {
                // Used only when storage is mounted but getExternalFilesDir returned null.
                root = "/storage/emulated/0/Android/data/" + context.getPackageName() + "/files";
            }
        } else {
            // No external storage, use internal files directory
            root = context.getFilesDir().getAbsolutePath();
        }

        // Only an exact match on the path takes uploads; "/upload/" or a query-free variant with
        // other text gets the form.
        if ("/upload".equals(uri)) {
            boolean isMultipart = NanoFileUpload.isMultipartContent(session);
            if (isMultipart) {
                //Write file item
                NanoFileUpload upload = new NanoFileUpload(new DiskFileItemFactory());

                try {
                    // Sent before parsing starts, so every later outcome, including a failure from
                    // the outer catch, follows a begin message.
                    mHandler.sendEmptyMessage(Constant.PC_TRANSLATE_BEGIN);
                    FileItemIterator iter = upload.getItemIterator(session);

                    //Write file directory in private exterior SD card
                    File transmitDirect = new File(root + "/transmit/");

                    // itemCount counts parts that carry a file name; errorCount counts every
                    // exception thrown inside the loop.
                    int itemCount = 0;
                    int errorCount = 0;
                    String compressPaths = "";

                    while (iter.hasNext()) {

                        try {
                            FileItemStream item = iter.next();
                            String name = item.getName();

                            // Form fields and file inputs left empty have no file name, so they
                            // are skipped and not counted.
                            if (!TextUtils.isEmpty(name)) {
                                itemCount++;
                                //Write and save file
                                FileItem fileItem = upload.getFileItemFactory()
                                        .createItem(item.getFieldName(), item.getContentType(),
                                                item.isFormField(), name);

                                // Buffers the part through the disk item factory; the true flag
                                // closes the output stream once the copy ends.
                                Streams.copy(item.openStream(), fileItem.getOutputStream(),
                                        true);

                                String destFileName = name;

                                // Renaming only happens when the folder already exists; on the
                                // first upload the folder is created and the sent name is kept.
                                if (transmitDirect.exists()) {
                                    // lastIndexOf splits at the final dot, so "a.tar.gz" becomes
                                    // "a.tar" and ".gz".
                                    int extensionPos = name.lastIndexOf(".");
                                    if (extensionPos != -1) {
                                        //File rename
                                        String nameWithoutExtension = name.substring(0, extensionPos);
                                        String extension = name.substring(extensionPos, name.length
                                                ());
                                        destFileName = FileUtils.uniqueFileName(
                                                transmitDirect.listFiles(), 1, name,
                                                nameWithoutExtension,
                                                extension);
                                    } else {
                                        // A name with no dot goes through the directory-style
                                        // naming helper with the whole name as its base.
                                        destFileName = FileUtils.uniqueDirName(
                                                transmitDirect.listFiles(), 1, name,
                                                name);
                                    }
                                } else {
                                    transmitDirect.mkdirs();
                                }

                                File destFile = new File(root + "/transmit/" +
                                        destFileName);

                                // Rejects any name whose canonical path falls outside the transmit
                                // folder, for example one containing "../"; the IOException is
                                // caught below and counted as a failed item.
                                String transmitPath = transmitDirect.getCanonicalPath();
                                if (!destFile.getCanonicalPath().startsWith(
                                        transmitPath + File.separator)) {
                                    throw new IOException("Invalid file name: " + name);
                                }

                                //upload success, acquire it.
                                fileItem.write(destFile);

                                // Each archive path is appended with the ",&#&," separator in
                                // front, so two archives give ",&#&,/x/a.zip,&#&,/x/b.rar" with a
                                // leading separator.
                                if (destFileName.endsWith(".rar") ||
                                        destFileName.endsWith(".zip")) {
                                    compressPaths = compressPaths + ",&#&," + destFile
                                            .getAbsolutePath();
                                }
                            }
                        } catch (Exception e) {
                            // One failed part does not stop the loop; the remaining parts are
                            // still read and saved.
                            errorCount++;
                            e.printStackTrace();
                        }
                    }

                    // With 3 named parts and 1 error the result is the partial-success message;
                    // with 3 errors it is the failure message; with 0 errors it is full success.
                    if (itemCount != 0) {
                        if (itemCount == errorCount) {
                            mHandler.sendEmptyMessage(Constant.PC_TRANSLATE_FAIL);
                            r = resultResponse("#ff0000", "传输失败");
                        } else if (errorCount != 0) {
                            mHandler.obtainMessage(Constant.PC_TRANSLATE_SUCCESS_PORTION, compressPaths).sendToTarget();
                            r = resultResponse("#08B294", "传输部分失败");
                        } else {
                            mHandler.obtainMessage(Constant.PC_TRANSLATE_SUCCESS, compressPaths).sendToTarget();
                            r = resultResponse("#000000", "传输成功");
                        }
                    } else {
                        // No named file was sent, so the owner is told the transfer is over and
                        // the form is shown again.
                        mHandler.sendEmptyMessage(Constant.PC_TRANSLATE_OVER);
                        r = getResponse();
                    }
                } catch (Exception e) {
                    // Leaves r null, which the check below turns into a failure message and page.
                    e.printStackTrace();
                }

            }
            // Covers both a non-multipart request and an exception before any outcome was chosen.
            if (r == null) {
                mHandler.sendEmptyMessage(Constant.PC_TRANSLATE_FAIL);
                r = resultResponse("#ff0000", "传输失败，请重试");
            }
        } else {
            // Any path other than /upload, including the root, returns the upload form.
            r = getResponse();
        }

        return r;
    }

    /**
     * Builds the upload form page; its relative action "upload" posts back to this server's
     * /upload path.
     */
    private Response getResponse() {
        String msg = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n" +
                "</head>\n" +
                "<body style=\"background: #08B294;\">\n" +
                "<div align=\"center\">\n" +
                "    <p><br/>欢迎使用青枫传输系统，请选择需要传输的文件，可不全选</p>\n" +
                "    <form action=\"upload\" method=\"post\" enctype=\"multipart/form-data\" " +
                "accept-charset=\"utf-8\">\n" +
                "        <table>\n" +
                "            <tr>\n" +
                "                <td>*选择需要传输的文件：</td>\n" +
                "                <td><input type=\"file\" name=\"upload_1\"/></td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "                <td>*选择需要传输的文件：</td>\n" +
                "                <td><input type=\"file\" name=\"upload_2\"/></td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "                <td>*选择需要传输的文件：</td>\n" +
                "                <td><input type=\"file\" name=\"upload_3\"/></td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "                <td>*选择需要传输的文件：</td>\n" +
                "                <td><input type=\"file\" name=\"upload_4\"/></td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "                <td>*选择需要传输的文件：</td>\n" +
                "                <td><input type=\"file\" name=\"upload_5\"/></td>\n" +
                "            </tr>\n" +
                "            <tr>\n" +
                "                <td></td>\n" +
                "                <td><input type=\"submit\" name=\"submit\" value=\"&nbsp;&nbsp;&nbsp" +
                ";&nbsp;&nbsp;&nbsp;" +
                "传输&nbsp;&nbsp;&nbsp;&nbsp;&nbsp" +
                ";&nbsp;\"/></td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </form>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>";
        return Response
                .newFixedLengthResponse(msg);
    }

    /**
     * Builds a bare status page; color is inserted into the div's CSS and result is inserted into
     * the HTML as it is, without escaping.
     */
    private Response resultResponse(String color, String result) {
        String msg = "<!DOCTYPE html>\n" +
                "<head>\n" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n" +
                "</head>\n" +
                "<html>\n" +
                "<body style=\"background: #08B294;\">\n" +
                "<div align=\"center\" style=\"color: " + color + ";\">\n" +
                "    <br/><br/><br/><br/><br/>" + result + "\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>";
        return Response
                .newFixedLengthResponse(msg);
    }
}
