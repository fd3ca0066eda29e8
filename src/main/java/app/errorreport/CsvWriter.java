package app.errorreport;

import java.io.Writer;

/**
 * Writes delimited records to a Writer. A field is quoted when it holds a quote, the delimiter or
 * a line break. It is also quoted when it is an empty string, when it is empty or starts with '#'
 * at the start of a record, or when kept edge whitespace would otherwise be lost.
 */
public class CsvWriter
{

	/**
	 * The PrintWriter where records are written to.
	 */
	public java.io.PrintWriter out = null;

	/**
	 * Whether the next field written is the first one of the current record.
	 */
	public boolean atLineStart = true;

	/**
	 * The active Csv settings
	 */
	public CsvSeparator settings = new CsvSeparator();

	/**
	 * Whether the data stream has been opened.
	 */
	public boolean opened = false;

	/**
	 * Whether this instance of the Csv class has already been closed. After an
	 * instance has been closed, no further operations can be performed.
	 */
	public boolean closed = false;

	public CsvWriter(Writer outputStream, char delimiter)
	{		
		// PrintWriter does not throw IOException on write errors, so write failures are not
		// reported to the caller.
		out = new java.io.PrintWriter(outputStream);

		settings.delimiter = delimiter;

		// Set at once, so closeStream always closes the writer.
		opened = true;
	}

	/**
	 * Writes the end of the current record to the data stream. No additional
	 * fields can be written to the current record after calling this method.
	 * 
	 * @throws java.io.IOException
	 *             If this instance has already been closed.
	 */
	public void endRecord() throws java.io.IOException
	{
		// check whether this instance is closed
		if (closed)
		{
			throw new java.io.IOException("This instance of the CsvWriter class has already been closed.");
		}

		// is this the first operation?
		if (!opened)
		{
			opened = true;
		}

		// end line
		out.println();
		atLineStart = true;
	}	
	
	/**
	 * Writes a single field to the current record, quoting it where needed.
	 * 
	 * @param value
	 *            The value of the field to write.
	 * @param ignoreSpace
	 *            Whether leading and trailing whitespace characters are kept.
	 *            If false, the value is trimmed. Kept leading or trailing
	 *            whitespace is protected by quoting the field.
	 * 
	 * @throws java.io.IOException
	 *             If this instance has already been closed.
	 */
	public void writeField(String value, boolean ignoreSpace)
			throws java.io.IOException
	{
		// check whether this instance is closed
		if (closed)
		{
			throw new java.io.IOException(
					"This instance of the CsvWriter class has already been closed.");
		}

		// is this the first operation?
		if (!opened)
		{
			opened = true;
		}

		// write the delimiter
		if (!atLineStart)
		{
			out.write(settings.delimiter);
		}

		// --- begin formatting the input value

		// a null value is written as an unquoted empty field, an empty string
		// is quoted
		boolean quoteMark;
		if (value == null)
		{
			value = "";
			quoteMark = false;
		}
		else
		{
			// Only a non-null empty string starts out quoted, so it is written as "" while null is
			// written as nothing.
			quoteMark = value.equals("");
		}

		// trim whitespace
		if ((!ignoreSpace) && (value.length() > 0))
		{
			// Trimming runs before the quoting checks. For example, "  " in the middle of a record
			// becomes an unquoted empty field.
			value = value.trim();
		}

		// --- verify if the quote mark is necessary/enforced
		if (!quoteMark)
		{
			if ((value.indexOf('"') > -1)
					|| (value.indexOf(settings.delimiter) > -1)
					|| (value.indexOf('\n') > -1)
					|| (value.indexOf('\r') > -1))
			{
				quoteMark = true;
			}
			else if (atLineStart)
			{
				// a leading comment character must be quoted
				if (value.length() > 0)
				{
					if (value.charAt(0) == '#')
					{
						quoteMark = true;
					}
				}

				// an empty first field must be quoted
				if (atLineStart && (value.length() == 0))
				{
					quoteMark = true;
				}
			}
		}
		// kept leading or trailing whitespace needs quoting
		if ((!quoteMark) && (value.length() > 0) && ignoreSpace)
		{
			char charAt = value.charAt(0);
			if ((charAt == ' ') || (charAt == '\t'))
			{
				quoteMark = true;
			}
			// The length check keeps a one-character value from being checked twice.
			if ((!quoteMark) && value.length() > 1)
			{
				charAt = value.charAt(value.length() - 1);
				if ((charAt == ' ') || (charAt == '\t'))
				{
					quoteMark = true;
				}
			}
		}
		if (quoteMark)
		{
			// Quotes are doubled only inside a quoted field. For example, a"b is written as
			// "a""b".
			out.write('"');
			// double the quote characters inside the value
			value = replaceAllOf(value, "\"", "\"\"");
		}
		// -- write the value
		out.write(value);
		if (quoteMark)
		{
			out.write('"');
		}
		atLineStart = false;
	}
	
	/**
	 * Replaces all occurences of oldChars with newChars.
	 * @param text the text to search
	 * @param oldChars the text to replace
	 * @param newChars the replacement
	 * @return the text with all occurences replaced
	 */
	public static String replaceAllOf(String text, String oldChars, String newChars)
	{
		// oldChars must not be empty. An empty pattern matches at start every time, so start never
		// advances and the loop does not end. Example: replaceAllOf("x\"y", "\"", "\"\"") gives
		// x""y.
		int idx = 0, start = 0, oldCharsLen = oldChars.length();

		// When nothing matches, the same text object is returned and no buffer is built.
		if ((idx = text.indexOf(oldChars)) > -1)
		{
			StringBuffer ret = new StringBuffer();

			do
			{
				ret.append(text.substring(start, idx)).append(newChars);

				start = idx + oldCharsLen;
			}
			while ((idx = text.indexOf(oldChars, start)) != -1);

			text = ret.append(text.substring(start)).toString();
		}

		return text;
	}	

	/**
	 * This class represents the currently active configuration settings for a
	 * given data stream.
	 * 
	 */
	public class CsvSeparator
	{

		/**
		 * The field delimiter.
		 */
		public char delimiter = ',';
	}

	/**
	 * Closes this instance of the CsvWriter class. Note that after the data
	 * stream has been closed, no further operations can be performed on the
	 * CsvWriter instance.
	 */
	public void close()
	{
		// already closed?
		if (!closed)
		{
			// close data stream
			closeStream(true);

			closed = true;
		}
	}

	/**
	 * Closes the data stream of this instance if it is opened and releases it.
	 * Errors while closing are ignored.
	 * 
	 * @param disposing
	 *            True when called from {@link #close}, false when called from
	 *            the finalizer.
	 */
	public final void closeStream(boolean disposing)
	{
		// already closed?
		if (!closed)
		{

			// close data stream
			try
			{
				// The constructor always sets opened, so out is closed here whenever this block
				// runs.
				if (opened)
				{
					out.close();
				}

			}
			catch (Exception innerEx)
			{
			}
			// writeField and endRecord test closed before using out, so they throw IOException
			// instead of touching the null writer.
			out = null;

			closed = true;
		}
	}

	/**
	 * Called by the garbage collector. It does nothing if close() has already run.
	 */
	@Override
	public void finalize()
	{
		// release the data stream
		closeStream(false);
	}
}
