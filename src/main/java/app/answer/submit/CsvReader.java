/*
 * Reads comma-separated text from a Reader in two layers: readLogicalLine joins physical lines
 * until the running count of quote characters is even, and readFields splits one such logical line
 * on the separator, rejoining pieces that fall inside quotes. The constructor consumes headerLines
 * logical lines up front, so the first readFields call returns the first data record. Both methods
 * read from the one BufferedReader, so each call advances the same input.
 */
package app.answer.submit;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class CsvReader
{
  public BufferedReader reader;
  public String lineSeparator;
  public char separator;
  public char quote;
  public String escapedQuote;
  public int headerLines;
  
  public CsvReader(Reader reader, int headerLines)
    throws IOException
  {
    this.reader = new BufferedReader(reader);
    this.headerLines = headerLines;
    this.lineSeparator = "\n";
    this.separator = ',';
    this.quote = '"';
    this.escapedQuote = "\"\"";
    // Header lines are read as logical lines, so a quoted header that spans several physical lines
    // still counts as one.
    for (int i = 0; i < this.headerLines; i++) {
      readLogicalLine();
    }
  }
  
  // joins physical lines while a quoted field is still open
  public final String readLogicalLine()
    throws IOException
  {
    StringBuilder builder = new StringBuilder();
    // The count is cumulative over all joined lines: `a,"b` has one quote, so the next line `c",d`
    // is appended after "\n", and the total of two ends the record as `a,"b\nc",d`.
    int quotes = 0;
    String line;
    do
    {
      line = this.reader.readLine();
      if (line == null) {
        break;
      }
      builder.append(line);
      int at = line.indexOf(this.quote);
      if (at != -1) {
        do
        {
          quotes++;
          at = line.indexOf(this.quote, at + 1);
        } while (at != -1);
      }
      if (quotes % 2 == 0) {
        break;
      }
      builder.append(this.lineSeparator);
    } while (line != null);
    // Only end of input with nothing read returns null; a blank physical line gives an empty string.
    if (line == null && builder.length() <= 0) {
      return null;
    }
    return builder.toString();
  }
  
  public String[] readFields()
    throws IOException
  {
    String record = readLogicalLine();
    if (record == null) {
      return null;
    }
    if (TextUtils.isEmpty(record)) {
      return new String[0];
    }
    ArrayList fields = new ArrayList();
    // With a negative limit String.split keeps trailing empty strings, so "a,b,," yields four fields.
    String[] parts = record.split(String.valueOf(this.separator), -1);
    int partCount = parts.length;
    // The same parity rule works per field: for `1,"x,y",z` the parts are 1, "x, y" and z; the
    // second part leaves one quote open, so the third is joined to it after a comma, giving "x,y"
    // once the outer quotes are stripped.
    int quotes = 0;
    StringBuilder field = new StringBuilder();
    int index = 0;
    while (index < partCount)
    {
      String part = parts[index];
      field.append(part);
      int at = part.indexOf(this.quote);
      if (at != -1) {
        do
        {
          quotes++;
          at = part.indexOf(this.quote, at + 1);
        } while (at != -1);
      }
      if (quotes % 2 != 0)
      {
        // an odd quote count means the separator was inside a quoted field
        field.append(",");
        index++;
      }
      else
      {
        // Only one quote is removed at each end; after that, each doubled quote becomes a single
        // one.
        if (field.length() > 0 && field.charAt(0) == this.quote) {
          field.deleteCharAt(0);
        }
        if (field.length() > 0 && field.charAt(-1 + field.length()) == this.quote) {
          field.deleteCharAt(-1 + field.length());
        }
        fields.add(field.toString().replaceAll(this.escapedQuote, String.valueOf(this.quote)));
        field = new StringBuilder();
        quotes = 0;
        index++;
      }
    }
    int count = fields.size();
    String[] result = new String[count];
    for (int i = 0; i < count; i++) {
      result[i] = ((String)fields.get(i));
    }
    return result;
  }
}
