/*
 * Reads or writes a whole file as one byte array held in memory.
 */
package com.obrenor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读写工具方法。
 */
public class FileUtils {

    public static byte[] readBytesFromFile(String fileName) throws IOException {
        return Files.readAllBytes(new File(fileName).toPath());
    }

    public static void saveBytesToFile(byte[] data, String fileName) throws IOException {
        // Creates the file when absent and truncates an existing one before writing.
        Files.write(new File(fileName).toPath(), data);
    }
}
