/*
 * Checks AudioBookLibrary's duration and tag readers against MP3 files made by TestBook and
 * written to a temporary folder. Each test writes bytes through write(), which returns the path
 * that the library methods take. The cases cover valid tags, long cp1251 texts, empty or absent
 * frames, and a path that does not exist.
 */
package com.draritro.ajvengo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioBookLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AudioBookLibrary library = new AudioBookLibrary(RuntimeEnvironment.getApplication());

    /**
     * Writes the bytes to a fresh file in the rule's folder, which is removed after each test, and
     * returns its path.
     */
    String write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    @Test
    public void chapterLengthComesFromTheTagSizeAndTheFirstFrameBitrate() throws IOException {
        // 100 frames of 417 bytes at 128 kbit/s; 50 frames of 208 bytes at 64 kbit/s.
        assertEquals(41700 / 128 * 8, library.getDuration(write(TestBook.mp3(TestBook.MPEG1, 100,
                "TIT2", "One"))));
        // Integer division comes first. Above, 41700 / 128 = 325, times 8 is 2600 ms; here 10400 /
        // 64 = 162, times 8 is 1296 ms. Neither the tag nor the 128-byte trailer adds to the bytes
        // counted.
        assertEquals(10400 / 64 * 8, library.getDuration(write(TestBook.mp3(TestBook.MPEG2, 50,
                "TIT2", "Two", "TALB", "A longer tag"))));
    }

    @Test
    public void eachTagReaderFindsItsFrameInCp1251() throws IOException {
        String path = write(TestBook.mp3(TestBook.MPEG1, 1, "TIT2", "Глава 1", "TALB", "Книга",
                "TPE2", "Автор", "COMM", "Чтец", "TCOP", "(c) Owner"));
        assertEquals("Глава 1", library.readTitle(path));
        assertEquals("Книга", library.readAlbum(path));
        assertEquals("Автор", library.readAlbumArtist(path));
        assertEquals("Чтец", library.readComment(path));
        assertEquals("(c) Owner", library.readCopyright(path));
        // Six cp1251 bytes repeated 25 times make 150 bytes, so the frame's single size byte is
        // above 127, and the text must still read back whole.
        String longText = "Глава ".repeat(25);
        assertEquals(longText, library.readAlbum(write(TestBook.mp3(TestBook.MPEG1, 1, "TALB", longText))));
    }

    @Test
    public void aMissingFrameOrAnEmptyTextReadsAsUnknownTitle() throws IOException {
        String path = write(TestBook.mp3(TestBook.MPEG1, 1, "TIT2", "", "COMM", ""));
        assertEquals("Unknown Title", library.readTitle(path));
        assertEquals("Unknown Title", library.readComment(path));
        assertEquals("Unknown Title", library.readAlbum(path));
        assertEquals("Unknown Title", library.readCopyright(path));
        assertEquals("Unknown Title", library.readAlbumArtist(path));
        // A frame ID's first letter in the last byte of the first kilobyte.
        byte[] bytes = TestBook.mp3(TestBook.MPEG1, 3, "TIT2", "One");
        bytes[1023] = 'T';
        assertEquals("Unknown Title", library.readCopyright(write(bytes)));
    }

    @Test
    public void anUnreadableFileReadsAsNullAndLastsNothing() throws IOException {
        // The file is never created, so every reader sees an unreadable path; the title and album
        // readers give the text "null" rather than a null reference, and the duration is 0.
        String missing = new File(folder.getRoot(), "missing.mp3").getPath();
        assertEquals("null", library.readTitle(missing));
        assertEquals("null", library.readAlbum(missing));
        assertEquals(0, library.getDuration(missing));
    }
}
