package app.answer.submit;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Splits records on commas, strips one surrounding quote at each end and turns doubled quotes into
 * one. The constructor skips headerLines logical lines.
 */
public class CsvReader
{
  public BufferedReader reader;
  public String lineSeparator;
  public char separator;
  public char quote;
  public String escapedQuote;
  public int headerLines;
  
  public CsvReader(Reader paramReader, int paramInt)
    throws IOException
  {
    this.reader = new BufferedReader(paramReader);
    this.headerLines = paramInt;
    this.lineSeparator = "\n";
    this.separator = ',';
    this.quote = '"';
    this.escapedQuote = "\"\"";
    for (int i = 0; i < this.headerLines; i++) {
      readLogicalLine();
    }
  }
  
  // joins physical lines while a quoted field is still open
  public final String readLogicalLine()
    throws IOException
  {
    StringBuilder localStringBuilder = new StringBuilder();
    // The quote count carries across physical lines. Joining continues while the total is odd,
    // with "\n" between lines.
    int i = 0;
    String str;
    do
    {
      str = this.reader.readLine();
      if (str == null) {
        break;
      }
      localStringBuilder.append(str);
      int k = str.indexOf(this.quote);
      if (k != -1) {
        do
        {
          i++;
          k = str.indexOf(this.quote, k + 1);
        } while (k != -1);
      }
      if (i % 2 == 0) {
        break;
      }
      localStringBuilder.append(this.lineSeparator);
    } while (str != null);
    // Only end of input with nothing read returns null; a blank physical line gives an empty string.
    if (str == null && localStringBuilder.length() <= 0) {
      return null;
    }
    return localStringBuilder.toString();
  }
  
  public String[] readFields()
    throws IOException
  {
    String str1 = readLogicalLine();
    if (str1 == null) {
      return null;
    }
    if (TextUtils.isEmpty(str1)) {
      return new String[0];
    }
    ArrayList localArrayList = new ArrayList();
    // With a negative limit String.split keeps trailing empty strings, so "a,b,," yields four fields.
    String[] arrayOfString2 = str1.split(String.valueOf(this.separator), -1);
    int i1 = arrayOfString2.length;
    int m = 0;
    StringBuilder localStringBuilder = new StringBuilder();
    int i2 = 0;
    // If the record ends with an odd quote count, the pending text is never added.
    while (i2 < i1)
    {
      String str2 = arrayOfString2[i2];
      localStringBuilder.append(str2);
      int i3 = str2.indexOf(this.quote);
      if (i3 != -1) {
        do
        {
          m++;
          i3 = str2.indexOf(this.quote, i3 + 1);
        } while (i3 != -1);
      }
      // The comma is put back because split consumed it. For example, "a,b" splits into "a and b",
      // which rejoin before the quotes are stripped, giving a,b.
      if (m % 2 != 0)
      {
        // an odd quote count means the separator was inside a quoted field
        localStringBuilder.append(",");
        i2++;
      }
      else
      {
        if (localStringBuilder.length() > 0 && localStringBuilder.charAt(0) == this.quote) {
          localStringBuilder.deleteCharAt(0);
        }
        if (localStringBuilder.length() > 0 && localStringBuilder.charAt(-1 + localStringBuilder.length()) == this.quote) {
          localStringBuilder.deleteCharAt(-1 + localStringBuilder.length());
        }
        // replaceAll takes a regex, but a pair of quotes contains no metacharacters.
        localArrayList.add(localStringBuilder.toString().replaceAll(this.escapedQuote, String.valueOf(this.quote)));
        localStringBuilder = new StringBuilder();
        m = 0;
        i2++;
      }
    }
    int n = localArrayList.size();
    String[] arrayOfString = new String[n];
    for (int i = 0; i < n; i++) {
      arrayOfString[i] = ((String)localArrayList.get(i));
    }
    return arrayOfString;
  }
}
