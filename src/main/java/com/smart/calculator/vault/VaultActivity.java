/*
 * Moves picked images and videos into app-private storage and back out to the shared media
 * collections, and lists what is currently held. A picked document is copied on a worker thread by
 * HideFileTask into a hidden_media folder under getFilesDir(), the source is deleted, and then, on
 * the main thread, the row is recorded in FileDatabaseHelper and the list reloaded. UnhideFileTask
 * reverses this: it inserts a MediaStore entry, copies the private file into it, and then drops
 * the private file and its row. Both tasks report percent progress through one shared,
 * non-cancelable dialog built in onCreate. Every UI change is posted to the main looper because
 * the tasks run off it.
 */
package com.smart.calculator.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class VaultActivity extends Activity {
    /**
     * Matched in onActivityResult so that only the document picker's result starts a hide.
     */
    private static final int PICK_FILE_REQUEST = 101;
    /**
     * Tags the storage permission request made in checkPermissions.
     */
    private static final int PERM_REQUEST_CODE = 202;

    private FileDatabaseHelper dbHelper;
    private ListView listView;
    private TextView tvEmpty;
    private HiddenFilesAdapter adapter;
    /**
     * Rows currently on screen, replaced on every loadFiles; item positions from list taps index
     * straight into it, so it must be the same list given to the adapter.
     */
    private List<FileDatabaseHelper.HiddenFile> fileList;

    // Dialog UI References
    private AlertDialog progressDialog;
    /**
     * Views inside the progress dialog, looked up once in createProgressDialog and reused by every
     * hide and restore.
     */
    private ProgressBar dialogProgressBar;
    private TextView dialogPercentText;
    private TextView dialogTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault);
        initViews();

        // Ye dialog banayega aur isko 'show' nahi karega
        createProgressDialog();

        // dbHelper must exist before loadFiles reads from it; any exception from here on becomes a
        // toast instead of closing the activity.
        try {
            dbHelper = new FileDatabaseHelper(this);
            loadFiles();
            checkPermissions();
        } catch (Exception e) {
            // Agar yahan crash hua to Toast dikhayega
            Toast.makeText(this, "Init Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        listView = findViewById(R.id.listViewFiles);
        tvEmpty = findViewById(R.id.tvEmptyState);
        Button btnAdd = findViewById(R.id.fab);
        ImageButton btnSettings = findViewById(R.id.btnSettings);

        btnAdd.setOnClickListener(new OpenFilePickerListener());
        btnSettings.setOnClickListener(new SettingsClickListener());
        listView.setOnItemClickListener(new FileItemClickListener());
    }

    // === INNER CLASSES FOR LISTENERS ===

    class OpenFilePickerListener implements View.OnClickListener {
        public void onClick(View v) { openFilePicker(); }
    }

    class SettingsClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startActivity(new Intent(VaultActivity.this, SettingsActivity.class));
        }
    }

    class FileItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position comes from the adapter built over this same fileList in loadFiles.
            FileDatabaseHelper.HiddenFile file = fileList.get(position);

            // Check ensures file exists
            File checkFile = new File(file.filePath);
            // A row can outlive its file on disk; in that case a toast is shown and nothing opens.
            if (!checkFile.exists()) {
                Toast.makeText(VaultActivity.this, "File not found", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only "video" and "image" open a viewer, and any other fileType does nothing on tap;
            // both pass the private absolute path under "file_path", the key VideoPlayerActivity
            // reads.
            if ("video".equals(file.fileType)) {
                Intent i = new Intent(VaultActivity.this, VideoPlayerActivity.class);
                i.putExtra("file_path", file.filePath);
                startActivity(i);
            } else if ("image".equals(file.fileType)) {
                Intent i = new Intent(VaultActivity.this, ImageViewerActivity.class);
                i.putExtra("file_path", file.filePath);
                startActivity(i);
            }
        }
    }

    /**
     * Receives the per-row buttons from the adapter: restore starts the unhide task, and play
     * opens the player with the stored path without the existence check that row taps make.
     */
    class FileActionListener implements HiddenFilesAdapter.OnItemClickListener {
        public void onUnhideClick(FileDatabaseHelper.HiddenFile hiddenFile) {
            unhideFile(hiddenFile);
        }
        public void onPlayClick(FileDatabaseHelper.HiddenFile hiddenFile) {
            Intent i = new Intent(VaultActivity.this, VideoPlayerActivity.class);
            i.putExtra("file_path", hiddenFile.filePath);
            startActivity(i);
        }
    }

    // === PROGRESS DIALOG LOGIC ===

    private void createProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Hamara Custom XML
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);

        dialogProgressBar = dialogView.findViewById(R.id.progressBar);
        dialogPercentText = dialogView.findViewById(R.id.tvPercentage);
        dialogTitle = dialogView.findViewById(R.id.tvDialogTitle);

        builder.setView(dialogView);
        builder.setCancelable(false); // User ko cancel karne nahi denge
        progressDialog = builder.create();

        // getWindow() can return null, hence the check; the transparent background lets only the
        // inflated layout's own shape show.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Resets the bar and label to 0 before showing, so a new operation never starts at the
     * previous one's final percent.
     */
    private void showProgress(String title) {
        dialogTitle.setText(title);
        dialogProgressBar.setProgress(0);
        dialogPercentText.setText("0%");
        progressDialog.show();
    }

    private void updateProgress(int percent) {
        dialogProgressBar.setProgress(percent);
        dialogPercentText.setText(percent + "%");
    }

    private void hideProgress() {
        // The guard lets the success and error paths both call this whatever the dialog's state.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // === CORE LOGIC ===

    private void checkPermissions() {
        // Runtime permission requests exist only from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PERM_REQUEST_CODE);
        }
    }

    private void loadFiles() {
        fileList = dbHelper.getAllFiles();
        // When the list becomes empty, the old adapter stays attached but the list view is hidden
        // behind the placeholder.
        if (fileList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A fresh adapter is built on each non-empty load, so it always wraps the current
            // fileList.
            adapter = new HiddenFilesAdapter(this, fileList, new FileActionListener());
            listView.setAdapter(adapter);
        }
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        // Persisting the grant is best effort: a failure is ignored and the hide
                        // runs on the grant that came with the result.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) {}
                    hideFile(uri);
                }
            }
        }
    }

    private void hideFile(Uri sourceUri) {
        // The dialog is shown on the main thread before the worker starts, so the worker's
        // progress posts have a visible target.
        showProgress("Hiding File...");
        new Thread(new HideFileTask(sourceUri)).start();
    }

    private void unhideFile(FileDatabaseHelper.HiddenFile hiddenFile) {
        showProgress("Restoring File...");
        new Thread(new UnhideFileTask(hiddenFile)).start();
    }

    // === INNER CLASSES FOR TASKS ===

    class HideFileTask implements Runnable {
        private final Uri sourceUri;
        HideFileTask(Uri sourceUri) { this.sourceUri = sourceUri; }

        public void run() {
            try {
                String fileName = getFileName(sourceUri);
                long fileSize = getFileSize(sourceUri);
                String mimeType = getContentResolver().getType(sourceUri);
                // Anything without a video MIME type, including a null type, is treated as an
                // image.
                String fileType = (mimeType != null && mimeType.startsWith("video")) ? "video" : "image";

                // The source folder is kept so that a restore can put the file back there. When
                // none is found, videos default to Movies/ and images to DCIM/Camera/.
                String originalRelPath = getOriginalRelativePath(sourceUri);
                if (originalRelPath == null) {
                    originalRelPath = fileType.equals("video") ? Environment.DIRECTORY_MOVIES + "/" : Environment.DIRECTORY_DCIM + "/Camera/";
                }

                File hiddenDir = new File(getFilesDir(), "hidden_media");
                if (!hiddenDir.exists()) hiddenDir.mkdirs();
                File destFile = new File(hiddenDir, fileName);
                // Rejects any display name that resolves outside hidden_media, such as one
                // containing "../"; the separator suffix also rejects a name that resolves to the
                // folder itself.
                if (!destFile.getCanonicalPath().startsWith(hiddenDir.getCanonicalPath() + File.separator)) {
                    throw new Exception("Invalid file name");
                }
                // A file of the same name hidden before keeps its copy; this one gets a numbered
                // prefix, e.g. "1_a.jpg".
                for (int n = 1; destFile.exists(); n++) destFile = new File(hiddenDir, n + "_" + fileName);

                // Copies in 8 KB chunks. On any failure the partial copy is deleted and the
                // exception is rethrown to the outer catch, which shows the error toast.
                try (InputStream in = getContentResolver().openInputStream(sourceUri);
                     OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    long totalCopied = 0;

                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        totalCopied += len;
                        if (fileSize > 0) {
                            // Multiplies before dividing and uses long math, e.g. 4096 of 16384
                            // bytes gives 25. A size of 0 means unknown: then no progress is
                            // posted and the bar stays at 0.
                            int progress = (int) ((totalCopied * 100) / fileSize);
                            // Posted once per chunk, because the dialog views may only be touched
                            // on the main thread.
                            new Handler(Looper.getMainLooper()).post(new ProgressUpdater(progress));
                        }
                    }
                } catch (Exception e) {
                    destFile.delete();
                    throw e;
                }

                // Delete Original; fall back to the resolver only if the documents API throws
                boolean deletedOriginal = false;
                try {
                    // If deleteDocument returns false, deletedOriginal stays false and the
                    // resolver is not tried.
                    deletedOriginal = DocumentsContract.deleteDocument(getContentResolver(), sourceUri);
                } catch (Exception e) {
                    try {
                        int rows = getContentResolver().delete(sourceUri, null, null);
                        if (rows > 0) deletedOriginal = true;
                    } catch (Exception e1) {}
                }

                // The database write and list refresh happen on the main thread, in
                // HideSuccessTask.
                new Handler(Looper.getMainLooper()).post(new HideSuccessTask(deletedOriginal, fileName, destFile, fileType, sourceUri, originalRelPath));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new HideErrorTask(e));
            }
        }

        class ProgressUpdater implements Runnable {
            private final int progress;
            ProgressUpdater(int progress) { this.progress = progress; }
            public void run() { updateProgress(progress); }
        }

        class HideSuccessTask implements Runnable {
            private final boolean deletedOriginal;
            private final String fileName;
            private final File destFile;
            private final String fileType;
            private final Uri sourceUri;
            private final String originalRelPath;

            HideSuccessTask(boolean deletedOriginal, String fileName, File destFile, String fileType, Uri sourceUri, String originalRelPath) {
                this.deletedOriginal = deletedOriginal; this.fileName = fileName; this.destFile = destFile; this.fileType = fileType; this.sourceUri = sourceUri; this.originalRelPath = originalRelPath;
            }

            public void run() {
                // A row is added only when the source is gone; otherwise the private copy is
                // deleted so the file stays in one place and the vault records nothing.
                if (deletedOriginal) {
                    // fileName stays the picked display name even when destFile got a numbered
                    // prefix; the absolute path is what locates the copy. The source URI and
                    // folder are stored for the restore.
                    dbHelper.addFile(fileName, destFile.getAbsolutePath(), fileType, sourceUri.toString(), originalRelPath);
                    hideProgress(); 
                    loadFiles();
                    Toast.makeText(VaultActivity.this, "File Hidden Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    if (destFile.exists()) destFile.delete();
                    hideProgress();
                    Toast.makeText(VaultActivity.this, "Failed to delete original", Toast.LENGTH_LONG).show();
                }
            }
        }

        class HideErrorTask implements Runnable {
            private final Exception e;
            HideErrorTask(Exception e) { this.e = e; }
            public void run() {
                hideProgress();
                Toast.makeText(VaultActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class UnhideFileTask implements Runnable {
        private final FileDatabaseHelper.HiddenFile hiddenFile;
        UnhideFileTask(FileDatabaseHelper.HiddenFile hiddenFile) { this.hiddenFile = hiddenFile; }

        public void run() {
            try {
                File secretFile = new File(hiddenFile.filePath);
                // A missing private file aborts the restore before any MediaStore entry is
                // created.
                if (!secretFile.exists()) throw new Exception("File missing");

                long totalSize = secretFile.length();
                Uri collection = "video".equals(hiddenFile.fileType) ? 
                                 MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, hiddenFile.fileName);
                // The MIME type is fixed by type, video/mp4 or image/jpeg, whatever the stored
                // file's real format.
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video".equals(hiddenFile.fileType) ? "video/mp4" : "image/jpeg");

                // RELATIVE_PATH is set only on Q and later and only when a path was stored;
                // otherwise the provider chooses the folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hiddenFile.originalRelativePath != null) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, hiddenFile.originalRelativePath);
                }

                // Keeps the new entry pending while its bytes are written. It is cleared to 0
                // after the copy finishes. The column exists from Android Q on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri insertedUri = getContentResolver().insert(collection, values);

                // With no entry there is nothing to write to, so the outer catch reports the
                // failure.
                if (insertedUri == null) throw new Exception("MediaStore Insert Failed");

                try (InputStream in = new FileInputStream(secretFile);
                     OutputStream out = getContentResolver().openOutputStream(insertedUri)) {
                    byte[] buf = new byte[8192];
                    int len;
                    long writtenSize = 0;

                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        writtenSize += len;
                        // An empty file never enters the loop, so totalSize is non-zero here, e.g.
                        // 8192 of 32768 bytes gives 25.
                        final int progress = (int) ((writtenSize * 100) / totalSize);
                        new Handler(Looper.getMainLooper()).post(new RestoreProgressUpdater(progress));
                    }
                } catch (Exception e) {
                    // A failed copy removes the half-written MediaStore entry before rethrowing,
                    // so no partial file is left in the collection.
                    getContentResolver().delete(insertedUri, null, null);
                    throw e;
                }
                // Clearing IS_PENDING after the copy makes the finished entry visible to other
                // apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(insertedUri, values, null, null);
                }
                // The private copy and its row are dropped only after the public copy and the
                // pending update succeed.
                secretFile.delete();
                dbHelper.deleteFile(hiddenFile.id);

                new Handler(Looper.getMainLooper()).post(new RestoreSuccessTask());
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new RestoreErrorTask(e));
            }
        }

        class RestoreProgressUpdater implements Runnable {
            private final int progress;
            RestoreProgressUpdater(int progress) { this.progress = progress; }
            public void run() { updateProgress(progress); }
        }

        class RestoreSuccessTask implements Runnable {
            public void run() {
                hideProgress(); 
                loadFiles();
                Toast.makeText(VaultActivity.this, "File Restored Successfully", Toast.LENGTH_SHORT).show();
            }
        }

        class RestoreErrorTask implements Runnable {
            private final Exception e;
            RestoreErrorTask(Exception e) { this.e = e; }
            public void run() {
                hideProgress();
                Toast.makeText(VaultActivity.this, "Restore Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // === METADATA HELPERS ===
    private String getFileName(Uri uri) {
        String result = null;
        // The display name is queried only for content URIs. Otherwise, or when none is found, the
        // last path segment is used, e.g. "/a/b/c.jpg" gives "c.jpg".
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {} finally {
                if (cursor != null) cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Returns 0 when the provider has no row or a null SIZE; HideFileTask treats 0 as an unknown
     * size.
     */
    private long getFileSize(Uri uri) {
        long size = 0;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(index)) size = cursor.getLong(index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return size;
    }

    /**
     * Works only on Q and later. Returns null when there is no row or the query or column lookup
     * throws; the caller then picks a default folder.
     */
    private String getOriginalRelativePath(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = null;
            try {
                String[] proj = { MediaStore.MediaColumns.RELATIVE_PATH };
                cursor = getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
                }
            } catch (Exception e) { } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null; 
    }
}
