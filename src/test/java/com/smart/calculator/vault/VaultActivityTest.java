/*
 * Exercises the vault screen end to end under Robolectric: each test launches it through
 * VaultHost, hides files by answering the document picker with document URIs for files under
 * external storage, then checks the private copies, the database rows, the list and the toasts.
 * Results arrive asynchronously, so the hide and unhide helpers wait for a new toast while idling
 * the main looper before anything is asserted. Tests can register another provider under the same
 * authority to make deletion fail or to return a name that leaves hidden_media.
 */
package com.smart.calculator.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import host.StorageDocumentsProvider;
import host.VaultHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VaultActivityTest {
    /**
     * The tests only compare these bytes after copying; nothing decodes them.
     */
    private static final byte[] VIDEO = "not really an mp4".getBytes();

    private Activity vault;
    private byte[] image;

    @Before
    public void launch() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 7x5 JPEG so the image viewer can decode it; opensImageViewer checks those
        // dimensions.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        image = jpeg.toByteArray();
        // launch also registers the default documents provider, which a test may replace
        // afterwards.
        vault = VaultHost.launch();
    }

    /** A refusing documents provider: the original can't be deleted. */
    public static class RefusingProvider extends StorageDocumentsProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Deletion fails both through the delete call and through delete(), which reports zero
            // rows.
            throw new SecurityException("refused");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A documents provider whose document name leaves hidden_media. */
    public static class EscapingProvider extends StorageDocumentsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A display name with "../" that, joined onto hidden_media, would point outside it.
            cursor.addRow(new Object[]{"../escape.jpg", 1});
            return cursor;
        }
    }

    private List<FileDatabaseHelper.HiddenFile> rows() {
        // A separate helper on the vault's database, closed again once the rows are read.
        try (FileDatabaseHelper db = new FileDatabaseHelper(vault)) {
            return db.getAllFiles();
        }
    }

    private File original(String path) {
        // Document paths are relative to the external storage root, as the provider serves them.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private File hidden(String name) {
        // Where a hidden copy is expected, under the picked file's display name.
        return new File(vault.getFilesDir(), "hidden_media/" + name);
    }

    private ListView list() {
        return vault.findViewById(R.id.listViewFiles);
    }

    private View row(int position) {
        // A fresh row view with no recycled view, so buttons and visibility reflect the current
        // item only.
        return list().getAdapter().getView(position, null, list());
    }

    /** Waits for the copy thread and runs what it posted, until a new toast shows. */
    private String awaitToast(int shownBefore) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; if no toast appears, the previous toast text (or
        // null) comes back and the caller's assert fails instead of hanging.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(10);
            // Runs tasks queued on the main looper so posted results and toasts take effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the file at path (under the documents root) through fab and the picker's result. */
    private String hide(String path, byte[] bytes) throws Exception {
        // Creates the folders so the provider can serve the file at that document path.
        original(path).getParentFile().mkdirs();
        Files.write(original(path).toPath(), bytes);
        vault.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Counted before the result is delivered, so a toast shown during receiveResult itself is
        // still detected.
        int shown = ShadowToast.shownToastCount();
        shadowOf(vault).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(StorageDocumentsProvider.documentUri(path)));
        return awaitToast(shown);
    }

    private String unhide(int position) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        row(position).findViewById(R.id.btnUnhide).performClick();
        return awaitToast(shown);
    }

    private Intent tap(int position) {
        // Passes the position as the id as well; getNextStartedActivity gives null when the tap
        // started nothing.
        list().performItemClick(row(position), position, position);
        return shadowOf(vault).getNextStartedActivity();
    }

    @Test
    public void listsHiddenFilesOrShowsEmptyState() {
        // Launch must request storage read, then write permission.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(vault).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, vault.findViewById(R.id.tvEmptyState).getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        try (FileDatabaseHelper db = new FileDatabaseHelper(vault)) {
            db.addFile("a.jpg", "/x/a.jpg", "image", "content://d/a", "Pictures/");
            db.addFile("b.mp4", "/x/b.mp4", "video", "content://d/b", "Movies/");
        }
        // Relaunching makes the vault read the two rows just inserted.
        vault = VaultHost.launch();

        assertEquals(View.GONE, vault.findViewById(R.id.tvEmptyState).getVisibility());
        assertEquals(2, list().getCount());
        assertEquals("a.jpg", ((TextView) row(0).findViewById(R.id.tvFileName)).getText().toString());
        // Play shows only on the video row, while unhide appears on every row.
        assertEquals(View.GONE, row(0).findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.btnUnhide).getVisibility());
    }

    @Test
    public void hidesPickedFile() throws Exception {
        assertEquals("File Hidden Successfully", hide("Pictures/Trip/a.jpg", image));

        assertFalse(original("Pictures/Trip/a.jpg").exists());
        assertArrayEquals(image, Files.readAllBytes(hidden("a.jpg").toPath()));
        FileDatabaseHelper.HiddenFile row = rows().get(0);
        assertEquals("image", row.fileType);
        // The document path minus its file name: "Pictures/Trip/a.jpg" gives "Pictures/Trip/".
        assertEquals("Pictures/Trip/", row.originalRelativePath);
        assertEquals(1, list().getCount());

        hide("Movies/b.mp4", VIDEO);
        assertEquals("video", rows().get(1).fileType);

        // A second file of the same name from another folder keeps its own copy.
        hide("DCIM/a.jpg", VIDEO);
        // The first a.jpg is unchanged, so the second copy lives at another path, found through
        // its row's filePath.
        assertArrayEquals(image, Files.readAllBytes(hidden("a.jpg").toPath()));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(rows().get(2).filePath).toPath()));
    }

    @Test
    public void failedHideKeepsOriginalAndAddsNoRow() throws Exception {
        // Replaces the registered provider for the rest of this test.
        Robolectric.setupContentProvider(RefusingProvider.class, StorageDocumentsProvider.AUTHORITY);
        assertEquals("Failed to delete original", hide("Pictures/a.jpg", image));
        assertFalse(hidden("a.jpg").exists());

        Robolectric.setupContentProvider(EscapingProvider.class, StorageDocumentsProvider.AUTHORITY);
        assertEquals("Error: Invalid file name", hide("Pictures/a.jpg", image));
        // Where "../escape.jpg" would land: the files folder, one level above hidden_media.
        assertFalse(new File(vault.getFilesDir(), "escape.jpg").exists());

        // Neither failure removes the original or adds a database row.
        assertTrue(original("Pictures/a.jpg").exists());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void restoresIntoMediaStore() throws Exception {
        hide("Pictures/Trip/a.jpg", image);
        hide("Movies/b.mp4", VIDEO);

        // The video (position 1) goes first, so position 0 still refers to the image after the
        // list shrinks.
        assertEquals("File Restored Successfully", unhide(1));
        assertEquals("File Restored Successfully", unhide(0));

        assertRestored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", "Movies/", VIDEO);
        assertRestored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "Pictures/Trip/", image);
        assertFalse(hidden("a.jpg").exists());
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, vault.findViewById(R.id.tvEmptyState).getVisibility());
    }

    private void assertRestored(Uri collection, String name, String relativePath, byte[] bytes) throws Exception {
        try (Cursor c = vault.getContentResolver().query(collection, null,
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(relativePath, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING back at 0 means the restored entry is published.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            // Builds the item's URI from its _ID to read the content back.
            Uri uri = ContentUris.withAppendedId(collection, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = vault.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void restoreOfMissingFileKeepsRow() throws Exception {
        hide("Pictures/a.jpg", image);
        // Removes the private copy while keeping its row.
        hidden("a.jpg").delete();

        // A failed restore keeps the row, so the file stays listed.
        assertEquals("Restore Failed: File missing", unhide(0));
        assertEquals(1, rows().size());
    }

    @Test
    public void opensImageViewer() throws Exception {
        hide("Pictures/a.jpg", image);
        Intent intent = tap(0);
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());

        // setup() takes the viewer through create, start and resume with the intent from the tap.
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // 7x5 matches the bitmap made in launch, so the JPEG was decoded from the hidden copy.
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }

    @Test
    public void opensVideoPlayerFromRowAndPlayButton() throws Exception {
        hide("Movies/b.mp4", VIDEO);
        Intent intent = tap(0);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        // The player gets the hidden copy's path, not the original's.
        assertEquals(hidden("b.mp4").getPath(), shadowOf(video).getVideoPath());
        player.findViewById(R.id.btnClose).performClick();
        assertTrue(player.isFinishing());

        // The play button sends the same file_path extra as a tap on the row.
        row(0).findViewById(R.id.btnPlay).performClick();
        assertEquals(hidden("b.mp4").getPath(), shadowOf(vault).getNextStartedActivity().getStringExtra("file_path"));
    }

    @Test
    public void tapOnMissingFileOpensNothing() throws Exception {
        hide("Pictures/a.jpg", image);
        hidden("a.jpg").delete();
        // Clears the picker intent and other earlier ones, so a null from tap means the tap
        // started nothing.
        shadowOf(vault).clearNextStartedActivities();

        assertNull(tap(0));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensSettings() {
        vault.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(vault).getNextStartedActivity();

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Only the title is checked.
        assertEquals("Settings", settings.getTitle().toString());
    }
}
