/*
 * Tests the utility helpers: MD5 and StringUtil hex digests, FileUtil's line-normalising and
 * optionally cached file reads, JsonUtil.toPage parsing a paging wrapper, and Page slicing a list
 * by a 1-based page index.
 */
package com.calnetor.paas.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnetor.paas.utility.model.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void md5JoinsItsPartsAndKeepsLeadingZeros() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.md5("hello"));
        // Splitting the input differently must give the same digest, so the parts are hashed as
        // one joined string.
        assertEquals(MD5.md5("ab", "c"), MD5.md5("a", "bc"));
        // digest 0cc175b9...: the leading zero must stay
        assertEquals("0cc175b9c0f1b6a831c399e269772661", StringUtil.md5("a"));
    }

    @Test
    public void fileUtilEndsEveryLineWithOneNewlineAndCachesOnRequest() throws Exception {
        File file = File.createTempFile("fileutil", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "a\r\nb".getBytes(StandardCharsets.UTF_8));
        // A CRLF file with no final newline comes back with every line, the last included, ended
        // by one \n.
        assertEquals("a\nb\n", FileUtil.readFileAsString(file.getPath()));

        assertEquals("a\nb\n", FileUtil.readFileAsString(file.getPath(), "utf8", true));
        Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // With the cache flag set, the first read's text is kept, so the changed file still reads
        // as before; the plain read on the next line skips that cache.
        assertEquals("a\nb\n", FileUtil.readFileAsString(file.getPath(), "utf8", true));
        assertEquals("changed\n", FileUtil.readFileAsString(file.getPath()));
        FileUtil.cleanCache();
        assertEquals("changed\n", FileUtil.readFileAsString(file.getPath(), "utf8", true));
    }

    @Test
    public void toPageReadsTheWrapper() throws Exception {
        Page<Integer> page = JsonUtil.toPage("{\"data\":[4,5],\"totalcount\":42,\"pageSize\":2,\"pageIndex\":3}",
                Integer.class);
        assertEquals(Arrays.asList(4, 5), page.getData());
        assertEquals(42, page.getTotalcount());
        assertEquals(2, page.getPageSize());
        assertEquals(3, page.getPageIndex());
    }

    @Test
    public void pageSlicesFromIndexOne() {
        List<Integer> items = Arrays.asList(1, 2, 3, 4, 5, 6, 7);
        assertEquals(Arrays.asList(1, 2, 3), new Page<>(items, 1, 3).getData());
        Page<Integer> last = new Page<>(items, 3, 3);
        // Page 3 of size 3 starts at (3 - 1) * 3 = 6 and is cut at the list end, leaving only 7,
        // while totalcount counts all 7 items.
        assertEquals(Arrays.asList(7), last.getData());
        assertEquals(7, last.getTotalcount());
        // Page 4 would start at 9, past the 7 items, and gives null, not an empty list.
        assertNull(new Page<>(items, 4, 3).getData());
    }
}
