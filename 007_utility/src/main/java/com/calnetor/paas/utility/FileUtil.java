/*
 * Reads a text file from disk or a classpath resource into one string, ending every line with a
 * single newline, and can keep the result in a static map. Both read paths run the same line loop
 * and share one cache. The "File?" and "Resource?" key prefixes keep the two apart, so a disk file
 * and a resource with the same name never overwrite each other. Cached text stays until cleanCache
 * runs, with no size limit or expiry.
 */
package com.calnetor.paas.utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class FileUtil {

    final static Map<String, String> fileCache = new HashMap<String, String>();

    public static String readFileAsString(String fileName) throws IOException {
        // Defaults to UTF-8 with caching off, so each call reads the file again.
        return readFileAsString(fileName, "utf8", false);
    }

    public static String readClassResourceAsString(String fileName) throws IOException {
        return readClassResourceAsString(fileName, "utf8", false);
    }

    public static void cleanCache() {
        fileCache.clear();
    }

    public static String readFileAsString(String fileName, String encoding, boolean cache) throws IOException {
        String key = null;
        if (cache) {
            key = "File?" + fileName;
            String content = fileCache.get(key);
            if (content != null) {
                return content;
            }
        }
        String content = null;
        BufferedReader reader = null;
        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(fileName), encoding);
            reader = new BufferedReader(isr);
            String tempString = null;
            StringBuilder sb = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                // readLine drops \n, \r or \r\n, so "a\r\nb" becomes "a\nb\n" and an empty file
                // gives an empty string.
                sb.append(tempString).append('\n');
            }
            content = sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // Reached only after a successful read; an exception skips this step, so failed reads are
        // never cached.
        if (cache && content != null) {
            fileCache.put(key, content);
        }
        return content;
    }

    public static String readClassResourceAsString(String fileName, String encoding, boolean cache) throws IOException {
        String key = null;
        if (cache) {
            key = "Resource?" + fileName;
            String content = fileCache.get(key);
            if (content != null) {
                return content;
            }
        }
        String content = null;
        BufferedReader reader = null;
        try {
            // A name without a leading slash resolves relative to this class's package.
            InputStream in = FileUtil.class.getResourceAsStream(fileName);
            if (in == null) {
                throw new FileNotFoundException(fileName);
            }
            InputStreamReader isr = new InputStreamReader(in, encoding);
            reader = new BufferedReader(isr);
            String tempString = null;
            StringBuilder sb = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString).append('\n');
            }
            content = sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        if (cache && content != null) {
            fileCache.put(key, content);
        }
        return content;
    }
}
