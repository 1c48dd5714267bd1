/*
 * Stores the vault's record of hidden files in one SQLite table and hands the rows back as
 * HiddenFile objects. addFile inserts through a writable handle, getAllFiles reads every row in id
 * order into a new list, and deleteFile removes one row by id. SQLite assigns the id, so callers
 * learn it only from getAllFiles and pass that value back to deleteFile.
 */
package com.smart.calculator.vault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one row per hidden file: its name, private path, "image"/"video", original URI and the
 * original relative path that restore writes it back to.
 */
public class FileDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "vault.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FILES = "hidden_files";

    public FileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing an id after a delete, so an id read earlier
        // can't later point at a different file.
        db.execSQL("CREATE TABLE " + TABLE_FILES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_name TEXT, file_path TEXT, file_type TEXT, original_uri TEXT, "
                + "original_relative_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all its rows instead of migrating them, so an upgrade empties the
        // list of hidden files.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        onCreate(db);
    }

    public void addFile(String fileName, String filePath, String fileType, String originalUri, String originalRelativePath) {
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("file_path", filePath);
        values.put("file_type", fileType);
        values.put("original_uri", originalUri);
        values.put("original_relative_path", originalRelativePath);
        // Each call inserts a new row, even when the name or path is already stored, so two files
        // with the same name stay as separate rows.
        getWritableDatabase().insert(TABLE_FILES, null, values);
    }

    public List<HiddenFile> getAllFiles() {
        List<HiddenFile> files = new ArrayList<>();
        // Ordering by id gives insertion order, so list position 0 is the first file hidden.
        Cursor cursor = getReadableDatabase().query(TABLE_FILES, null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            HiddenFile file = new HiddenFile();
            file.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            file.fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
            file.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
            file.fileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
            file.originalRelativePath = cursor.getString(cursor.getColumnIndexOrThrow("original_relative_path"));
            files.add(file);
        }
        cursor.close();
        return files;
    }

    /**
     * An id that is not in the table removes nothing and raises no error.
     */
    public void deleteFile(int id) {
        getWritableDatabase().delete(TABLE_FILES, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Plain holder filled only by getAllFiles; it has no field for the stored original URI.
     */
    public static class HiddenFile {
        public int id;
        public String fileName;
        public String filePath;
        public String fileType;
        public String originalRelativePath;
    }
}
