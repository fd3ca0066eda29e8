/*
 * Keeps a local FAQ table, faq_master, in step with versions published by a server. loadEntries
 * turns a config map into one FaqEntry per kind, holding a version and a CSV location, and must
 * run before updateFaq, which iterates those entries. updateFaq compares each server version with
 * the one stored in default SharedPreferences. When any is newer, it wipes the table inside a
 * transaction, then for each entry downloads the CSV to faq_master.csv, imports its rows tagged
 * with the entry's zemiKbn, and deletes the file. The transaction is committed and the stored
 * versions updated only if every entry imports without error.
 */
package app.answer.submit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;

import app.camera.util.FileUtils;
import app.exam.db.FaqStore;
import app.common.GeometryUtil;
import app.support.EnumSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaqUpdater
{
  public Context context;
  public List<FaqEntry> entries;
  
  public FaqUpdater(Context context)
  {
    this.context = context;
  }
  
  /**
   * Throws when external storage is not mounted; when the database file does not exist, it does
   * nothing.
   */
  public final void clearDatabase()
  {
    if (!Environment.getExternalStorageState().equals("mounted")) {
      throw new AndroidRuntimeException("External storage (SD-Card) not mounted");
    }
    File dbFile = new File(FileUtils.getFilePath(this.context, "FAQ_Master.sqlite"));
    SQLiteDatabase database;
    if (dbFile.exists()) {
      database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    } else {
      database = null;
    }
    if (database != null)
    {
      database.delete("faq_master", null, null);
      database.close();
    }
  }
  
  public final void deleteCsv()
  {
    FileUtils.deleteFile(FileUtils.getFilePath(this.context, "faq_master.csv"));
  }
  
  /**
   * Timeouts are in milliseconds (30 s to connect, 50 s per read), and caching is switched off so
   * that a cached copy is not returned.
   */
  public final void downloadCsv(String csvUrl)
    throws IOException
  {
    URL url = new URL(csvUrl);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    connection.setReadTimeout(50000);
    connection.setConnectTimeout(30000);
    connection.setDefaultUseCaches(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestMethod("GET");
    connection.connect();
    // On any status other than 200 nothing is written, and the existence check below decides
    // whether an exception is thrown.
    if (200 == connection.getResponseCode())
    {
      InputStream input = connection.getInputStream();
      BufferedReader reader = null;
      OutputStream output = new FileOutputStream(FileUtils.getFilePath(this.context, "faq_master.csv"));
      try
      {
        reader = new BufferedReader(new InputStreamReader(input));
        // The body is copied as raw bytes in 1024-byte chunks, so the file keeps the server's byte
        // encoding, which importCsv later reads as Shift_JIS.
        byte[] buffer = new byte[1024];
        for (;;)
        {
          int count = input.read(buffer);
          if (count == -1) {
            break;
          }
          output.write(buffer, 0, count);
        }
      }
      finally
      {
        if (reader != null) {
          try
          {
            reader.close();
          }
          catch (IOException ignored) {}
        }
        try
        {
          output.close();
        }
        catch (IOException ignored) {}
      }
      input.close();
    }
    connection.disconnect();
    // Only existence is checked here; a read error has already been thrown above.
    if (!new File(FileUtils.getExternalRoot(this.context), "faq_master.csv").exists()) {
      throw new FileNotFoundException("CSV file was not saved");
    }
  }
  
  public final void updateFaq()
  {
    // Nothing happens unless EnumSupport.isGooglePlayChannel() is true.
    if (!EnumSupport.isGooglePlayChannel()) {
      return;
    }
    boolean hasNewVersion = false;
    if (EnumSupport.isGooglePlayChannel())
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      // The loop stops at the first entry whose server version compares as newer; a comparison
      // that throws clears the database and moves on to the next entry. Each kind's stored version
      // is read under "pref_faq_version_" followed by zemiKbn, e.g. "pref_faq_version_3", and
      // defaults to "0.0".
      for (FaqEntry entry : this.entries)
      {
        String serverVersion = entry.version;
        int zemiKbn = entry.zemiKbn;
        String storedVersion = preferences.getString(GeometryUtil.builderOf("pref_faq_version_")
            .append(String.valueOf(zemiKbn)).toString(), "0.0");
        try
        {
          if (VersionChecker.compareVersions(serverVersion, storedVersion) > 0)
          {
            hasNewVersion = true;
            break;
          }
        }
        catch (Exception e)
        {
          clearDatabase();
        }
      }
    }
    if (!hasNewVersion) {
      return;
    }
    FaqStore store = new FaqStore(this.context);
    store.open();
    // This delete runs inside the transaction, so the rollback below undoes it.
    store.getDatabase().beginTransaction();
    store.database.delete("faq_master", null, null);
    boolean imported = false;
    try
    {
      // A failure in downloading, importing or deleting any entry sets imported back to false, so
      // the later entries are skipped and the whole transaction rolls back.
      for (FaqEntry entry : this.entries)
      {
        downloadCsv(entry.path);
        importCsv(entry.zemiKbn, store);
        deleteCsv();
        imported = true;
      }
    }
    catch (Throwable e)
    {
      imported = false;
    }
    // Deleted again here because a failure can leave a downloaded file behind.
    deleteCsv();
    if (imported)
    {
      // Preferences are written before setTransactionSuccessful, and every entry's version is
      // recorded as the server's, including versions that were already current.
      for (FaqEntry entry : this.entries)
      {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        int zemiKbn = entry.zemiKbn;
        editor.putString(GeometryUtil.builderOf("pref_faq_version_").append(String.valueOf(zemiKbn)).toString(), entry.version);
        editor.commit();
      }
      store.getDatabase().setTransactionSuccessful();
    }
    store.getDatabase().endTransaction();
    store.close();
  }
  
  /**
   * Reads faq_master.csv as Shift_JIS, skips one header line, and inserts one row per record into
   * the open store's database. The first field must parse as an integer and fields 1 and 2 must
   * exist; otherwise the exception propagates to updateFaq.
   */
  public final void importCsv(int zemiKbn, FaqStore store)
    throws IOException
  {
    CsvReader csvReader = null;
    InputStreamReader streamReader = null;
    try
    {
      File csvFile = new File(FileUtils.getExternalRoot(this.context), "faq_master.csv");
      streamReader = new InputStreamReader(new FileInputStream(csvFile), "Shift_JIS");
      csvReader = new CsvReader(streamReader, 1);
      for (;;)
      {
        String[] fields = csvReader.readFields();
        // Only the end of the file comes back as null; a blank line is an empty record and is skipped.
        if (fields == null) {
          break;
        }
        if (fields.length == 0) {
          continue;
        }
        int no = Integer.parseInt(fields[0]);
        String title = fields[1];
        String answer = fields[2];
        ContentValues values = new ContentValues();
        values.put("zemi_kbn", Integer.valueOf(zemiKbn));
        values.put("no", Integer.valueOf(no));
        values.put("title", title);
        values.put("answer", answer);
        store.database.insert("faq_master", null, values);
      }
    }
    finally
    {
      if (csvReader != null) {
        try
        {
          BufferedReader reader = csvReader.reader;
          if (reader != null) {
            reader.close();
          }
        }
        catch (IOException ignored) {}
      }
      if (streamReader != null) {
        try
        {
          streamReader.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  /**
   * A key such as "faq_version_3" gives kind "3": its version comes from that key and its CSV
   * location from "faq_path_3", the pairs VersionInfoParser.parse produces. Keys with other
   * prefixes are ignored.
   */
  public final void loadEntries(Map<String, String> config)
  {
    this.entries = new ArrayList();
    Pattern pattern = Pattern.compile("(faq_version_)(\\d+)");
    Iterator keys = config.keySet().iterator();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      if (key.startsWith("faq_version_"))
      {
        Matcher matcher = pattern.matcher(key);
        String kind = null;
        if (matcher.find()) {
          kind = matcher.group(2);
        }
        try
        {
          // A key such as faq_version_x leaves kind null, and parseInt fails. The database is then
          // cleared and no entries are kept.
          int zemiKbn = Integer.parseInt(kind);
          this.entries.add(new FaqEntry(zemiKbn, (String)config.get(key), (String)config.get("faq_path_" + kind)));
        }
        catch (NumberFormatException e)
        {
          clearDatabase();
          this.entries.clear();
          return;
        }
      }
    }
  }
  
  public static class FaqEntry
  {
    public String path;
    public String version;
    public int zemiKbn;
    
    public FaqEntry(int zemiKbn, String version, String path)
    {
      this.zemiKbn = zemiKbn;
      this.version = version;
      this.path = path;
    }
  }
  
  public static abstract interface FaqUpdateListener
  {
    public abstract void onFinish();
    
    public abstract void onStart();
  }
}
