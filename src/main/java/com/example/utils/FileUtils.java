/*
 * Deletes, sizes and lists local files, and walks folders depth-first through File.listFiles. Each
 * public method checks its input and hands a File to a private recursive helper. A null path or a
 * missing file ends the call quietly, with no action or a zero result. Deleting a folder empties
 * it but keeps the folder, and a folder's size is the sum of the files inside it.
 */
package com.example.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 删除文件；若为文件夹，则递归删除其中的全部内容（文件夹本身保留）
     *
     * @param path 文件或文件夹路径
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            deleteContents(file);
        } else {
            file.delete();
        }
    }

    private static void deleteContents(File dir) {
        // listFiles gives null when the folder cannot be read, which stops this branch without an
        // error.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Children go first because File.delete removes a folder only when it is empty.
                deleteContents(f);
            }
            // The delete result is ignored, so an entry that cannot be removed stays and the walk
            // goes on.
            f.delete();
        }
    }

    /**
     * 获取文件大小；文件夹为其中所有文件大小之和
     *
     * @param path 路径
     * @return 字节数，不存在时为0
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return getSize(new File(path));
    }

    private static long getSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Example: a folder holding a 100-byte file and a subfolder with a 50-byte file
                // adds up to 150.
                size += getSize(f);
            }
        }
        return size;
    }

    /**
     * 获取文件夹下（含子文件夹）的所有文件
     *
     * @param dir 文件夹
     * @return 文件列表，没有文件时为空列表
     */
    public static List<File> getFileList(File dir) {
        List<File> list = new ArrayList<File>();
        collectFiles(dir, list);
        return list;
    }

    /**
     * Only plain files are added; folders are walked into but never listed themselves, so a tree
     * of empty folders gives an empty list.
     */
    private static void collectFiles(File dir, List<File> list) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collectFiles(f, list);
            } else {
                list.add(f);
            }
        }
    }
}
