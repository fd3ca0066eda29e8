/*
 * Writes a multipart/form-data body part by part to a DataOutputStream, opening every part with
 * the same fixed BOUNDARY. It also writes a URL-encoded form body straight into an
 * HttpURLConnection. Callers may write JSON, text and file parts in any mix but must finish with
 * writeMultipartEnd, and the request's Content-Type must name this same boundary.
 */
package app.camera.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MultipartWriter {

    /**
     * Must never appear inside any part's content, since the receiver splits the body on it.
     */
    private static final String BOUNDARY = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String lineEnd = "\r\n";

    //JSON
    public static void writeJsonPart(DataOutputStream dos,
            String paramName, String paramValue, String charset) throws IOException {
        // An empty name skips the part, and a null value is sent as an empty string; writeTextPart
        // follows the same rules.
        if ("".equals(paramName))
            return;
        if (paramValue == null) {
            paramValue = "";
        }
        dos.writeBytes("--" + BOUNDARY + lineEnd);
        // writeBytes keeps only the low byte of each char, so header text including paramName must
        // be ASCII; only the value is encoded with charset.
        dos.writeBytes("Content-Disposition: form-data; name=\""
                + paramName + "\"" + lineEnd);
        dos.writeBytes("Content-Type: application/json; charset="
                + charset + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: 8bit" + lineEnd);
        dos.writeBytes(lineEnd); // パラメータと値の間に空行が必要
        dos.write((paramValue + lineEnd).getBytes(charset));
    }

    public static void writeTextPart(DataOutputStream dos,
            String paramName, String paramValue, String charset) throws IOException {
        if ("".equals(paramName))
            return;
        if (paramValue == null) {
            paramValue = "";
        }
        dos.writeBytes("--" + BOUNDARY + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\""
                + paramName + "\"" + lineEnd);
        dos.writeBytes("Content-Type: text/plain; charset="
                + charset + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: 8bit" + lineEnd);
        dos.writeBytes(lineEnd); // パラメータと値の間に空行が必要
        dos.write((paramValue + lineEnd).getBytes(charset));
    }

    /**
     * Streams the file in 4096-byte chunks and labels it application/zip whatever it holds; the
     * trailing CRLF ends the part before the next boundary.
     */
    public static void writeFilePart(DataOutputStream dos,
            String paramName, File file) throws IOException {
        dos.writeBytes("--" + BOUNDARY + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + paramName
                + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
        dos.writeBytes("Content-Type: application/zip" + lineEnd);
        dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
        dos.writeBytes(lineEnd); // パラメータと値の間に空行が必要
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        int r;
        byte[] buf = new byte[4096];
        while (true) {
            r = dis.read(buf);
            if (-1 == r) {
                break;
            }
            dos.write(buf, 0, r);
        }
        dos.writeBytes(lineEnd);
        dis.close();
    }

    //multipart 終了
    public static void writeMultipartEnd(DataOutputStream dos) throws IOException {
        dos.writeBytes("--" + BOUNDARY + "--" + lineEnd);
    }

    //post形式（application/x-www-form-urlencoded）で送信
    public static void writeFormBody(HttpURLConnection connection, HashMap<String, String> paramsBaseOB) throws IOException {
        // Becomes true after the first pair, so each later pair is preceded by &.
        boolean isFirst = false;
        String postData = "";
        for (Map.Entry<String, String> param : paramsBaseOB.entrySet()) {
            if (isFirst) {
                postData += "&";
            }
            isFirst = true;
            String param_value = param.getValue();
            if (param_value == null) {
                param_value = "";
            }
            param_value = URLEncoder.encode(param_value, "UTF-8");

            postData += param.getKey() + "=" + param_value;
        }

        connection.setRequestProperty("Content-Length", "" + postData.getBytes().length);
        // Fixed-length mode must be set before getOutputStream, and the byte count must match what
        // is written or the connection throws.
        connection.setFixedLengthStreamingMode(postData.getBytes().length);
        OutputStream os = connection.getOutputStream();

        os.write(postData.getBytes());
        os.flush();
        os.close();
    }
}
