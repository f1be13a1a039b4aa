/*
 * Finds a directory named Book inside the app's mounted main OBB expansion file, lists its files
 * in sorted order and reads per-file duration and text tags from them. getBookDirectory rebuilds
 * the OBB path from the package name and asks the StorageManager for its mount point; every
 * listing method calls it again, so the OBB has to be mounted first. Durations come from the ID3v2
 * tag size plus the bitrate in the first MPEG frame header. Text fields come from scanning the
 * first 1024 bytes for a four-letter ID3v2 frame ID and decoding its payload as cp1251. getTitles
 * returns titles in the same order that getFilePaths returns paths.
 */
package com.draritro.ajvengo;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AudioBookLibrary {

    // Last title read; kept when reading the next title fails
    String title;
    /**
     * Overwritten with the absolute OBB file path on each getBookDirectory call.
     */
    String obbPath;
    StorageManager storageManager;
    Context context;

    /**
     * Builds <external storage>/Android/obb/P/main.16.P.obb for package name P and returns the
     * mount point of that OBB with /Book appended.
     */
    public String getBookDirectory() {
        String packageName = context.getApplicationContext().getPackageName();
        obbPath = Environment.getExternalStorageDirectory().toString()
                + "/Android/obb/" + packageName + File.separator
                + "main.16." + packageName + ".obb";
        obbPath = new File(obbPath).getAbsolutePath();
        // getMountedObbPath gives null when the OBB is not mounted, which makes the result
        // "null/Book"; listing that directory then gives null and the callers throw.
        return storageManager.getMountedObbPath(obbPath) + "/Book";
    }

    //General
    public AudioBookLibrary(Context context) {
        // The context is kept for package-name lookups, and the StorageManager is fetched once
        // here for all later getBookDirectory calls.
        this.context = context;
        storageManager = (StorageManager) this.context.
                getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Returns full paths sorted as plain strings, so "10.mp3" comes before "2.mp3"; an empty
     * directory gives an empty array.
     */
    public String[] getFilePaths() {
        String bookDir = getBookDirectory();
        // list() gives null when the directory does not exist: there is no book to read.
        String[] files = new File(bookDir).list();
        if (files == null) throw new IllegalArgumentException("no book in " + bookDir);
        String[] filePaths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            filePaths[i] = bookDir + File.separator + files[i];
        }
        Arrays.sort(filePaths);
        return filePaths;
    }

    /**
     * Returns the constant 0 whatever the library state.
     */
    public int getOffset() {
        return 0;
    }

    /**
     * Highest valid index into getFilePaths; an empty Book directory gives -1, and a missing one
     * throws IllegalArgumentException from getFilePaths.
     */
    public int getLastIndex() throws IllegalAccessException {
        return getFilePaths().length - 1;
    }

    /**
     * Sums getDuration over every file in sorted order; unreadable files and files with an unknown
     * bitrate add 0.
     */
    public int getTotalDuration() throws IOException {
        int s = 0;
        String[] filePaths = getFilePaths();
        for (String filePath : filePaths)
            s += getDuration(filePath);

        return s;
    }

    /**
     * Reads the 10-byte ID3v2 header, skips the whole tag, and takes the version and bitrate index
     * from the frame header that follows it.
     */
    public int getDuration(String filePath) throws IOException {
        int duration;

        File file = new File(filePath);
        if (!file.canRead())
            return 0;

        InputStream is = new FileInputStream(filePath);

        byte[] buf;

        // Read before any bytes are consumed, so it serves as the file length in the duration
        // formula.
        int size = is.available();

        buf = new byte[4];
        // Skips the "ID3" marker, two version bytes and the flags byte, leaving the four size
        // bytes.
        is.skip(6);
        is.read(buf);
        // ID3v2 tag size is stored as a 28-bit synchsafe integer
        int number = buf[0] << 24 | buf[1] << 17;
        // Each shift-then-OR step moves the earlier bytes right by one bit, so each byte adds 7
        // bits; size bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        number >>= 1;
        number |= buf[2] << 9;
        number >>= 1;
        number |= buf[3] << 1;
        number >>= 1;
        int tagSize = number;

        // The stream now sits at byte 10 + tagSize, where the first frame header is expected.
        is.skip(tagSize);

        // First MPEG frame header
        buf = new byte[4];
        is.read(buf);

        // Bits 4 and 3 of the second header byte are the version ID: 3 is MPEG-1 and 2 is MPEG-2.
        // Any other value leaves bitrate at 0.
        int mpegVersion = buf[1] << 27;
        mpegVersion >>>= 30;
        // The top four bits of the third header byte; a byte of 0x90 gives index 9, which is 128
        // kbit/s for MPEG-1.
        int bitrateIndex = buf[2] << 24;
        bitrateIndex >>>= 28;

        int bitrate = 0;
        switch (mpegVersion) {
            case 2:
                bitrate = getMpeg2Bitrate(bitrateIndex);
                break;
            case 3:
                bitrate = getMpeg1Bitrate(bitrateIndex);
                break;
        }

        // Bytes divided by kbit/s, then times 8, gives milliseconds, not seconds. For example,
        // 1,000,000 audio bytes at 128 give 7812 * 8 = 62496. The 10-byte tag header and a
        // 128-byte trailing ID3v1 tag are taken off first. A bitrate of 0 gives 0, as an unreadable
        // file does.
        duration = bitrate == 0 ? 0 : ((size - tagSize - 10 - 128) / bitrate) * 8;

        is.close();

        return duration;
    }

    //Tags
    public String readAlbum(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead())
            return "null";
        InputStream is = new FileInputStream(filePath);
        byte[] buf = new byte[1024];
        String ss;
        int offset = buf.length, numberOfBytes;

        is.available();
        is.read(buf);

        for (int i = 0; i < buf.length - 3; i++)
            if (buf[i] == 'T' && buf[i + 1] == 'A' &&
                    buf[i + 2] == 'L' && buf[i + 3] == 'B') {
                offset = i;
                break;
            }

        // 1024 is the starting offset, equal to buf.length, so it stays only when the scan found
        // no match.
        if (offset == 1024)
            return "Unknown Title";

        // Frame header is ID(4), size(4), flags(2); +7 lands on the last size byte, so only
        // payloads under 256 bytes are measured.
        offset += 7;

        numberOfBytes = (buf[offset] & 0xFF);
        // The payload's first byte is the text encoding byte, which is dropped; the text is
        // decoded as cp1251 whatever that byte says.
        numberOfBytes--;

        // Offset goes from ID+7 to ID+11, the first text byte; for TALB at 20 with size byte 6,
        // bytes 31 to 35 are read.
        offset += 4;

        byte[] bufSS = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++, offset++)
            bufSS[i] = buf[offset];

        ss = new String(bufSS, "cp1251");

        is.close();

        if (ss.equals(""))
            ss = "Unknown Title";

        return ss;
    }

    /**
     * Same layout and fallbacks as readAlbum, for the TPE2 frame.
     */
    public String readAlbumArtist(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead())
            return "null";
        InputStream is = new FileInputStream(filePath);
        byte[] buf = new byte[1024];
        String ss;
        int offset = buf.length, numberOfBytes;

        is.available();
        is.read(buf);

        for (int i = 0; i < buf.length - 3; i++)
            if (buf[i] == 'T' && buf[i + 1] == 'P' &&
                    buf[i + 2] == 'E' && buf[i + 3] == '2') {
                offset = i;
                break;
            }

        if (offset == 1024)
            return "Unknown Title";

        offset += 7;

        numberOfBytes = (buf[offset] & 0xFF);
        numberOfBytes--;

        offset += 4;

        byte[] bufSS = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++, offset++)
            bufSS[i] = buf[offset];

        ss = new String(bufSS, "cp1251");

        is.close();

        if (ss.equals(""))
            ss = "Unknown Title";

        return ss;
    }

    /**
     * Same search as readAlbum for the COMM frame, whose payload holds an encoding byte, a
     * three-letter language and a description before the text.
     */
    public String readComment(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead())
            return "null";
        InputStream is = new FileInputStream(filePath);
        byte[] buf = new byte[1024];
        String ss;
        int offset = buf.length, numberOfBytes;

        is.available();
        is.read(buf);

        for (int i = 0; i < buf.length - 3; i++)
            if (buf[i] == 'C' && buf[i + 1] == 'O' &&
                    buf[i + 2] == 'M' && buf[i + 3] == 'M') {
                offset = i;
                break;
            }

        if (offset == 1024)
            return "Unknown Title";

        offset += 7;

        numberOfBytes = (buf[offset] & 0xFF);
        // Five payload bytes are dropped: encoding, language and one description terminator; a
        // size byte of 12 leaves 7 text bytes.
        numberOfBytes -= 5;

        // ID+15 is past the 10-byte header, the encoding byte, the language and one terminator
        // byte.
        offset += 8;

        byte[] bufSS = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++, offset++)
            bufSS[i] = buf[offset];

        ss = new String(bufSS, "cp1251");

        is.close();

        if (ss.equals(""))
            ss = "Unknown Title";

        return ss;
    }

    /**
     * Same layout and fallbacks as readAlbum, for the TCOP frame.
     */
    public String readCopyright(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead())
            return "null";
        InputStream is = new FileInputStream(filePath);
        byte[] buf = new byte[1024];
        String ss;
        int offset = buf.length, numberOfBytes;

        is.available();
        is.read(buf);

        for (int i = 0; i < buf.length - 3; i++)
            if (buf[i] == 'T' && buf[i + 1] == 'C' &&
                    buf[i + 2] == 'O' && buf[i + 3] == 'P') {
                offset = i;
                break;
            }

        if (offset == 1024)
            return "Unknown Title";

        offset += 7;

        numberOfBytes = (buf[offset] & 0xFF);
        numberOfBytes--;

        offset += 4;

        byte[] bufSS = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++, offset++)
            bufSS[i] = buf[offset];

        ss = new String(bufSS, "cp1251");

        is.close();

        if (ss.equals(""))
            ss = "Unknown Title";

        return ss;
    }

    /**
     * Same layout and fallbacks as readAlbum, for the TIT2 frame.
     */
    public String readTitle(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.canRead())
            return "null";
        InputStream is = new FileInputStream(filePath);
        byte[] buf = new byte[1024];
        String ss;
        int offset = buf.length, numberOfBytes;

        is.available();
        is.read(buf);

        for (int i = 0; i < buf.length - 3; i++)
            if (buf[i] == 'T' && buf[i + 1] == 'I' &&
                    buf[i + 2] == 'T' && buf[i + 3] == '2') {
                offset = i;
                break;
            }

        if (offset == 1024)
            return "Unknown Title";

        offset += 7;

        numberOfBytes = (buf[offset] & 0xFF);
        numberOfBytes--;

        offset += 4;

        byte[] bufSS = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++, offset++)
            bufSS[i] = buf[offset];

        ss = new String(bufSS, "cp1251");

        is.close();

        if (ss.equals(""))
            ss = "Unknown Title";

        return ss;
    }

    public String[] getTitles() throws IllegalAccessException {
        String bookDir = getBookDirectory();
        String[] files = new File(bookDir).list();
        if (files == null) throw new IllegalArgumentException("no book in " + bookDir);

        // Sorting bare names gives the same order as getFilePaths, since all full paths share the
        // bookDir prefix.
        Arrays.sort(files);

        String[] titles = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            try {
                title = readTitle(bookDir + File.separator + files[i]);
            } catch (IOException ioe) {
            }
            // If the first readTitle call fails, this stores whatever the title field held before,
            // which is null on a fresh instance.
            titles[i] = title;
        }

        return titles;
    }

    //Tools
    public int getMpeg1Bitrate(int bitrateIndex) {
        int bitrate;
        switch (bitrateIndex) {
            case 1:
                bitrate = 32;
                break;
            case 2:
                bitrate = 40;
                break;
            case 3:
                bitrate = 48;
                break;
            case 4:
                bitrate = 56;
                break;
            case 5:
                bitrate = 64;
                break;
            case 6:
                bitrate = 80;
                break;
            case 7:
                bitrate = 96;
                break;
            case 8:
                bitrate = 112;
                break;
            case 9:
                bitrate = 128;
                break;
            case 10:
                bitrate = 160;
                break;
            case 11:
                bitrate = 192;
                break;
            case 12:
                bitrate = 224;
                break;
            case 13:
                bitrate = 256;
                break;
            case 14:
                bitrate = 320;
                break;
            default:
                bitrate = 0;
                break;
        }
        return bitrate;
    }

    /**
     * Maps a 4-bit index to kbit/s using the MPEG-2 Layer III table; values outside 1 to 14 give
     * 0, as in getMpeg1Bitrate.
     */
    public int getMpeg2Bitrate(int bitrateIndex) {
        int bitrate;
        switch (bitrateIndex) {
            case 1:
                bitrate = 8;
                break;
            case 2:
                bitrate = 16;
                break;
            case 3:
                bitrate = 24;
                break;
            case 4:
                bitrate = 32;
                break;
            case 5:
                bitrate = 40;
                break;
            case 6:
                bitrate = 48;
                break;
            case 7:
                bitrate = 56;
                break;
            case 8:
                bitrate = 64;
                break;
            case 9:
                bitrate = 80;
                break;
            case 10:
                bitrate = 96;
                break;
            case 11:
                bitrate = 112;
                break;
            case 12:
                bitrate = 128;
                break;
            case 13:
                bitrate = 144;
                break;
            case 14:
                bitrate = 160;
                break;
            default:
                bitrate = 0;
                break;
        }
        return bitrate;
    }
}
