/*
 * Exercises the settings screen as a user would. It clears a prepared cache through the confirm
 * dialog, shows the new-version row only once a newer version name is stored, and changes the
 * storage location between two volumes registered on the shadow StorageManager. Setup is done
 * through prefs and files before the page opens, because the page reads them when it starts.
 */
package com.welrovex.jdxk.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreenTest extends UserTest {

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirming() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cache folder holds a 3 MiB file (3 * 1024 * 1024 = 3145728 bytes), so the size shown
        // before clearing cannot equal the size after.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache");
        cache.mkdirs();
        File cached = new File(cache, "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingsActivity page = open(SettingsActivity.class);
        TextView size = page.findViewById(R.id.cache_size);
        String before = size.getText().toString();
        // The wipe row only asks first; nothing is deleted until sure is clicked in the dialog.
        page.findViewById(R.id.layout_wipecache).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否清除手机内的缓存?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(cached.exists());
        assertFalse(before.equals(size.getText().toString()));
        // The success text appears on the loading popup rather than as a toast, so popupTexts
        // reads it, and until gives the popup time to show.
        assertTrue(until(() -> popupTexts(page).contains("清除成功")));
    }

    @Test
    public void versionRowOpensTheDownloadPageOnlyWhenANewerVersionIsKnown() {
        // With no new_version_name stored, the note is hidden and the row takes no clicks.
        SettingsActivity current = open(SettingsActivity.class);
        assertEquals(View.GONE, current.findViewById(R.id.text_newversion).getVisibility());
        assertFalse(current.findViewById(R.id.layout_version).isClickable());

        // A version name stored under last_login is shown after the prefix, and it makes the row
        // open a VIEW intent whose url has a /download/ path.
        prefs().putString2("last_login", "new_version_name", "99.0");
        SettingsActivity page = open(SettingsActivity.class);
        assertEquals("新版本99.0", ((TextView) page.findViewById(R.id.text_newversion)).getText().toString());
        page.findViewById(R.id.layout_version).performClick();
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().contains("/download/"));
    }

    /** A mounted storage volume at dir, as the system lists it. */
    private static void addVolume(File dir, boolean removable) throws Exception {
        dir.mkdirs();
        // StorageVolume's constructor is reached by reflection with this exact parameter list, and
        // getConstructor throws NoSuchMethodException if the running SDK's list differs, which
        // fails the test. The volume is mounted, with removable and its negation filling two of
        // the flags and the other flags false.
        android.os.storage.StorageVolume volume = android.os.storage.StorageVolume.class.getConstructor(String.class, File.class,
                File.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, long.class,
                android.os.UserHandle.class, java.util.UUID.class, String.class, String.class)
                .newInstance(dir.getName(), dir, dir, dir.getName(), !removable, removable, false, false, false, 0L,
                        android.os.Process.myUserHandle(), null, null, android.os.Environment.MEDIA_MOUNTED);
        // The volume is added to the shadow StorageManager so that the app's volume listing
        // includes dir.
        shadowOf((android.os.storage.StorageManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.STORAGE_SERVICE))
                .addStorageVolume(volume);
    }

    @Test
    public void storageLocationChoiceIsStoredAndOffersToMoveOldDownloads() throws Exception {
        login();
        File phone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "phone");
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        // phone is fixed and card is removable; file_path 0 selects the phone before the page
        // opens.
        addVolume(phone, false);
        addVolume(card, true);
        prefs().putInt2("last_login", "file_path", 0);
        // This creates downloads for user 42 (the uid login stored) and a course file on the phone
        // volume, so the phone volume holds downloaded courses when the location changes.
        new File(phone, "jdxk/downloads/42/7").mkdirs();
        new File(phone, "jdxk/downloads/42/7/page.bin").createNewFile();
        new File(phone, "jdxk/course").mkdirs();
        new File(phone, "jdxk/course/7").createNewFile();

        SettingsActivity page = open(SettingsActivity.class);
        // With two volumes, the location row is shown and labelled with the phone choice.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_savapath).getVisibility());
        assertEquals("手机内存", ((TextView) page.findViewById(R.id.path)).getText().toString());
        page.findViewById(R.id.layout_savapath).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // phone_image marks the current choice in the dialog.
        assertEquals(View.VISIBLE, choice.findViewById(R.id.phone_image).getVisibility());
        choice.findViewById(R.id.layout_sdcard).performClick();
        choice.findViewById(R.id.sure).performClick();
        // Confirming the SD card stores 1, relabels the row and puts FileUtils' downloads folder
        // under card. The latest dialog is then the offer to move the old downloads.
        assertEquals(1, prefs().getInt2("last_login", "file_path", -1));
        assertEquals("SD卡", ((TextView) page.findViewById(R.id.path)).getText().toString());
        assertTrue(com.welrovex.jdxk.utils.FileUtils.getDir("downloads").getPath().startsWith(card.getPath()));
        Dialog move = ShadowDialog.getLatestDialog();
        assertEquals("检测到内部存储中有下载的课程，是否移动到SD卡中", ((TextView) move.findViewById(R.id.message)).getText().toString());
    }
}
