/*
 * Static helpers that read and write text and JSON from Android raw resources, assets and plain
 * files. They also handle file names as strings and copy, move, delete or clear files. Text reads
 * go through the Reader-based readTextFile, which rebuilds the content line by line. JSON reads go
 * through the InputStream variant, which decodes the stream's available bytes as UTF-8. Most
 * failures are printed and returned as an empty string, null or false rather than thrown.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    // Reads a text from a file and converts it to a string.
    private static String readTextFile(@NonNull Reader reader) {
        // Each line gets '\n' appended, including the last, so "a\r\nb" comes back as "a\nb\n". An
        // IOException partway through returns the text read so far.
        StringBuilder builder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static String readTextFile(@NonNull InputStream is) {
        try {
            // Sizes the buffer from available() and fills it with one read call, then decodes it
            // as UTF-8. The stream is closed in finally whether or not reading fails.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {

            }
        }
        return null;
    }

    @NonNull
    public static String readTextFile(@NonNull final Context context, @RawRes int resId) {
        final InputStream is = context.getResources().openRawResource(resId);
        // InputStreamReader without a charset decodes with the platform default charset.
        return readTextFile(new InputStreamReader(is));
    }

    @NonNull
    public static String readTextFile(@NonNull final Context context, @NonNull final String filename) {
        // A missing asset leaves the result as the empty string.
        String text = "";
        try {
            final InputStream is = context.getAssets().open(filename);
            text = readTextFile(new InputStreamReader(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    @NonNull
    public static String readTextFile(@NonNull File file) {
        String text = "";
        try {
            FileReader fileReader = new FileReader(file);
            text = readTextFile(fileReader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Nullable
    public static JSONArray readJSONArrayFile(@NonNull final Context context, @RawRes int resId) {
        try {
            InputStream jsonInput = context.getResources().openRawResource(resId);
            // Malformed JSON returns null; the stream is closed inside readTextFile(InputStream).
            return new JSONArray(readTextFile(jsonInput));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JSONArray readJSONArrayFile(@NonNull File file) {
        try {
            InputStream jsonInput = new FileInputStream(file);
            return new JSONArray(readTextFile(jsonInput));
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JSONArray readJSONArrayFile(@NonNull final Context context, @NonNull final String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            return new JSONArray(readTextFile(is));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JSONObject readJSONObjectFile(@NonNull final Context context, @RawRes int resId) {
        try {
            InputStream jsonInput = context.getResources().openRawResource(resId);
            return new JSONObject(readTextFile(jsonInput));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JSONObject readJSONObjectFile(@NonNull File file) {
        try {
            InputStream jsonInput = new FileInputStream(file);
            return new JSONObject(readTextFile(jsonInput));
        } catch (JSONException | FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static JSONObject readJSONObjectFile(@NonNull final Context context, @NonNull final String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            return new JSONObject(readTextFile(is));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean writeTextFile(@NonNull File file, @NonNull String text) {
        try {
            // FileWriter truncates an existing file and uses the default charset;
            // try-with-resources closes it even when write fails.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                writer.write(text);
                writer.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean writeJSONArrayFile(@NonNull File file, @Nullable JSONArray json) {
        // A null JSON value returns false without creating or touching the file.
        if (json == null) return false;
        return writeTextFile(file, json.toString());
    }

    public static boolean writeJSONObjectFile(@NonNull File file, @Nullable JSONObject json) {
        if (json == null) return false;
        return writeTextFile(file, json.toString());
    }

    @NonNull
    public static String getName(@Nullable final String filename) {
        if (filename == null) return "";
        // Cuts after the last '/' or '\\': "a/b\\c.txt" gives "c.txt". With no separator both
        // indexes are -1, so the whole string is returned.
        return filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
    }

    @NonNull
    public static String getBasename(@Nullable final String filename) {
        // Removes only the last extension: "archive.tar.gz" gives "archive.tar". ".hidden" gives
        // "", and "name." is kept unchanged.
        return getName(filename).replaceFirst("\\.[^\\.]+$", "");
    }

    @NonNull
    public static String getDirname(@Nullable final String filename) {
        if (filename == null) return "";
        // "dir/file.txt" gives "dir" plus File.separator. A name with no separator makes
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        return filename.substring(0, Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'))) + File.separator;
    }

    public static boolean delete(@Nullable final File file) {
        // A missing file returns false.
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    // Directories are emptied depth-first; the first child that fails stops the
                    // walk and leaves the remaining entries in place.
                    if (!delete(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    public static void clear(@Nullable final File directory) {
        if (directory == null || !directory.isDirectory()) return;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File child : files) {
                // Individual delete failures are ignored, and the directory itself is kept.
                delete(child);
            }
        }
    }

    public static boolean copy(@NonNull File src, @NonNull File dst) {
        if (!src.exists()) return false;
        // The channels close, with their streams, whether or not the copy fails.
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // Success is judged by dst existing, not by the number of bytes transferred.
            return dst.exists();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean move(@NonNull File src, @NonNull File dst) {
        if (copy(src, dst)) {
            // Returns true once copy succeeds; the result of deleting src is not checked.
            src.delete();
            return true;
        }
        return false;
    }

    // Returns a unique name for the file located in the directory.
    // If the name already exists within the directory, a counter is appended to the filename.
    // Example: filename (1).ext, filename (2).ext, filename (3).ext and so on.
    @Nullable
    public static String uniqueName(@NonNull File directory, @NonNull String name) {
        int index;
        // Only a dot after the first character starts an extension, so ".gitignore" is kept whole,
        // with candidates ".gitignore (1)" and so on.
        final String extension = (index = name.lastIndexOf('.')) > 0 ? name.substring(index) : "";
        if (index > 0) name = name.substring(0, index);
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            String nameComplementary = i > 0 ? " (" + i + ")" : "";
            String newFileName = name + nameComplementary + extension;
            File newFile = new File(directory, newFileName);
            if (!newFile.exists()) {
                return newFileName;
            }
        }
        // Reached only if every counter up to Integer.MAX_VALUE names an existing file.
        return null;
    }

    // An asset path is treated as a directory when it lists at least one entry.
    public static boolean isDirectory(Context context, String path) {
        boolean isDirectory = false;
        try {
            String[] list = context.getAssets().list(path);
            if (list != null && list.length > 0)
                isDirectory = true;
        } catch (IOException e) {
            // Nothing to do.
        }
        return isDirectory;
    }
}
