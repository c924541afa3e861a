/*
 * Static file helpers: deleting, copying, MD5 hashing, and turning Table or Sequence results into
 * tab-separated text or JSON. The text builders write a header row of field names and then one
 * line per record. Records are read with 1-based indexes, and any nested sequence is shown as
 * "[sequence]".
 */
package com.quatafen.ecloud.vm.util;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;

public class FileUtils {

    /**
     * Files.delete throws on failure, for example on a missing file or a non-empty directory,
     * instead of returning a flag.
     */
    public static void nioFileDelete(File file) throws IOException {
        Files.delete(file.toPath());
    }

    public static void nioFileDelete(String path) throws IOException {
        File file = new File(path);
        nioFileDelete(file);
    }

    /**
     * Returns false on failure instead of throwing.
     */
    public static boolean fileDelete(String path) {
        File file = new File(path);
        return fileDelete(file);
    }

    private static boolean fileDelete(File file) {
        return file.delete();
    }

    public static boolean varifyMD5(String file, String inputHashMD5) {
        return varifyMD5(new File(file), inputHashMD5);
    }

    /**
     * Returns false when the expected hash is null or the file cannot be hashed. The comparison is
     * case-sensitive, so the expected value must be lowercase hex, as getFileMD5 produces.
     */
    public static boolean varifyMD5(File file, String inputHashMD5) {
        String fileMD5 = getFileMD5(file);
        if ((inputHashMD5 != null) && inputHashMD5.equals(fileMD5))
            return true;
        return false;
    }

    /**
     * 计算文件的MD5哈希值
     *
     * @param file
     * @return
     */
    public static String getFileMD5(File file) {
        // Directories and missing files give null, which makes varifyMD5 return false.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // The file is fed to the digest in 1024-byte chunks. Any read error returns null.
            while ((len = fis.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x00 still yields 32 characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%1$032x", bigInt);
    }

    /**
     * 计算字节数组的MD5哈希值
     *
     * @param data
     * @return
     */
    public static String getFileMD5(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%1$032x", bigInt);
    }

    /**
     * When target is a directory, the copy goes inside it under the source's name; otherwise
     * target is created or overwritten. Errors are printed, not thrown.
     */
    public static void cpFile(File ori, File target) {
        if (target.isDirectory()) {
            target = new File(target, ori.getName());
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            fis = new FileInputStream(ori);
            int len = 0;
            byte[] b = new byte[2048];
            // read() returns -1 at the end of the stream, which ends the loop.
            while ((len = fis.read(b)) > 0) {
                fos.write(b, 0, len);
            }

            fos.close();
            fis.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Columns are separated by a tab and rows by "\n".
     */
    private static String separator = "\t";
    private static String lineBreak = "\n";

    /**
     * For fields id and name with one record (1, "a"), the result is "id\tname\n1\ta\n". A null
     * value is written as "null".
     */
    public static String toCsvText(Table t) {

        StringBuffer text = new StringBuffer();

        String[] fieldNames = t.dataStruct().getFieldNames();
        for (int fi = 0; fi < fieldNames.length; fi++) {
            text.append(fieldNames[fi]);
            if (fi < fieldNames.length - 1) {
                text.append(separator);
            }
        }
        text.append(lineBreak);
        for (int i = 1; i <= t.length(); i++) {
            BaseRecord record = t.getRecord(i);
            for (int j = 0; j < fieldNames.length; j++) {
                Object v = record.getFieldValue(fieldNames[j]);
                if (v instanceof Sequence) {
                    text.append("[sequence]");
                } else {
                    text.append(v);
                }
                if (j < fieldNames.length - 1) {
                    text.append(separator);
                }
            }
            text.append(lineBreak);
        }
        return text.toString();
    }

    public static String toCsvText(Sequence seq) {
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= seq.length(); i++) {
            Object v = seq.get(i);
            // If the first element is a record, the whole sequence is rebuilt as a Table using
            // that record's structure and rendered with a header row. In other cases, nested
            // sequences and records appear as "[sequence]", one element per line.
            if (v instanceof Sequence || v instanceof BaseRecord) {
                if (i == 1 && v instanceof BaseRecord) {
                    // 序列由记录组成时转为序表输出
                    BaseRecord r = (BaseRecord) v;
                    Table t = new Table(r.dataStruct());
                    for (int x = 1; x <= seq.length(); x++) {
                        t.insert(x, seq.get(x));
                    }
                    return toCsvText(t);
                }
                text.append("[sequence]");
            } else {
                text.append(v);
            }
            text.append(lineBreak);
        }
        return text.toString();
    }

    /**
     * A line break goes before every item except the last, so two tables give "\n" followed by
     * both texts. Items that are neither Table nor Sequence are skipped.
     */
    public static String toCsvText(List list) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i < list.size() - 1) {
                text.append(lineBreak);
            }

            Object object = list.get(i);
            if (object instanceof Table) {
                Table t = (Table) object;
                text.append(toCsvText(t));
            } else if (object instanceof Sequence) {
                Sequence seq = (Sequence) object;
                text.append(toCsvText(seq));
            }
        }
        return text.toString();
    }

    /**
     * Each element is put into the org.json array as it is, and the array's string form is
     * returned.
     */
    public static String toJSONArrayText(List t) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < t.size(); i++) {
            jsonArray.put(t.get(i));
        }
        return jsonArray.toString();
    }

    public static String toJSONArrayText(Sequence s) {
        return JSONUtil.toJSON(s);
    }

}
