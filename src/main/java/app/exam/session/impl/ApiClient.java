/*
 * Sends HTTP requests and turns the responses into JSON objects or a cookie string. postForJson
 * adds the stored session key to the form parameters, and for apiMode 1 a key header, while
 * postJson sends the parameters as given. Both POST methods read the body as UTF-8 lines, append
 * it to a log file and parse it, and each call overwrites the shared static fields with its
 * stream, text and result. fetchRedirectCookies sends a GET that does not follow redirects and
 * joins the cookie pairs from a 302 response.
 */
package app.exam.session.impl;

import android.content.Context;

import app.camera.util.FileUtils;
import app.camera.util.MultipartWriter;
import app.camera.util.SessionUtil;
import app.exam.error.AppException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバAPIを呼び出すクラス
 */
public class ApiClient {

    /**
     * These hold the stream, raw body and parsed object from the most recent POST call, whichever
     * method made it.
     */
    public static InputStream IS = null;
    public static String JSON_STRING = "";
  public static JSONObject JSON = null;

  /** AppException に渡すエラーコード */
  private static final String ERR_UNKNOWN = "ERR0001";
  private static final String ERR_CONNECT = "ERR0002";
  private static final String ERR_TIMEOUT_SESSION = "ERR0009";
  private static final String ERR_TIMEOUT_LOGIN = "ERR0016";
  private static final String ERR_TIMEOUT_RESUME = "ERR0026";

  /**
   * セッション付きの POST + JSON レスポンス受信。
   * タイムアウト時は timeoutHandling に応じたエラーコードで throw し、1〜3 以外なら null を返す。
   */
  public JSONObject postForJson(Context ctx, String url, HashMap<String, String> params,
                                String httpsKey, int apiMode, String logFileName, int timeoutHandling)
      throws AppException, SSLException {
    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      java.net.URL obj = new java.net.URL(url);
      conn = (HttpURLConnection) obj.openConnection();
      conn.setDefaultUseCaches(false);
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      // Reads time out after 50 s and connects after 30 s; a timeout reaches the catch below as a
      // SocketTimeoutException.
      conn.setReadTimeout(50000);
      conn.setConnectTimeout(30000);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Cache-Control", "no-cache");
      if (apiMode == 1) {
        conn.setRequestProperty("X-LOCAL-APP-HTTPS-KEY", httpsKey);
      }
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      // This changes the caller's map, so the session entry stays in it after the call.
      params.put("session", SessionUtil.getStringPref("session_Key"));
      MultipartWriter.writeFormBody(conn, params);
      conn.connect();
      is = conn.getInputStream();
      IS = is;
      // This is reached only if getInputStream did not throw; any status other than 200 then
      // returns null without reading the body.
      int result = conn.getResponseCode();

        if (result != HttpURLConnection.HTTP_OK) {
          conn.disconnect();
          return null;
        }
    } catch (Exception e) {
      // SSL failures are rethrown unchanged, so callers can handle them apart from AppException.
      if (e instanceof SSLException) throw (SSLException) e;
      // timeoutHandling picks the code: 1, 2 or 3 each throw their own code, and any other value
      // returns null.
      if (e instanceof TimeoutException || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
        if (timeoutHandling == 1) {
          throw new AppException(e.getMessage(), ERR_TIMEOUT_SESSION);
        } else if (timeoutHandling == 2) {
          throw new AppException(e.getMessage(), ERR_TIMEOUT_LOGIN);
        } else if (timeoutHandling == 3) {
          throw new AppException(e.getMessage(), ERR_TIMEOUT_RESUME);
        }
        return null;
      }
      // A refused connection gets the connect code, and any other failure gets the unknown code.
      if (e instanceof ConnectException) {
        throw new AppException(e.getMessage(), ERR_CONNECT);
      }
      e.printStackTrace();
      throw new AppException(e.getMessage(), ERR_UNKNOWN);
    }
    String jsonString = "";
    // If reading fails before jsonString is set, it stays empty, the parse below fails and the
    // method returns null.
    try {
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(is, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Each line gets a newline appended, so any non-empty body that is logged and parsed ends
        // with one.
        sb.append(line + "\n");
      }
      is.close();
      jsonString = sb.toString();
      JSON_STRING = jsonString;
      FileUtils.appendLog(ctx, jsonString, logFileName);
    } catch (Exception e) {
    } finally {
      // The connection is closed whether or not the read succeeded.
      conn.disconnect();
    }
    JSONObject json;
    try {
      // A body that is not a JSON object, such as an array or plain text, returns null instead of
      // throwing.
      json = new JSONObject(jsonString);
      JSON = json;
    } catch (JSONException e) {
      return null;
    }
    return json;
  }

  /**
   * セッション無しの POST + JSON レスポンス受信。
   * SSL 例外以外のエラー／タイムアウトは AppException として投げる。
   */
  public JSONObject postJson(Context ctx, String url, HashMap params, String logFileName)
      throws AppException, SSLException {
    InputStream is = null;
    try {
      java.net.URL obj = new java.net.URL(url);
      HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
      conn.setDefaultUseCaches(false);
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setReadTimeout(50000);
      conn.setConnectTimeout(30000);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Cache-Control", "no-cache");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      MultipartWriter.writeFormBody(conn, params);
      conn.connect();
      is = conn.getInputStream();
      IS = is;
      int result = conn.getResponseCode();

      // Unlike postForJson, a status other than 200 throws here instead of returning null.
      if (result != HttpURLConnection.HTTP_OK) {
        throw new AppException(ERR_UNKNOWN);
      }
    } catch (Exception e) {
      if (e instanceof SSLException) throw (SSLException) e;
      if (e instanceof TimeoutException || e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
        // Every timeout gets the session-timeout code here; there is no mode to choose another.
        throw new AppException(e.getMessage(), ERR_TIMEOUT_SESSION);
      }
      if (e instanceof ConnectException) {
        throw new AppException(e.getMessage(), ERR_CONNECT);
      }
      e.printStackTrace();
      throw new AppException(e.getMessage(), ERR_UNKNOWN);
    }
    // If reading fails for any reason other than JSON, the exception is swallowed and this null is
    // returned.
    JSONObject json = null;
    try {
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(is, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      is.close();
      String jsonString = sb.toString();
      JSON_STRING = jsonString;
      FileUtils.appendLog(ctx, jsonString, logFileName);
      json = new JSONObject(jsonString);
      JSON = json;
    } catch (JSONException e) {
      return null;
    } catch (Exception e) {
    }
    return json;
  }

  /**
   * GET リクエストを送り、302 応答なら Set-Cookie ヘッダの値を抜き出して返す（それ以外は null）。
   */
  public String fetchRedirectCookies(String url) throws AppException, SSLException {
    String cookieStr = null;
    HttpURLConnection conn = null;
    try {
      java.net.URL obj = new java.net.URL(url);
      conn = (HttpURLConnection) obj.openConnection();
      conn.setDefaultUseCaches(false);
      conn.setUseCaches(false);
      conn.setDoOutput(false);
      conn.setReadTimeout(50000);
      conn.setConnectTimeout(30000);
      conn.setRequestMethod("GET");
      // Redirects are not followed, so the 302 status and its Set-Cookie headers can be read here.
      conn.setInstanceFollowRedirects(false);
      conn.connect();
      int result = conn.getResponseCode();
      conn.getContent();
      if (result == 302) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();

        Set<String> headerFieldsSet = headerFields.keySet();
        Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();
        StringBuilder cookie = new StringBuilder();

        while (hearerFieldsIter.hasNext()) {
          String headerFieldKey = hearerFieldsIter.next();
          // Header names are compared ignoring case; the null key that HttpURLConnection uses for
          // the status line simply does not match.
          if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {
            List<String> headerFieldValue = headerFields
                .get(headerFieldKey);

            for (String headerValue : headerFieldValue) {
              // Only the name=value part before the first semicolon is kept, so "a=1; Path=/" and
              // "b=2; HttpOnly" give "a=1;b=2".
              String[] fields = headerValue.split(";\\s*");
              String newCookieValue = fields[0];

              if (cookie.length() != 0) {
                cookie.append(";");
              }

              cookie.append(newCookieValue);

            }
          }
        }
        // A 302 without Set-Cookie gives an empty string, while any other status leaves the result
        // null.
        cookieStr = cookie.toString();
      }
    } catch (Exception e) {
      // There is no timeout branch here, so timeouts get the unknown code.
      if (e instanceof SSLException) throw (SSLException) e;
      if (e instanceof ConnectException) {
        throw new AppException(e.getMessage(), ERR_CONNECT);
      }
      e.printStackTrace();
      throw new AppException(e.getMessage(), ERR_UNKNOWN);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return cookieStr;
  }
}
