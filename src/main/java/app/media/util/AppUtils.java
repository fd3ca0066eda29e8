/*
 * Collects static helpers for zip handling, audio processing, digit recognition, device queries
 * and database setup. The zip helpers find entries in a ZipModel's central directory by name,
 * ignoring case. They also work out byte lengths and charsets for entry names, compute CRC32 over
 * files, convert between millisecond times and packed DOS time, and copy stored attributes onto
 * extracted files. The audio helpers encode raw audio bytes through AACEncoder into an MP4
 * container, decode a file back to raw bytes, and look for spectral peaks with an FFT.
 * Little-endian readers and writers work on byte arrays, and the remaining helpers read Android
 * system state, map codes to names or file names, and run Tesseract restricted to digits.
 */
package app.media.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.camera.util.CameraFeatures;
import app.camera.util.DeviceConfig;
import app.camera.util.DialogUtils;
import app.camera.util.FileUtils;
import app.camera.util.RecognitionResult;
import app.camera.util.SessionUtil;
import app.exam.db.ExamStore;


import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import jp.ne.norvivel.chui.dortalio.camera.A01LoginActivity;
import jp.ne.norvivel.chui.dortalio.camera.A06UserScreenActivity;
import jp.ne.norvivel.chui.dortalio.camera.A08UserSettingsActivity;
import jp.ne.norvivel.chui.dortalio.camera.HomeActivity;
import jp.ne.norvivel.chui.dortalio.camera.R;
import jp.ne.norvivel.chui.dortalio.camera.business.AACEncoder;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.InternalZipConstants;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Holds only static members, so nothing needs constructing; its three public static fields are
 * shared mutable state that any caller can read or replace.
 */
public class AppUtils {
    public static PowerManager.WakeLock wakeLock;
    public static String logTag;
    public static String cacheDirPath;

    /**
     * Resolves an entry name whatever path separator it was stored with. It tries the name as
     * given, then with every backslash turned into a slash, then with every slash turned back into
     * a backslash, and returns the first hit. For "a\b.txt" the tries are "a\b.txt", "a/b.txt",
     * "a\b.txt". A null model or a blank name throws ZipException before any lookup, and no hit
     * returns null.
     */
    public static FileHeader findFileHeaderAnySeparator(ZipModel file, String str) throws ZipException {
        if (file == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("zip model is null, cannot determine file header for fileName: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        } else if (isNonBlank(str)) {
            FileHeader findFileHeader = findFileHeader(file, str);
            if (findFileHeader != null) {
                return findFileHeader;
            }
            String replaceAll = str.replaceAll("\\\\", "/");
            findFileHeader = findFileHeader(file, replaceAll);
            return findFileHeader == null ? findFileHeader(file, replaceAll.replaceAll("/", "\\\\")) : findFileHeader;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("file name is null, cannot determine file header for fileName: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        }
    }

    /**
     * Treats whitespace-only strings as blank, so "  " gives false; most checks in this class use
     * it to reject input.
     */
    public static boolean isNonBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean fileExists(File file) throws ZipException {
        if (file != null) {
            return file.exists();
        }
        throw new ZipException("cannot check if file exists: input file is null");
    }

    /**
     * Strips a directory part and the last extension. With separator "/", "d/name.zip" becomes
     * "/name". A dot at index 0 is not treated as an extension start, so ".zip" stays whole.
     */
    public static String getZipBaseName(String str) throws ZipException {
        if (isNonBlank(str)) {
            if (str.indexOf(System.getProperty("file.separator")) >= 0) {
                str = str.substring(str.lastIndexOf(System.getProperty("file.separator")));
            }
            if (str.indexOf(".") > 0) {
                str = str.substring(0, str.lastIndexOf("."));
            }
            return str;
        }
        throw new ZipException("zip file name is empty or null, cannot determine zip file name");
    }

    /**
     * Scans the central directory's header list in order for the first entry whose name equals
     * str, ignoring case, and skips headers with blank names. An empty list or no match gives
     * null, while a missing central directory or header list throws ZipException instead.
     */
    public static FileHeader findFileHeader(ZipModel file, String str) throws ZipException {
        if (!isNonBlank(str)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("file name is null, cannot determine file header with exact match for fileName: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        } else if (file.getCentralDirectory() == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("central directory is null, cannot determine file header with exact match for fileName: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        } else if (file.getCentralDirectory().getFileHeaders() == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("file Headers are null, cannot determine file header with exact match for fileName: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        } else if (file.getCentralDirectory().getFileHeaders().size() <= 0) {
            return null;
        } else {
            List arrayList = file.getCentralDirectory().getFileHeaders();
            for (int i = 0; i < arrayList.size(); i++) {
                FileHeader fileHeader = (FileHeader) arrayList.get(i);
                if (isNonBlank(fileHeader.getFileName()) && str.equalsIgnoreCase(fileHeader.getFileName())) {
                    return fileHeader;
                }
            }
            return null;
        }
    }

    /**
     * Returns the list position of the first header whose name matches fileHeader's name, ignoring
     * case, or -1 when the list is empty or nothing matches. The empty-list check runs before the
     * name check, so a header with a blank name only throws when the list has entries.
     */
    public static int getIndexOfFileHeader(ZipModel zipModel, FileHeader fileHeader) throws ZipException {
        if (zipModel.getCentralDirectory() == null) {
            throw new ZipException("central directory is null, ccannot determine index of file header");
        }
        if (zipModel.getCentralDirectory().getFileHeaders() == null) {
            throw new ZipException("file Headers are null, cannot determine index of file header");
        }
        if (zipModel.getCentralDirectory().getFileHeaders().size() <= 0) {
            return -1;
        }
        String fileName = fileHeader.getFileName();
        if (!isNonBlank(fileName)) {
            throw new ZipException("file name in file header is empty or null, cannot determine index of file header");
        }
        List headers = zipModel.getCentralDirectory().getFileHeaders();
        for (int i = 0; i < headers.size(); i++) {
            String otherName = ((FileHeader) headers.get(i)).getFileName();
            if (isNonBlank(otherName) && fileName.equalsIgnoreCase(otherName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Directories report -1 instead of File.length(), so callers can tell them apart from empty
     * files, which report 0.
     */
    public static long getFileLength(File file) throws ZipException {
        if (file == null) {
            throw new ZipException("input file is null, cannot calculate file length");
        } else if (file.isDirectory()) {
            return -1;
        } else {
            return file.length();
        }
    }

    /**
     * A blank path throws instead of returning false; a non-blank path is checked through
     * fileExists, which calls File.exists.
     */
    public static boolean isPathExisting(String str) throws ZipException {
        if (isNonBlank(str)) {
            return fileExists(new File(str));
        }
        throw new ZipException("path is null");
    }

    /**
     * Decodes entry-name bytes as UTF-8 when z is true, otherwise as code page 850. If the runtime
     * lacks the chosen charset, the platform default is used.
     */
    public static String bytesToString(byte[] bArr, boolean z) {
        if (z) {
            try {
                return new String(bArr, "UTF8");
            } catch (UnsupportedEncodingException unused) {
                return new String(bArr);
            }
        }
        try {
            return new String(bArr, "Cp850");
        } catch (UnsupportedEncodingException unused2) {
            return new String(bArr);
        }
    }

    /**
     * Encodes with whichever charset detectCharset picks, so the bytes decode back to the same
     * string when that charset can hold it. An unsupported charset falls back to the platform
     * default. Any other failure, such as a null string making detectCharset throw, is wrapped in
     * ZipException.
     */
    public static byte[] getBytesWithCharset(String str) throws ZipException {
        try {
            String detectCharset = detectCharset(str);
            if (detectCharset.equals("Cp850")) {
                return str.getBytes("Cp850");
            }
            return detectCharset.equals("UTF8") ? str.getBytes("UTF8") : str.getBytes();
        } catch (UnsupportedEncodingException unused) {
            return str.getBytes();
        } catch (Exception e) {
            throw new ZipException(e);
        }
    }

    /**
     * Counts bytes rather than chars. "é" survives a Cp850 round trip and counts 1, while the CJK
     * character U+65E5 fails Cp850, passes UTF-8 and counts 3.
     */
    public static int getEncodedLength(String str) throws ZipException {
        if (isNonBlank(str)) {
            return getEncodedLengthWithCharset(str, detectCharset(str));
        }
        throw new ZipException("input string is null, cannot calculate encoded String length");
    }

    /**
     * Picks the first charset whose encode-then-decode gives back the same string: Cp850 first,
     * then UTF-8, otherwise the library default. Trying Cp850 first keeps names it can hold
     * single-byte. Characters a charset cannot map are replaced during encoding, which makes the
     * comparison fail and moves on to the next charset.
     */
    public static String detectCharset(String str) throws ZipException {
        if (str != null) {
            try {
                byte[] bytes = str.getBytes("Cp850");
                if (str.equals(new String(bytes, "Cp850"))) {
                    return "Cp850";
                }
                bytes = str.getBytes("UTF8");
                if (str.equals(new String(bytes, "UTF8"))) {
                    return "UTF8";
                }
                return InternalZipConstants.CHARSET_DEFAULT;
            } catch (UnsupportedEncodingException unused) {
                return InternalZipConstants.CHARSET_DEFAULT;
            } catch (Exception unused2) {
                return InternalZipConstants.CHARSET_DEFAULT;
            }
        }
        throw new ZipException("input string is null, cannot detect charset");
    }

    /**
     * Returns the byte count of str in charset str2 by wrapping the encoded array and reading its
     * limit, which equals the array length. An unknown charset name counts platform-default bytes
     * instead, and blank input or a blank charset throws.
     */
    public static int getEncodedLengthWithCharset(String str, String str2) throws ZipException {
        if (!isNonBlank(str)) {
            throw new ZipException("input string is null, cannot calculate encoded String length");
        } else if (isNonBlank(str2)) {
            ByteBuffer wrap;
            try {
                if (str2.equals("Cp850")) {
                    wrap = ByteBuffer.wrap(str.getBytes("Cp850"));
                } else if (str2.equals("UTF8")) {
                    wrap = ByteBuffer.wrap(str.getBytes("UTF8"));
                } else {
                    wrap = ByteBuffer.wrap(str.getBytes(str2));
                }
                return wrap.limit();
            } catch (UnsupportedEncodingException unused) {
                return ByteBuffer.wrap(str.getBytes()).limit();
            } catch (Exception e) {
                throw new ZipException(e);
            }
        } else {
            throw new ZipException("encoding is not defined, cannot calculate string length");
        }
    }

    /**
     * Streams the file in 16 KB blocks into a CRC32 and reports each block's byte count to
     * progressMonitor, which must be non-null. canReadZipFile runs first, so a missing file fails
     * with a message naming the path. Every failure, including one while closing, surfaces as
     * ZipException.
     */
    public static long calculateCrc32(String str, ProgressMonitor progressMonitor) throws ZipException {
        if (!isNonBlank(str)) {
            throw new ZipException("input file is null or empty, cannot calculate CRC for the file");
        }
        InputStream inputStream = null;
        try {
            canReadZipFile(str);
            inputStream = new FileInputStream(new File(str));
            byte[] bArr = new byte[16384];
            CRC32 crc32 = new CRC32();
            int read;
            while ((read = inputStream.read(bArr)) != -1) {
                crc32.update(bArr, 0, read);
                progressMonitor.updateWorkCompleted(read);
            }
            // The finally block below still closes the stream after this return.
            return crc32.getValue();
        } catch (IOException e) {
            throw new ZipException(e);
        } catch (Exception e) {
            throw new ZipException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException unused) {
                    throw new ZipException("error while closing the file after calculating crc");
                }
            }
        }
    }

    /**
     * Packs local time into DOS date/time: years since 1980 from bit 25, month from bit 21, day
     * from bit 16, hour from bit 11, minute from bit 5, and halved seconds in the low bits. Times
     * before 1980 cannot be represented, so they return a fixed value whose bits read as month 1,
     * day 1, year offset 0 under that layout.
     */
    public static long toDosTime(long j) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        int i = instance.get(1);
        if (i < 1980) {
            return 2162688;
        }
        // Calendar months start at 0, so one is added to fit the 1-based DOS month field.
        int i2 = instance.get(2) + 1;
        j = (long) instance.get(5);
        int i3 = instance.get(11);
        int i4 = instance.get(12);
        // Halving the seconds loses odd values: 59 is stored as 29 and reads back as 58 in
        // setFileProperties.
        int i5 = instance.get(13);
        return (long) ((((((((i2 << 21) | ((i - 1980) << 25)) | (((int) j) << 16)) | (i3 << 11)) | (i4 << 5)) | (i5 >> 1)) | 0));
    }

    /**
     * Builds the name an entry gets inside the archive from a file path. With no root folder, only
     * the last path element is used: a directory named d gives "d/", and a file gives its bare
     * name. A blank path, or a result that ends up blank, throws ZipException.
     */
    public static String getRelativeFileName(String str, String str2, String str3) throws ZipException {
        if (!isNonBlank(str)) {
            throw new ZipException("input file path/name is empty, cannot calculate relative file name");
        }
        String absolutePath;
        // No root folder is given here, so the first branch is never taken
        if (isNonBlank(null)) {
            String path = new File((String) null).getPath();
            String separator = InternalZipConstants.FILE_SEPARATOR;
            String relative = str.substring((!path.endsWith(separator) ? path + separator : path).length());
            if (relative.startsWith(System.getProperty("file.separator"))) {
                relative = relative.substring(1);
            }
            File file = new File(str);
            StringBuilder stringBuilder;
            if (file.isDirectory()) {
                String replace = relative.replaceAll("\\\\", "/");
                stringBuilder = new StringBuilder(replace);
                stringBuilder.append("/");
            } else {
                String replace = relative.substring(0, relative.lastIndexOf(file.getName())).replaceAll("\\\\", "/");
                stringBuilder = new StringBuilder(replace);
                stringBuilder.append(file.getName());
            }
            absolutePath = stringBuilder.toString();
        } else if (new File(str).isDirectory()) {
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append(new File(str).getName());
            stringBuilder3.append("/");
            absolutePath = stringBuilder3.toString();
        } else {
            absolutePath = new File(str).isDirectory() ? null : new File(str).getName();
        }
        if (isNonBlank(null)) {
            StringBuilder stringBuilder4 = new StringBuilder();
            stringBuilder4.append("null");
            stringBuilder4.append(absolutePath);
            absolutePath = stringBuilder4.toString();
        }
        if (isNonBlank(absolutePath)) {
            return absolutePath;
        }
        throw new ZipException("Error determining file name");
    }

    /**
     * Restores an extracted file's modification time from the header's DOS time, then copies every
     * attribute the header carries. A zero time leaves the file's time unchanged, and a null
     * header or a missing file throws.
     */
    public static void setFileProperties(FileHeader fileHeader, File file) throws ZipException {
        if (fileHeader == null) {
            throw new ZipException("cannot set file properties: file header is null");
        } else if (fileExists(file)) {
            if (fileHeader.getLastModFileTime() > 0 && file.exists()) {
                int i = fileHeader.getLastModFileTime();
                Calendar instance = Calendar.getInstance();
                instance.set(((i >> 25) & 127) + 1980, ((i >> 21) & 15) - 1, (i >> 16) & 31, (i >> 11) & 31, (i >> 5) & 63, (i & 31) * 2);
                // Calendar.getInstance starts from the current time, so the milliseconds must be
                // cleared or the result would carry them.
                instance.set(14, 0);
                file.setLastModified(instance.getTime().getTime());
            }
            applyFileAttributes(fileHeader, file, true, true, true, true);
        } else {
            throw new ZipException("cannot set file properties: file doesnot exist");
        }
    }

    /**
     * Each flag enables its attribute. Hidden, archive and system take effect only where isWindows
     * is true, and read-only on every platform. Null attributes
     * do nothing; a non-null array needs at least one byte.
     */
    public static void applyFileAttributes(FileHeader fileHeader, File file, boolean readOnly, boolean hidden, boolean archive, boolean system) throws ZipException {
        byte[] attributes = fileHeader.getExternalFileAttr();
        if (attributes == null) {
            return;
        }
        // The first byte of the external attributes holds the DOS attribute flags
        switch (attributes[0]) {
            // Each case is one combination of flag bits, handled as a unit: 3 combines the cases
            // for 1 and 2, 33 adds archive to read-only, and 38 sets archive, hidden and system.
            // Values with no case, such as 0 or 16, change nothing.
            case 1:
                if (readOnly) {
                    setReadOnlyAttribute(file);
                }
                return;
            // 18 is handled exactly like 2, 48 like 32 and 50 like 34, so the 16 bit those values
            // add has no effect here.
            case 2:
            case 18:
                if (hidden) {
                    setHiddenAttribute(file);
                }
                return;
            case 3:
                if (readOnly) {
                    setReadOnlyAttribute(file);
                }
                if (hidden) {
                    setHiddenAttribute(file);
                }
                return;
            case 32:
            case 48:
                if (archive) {
                    setArchiveAttribute(file);
                }
                return;
            case 33:
                if (archive) {
                    setArchiveAttribute(file);
                }
                if (readOnly) {
                    setReadOnlyAttribute(file);
                }
                return;
            case 34:
            case 50:
                if (archive) {
                    setArchiveAttribute(file);
                }
                if (hidden) {
                    setHiddenAttribute(file);
                }
                return;
            case 35:
                if (archive) {
                    setArchiveAttribute(file);
                }
                if (readOnly) {
                    setReadOnlyAttribute(file);
                }
                if (hidden) {
                    setHiddenAttribute(file);
                }
                return;
            case 38:
                if (archive) {
                    setArchiveAttribute(file);
                }
                if (hidden) {
                    setHiddenAttribute(file);
                }
                // System has no helper of its own: it is set inline with the attrib command, only
                // for value 38, and a failed launch is ignored.
                if (system && isWindows() && file.exists()) {
                    try {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("attrib +S \"");
                        stringBuilder.append(file.getAbsolutePath());
                        stringBuilder.append("\"");
                        Runtime.getRuntime().exec(stringBuilder.toString());
                        return;
                    } catch (IOException unused) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Matches "win" anywhere in the lowercased os.name property. The attribute helpers below skip
     * their attrib commands when this is false.
     */
    public static boolean isWindows() {
        String lowerCase = System.getProperty("os.name").toLowerCase();
        return lowerCase.indexOf("win") >= 0;
    }

    /**
     * Runs attrib +A on the quoted absolute path when isWindows is true and the file exists,
     * without waiting for the process. Directories and files get the same command, and a launch
     * failure is silently ignored; only a null file throws.
     */
    public static void setArchiveAttribute(File file) throws ZipException {
        if (file == null) {
            throw new ZipException("input file is null. cannot set archive file attribute");
        } else if (isWindows() && file.exists()) {
            try {
                StringBuilder stringBuilder;
                if (file.isDirectory()) {
                    Runtime runtime = Runtime.getRuntime();
                    stringBuilder = new StringBuilder();
                    stringBuilder.append("attrib +A \"");
                    stringBuilder.append(file.getAbsolutePath());
                    stringBuilder.append("\"");
                    runtime.exec(stringBuilder.toString());
                    return;
                }
                Runtime runtime2 = Runtime.getRuntime();
                stringBuilder = new StringBuilder();
                stringBuilder.append("attrib +A \"");
                stringBuilder.append(file.getAbsolutePath());
                stringBuilder.append("\"");
                runtime2.exec(stringBuilder.toString());
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Same pattern as setArchiveAttribute, with attrib +H: nothing happens when isWindows is false
     * or the file is missing, and launch errors are dropped.
     */
    public static void setHiddenAttribute(File file) throws ZipException {
        if (file == null) {
            throw new ZipException("input file is null. cannot set hidden file attribute");
        } else if (isWindows() && file.exists()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("attrib +H \"");
                stringBuilder.append(file.getAbsolutePath());
                stringBuilder.append("\"");
                Runtime.getRuntime().exec(stringBuilder.toString());
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Uses File.setReadOnly, so unlike the other attributes it takes effect whatever isWindows
     * returns. A missing file is skipped, and the boolean result of setReadOnly is not checked.
     */
    public static void setReadOnlyAttribute(File file) throws ZipException {
        if (file != null) {
            if (file.exists()) {
                file.setReadOnly();
            }
        } else {
            throw new ZipException("input file is null. cannot set read only file attribute");
        }
    }

    /**
     * Cuts str into pieces of at most i characters, with the last piece shorter when the length is
     * not a multiple of i: "abcdefg" with i = 3 gives "abc", "def", "g". i must be positive, since
     * the array size is Math.ceil of the length divided by i.
     */
    public static String[] splitIntoChunks(String str, int i) {
        int ceil = (int) Math.ceil(((double) str.length()) / ((double) i));
        String[] strArr = new String[ceil];
        // The pattern is .{1,i} and greedy, so each find takes a full chunk while enough text
        // remains.
        Pattern compile = Pattern.compile(String.format(Locale.JAPAN, ".{1,%d}", new Object[]{Integer.valueOf(i)}));
        Matcher matcher = compile.matcher(str);
        int i2 = 0;
        while (i2 < ceil) {
            if (matcher.find()) {
                strArr[i2] = matcher.group();
            }
            i2++;
        }
        return strArr;
    }

    /**
     * Returns File.canRead for an existing path. A blank or missing path throws ZipException
     * instead of returning false, which lets calculateCrc32 fail before opening a stream.
     */
    public static boolean canReadZipFile(String str) throws ZipException {
        if (isNonBlank(str)) {
            StringBuilder stringBuilder;
            if (isPathExisting(str)) {
                try {
                    return new File(str).canRead();
                } catch (Exception unused) {
                    throw new ZipException("cannot read zip file");
                }
            }
            stringBuilder = new StringBuilder();
            stringBuilder.append("file does not exist: ");
            stringBuilder.append(str);
            throw new ZipException(stringBuilder.toString());
        }
        throw new ZipException("path is null");
    }

    /**
     * Checks only the first two bytes, so any file starting with a TIFF byte-order mark passes. A
     * file shorter than two bytes, or any I/O error, returns false.
     */
    public static boolean isTiffFile(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] bArr = new byte[2];
            if (fileInputStream.read(bArr, 0, 2) != 2) {
                return false;
            }
            // "II" (little endian) or "MM" (big endian) byte order mark
            int magic = (bArr[0] << 8) | (bArr[1] & 255);
            return magic == 18761 || magic == 19789;
        } catch (Exception unused) {
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception unused2) {
                }
            }
        }
    }

    /**
     * Encodes the audio bytes in bArr to a temporary AAC file in the audio result directory
     * through AACEncoder, then copies its samples into an MP4 at path str with MediaMuxer. Any
     * older temp or output file is deleted first. Returns true when muxing finishes and false on
     * IOException; other errors are rethrown, and the temp file is removed on every path.
     */
    public static boolean encodeAudioToM4a(Context context, String str, byte[] bArr, int i, int i2) {
        File file2 = new File(getAudioResultDir(context), "encode_temp.aac");
        if (file2.exists() && !file2.delete()) {
            file2.getPath();
        }
        AACEncoder aacEncoder = new AACEncoder();
        // i2 and i go to the encoder together with 1, 16 and the temp path; the file is read back
        // only after uninit returns.
        aacEncoder.init(i2, 1, i, 16, file2.getPath());
        aacEncoder.encode(bArr);
        aacEncoder.uninit();
        File file3 = new File(str);
        if (file3.exists() && !file3.delete()) {
            file3.getPath();
        }
        MediaMuxer mediaMuxer = null;
        MediaExtractor mediaExtractor = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(file2.getPath());
            // Only track 0 is read and muxed; any further tracks in the file are ignored.
            mediaExtractor.selectTrack(0);
            // Output format 0 is MediaMuxer's MPEG-4 container. addTrack must come before start,
            // and its returned index is not kept, because writeSampleData takes the extractor's
            // track index, which is 0 here.
            mediaMuxer = new MediaMuxer(str, 0);
            mediaMuxer.addTrack(mediaExtractor.getTrackFormat(0));
            mediaMuxer.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Samples are read into an 8 KB buffer. readSampleData returns -1 at end of stream,
            // which ends the loop.
            ByteBuffer allocate = ByteBuffer.allocate(8192);
            while ((bufferInfo.size = mediaExtractor.readSampleData(allocate, 0)) >= 0) {
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                // Flag 1 marks every sample as a key frame.
                bufferInfo.flags = 1;
                mediaMuxer.writeSampleData(mediaExtractor.getSampleTrackIndex(), allocate, bufferInfo);
                ((Buffer) allocate).clear();
                mediaExtractor.advance();
            }
            mediaMuxer.stop();
        } catch (IOException unused) {
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (file2.exists() && !file2.delete()) {
                file2.getPath();
            }
            return false;
        } catch (Throwable th) {
            if (mediaMuxer != null) {
                mediaMuxer.release();
            }
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (file2.exists() && !file2.delete()) {
                file2.getPath();
            }
            throw th;
        }
        // Reached only after a clean stop; the error paths release resources in their catch blocks
        // and return or rethrow before this point.
        mediaMuxer.release();
        mediaExtractor.release();
        if (file2.exists() && !file2.delete()) {
            file2.getPath();
        }
        return true;
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED; any other result, including denial, returns false.
     */
    public static boolean hasPermission(Activity activity, String str) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, str) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for a non-null intent whose action is not the direct-boot receive action and whose
     * extras hold the string "1" under the key checked below. A missing bundle or key gives false.
     */
    public static boolean isPriorityMessage(Intent intent) {
        boolean z = false;
        if (intent != null) {
            if (!"com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return false;
                }
                if ("1".equals(extras.getString("google.c.a.e"))) {
                    z = true;
                }
                return z;
            }
        }
        return false;
    }

    /**
     * From API 24 the compat manager answers directly. Older versions ask AppOpsManager, through
     * reflection, for the post-notification op mode for this app's uid and package, and a nonzero
     * mode means notifications are blocked. If the reflection fails in any way, the method assumes
     * notifications are enabled and returns true.
     */
    public static boolean areNotificationsEnabled(Context context) {
        androidx.core.app.NotificationManagerCompat notificationManagerCompat = androidx.core.app.NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= 24) {
            return notificationManagerCompat.areNotificationsEnabled();
        }
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // The signature checkOpNoThrow(int, int, String) is built by hand for getMethod,
            // matching the op code, uid and package name passed below.
            Class[] parameterTypes = new Class[3];
            parameterTypes[1] = parameterTypes[0] = int.class;
            parameterTypes[2] = String.class;
            if (((Integer) appOpsClass.getMethod("checkOpNoThrow", parameterTypes)
                    .invoke(appOpsManager,
                    Integer.valueOf(((Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class))
                    .intValue()), Integer.valueOf(uid), packageName)).intValue() != 0) {
                return false;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
        }
        return true;
    }

    /**
     * Shows the alert on the activity's main looper, so it can be called from any thread. The
     * dialog offers only OK, which broadcasts an app-kill action carrying a destination extra.
     */
    public static void showSessionKeyError(final Activity activity) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(activity, null, activity.getString(R.string.chuzemi_new_device_dialog_cannot_get_session_key), activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent("chuzemi_device.KILL_APP_ACTION");
                        intent.putExtra("outerAppDestination", "HOME_LOADING");
                        activity.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    /**
     * Maps SessionUtil.getDeviceType values 1 to 4 to fixed codes; every other value, 0 included,
     * gives "Android".
     */
    public static String getCarrierName() {
        switch (SessionUtil.getDeviceType()) {
            case 1:
                return "CT2";
            case 2:
                return "CT3";
            case 3:
                return "CTX";
            case 4:
                return "CTZ";
            default:
                return "Android";
        }
    }

    /**
     * From API 28 it reads INFO_VERSION of the first camera whose LENS_FACING is not 0 (front) or
     * is unknown, and stops at that camera even if its version is null. Older versions, no such
     * camera, a null version or CameraAccessException all give "unknown".
     */
    public static String getCameraInfoVersion(Context context) {
        String str = null;
        if (Build.VERSION.SDK_INT >= 28) {
            CameraManager cameraManager = (CameraManager) context.getSystemService("camera");
            try {
                for (String str2 : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(str2);
                    Integer num = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (num == null || num.intValue() != 0) {
                        str = cameraCharacteristics.get(CameraCharacteristics.INFO_VERSION);
                        break;
                    }
                }
            } catch (CameraAccessException unused) {
            }
        }
        return str == null ? "unknown" : str;
    }

    /**
     * Joins enabled feature tags with commas and drops the trailing comma. With the single flag
     * checked here, the result is either "ct3_logic" or "none".
     */
    public static String getCt3Features(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        if (CameraFeatures.isFeatureEnabled(context)) {
            stringBuilder.append("ct3_logic");
            stringBuilder.append(",");
        }
        if (stringBuilder.length() == 0) {
            return "none";
        }
        stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
        return stringBuilder.toString();
    }

    /**
     * Returns the sender only when it is a topic path starting with "/topics/"; any other sender,
     * or a missing key, gives null. The bundle itself must be non-null.
     */
    public static String getTopicSender(Bundle bundle) {
        String string = bundle.getString("from");
        return (string == null || !string.startsWith("/topics/")) ? null : string;
    }

    /**
     * Called with any of the four listed activities as context, it returns "unknown" whatever the
     * code. Otherwise it maps "0" to "3" to short stage names, and empty, null or other codes give
     * "unknown".
     */
    public static String getSchoolStageName(String schoolStage, Context context) {
        if (!(context instanceof HomeActivity)) {
            if (!(context instanceof A01LoginActivity)) {
                if (!(context instanceof A06UserScreenActivity)) {
                    if (!(context instanceof A08UserSettingsActivity)) {
                        if (TextUtils.isEmpty(schoolStage)) {
                            return "unknown";
                        }
                        switch (schoolStage) {
                            case "0":
                                return "chu";
                            case "1":
                                return "kou";
                            case "2":
                                return "sho";
                            case "3":
                                return "chumoshi";
                            default:
                                return "unknown";
                        }
                    }
                }
            }
        }
        return "unknown";
    }

    public static String getDeviceCodename() {
        return Build.DEVICE;
    }

    /**
     * Joins the strings with no separator after the dirName path, then adds suffix and ".mp4".
     * With result directory D, dirName "a", baseName "/b" and suffix "_1", the path is
     * D/a/b_1.mp4.
     */
    public static String buildMp4Path(Context context, String dirName, String baseName, String suffix) {
        return new File(getAudioResultDir(context), dirName).getPath() + baseName + suffix + ".mp4";
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. Identifier 0 means the resource
     * is absent, and the height is then reported as 0 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    public static String withDortalioPrefix(String str) {
        return "dortalio_" + str;
    }

    // Modulo that is never negative for a positive divisor
    public static final int positiveModulo(int i, int i1) {
        // Example: -7 % 3 is -1 in Java, so 3 is added to give 2, while 7 % 3 stays 1.
        int i2 = i % i1;
        return i2 < 0 ? i2 + i1 : i2;
    }

    /**
     * Writes i2 as four bytes at offset i, low byte first: 0x12345678 becomes 78 56 34 12. The
     * byte cast keeps only the low eight bits of each shifted value.
     */
    public static final void writeLittleEndianInt(byte[] bArr, int i, int i2) {
        bArr[i + 3] = (byte) (i2 >>> 24);
        bArr[i + 2] = (byte) (i2 >>> 16);
        bArr[i + 1] = (byte) (i2 >>> 8);
        bArr[i] = (byte) (i2 & 255);
    }

    /**
     * Writes n little-endian into bytes 0 to 3 and zeroes bytes 4 to 15. bArr needs at least 16
     * bytes, or the writes throw ArrayIndexOutOfBoundsException partway through.
     */
    public static void writeIntAndZeroPad(byte[] bArr, int n) {
        bArr[0] = (byte) n;
        bArr[1] = (byte) (n >> 8);
        bArr[2] = (byte) (n >> 16);
        bArr[3] = (byte) (n >> 24);
        bArr[4] = 0;
        bArr[5] = 0;
        bArr[6] = 0;
        bArr[7] = 0;
        bArr[8] = 0;
        bArr[9] = 0;
        bArr[10] = 0;
        bArr[11] = 0;
        bArr[12] = 0;
        bArr[13] = 0;
        bArr[14] = 0;
        bArr[15] = 0;
    }

    /**
     * Eight-byte counterpart of writeLittleEndianInt; bytes i to i + 7 must exist.
     */
    public static void writeLittleEndianLong(byte[] bArr, int i, long j) {
        bArr[i + 7] = (byte) ((int) (j >>> 56));
        bArr[i + 6] = (byte) ((int) (j >>> 48));
        bArr[i + 5] = (byte) ((int) (j >>> 40));
        bArr[i + 4] = (byte) ((int) (j >>> 32));
        bArr[i + 3] = (byte) ((int) (j >>> 24));
        bArr[i + 2] = (byte) ((int) (j >>> 16));
        bArr[i + 1] = (byte) ((int) (j >>> 8));
        bArr[i] = (byte) ((int) (j & 255));
    }

    /**
     * Reads the four bytes at offset i as a little-endian int. Masking each byte with 0xff stops
     * sign extension: FF 00 00 00 gives 255, not -1, and 00 00 00 80 gives Integer.MIN_VALUE.
     */
    public static int readIntLittleEndian(byte[] bArr, int i) {
        int low = bArr[i] & 0xff | (bArr[i + 1] & 0xff) << 8;
        int third = bArr[i + 2] & 0xff;
        return ((bArr[i + 3] & 0xff) << 8 | third) << 16 | low;
    }

    /**
     * Fills the first four bytes of bArr from input and decodes them the way readIntLittleEndian
     * does at offset 0. bArr serves as a scratch buffer and needs at least four bytes. Running out
     * of input makes readFully throw EOFException, which surfaces as ZipException.
     */
    public static int readIntFromInput(DataInput input, byte[] bArr) throws ZipException {
        try {
            input.readFully(bArr, 0, 4);
        } catch (IOException e) {
            throw new ZipException(e);
        }
        int low = bArr[0] & 0xff | (bArr[1] & 0xff) << 8;
        int third = bArr[2] & 0xff;
        return low | ((bArr[3] & 0xff) << 8 | third) << 16;
    }

    /**
     * The | 0L widens the first byte to long before shifting, so the later shifts by eight never
     * overflow an int. Each byte is masked to stop sign extension.
     */
    public static long readLongLittleEndian(byte[] bArr, int i) {
        long high = (((((((bArr[i + 7] & 0xff | 0L) << 8 | bArr[i + 6] & 0xff) << 8 | bArr[i + 5] & 0xff) << 8
                | bArr[i + 4] & 0xff) << 8 | bArr[i + 3] & 0xff) << 8 | bArr[i + 2] & 0xff) << 8 | bArr[i + 1] & 0xff) << 8;
        return bArr[i] & 0xff | high;
    }

    /**
     * Returns the two bytes at i as an unsigned value from 0 to 65535, low byte first.
     */
    public static int readShortLittleEndian(byte[] bArr, int i) {
        int low = bArr[i] & 0xff;
        return (bArr[i + 1] & 0xff) << 8 | low;
    }

    /**
     * Decodes track 0 of the file with a MediaCodec decoder for the track's own MIME type and
     * returns the decoded output bytes in order. Input is fed until readSampleData reports end of
     * stream, and then an end-of-stream buffer is queued. Output is drained until a buffer arrives
     * with the end-of-stream flag; samplesPerSecond and channels only size the collecting buffer.
     */
    public static byte[] decodeAudioFile(int samplesPerSecond, int channels, String filePath) {
        // Capacity is samplesPerSecond × 2 × channels bytes, for example 44100 × 2 × 1 = 88200.
        // Decoded output larger than this makes put throw BufferOverflowException, which is
        // rethrown after both objects are released.
        ByteBuffer allocate = ByteBuffer.allocate((samplesPerSecond * 2) * channels);
        MediaExtractor mediaExtractor = null;
        MediaCodec mediaCodec = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(filePath);
            mediaExtractor.selectTrack(0);
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(0);
            mediaCodec = MediaCodec.createDecoderByType(trackFormat.getString("mime"));
            mediaCodec.configure(trackFormat, null, null, 0);
            mediaCodec.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Stays true until the end-of-stream input buffer is queued; after that the loop only
            // drains output.
            boolean z2 = true;
            do {
                if (z2) {
                    // Both dequeue calls wait at most 10000 microseconds. A negative index means
                    // nothing was ready, and the loop simply tries again.
                    int inputIndex = mediaCodec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                        if (inputBuffer != null) {
                            int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                            if (sampleSize >= 0) {
                                mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, mediaExtractor.getSampleTime(), 0);
                                mediaExtractor.advance();
                            } else {
                                // Flag 4 is BUFFER_FLAG_END_OF_STREAM, the same bit the loop
                                // condition waits for on the output side.
                                mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, 4);
                                z2 = false;
                            }
                        }
                    }
                }
                int dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                if (dequeueOutputBuffer >= 0) {
                    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(dequeueOutputBuffer);
                    if (outputBuffer != null) {
                        // put copies the buffer from its position to its limit as the codec set
                        // them. The buffer is then handed back so the codec can reuse it.
                        allocate.put(outputBuffer);
                        mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, true);
                    }
                }
            } while ((bufferInfo.flags & 4) == 0);
            mediaCodec.stop();
        } catch (IOException unused) {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            ((Buffer) allocate).flip();
            byte[] bArr2 = new byte[allocate.limit()];
            allocate.get(bArr2);
            return bArr2;
        } catch (Throwable th) {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            throw th;
        }
        mediaExtractor.release();
        mediaCodec.release();
        ((Buffer) allocate).flip();
        byte[] bArr = new byte[allocate.limit()];
        allocate.get(bArr);
        return bArr;
    }

    /**
     * Plain recognition without per-symbol confidence. max holds the allowed lengths; after
     * sorting, the smallest and the largest are used.
     */
    public static String recognizeDigits(Context context, String imagePath, int... max) {
        return recognizeDigitsWithConfidence(context, imagePath, false, max);
    }

    /**
     * Runs Tesseract in English with a digits-only whitelist on the image and returns digits with
     * "?" for unreadable places, or null if the file is missing. maxLengthArray needs at least one
     * value. Without confidence, the text is cleaned, cut to the largest length and padded to the
     * smallest. With confidence, only the most confident digits are kept, in reading order, up to
     * the last array value, then padded to the first value.
     */
    public static String recognizeDigitsWithConfidence(Context context, String imagePath, boolean computeConfidence, int... maxLengthArray) {
        StringBuilder sbResult;
        File file = new File(imagePath);
        if (file.exists()) {
            TessBaseAPI baseApi = new TessBaseAPI();
            baseApi.setDebug(true);
            // The language data is looked up under the root path that FileUtils gives for this
            // context; init must run before setImage.
            baseApi.init(FileUtils.getRootPath(context), "eng");
            baseApi.setVariable("tessedit_char_whitelist", "0123456789");
            baseApi.setImage(ReadFile.readFile(file));
            String result = baseApi.getUTF8Text();
            if (computeConfidence) {
                String s;
                // This branch takes the first and last values as given; only the other branch
                // sorts the array.
                int iMin = maxLengthArray[0];
                int maxLength = maxLengthArray[maxLengthArray.length - 1];
                ResultIterator iterator = baseApi.getResultIterator();
                ArrayList<RecognitionResult> resultList = new ArrayList<>();
                RecognitionResult[] bestResults = new RecognitionResult[maxLength];
                iterator.begin();
                do {
                    s = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                    // A null, empty or multi-character symbol is recorded as "?", which never
                    // becomes a candidate but still sits in resultList.
                    if (s == null || s.length() != 1) {
                        s = "?";
                    } else {
                        char ch = s.charAt(0);
                        if (ch == '\n') {
                            // In a do-while loop, continue jumps to the next() condition, so
                            // newline symbols are skipped without a record.
                            continue;
                        } else if (ch < '0' || ch > '9') {
                            s = "?";
                        }
                    }
                    RecognitionResult recognitionResult = new RecognitionResult();
                    recognitionResult.text = s;
                    recognitionResult.confidence = Math.round(iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));
                    recognitionResult.candidate = false;
                    resultList.add(recognitionResult);
                    if (!recognitionResult.text.equals("?")) {
                        // Keep the most confident digits, ordered by confidence
                        int i = 0;
                        while (true) {
                            if (i >= maxLength) {
                                break;
                            } else if (bestResults[i] == null || recognitionResult.confidence >= bestResults[i].confidence) {
                                recognitionResult.candidate = true;
                                if (bestResults[maxLength - 1] != null) {
                                    bestResults[maxLength - 1].candidate = false;
                                }
                                if (i < maxLength - 1) {
                                    // Shifts entries i to maxLength - 2 one slot down. The last
                                    // slot's entry falls out, which is why its candidate flag was
                                    // cleared just before.
                                    System.arraycopy(bestResults, i, bestResults, i + 1, (maxLength - i) - 1);
                                }
                                bestResults[i] = recognitionResult;
                                break;
                            } else {
                                i++;
                            }
                        }
                    }
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));
                iterator.delete();
                StringBuilder sb = new StringBuilder();
                // Walking resultList rather than bestResults keeps the kept digits in the order
                // they were read.
                for (RecognitionResult recognitionResult2 : resultList) {
                    if (recognitionResult2.candidate) {
                        sb.append(recognitionResult2.text);
                    }
                }
                String strResult = sb.toString();
                baseApi.end();
                // Fewer kept digits than the first array value are padded at the end: with a first
                // value of 4 and two digits read, the result is "12??".
                if (strResult.length() < iMin) {
                    StringBuilder sb2 = new StringBuilder(strResult);
                    for (int length = strResult.length(); length < iMin; length++) {
                        sb2.append("?");
                    }
                    strResult = sb2.toString();
                }
                return strResult;
            }
            StringBuilder sb3 = new StringBuilder();
            // Digits are kept, newlines dropped, and any other character becomes "?", so "12a\n34"
            // gives "12?34".
            for (int i2 = 0; i2 < result.length(); i2++) {
                char c = result.charAt(i2);
                if ('0' <= c && c <= '9') {
                    sb3.append(c);
                } else if (c != '\n') {
                    sb3.append("?");
                }
            }
            // Sorting changes the caller's array in place. With lengths {4, 3}, the cleaned
            // "12?34" is cut to the maximum of 4, giving "12?3"; a result shorter than the minimum
            // of 3 would be padded with "?".
            Arrays.sort(maxLengthArray);
            int iMin2 = maxLengthArray[0];
            int maxLength2 = maxLengthArray[maxLengthArray.length - 1];
            String sResultString = sb3.toString();
            String stringAfterDeletingSpaces;
            if (maxLength2 < sResultString.length()) {
                stringAfterDeletingSpaces = sResultString.substring(0, maxLength2);
            } else {
                stringAfterDeletingSpaces = sResultString;
            }
            sbResult = new StringBuilder(stringAfterDeletingSpaces);
            while (sbResult.length() < iMin2) {
                sbResult.append("?");
            }
            String sResultString2 = sbResult.toString();
            baseApi.end();
            return sResultString2;
        }
        file.getAbsolutePath();
        return null;
    }

    /**
     * Stores the flag in a private preferences file. apply writes to disk asynchronously, so the
     * value is visible in memory at once but may not be persisted yet.
     */
    public static void setRateDialogAgreed(Context context, boolean truth) {
        SharedPreferences.Editor edit = context.getSharedPreferences("android_rate_pref_file", 0).edit();
        edit.putBoolean("android_rate_is_agree_show_dialog", truth);
        edit.apply();
    }

    public static String getAudioResultDir(Context context) {
        return FileUtils.getFilePath(context, "AudioResult");
    }

    /**
     * Every code other than "2", "0" and "3", null included, selects "hi_Norvivel.sqlite".
     */
    public static String getDatabaseFileName(String schoolStageCode) {
        if ("2".equals(schoolStageCode)) {
            return "sho_Norvivel.sqlite";
        }
        if ("0".equals(schoolStageCode)) {
            return "Norvivel.sqlite";
        }
        if ("3".equals(schoolStageCode)) {
            return "chumoshi_Norvivel.sqlite";
        }
        return "hi_Norvivel.sqlite";
    }

    /**
     * Replaces any existing copy with a fresh one from the assets before opening, so changes made
     * to the previous copy are lost; openDatabase copies only when the file is absent.
     */
    public static ExamStore openCopiedDatabase(Context context, String str) {
        String databaseFileName = getDatabaseFileName(str);
        String dbDir = FileUtils.getRootPath(context);
        File file = new File(dbDir, databaseFileName);
        if (file.exists()) {
            FileUtils.deleteFile(file.getPath());
        }
        FileUtils.copyAssetToDir(databaseFileName, context, dbDir);
        return new ExamStore(FileUtils.getFilePath(context, databaseFileName), null);
    }

    /**
     * Reads the whole file into memory and returns it as Base64 without line breaks (flag 2 is
     * NO_WRAP). Any failure, including a missing file, is printed and returns an empty string.
     */
    public static String encodeFileToBase64(String path) {
        byte[] encoded = new byte[0];
        byte[] buffer = new byte[1024];
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int read;
            while ((read = fileInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            fileInputStream.close();
            encoded = Base64.encode(outputStream.toByteArray(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(encoded);
    }

    /**
     * Returns the free space available to the app on the root path's volume, in whole megabytes.
     * The block count is widened to long before multiplying, so large volumes do not overflow int:
     * 500000 blocks of 4096 bytes are 2048000000 bytes, or 1953 MB after integer division.
     */
    public static long getAvailableSpaceMb(Context context) {
        StatFs statFs = new StatFs(FileUtils.getRootPath(context));
        return ((long) statFs.getAvailableBlocks()) * statFs.getBlockSize() / 1048576L;
    }

    /**
     * Copies the database from assets only when no copy exists under the root path, so an existing
     * file and its changes are kept.
     */
    public static ExamStore openDatabase(Context context, String str) {
        String databaseFileName = getDatabaseFileName(str);
        String dbDir = FileUtils.getRootPath(context);
        if (!new File(dbDir, databaseFileName).exists()) {
            FileUtils.copyAssetToDir(databaseFileName, context, dbDir);
        }
        return new ExamStore(FileUtils.getFilePath(context, databaseFileName), null);
    }

    /**
     * Writes s low byte first at i and i + 1: 0x1234 becomes 34 12.
     */
    public static final void writeShortLE(byte[] bArr, int i, short s) {
        bArr[i + 1] = (byte) (s >>> 8);
        bArr[i] = (byte) (s & 255);
    }

    /**
     * Takes an FFT of a span-sized window near the end of fp and returns frequencies in Hz whose
     * level stands out from their neighbours, between about 4 kHz and 15 kHz. fs is the sample
     * rate. Nearby hits are merged, so the list holds one averaged frequency per cluster.
     */
    public static List<Integer> detectPeaks(short[] fp, int fs, int span) {
        int end = fp.length - 1;
        // Reference magnitude for 16-bit input: 32768 times span times the square root of two.
        // Each bin's magnitude is divided by it before conversion to decibels.
        double ftt = Math.sqrt(2.0d) * (Math.pow(2.0d, 15.0d) * ((double) span));
        // fps is the width of one FFT bin in Hz: with fs 44100 and span 4096, it is about 10.77.
        double fps = ((double) fs) / ((double) span);
        // from and till are array indices, not bins: realForward stores each bin as a real and
        // imaginary pair, so bin b sits at index 2b. With the numbers above, 4000 / 10.77 gives
        // bin 371 (index 742), and 15000 / 10.77 gives bin 1392 (index 2784).
        int from = ((int) (4000.0d / fps)) * 2;
        int till = ((int) (15000.0d / fps)) * 2;
        double[] knl = new double[span];
        for (int j = 0; j < span; j++) {
            // Copies span samples starting span + 1 before the end, so the window covers indices
            // length - span - 1 to length - 2; fp needs more than span samples.
            knl[j] = (double) fp[(end - span) + j];
        }
        new DoubleFFT_1D((long) span).realForward(knl);
        ArrayList<Integer> tap = new ArrayList<>();
        // Caches the level in decibels for each index, with 0.0 marking an entry not yet computed.
        // The three indices of consecutive steps overlap, so levels computed on earlier steps are
        // reused.
        double[] ngs = new double[span];
        // Each step compares the levels at i, i + 8 and i + 16, which are bins four apart, against
        // the middle one at j.
        for (int i = from + 8; i < till - 8; i += 2) {
            int j = i + 8;
            int k = i + 16;
            if (ngs[i] == 0.0d) {
                ngs[i] = 20.0d * Math.log10(Math.sqrt(Math.pow(knl[i], 2.0d) + Math.pow(knl[i + 1], 2.0d)) / ftt);
            }
            double grp = 0.0d + ngs[i];
            if (ngs[j] == 0.0d) {
                ngs[j] = 20.0d * Math.log10(Math.sqrt(Math.pow(knl[j], 2.0d) + Math.pow(knl[j + 1], 2.0d)) / ftt);
            }
            grp += ngs[j];
            if (ngs[k] == 0.0d) {
                ngs[k] = 20.0d * Math.log10(Math.sqrt(Math.pow(knl[k], 2.0d) + Math.pow(knl[k + 1], 2.0d)) / ftt);
            }
            grp += ngs[k];
            // Levels are negative decibels, so a middle level well above its neighbours has a
            // smaller magnitude than the mean. For levels -60, -40 and -60, the mean is -53.3, and
            // -53.3 / -40 = 1.33 passes the 1.24 threshold.
            if (Math.abs((grp / ((double) 3)) / ngs[j]) > 1.24d) {
                // Converts index j back to a bin and then to Hz, truncated to an int.
                int pos = (int) ((j / 2) * fps);
                boolean add = true;
                for (int k2 = 0; k2 < tap.size(); k2++) {
                    int cur = tap.get(k2).intValue();
                    // A frequency within 100 Hz of an existing entry is averaged into that entry
                    // instead of being added. Every close entry is updated, so one hit can merge
                    // into several.
                    if (Math.abs(cur - pos) < 100) {
                        tap.set(k2, (cur + pos) / 2);
                        add = false;
                    }
                }
                if (add) {
                    tap.add(Integer.valueOf(pos));
                }
            }
        }
        return tap;
    }
}
