/*
 * Parses comma-separated records character by character and keeps a quoted field together across
 * line breaks. readRecord pulls lines through readLine, which sets hasMore to false at the end of
 * input and from then on returns only null, so a finished reader keeps returning null from
 * readRecord.
 */
package app.answer.submit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class QuotedCsvReader
{
    public char quote;
    public char separator;
    public BufferedReader reader;
    public boolean started;
    public boolean hasMore = true;

    public QuotedCsvReader(final Reader reader)
    {
        this.reader = new BufferedReader(reader);
        this.separator = ',';
        this.quote = '\"';
    }

    public String[] readRecord() throws IOException
    {
        String str = this.readLine();
        if (!this.hasMore || str == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        StringBuffer buffer = new StringBuffer();
        boolean inQuotes = false;
        // a quoted field may continue on the following lines
        do
        {
            if (inQuotes)
            {
                buffer.append("\n");
                str = this.readLine();
                // If input ends while a quote is still open, the partial field is still returned
                // as the last value.
                if (str == null) {
                    break;
                }
            }
            // For `a,"b""c",d` the fields are a, b"c and d: the opening quote follows a comma and
            // the closing one precedes a comma, so both are dropped, and the doubled quote inside
            // becomes one.
            for (int i = 0; i < str.length(); i++)
            {
                char c = str.charAt(i);
                if (c == this.quote)
                {
                    if (inQuotes && str.length() > i + 1 && str.charAt(i + 1) == this.quote)
                    {
                        buffer.append(str.charAt(i + 1));
                        i++;
                        continue;
                    }
                    inQuotes = !inQuotes;
                    // a quote is kept as text only when it stands inside a field, away from separators
                    if (i == 0 || str.charAt(i - 1) == this.separator
                            || str.length() <= i + 1 || str.charAt(i + 1) == this.separator) {
                        continue;
                    }
                }
                else if (c == this.separator && !inQuotes)
                {
                    list.add(buffer.toString());
                    buffer = new StringBuffer();
                    continue;
                }
                buffer.append(c);
            }
        }
        while (inQuotes);
        // The last field has no separator after it, so it is added here; an empty line therefore
        // yields one empty field.
        list.add(buffer.toString());
        return list.toArray(new String[0]);
    }

    public final String readLine() throws IOException
    {
        if (!this.started) {
            this.started = true;
        }
        String str = this.reader.readLine();
        if (str == null) {
            this.hasMore = false;
        }
        if (!this.hasMore) {
            str = null;
        }
        return str;
    }
}
