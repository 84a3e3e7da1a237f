/*
 * Clears the app's storage directories and keeps a small serialized list of strings in a cache
 * file. The three clear methods each size a directory with getDirSize and, if it holds any bytes,
 * remove it with deleteRecursively, which deletes the directory itself as well as its contents;
 * clearPicturesDir runs the other two after its own work. writeString and readStringList share the
 * static cacheDir, and each resets it before use to the external cache when storage is mounted and
 * to the internal cache otherwise, so a list written by one is read back by the other from the
 * same place.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * SD卡操作类
 */
public class FileCacheUtils {
    /**
     * 文件夹
     */
    public static File cacheDir;

    /**
     * 清除相册目录缓存文件
     *
     * @param context   context
     * @throws Exception Exception
     */
    public static void clearPicturesDir(Context context) throws Exception {
        // The external pictures directory is deleted as a whole, not just emptied; a directory
        // holding only empty subfolders has size 0 and is left in place.
        String file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File directory = new File(file);
        Log.i("ContentValues",
                "getExternalFilesDir: " + file);
        if (FileCacheUtils.getDirSize(directory) > 0) {
            deleteRecursively(directory);
        }

        // The result of deleteRecursively above is ignored, so the external cache and the internal
        // files directory are still cleared when some picture file could not be deleted.
        clearExternalCache(context);
        clearFilesDir(context);
    }

    /**
     * 清除系统外部SD卡手机缓存
     *
     * @param context 上下文
     */
    public static void clearExternalCache(Context context) throws Exception {
        String file = context.getExternalCacheDir().getAbsolutePath();
        File directory = new File(file);
        Log.i("ContentValues", "getExternalCacheDir: " + file);
        if (FileCacheUtils.getDirSize(directory) > 0) {
            deleteRecursively(directory);
        }
    }

    /**
     * 清除内部文件目录
     *
     * @param context 上下文
     */
    public static void clearFilesDir(Context context) throws Exception {
        String file = context.getFilesDir().getAbsolutePath();
        File directory = new File(file);
        Log.i("ContentValues", "getCacheFilesDir: " + file);
        if (FileCacheUtils.getDirSize(directory) > 0) {
            // Removes everything under getFilesDir, not only cache data, along with the directory
            // itself.
            deleteRecursively(directory);
        }
    }

    /**
     * 递归删除
     *
     * @param fileOrDirectory 文件夹/文件
     * @return boolean
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // Depth-first: children are removed before their parent because File.delete fails on a
        // non-empty directory. The first child that cannot be deleted stops the walk and returns
        // false, leaving later siblings and the parent in place. A plain file skips the loop and
        // is deleted directly.
        if (null != fileOrDirectory && fileOrDirectory.isDirectory()) {
            //有子目录  递归删除
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * 递归求取目录大小
     *
     * @param fileOrDirectory 文件夹/文件
     * @return 大小（字节）
     * @throws Exception Exception
     */
    public static long getDirSize(File fileOrDirectory) throws Exception {
        // Sums file lengths across every nested level. If listFiles returns null, as for a plain
        // file or an unreadable directory, the exception is caught and printed and the bytes
        // summed so far are returned, so a plain file passed here reports 0.
        long size = 0;
        try {
            File[] flist = fileOrDirectory.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + FileCacheUtils.getDirSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }


    /**
     * 从缓存目录读取序列化保存的字符串列表
     */
    public static List<String> readStringList(Context context, String fileName) {
        cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir();
        List<String> list = new ArrayList<>();
        File file = new File(cacheDir, fileName);
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            // Reads objects until the file has no unread bytes. This works because writeString
            // keeps the whole file as one serialization stream with a single header, so one
            // ObjectInputStream reads every appended string in order; after three appends the list
            // holds three strings.
            while (fis.available() > 0) {
                list.add((String) ois.readObject());

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * 将字符串序列化写入缓存目录，可追加到已有文件
     */
    public static void writeString(Context context, String json, String fileName, boolean appendStrig) {
        cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(cacheDir, fileName);
            // True when the file already exists, meaning an earlier stream header is already in
            // it.
            boolean isfirst = file.exists();
            fos = new FileOutputStream(file, appendStrig);
            oos = new ObjectOutputStream(fos);
            // Constructing the ObjectOutputStream has already written its 4-byte stream header
            // (magic number and version) to the file. When appending to an existing file, cutting
            // those 4 bytes makes the new object continue the earlier stream, so readStringList's
            // single ObjectInputStream can read it. Example: a 100-byte file sits at position 104
            // after the header, and truncation brings it back to 100. Without append, the file is
            // replaced and keeps its header.
            if (appendStrig && isfirst) {
                FileChannel channel = fos.getChannel();
                channel.truncate(channel.position() - 4);//去掉追加时新写入的4字节流头
            }
            oos.writeObject(json);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
