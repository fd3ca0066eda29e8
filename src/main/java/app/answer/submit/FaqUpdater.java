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

/**
 * Downloads one FAQ CSV per kind into faq_master and records each imported version in default
 * shared preferences. loadEntries must run before updateFaq, or iterating entries fails with
 * NullPointerException.
 */
public class FaqUpdater
{
  public Context context;
  public List<FaqEntry> entries;
  
  public FaqUpdater(Context paramContext)
  {
    this.context = paramContext;
  }
  
  public final void clearDatabase()
  {
    Context localContext = this.context;
    // Throws when external storage is not mounted, even if there is nothing to clear.
    if (!Environment.getExternalStorageState().equals("mounted")) {
      throw new AndroidRuntimeException("External storage (SD-Card) not mounted");
    }
    File localFile = new File(FileUtils.getFilePath(localContext, "FAQ_Master.sqlite"));
    SQLiteDatabase localSQLiteDatabase;
    // Only an existing file is opened, so clearing never creates a database.
    if (localFile.exists()) {
      localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(localFile, null);
    } else {
      localSQLiteDatabase = null;
    }
    if (localSQLiteDatabase != null)
    {
      localSQLiteDatabase.delete("faq_master", null, null);
      localSQLiteDatabase.close();
    }
  }
  
  public final void deleteCsv()
  {
    FileUtils.deleteFile(FileUtils.getFilePath(this.context, "faq_master.csv"));
  }
  
  public final void downloadCsv(String paramString)
    throws IOException
  {
    URL localURL = new URL(paramString);
    HttpURLConnection localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
    // Read timeout is 50 s and connect timeout 30 s. Caching is off so each call fetches from the
    // server.
    localHttpURLConnection.setReadTimeout(50000);
    localHttpURLConnection.setConnectTimeout(30000);
    localHttpURLConnection.setDefaultUseCaches(false);
    localHttpURLConnection.setUseCaches(false);
    localHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
    localHttpURLConnection.setRequestMethod("GET");
    localHttpURLConnection.connect();
    // Any status other than 200 writes nothing, and the file check below is left to report it.
    if (200 == localHttpURLConnection.getResponseCode())
    {
      InputStream localInputStream = localHttpURLConnection.getInputStream();
      BufferedReader localBufferedReader = null;
      OutputStream localFileOutputStream = new FileOutputStream(FileUtils.getFilePath(this.context, "faq_master.csv"));
      try
      {
        localBufferedReader = new BufferedReader(new InputStreamReader(localInputStream));
        byte[] arrayOfByte = new byte[1024];
        for (;;)
        {
          // Bytes are copied raw; decoding is left to importCsv.
          int i = localInputStream.read(arrayOfByte);
          if (i == -1) {
            break;
          }
          localFileOutputStream.write(arrayOfByte, 0, i);
        }
      }
      catch (IOException localIOException)
      {
        // an interrupted download is reported to the caller
        throw localIOException;
      }
      finally
      {
        if (localBufferedReader != null) {
          try
          {
            localBufferedReader.close();
          }
          catch (IOException localIOException1) {}
        }
        try
        {
          localFileOutputStream.close();
        }
        catch (IOException localIOException2) {}
      }
      localInputStream.close();
    }
    localHttpURLConnection.disconnect();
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
      SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      for (FaqEntry localFaqEntry : this.entries)
      {
        String str1 = localFaqEntry.version;
        int i = localFaqEntry.zemiKbn;
        // With no stored version the default is "0.0", so any version that compares higher
        // triggers a download.
        String str2 = localSharedPreferences.getString(GeometryUtil.builderOf("pref_faq_version_")
            .append(String.valueOf(i)).toString(), "0.0");
        try
        {
          // One newer kind is enough to reimport every entry. If a comparison throws, the database
          // is cleared and the next entry is checked.
          if (VersionChecker.compareVersions(str1, str2) > 0)
          {
            hasNewVersion = true;
            break;
          }
        }
        catch (Exception localException)
        {
          clearDatabase();
        }
      }
    }
    if (!hasNewVersion) {
      return;
    }
    FaqStore localFaqStore = new FaqStore(this.context);
    localFaqStore.open();
    // This delete runs inside the transaction, so the rollback below undoes it.
    localFaqStore.getDatabase().beginTransaction();
    localFaqStore.database.delete("faq_master", null, null);
    boolean imported = false;
    try
    {
      // All imports share one transaction. Any Throwable rolls back every kind and leaves the
      // stored versions unchanged.
      for (FaqEntry localFaqEntry : this.entries)
      {
        downloadCsv(localFaqEntry.path);
        importCsv(localFaqEntry.zemiKbn, localFaqStore);
        deleteCsv();
        imported = true;
      }
    }
    catch (Throwable localThrowable)
    {
      imported = false;
    }
    // Runs again so a failed import leaves no CSV behind.
    deleteCsv();
    if (imported)
    {
      for (FaqEntry localFaqEntry : this.entries)
      {
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        int i = localFaqEntry.zemiKbn;
        localEditor.putString(GeometryUtil.builderOf("pref_faq_version_").append(String.valueOf(i)).toString(), localFaqEntry.version);
        localEditor.commit();
      }
      // Versions are saved before the commit, and endTransaction below commits only when marked
      // successful.
      localFaqStore.getDatabase().setTransactionSuccessful();
    }
    localFaqStore.getDatabase().endTransaction();
    localFaqStore.close();
  }
  
  public final void importCsv(int paramInt, FaqStore paramFaqStore)
    throws IOException
  {
    CsvReader localCsvReader = null;
    InputStreamReader localInputStreamReader = null;
    try
    {
      File localFile = new File(FileUtils.getExternalRoot(this.context), "faq_master.csv");
      // The file is decoded as Shift_JIS, and the header is skipped by passing 1 to CsvReader.
      localInputStreamReader = new InputStreamReader(new FileInputStream(localFile), "Shift_JIS");
      localCsvReader = new CsvReader(localInputStreamReader, 1);
      for (;;)
      {
        String[] arrayOfString = localCsvReader.readFields();
        // Only the end of the file comes back as null; a blank line is an empty record and is skipped.
        if (arrayOfString == null) {
          break;
        }
        if (arrayOfString.length == 0) {
          continue;
        }
        // Each row needs at least three fields with a numeric first one. Otherwise the exception
        // aborts the whole update. zemi_kbn comes from the caller, not the file.
        int i = Integer.parseInt(arrayOfString[0]);
        String str1 = arrayOfString[1];
        String str2 = arrayOfString[2];
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("zemi_kbn", Integer.valueOf(paramInt));
        localContentValues.put("no", Integer.valueOf(i));
        localContentValues.put("title", str1);
        localContentValues.put("answer", str2);
        paramFaqStore.database.insert("faq_master", null, localContentValues);
      }
    }
    finally
    {
      if (localCsvReader != null) {
        try
        {
          BufferedReader localBufferedReader = localCsvReader.reader;
          if (localBufferedReader != null) {
            localBufferedReader.close();
          }
        }
        catch (IOException localIOException) {}
      }
      if (localInputStreamReader != null) {
        try
        {
          localInputStreamReader.close();
        }
        catch (IOException localIOException) {}
      }
    }
  }
  
  public final void loadEntries(Map<String, String> paramMap)
  {
    this.entries = new ArrayList();
    // Key faq_version_3 gives kind 3 and the path stored under faq_path_3.
    Pattern localPattern = Pattern.compile("(faq_version_)(\\d+)");
    Iterator localIterator = paramMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str1 = (String)localIterator.next();
      if (str1.startsWith("faq_version_"))
      {
        Matcher localMatcher = localPattern.matcher(str1);
        String str2 = null;
        if (localMatcher.find()) {
          str2 = localMatcher.group(2);
        }
        try
        {
          // A key such as faq_version_x leaves str2 null, and parseInt fails. The database is then
          // cleared and no entries are kept.
          int i = Integer.parseInt(str2);
          // The path is null when no matching faq_path_ key exists.
          this.entries.add(new FaqEntry(i, (String)paramMap.get(str1), (String)paramMap.get("faq_path_" + str2)));
        }
        catch (NumberFormatException localNumberFormatException)
        {
          clearDatabase();
          this.entries.clear();
          return;
        }
      }
    }
  }
  
  /**
   * One FAQ kind: its zemi_kbn, server version and CSV URL.
   */
  public static class FaqEntry
  {
    public String path;
    public String version;
    public int zemiKbn;
    
    public FaqEntry(int paramInt, String paramString1, String paramString2)
    {
      this.zemiKbn = paramInt;
      this.version = paramString1;
      this.path = paramString2;
    }
  }
  
  public static abstract interface FaqUpdateListener
  {
    public abstract void onFinish();
    
    public abstract void onStart();
  }
}
