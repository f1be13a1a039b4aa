/*
 * Builds synthetic audiobook data for the tests. mp3 assembles one chapter file in memory from an
 * ID3v2.3 tag, fixed-size frames and an ID3v1 trailer. chapter fixes the tag texts and frame count
 * for chapter i. obb writes those chapters into a new FAT disk image with the de.waldheinz.fs
 * classes. All tag texts are encoded in cp1251, the charset the readers are tested against.
 */
package com.draritro.ajvengo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** Makes the tests' MP3 chapters and the OBB that holds them. */
final class TestBook {
    static final Charset CP1251 = Charset.forName("cp1251");
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames of 26.12 ms. */
    static final byte[] MPEG1 = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
    /** MPEG-2 Layer III, 64 kbit/s, 22.05 kHz: 208-byte frames. */
    static final byte[] MPEG2 = {(byte) 0xFF, (byte) 0xF3, (byte) 0x80, 0};

    /** A chapter: ID3v2.3 text frames (id, text pairs), frames of silence, an ID3v1 trailer. */
    static byte[] mp3(byte[] header, int frames, String... tags) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // tags alternates frame id and text, so it must have an even count or tags[i + 1] throws.
        for (int i = 0; i < tags.length; i += 2) {
            byte[] text = tags[i + 1].getBytes(CP1251);
            boolean comment = tags[i].equals("COMM");
            tag.writeBytes(tags[i].getBytes(CP1251));
            // Four size bytes with only the low one set, two flag bytes and an encoding byte. The
            // size counts the encoding byte, plus the language and empty description for COMM, so
            // a text may be at most 254 bytes, or 250 for COMM.
            tag.writeBytes(new byte[] {0, 0, 0, (byte) (text.length + (comment ? 5 : 1)), 0, 0, 0});
            if (comment) tag.writeBytes(new byte[] {'e', 'n', 'g', 0});
            tag.writeBytes(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = tag.size();
        // Tag header for version 3.0 with no flags; the size is written as the two low 7-bit
        // groups, so it holds tags under 16384 bytes.
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127)});
        out.writeBytes(tag.toByteArray());
        // Chosen by array identity: only the MPEG1 constant itself gives 417-byte frames, and any
        // other header gets 208.
        int frameSize = header == MPEG1 ? 417 : 208;
        for (int i = 0; i < frames; i++) {
            out.writeBytes(header);
            // Zero bytes after each 4-byte header pad every frame to its full size.
            out.writeBytes(new byte[frameSize - 4]);
        }
        // Only the TAG marker is set; the other 125 trailer bytes stay zero.
        byte[] trailer = new byte[128];
        trailer[0] = 'T';
        trailer[1] = 'A';
        trailer[2] = 'G';
        out.writeBytes(trailer);
        return out.toByteArray();
    }

    /** The i-th chapter of the test book: "Chapter i", 40 frames a second, seconds[i] long. */
    static byte[] chapter(int i, int seconds) {
        // seconds * 1000 / 26 frames, rounded down: 10 s gives 384 frames and 20 s gives 769.
        return mp3(MPEG1, seconds * 1000 / 26, "TIT2", "Chapter " + (i + 1), "TALB", "Book",
                "TPE2", "Author", "COMM", "Reader", "TCOP", "Owner");
    }

    /** Writes a FAT image holding Book/01.mp3... with chapters of the given lengths in seconds. */
    static File obb(File file, int... seconds) throws IOException {
        file.getParentFile().mkdirs();
        // Removes any image from an earlier open, so the disk is created new.
        Files.deleteIfExists(file.toPath());
        // 4 << 20 bytes is a 4 MiB image.
        FileDisk disk = FileDisk.create(file, 4 << 20);
        FatFileSystem fs = SuperFloppyFormatter.get(disk).format();
        FsDirectory book = fs.getRoot().addDirectory("Book").getDirectory();
        for (int i = 0; i < seconds.length; i++) {
            byte[] bytes = chapter(i, seconds[i]);
            // Files are named 01.mp3, 02.mp3 and so on, with two digits, so up to 99 chapters keep
            // one width.
            book.addFile(String.format("%02d.mp3", i + 1)).getFile().write(0, ByteBuffer.wrap(bytes));
        }
        // The file system is closed before the disk, so its tables are written to the image before
        // the file is released.
        fs.close();
        disk.close();
        return file;
    }

    private TestBook() {
    }
}
