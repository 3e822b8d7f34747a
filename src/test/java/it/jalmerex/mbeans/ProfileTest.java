/*
 * Drives the profile photo screen and its account actions against the test server from the base
 * class. A picked or captured image goes through a crop step and is stored twice: as a PNG in the
 * app's folder and as the own contact's picture in the database. A sync run the way the alarm runs
 * it then uploads the change, and onServer reads the result back through a server login. Media
 * answers every media-store query with one row holding a chosen file path, and NoRows answers with
 * no row. Each test clears Utility.updateImageAccount before it opens the screen.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import eu.janmuller.android.simplecropimage.CropImage;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.LoginActivity;
import it.jalmerex.mbeans.views.MB_NewContactActivity;
import it.jalmerex.mbeans.views.MB_UserPhotoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap pixel reads, compression and decoding real, so the size and colour
 * assertions on cropped and rotated images test actual image data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** Issue 12: the profile screen, its photo (crop, rotate, delete) and deleting the account. */
public class ProfileTest extends AppTestBase {

    /**
     * Used both for signIn and for the server login in onServer, so the two stay the same account.
     */
    static final long PHONE = 393331234567L;

    /** The media store as the gallery and the tone picker leave it: every row's DATA is {@link #path}. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. Tests set it before
         * registering the provider or before the next query, and SettingsTest reuses it for the
         * ringtone picker.
         */
        static String path;
        public boolean onCreate() { return true; }
        /**
         * Every query gets exactly one row under the "_data" column, whatever the URI, projection
         * or selection, so any URI under the registered authority resolves to path.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The media store once the picked photo or tone is deleted: no row. */
    public static class NoRows extends Media {
        /**
         * Keeps the "_data" column but returns no row, so the lookup finds the column and no data.
         * The tests expect error_load_photo or error_load_tone in that case.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return new MatrixCursor(new String[]{"_data"});
        }
    }

    /** The own Contact's picture in the DB. */
    private String myPicture() {
        // Goes through the same helper singleton and the current account. The returned string is
        // what Utility.getBase64Bitmap decodes and what the server's PICTURE is compared with.
        HelperDB hdb = HelperDB.getInstance(app);
        Account a = Utility.getCurrentAccount(app, hdb, HelperDB.getDb(app));
        return hdb.getContactInfoByIdUser(HelperDB.getDb(app), a.getId_user(), a.get_id()).getPicture();
    }

    /** A sync as the 5-minute alarm starts it. */
    private void sync() {
        // runStartedServices runs the services the receiver queued, so the upload has finished by
        // the time sync returns.
        new MBeanService().onReceive(app, new Intent().putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM));
        runStartedServices();
    }

    private JSONObject onServer() throws Exception {
        // The login answer carries the stored NAME, EMAIL and PICTURE, so it shows what the last
        // sync uploaded. Once the account is deleted, the same call answers with an ERROR array
        // instead.
        return server.call("/login.php", new JSONObject().put("PHONE", PHONE).put("PWD", "secret1"));
    }

    /** A bitmap red in its left half and blue in its right half. */
    private static Bitmap halves(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Columns from width/2 onward turn blue. For 400x300, columns 0..199 are red and 200..399
        // are blue. For 200x200, columns 0..99 are red.
        for (int x = width / 2; x < width; x++) for (int y = 0; y < height; y++) b.setPixel(x, y, Color.BLUE);
        return b;
    }

    /** Taps the photo and picks an entry of its menu: 0 camera, 1 gallery, 2 delete. */
    private Intent photoMenu(MB_UserPhotoActivity photo, int item) {
        photo.findViewById(R.id.imageContatto).performClick();
        // The menu is a list dialog, so clickOnItem selects by position in the list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        // Null when the chosen entry starts no activity, which is what the delete entry is
        // expected to do.
        return shadowOf(photo).getNextStartedActivity();
    }

    /** The account's PNG file. */
    private Bitmap stored() {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which the
        // delete check relies on.
        return BitmapFactory.decodeFile(MB_UserPhotoActivity.mbeansFolderName + "/" + Utility.getCurrentIdAccount(app) + ".png");
    }

    @Test
    public void pickedPhotoIsCroppedStoredAndUploaded() throws Exception {
        signIn(PHONE, "secret1", "Mario");
        // The field is static, so its value carries over between tests in the same process. It is
        // cleared before the screen opens.
        Utility.updateImageAccount = false;
        File f = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            halves(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = f.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        MB_UserPhotoActivity photo = Robolectric.buildActivity(MB_UserPhotoActivity.class).setup().get();
        assertTrue(visibleText(photo.getWindow().getDecorView()).contains("Mario\nmario@example.com"));
        pickAndCrop(photo);

        String picture = myPicture();
        Bitmap b = Utility.getBase64Bitmap(picture);
        // 400x300 cropped to its centre square keeps x 50..349, so red 50..199 and blue 200..349.
        // Scaled by 0.4 to 120x120, that gives red columns 0..59 and blue columns 60..119, hence
        // the checks at x 5 and x 114.
        assertEquals(120, b.getWidth());
        assertEquals(120, b.getHeight());
        assertEquals(Color.RED, b.getPixel(5, 60));
        assertEquals(Color.BLUE, b.getPixel(114, 60));
        // The file on disk and the database picture must hold the same image.
        assertTrue(stored().sameAs(b));

        sync();
        assertEquals(picture, onServer().getString("PICTURE"));

        // a photo taken turned: its EXIF orientation straightens it, red left half on top
        File turned = new File(app.getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(turned)) {
            halves(400, 300).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        // ROTATE_90 turns the 400x300 image into 300x400 with red in rows 0..199. The centre
        // square keeps rows 50..349, so after scaling red fills the top 60 rows.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Media.path = turned.getPath();
        pickAndCrop(photo);
        // JPEG is lossy, so these checks compare one channel against a threshold instead of
        // expecting exact colours.
        assertTrue(Color.red(stored().getPixel(114, 5)) > 200);
        assertTrue(Color.blue(stored().getPixel(5, 114)) > 200);

        // a photo gone from the media store since it was picked: the load error
        Robolectric.setupContentProvider(NoRows.class, "gone");
        // The gallery result points at an authority served by NoRows, so the picked image has no
        // row to load.
        shadowOf(photo).receiveResult(photoMenu(photo, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/images/9")));
        assertEquals(app.getString(R.string.error_load_photo), ShadowToast.getTextOfLatestToast());
    }

    /** Picks {@link Media#path} from the gallery; no crop app here: the bundled CropImage crops the centre square. */
    private void pickAndCrop(MB_UserPhotoActivity photo) {
        Intent pick = photoMenu(photo, 1);
        // The gallery entry must use ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // No crop app is registered in this test, so the next started activity is the intent for
        // the bundled CropImage.
        Intent crop = shadowOf(photo).getNextStartedActivity();
        // The crop intent itself is handed to CropImage, so the cropper gets the extras the screen
        // put on it.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.save).performClick();
        // The cropper's own result code and intent go back as the answer to the crop request,
        // which completes the store step.
        shadowOf(photo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The picture set on another phone; here an older photo, then an empty one, is on the card. */
    @Test
    public void storedPhotoFollowsThePicture() throws Exception {
        // addUser returns the server user id that the image update call needs.
        long id = server.addUser(PHONE, "secret1", "Mario", "mario@example.com");
        Bitmap pic = halves(120, 120);
        // The picture is set on the server before this device logs in, so the login brings it
        // down.
        server.call("/update_user_image.php", new JSONObject().put("ID_MBUSER", id).put("PWD", "secret1")
                .put("IMAGE", Utility.getBase64String(pic)).put("NAME", "Mario").put("EMAIL", "mario@example.com"));
        // The test requires logIn to return 0 here.
        assertEquals(0, Utility.logIn(PHONE, "secret1", true, "39", HelperDB.getInstance(app), Utility.openDataBase(app), app));
        Utility.updateImageAccount = false;
        // An older, all-transparent 120x120 PNG is already at the account's path. Opening the
        // screen must replace it with the account's picture.
        File png = new File(MB_UserPhotoActivity.mbeansFolderName, Utility.getCurrentIdAccount(app) + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildActivity(MB_UserPhotoActivity.class).setup();
        assertTrue(stored().sameAs(pic));
        // Opening with FileOutputStream truncates the file to zero bytes. decodeFile then yields
        // null, and the next screen start must write the picture again.
        new FileOutputStream(png).close(); // a write that failed left it empty
        Robolectric.buildActivity(MB_UserPhotoActivity.class).setup();
        assertTrue(stored().sameAs(pic));
    }

    @Test
    public void cameraCropAppRotateDeleteAndDeleteAccount() throws Exception {
        signIn(PHONE, "secret1", "Mario");
        Utility.updateImageAccount = false;
        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "com.example.crop";
        cropApp.activityInfo.name = "com.example.crop.Crop";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
        MB_UserPhotoActivity photo = Robolectric.buildActivity(MB_UserPhotoActivity.class).setup().get();

        // camera, then the installed crop app: its 200x200 "data" bitmap is scaled to 120x120
        Intent camera = photoMenu(photo, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with a thumbnail in the "data" extra, not a file.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", halves(160, 120)));
        Intent crop = shadowOf(photo).getNextStartedActivity();
        assertEquals("com.example.crop.Crop", crop.getComponent().getClassName());
        // A 200x200 crop result scales by 0.6 to 120x120, so its red columns 0..99 become 0..59.
        shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", halves(200, 200)));
        assertEquals(Color.RED, stored().getPixel(5, 60));

        // rotate right: the red left half goes to the top; rotate left brings it back
        photo.findViewById(R.id.IBRotateRight).performClick();
        // Turning clockwise moves the left (red) half to the top, so (60,5) is red and (60,114) is
        // blue.
        assertEquals(Color.RED, stored().getPixel(60, 5));
        assertEquals(Color.BLUE, stored().getPixel(60, 114));
        // The rotation updates the database picture as well as the file.
        assertTrue(Utility.getBase64Bitmap(myPicture()).sameAs(stored()));
        photo.findViewById(R.id.IBRotateLeft).performClick();
        assertEquals(Color.RED, stored().getPixel(5, 60));
        sync();
        assertEquals(myPicture(), onServer().getString("PICTURE"));

        // delete photo: file gone, empty picture, uploaded by the next sync
        assertNull(photoMenu(photo, 2));
        assertNull(stored());
        assertEquals("", myPicture());
        sync();
        assertEquals("", onServer().getString("PICTURE"));

        // name and e-mail through MB_NewContactActivity, uploaded by the next sync
        photo.findViewById(R.id.bteditAccountName2).performClick();
        // Peek leaves the intent queued for follow, and the same intent is needed later to deliver
        // the editor's result back to the photo screen.
        Intent edit = shadowOf(photo).peekNextStartedActivity();
        MB_NewContactActivity editor = follow(photo, MB_NewContactActivity.class);
        ((EditText) editor.findViewById(R.id.etNicknameNewCont)).setText("Mario Rossi");
        ((EditText) editor.findViewById(R.id.etMailNC)).setText("rossi@example.com");
        editor.findViewById(R.id.ibtnConfimInsertNewCont).performClick();
        // Passing the editor's result back is what makes the photo screen show the new name and
        // e-mail.
        shadowOf(photo).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(visibleText(photo.getWindow().getDecorView()).contains("Mario Rossi\nrossi@example.com"));
        sync();
        assertEquals("Mario Rossi", onServer().getString("NAME"));
        assertEquals("rossi@example.com", onServer().getString("EMAIL"));

        // delete account: server user, local account and contacts gone, login shown
        photo.findViewById(R.id.tvEliminaAccount).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two confirmation dialogs are shown in turn, each confirmed with its positive button.
        // idle lets the pending work run and the second dialog appear.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With the user removed on the server, the login fails with error code 1.
        assertEquals(1, onServer().getJSONArray("ERROR").getJSONObject(0).getInt("CODE"));
        assertEquals(0, DatabaseUtils.queryNumEntries(HelperDB.getDb(app), "Account"));
        assertEquals(0, DatabaseUtils.queryNumEntries(HelperDB.getDb(app), "Contact"));
        // follow checks that the login screen is what the photo screen started last.
        follow(photo, LoginActivity.class);
    }
}
