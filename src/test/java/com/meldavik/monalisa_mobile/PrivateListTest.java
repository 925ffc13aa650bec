/*
 * Robolectric tests for the Private tab of MainActivity: adding entries by hand or from a scanned
 * QR code, deleting, starring, choosing a default and sharing. Each test starts on the Private tab
 * against an empty feed, seeds rows straight into the database through ParseJsonToDB, then drives
 * buttons and dialogs and checks both the list adapter and the database. Rows written outside the
 * UI show in the list only after reopenPrivateTab, so the tests call it after each such write.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateListTest {

    private MainActivity main;

    @Before
    public void openPrivateTab() throws Exception {
        Host.serveFeed(Host.feed());
        main = (MainActivity) Host.launch();
        main.viewPager.setCurrentItem(1);
        Host.run(100);
    }

    /**
     * Static and taking any Activity so SettingsTest and StartTest can seed a private row the same
     * way; the same 1 given to the constructor is passed to getPresentationId to find the row
     * again.
     */
    static Presentation addPrivate(Activity activity, String title, String user) {
        ParseJsonToDB db = new ParseJsonToDB(activity);
        String json = db.createJsonToPres(title, "https://slides.example/" + user, user, "secret", "");
        db.addPresentationManual(new Presentation(user, "secret", 1, 0, 0, title,
                "https://slides.example/" + user, "", json, 0));
        // The row is read back through its id, so callers get the id that later tests compare with
        // getDefaultPresentationStarredId.
        return db.getPresentation(db.getPresentationId(1, user, "secret"));
    }

    private ListView list() {
        return main.findViewById(R.id.listViewPanelPrivate);
    }

    /**
     * Leaves for tab 0 and comes back so the Private list is rebuilt from the current database
     * contents.
     */
    private void reopenPrivateTab() {
        main.viewPager.setCurrentItem(0);
        Host.run(100);
        main.viewPager.setCurrentItem(1);
        Host.run(100);
    }

    /**
     * The adapter items are Presentation objects, so position 0 is the first row shown.
     */
    private static String title(ListView listView, int position) {
        return ((Presentation) listView.getAdapter().getItem(position)).getTitle();
    }

    /** Clicks add and picks choice (0 QR code, 1 manual). */
    private void add(int choice) {
        main.addButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choice list is single choice: checking index 0 picks the QR scanner and index 1 the
        // manual form before the positive button confirms.
        dialog.getListView().setItemChecked(choice, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    @Test
    public void addByHandChecksFieldsAndLandsOnPrivateTab() {
        add(1);
        Activity form = Host.follow();
        assertTrue(form instanceof AddNewEntryActivity);
        EditText title = form.findViewById(R.id.editTextTitle);
        EditText url = form.findViewById(R.id.editTextURL);
        EditText user = form.findViewById(R.id.editTextUsername);
        form.findViewById(R.id.buttonAddNewEntry).performClick();
        // One click with every field empty sets an error on each of the three required fields at
        // once.
        assertEquals("Title can not be empty", title.getError().toString());
        assertEquals("URL can not be empty", url.getError().toString());
        assertEquals("Username can not be empty", user.getError().toString());

        title.setText("Lobby");
        // Typing into a field clears its error straight away, before the next click.
        assertNull(title.getError());
        url.setText("not a url");
        user.setText("lobby");
        form.findViewById(R.id.buttonAddNewEntry).performClick();
        // A non-empty but malformed URL gets its own message rather than the empty-field one.
        assertEquals("Invalid URL", url.getError().toString());

        url.setText("https://slides.example/lobby");
        ((EditText) form.findViewById(R.id.editTextPass)).setText("secret");
        form.findViewById(R.id.buttonAddNewEntry).performClick();
        assertTrue(ShadowToast.showedToast("Presentation added"));
        // A valid entry closes the form, and the relaunched MainActivity opens on tab 1 showing
        // the new row.
        assertTrue(form.isFinishing());

        main = (MainActivity) Host.follow();
        assertEquals(1, main.getCurrentPageView());
        assertEquals(1, list().getCount());
        assertEquals("Lobby", title(list(), 0));
    }

    @Test
    public void addByHandRefusesUsedUsername() {
        addPrivate(main, "Lobby", "lobby");
        add(1);
        Activity form = Host.follow();
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("Other");
        ((EditText) form.findViewById(R.id.editTextURL)).setText("https://slides.example/other");
        ((EditText) form.findViewById(R.id.editTextUsername)).setText("lobby");
        ((EditText) form.findViewById(R.id.editTextPass)).setText("secret");
        form.findViewById(R.id.buttonAddNewEntry).performClick();
        // The username is checked against every stored presentation; on a clash the form stays
        // open and the database keeps one private row.
        assertTrue(ShadowToast.showedToast("Username is already used in another presentation"));
        assertTrue(!form.isFinishing());
        assertEquals(1, new ParseJsonToDB(main).getAllPrivatePresentations().size());
    }

    @Test
    public void deleteAsksFirst() {
        addPrivate(main, "Lobby", "lobby");
        addPrivate(main, "Hall", "hall");
        reopenPrivateTab();
        main.deleteButton.performClick();
        // Without a selected row the delete button only shows a hint toast.
        assertTrue(ShadowToast.showedToast("Select presentation to delete it"));

        Host.select(list(), 0);
        main.deleteButton.performClick();
        // The negative button dismisses the confirmation and leaves both rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list().getCount());

        // Row 0 is still selected, so confirming deletes Lobby and Hall moves up to position 0.
        main.deleteButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete presentation?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(1, list().getCount());
        assertEquals("Hall", title(list(), 0));
    }

    @Test
    public void starredRowsFormTheFavoriteTab() {
        addPrivate(main, "Lobby", "lobby");
        reopenPrivateTab();
        // A row view built by the adapter with no recycled view carries its own star click
        // handler, so clicking it stars that presentation.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.starTextView).performClick();
        main.viewPager.setCurrentItem(0);
        Host.run(100);
        ListView favorites = main.findViewById(R.id.listViewPanelFav);
        assertEquals(1, favorites.getCount());
        assertEquals("Lobby", title(favorites, 0));

        // unstarring on the Favorite tab drops the row
        favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.starTextView).performClick();
        // Unstarring removes the row from the Favorite adapter at once and clears it from the
        // starred rows in the database.
        assertEquals(0, favorites.getCount());
        assertTrue(new ParseJsonToDB(main).getAllStarredPresentations().isEmpty());
    }

    @Test
    public void defaultIsSetMovedAndCleared() {
        ParseJsonToDB db = new ParseJsonToDB(main);
        Presentation lobby = addPrivate(main, "Lobby", "lobby");
        Presentation hall = addPrivate(main, "Hall", "hall");
        reopenPrivateTab();

        Host.select(list(), 0);
        main.defaultStarAdd.performClick();
        assertTrue(ShadowToast.showedToast("Presentation must be favorite before is set as default"));
        // -1 is what the database reports when no presentation is the default.
        assertEquals(-1, db.getDefaultPresentationStarredId());

        lobby.setStarred(1);
        db.setStarredPresentation(lobby);
        hall.setStarred(1);
        db.setStarredPresentation(hall);
        reopenPrivateTab();
        Host.select(list(), 0);
        main.defaultStarAdd.performClick();
        // With both rows starred, the default goes to the selected row and its row view shows the
        // default marker.
        assertEquals(lobby.getId(), db.getDefaultPresentationStarredId());
        assertEquals(TextView.VISIBLE, list().getAdapter().getView(0, null, list())
                .findViewById(R.id.defaultStarAddTextView).getVisibility());

        Host.select(list(), 1);
        main.defaultStarAdd.performClick();
        assertEquals(hall.getId(), db.getDefaultPresentationStarredId());
        // Setting Hall as default takes the mark off Lobby, so at most one starred row is default.
        assertEquals(0, db.getPresentation(lobby.getId()).getDefaultStar());

        // Pressing again with the current default still selected clears it back to -1.
        main.defaultStarAdd.performClick();
        assertEquals(-1, db.getDefaultPresentationStarredId());
    }

    /**
     * Decodes the QR image the share dialog shows back into the text it encodes.
     */
    private String shareAndDecode() throws Exception {
        Host.select(list(), 0);
        main.shareButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.qrcodeImageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies every pixel into one int array with row stride w, e.g. a 200 by 200 bitmap fills
        // 40000 entries, the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private void scan(int resultCode, String contents) {
        add(0);
        // The add dialog's QR choice starts the scanner for a result; its intent is captured here
        // so the result can be fed back against it.
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scanner.intent.getComponent().getClassName());
        Intent result = new Intent();
        // A null content sends an empty result intent, as a cancelled scan would.
        if (contents != null) {
            result.putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        // Delivers the scanner result to MainActivity as if the scanner had finished.
        shadowOf(main).receiveResult(scanner.intent, resultCode, result);
        Host.run(100);
    }

    @Test
    public void sharedQrCodeScansBackOnce() throws Exception {
        Presentation lobby = addPrivate(main, "Lobby", "lobby");
        reopenPrivateTab();
        String qr = shareAndDecode();

        scan(Activity.RESULT_OK, qr);
        // Scanning a code for a presentation that is still stored is refused and adds no second
        // row.
        assertTrue(ShadowToast.showedToast("Presentation already added"));
        assertEquals(1, list().getCount());

        new ParseJsonToDB(main).deletePresentation(lobby);
        // Once the row is deleted the same code recreates it with its title, URL and password, on
        // the Private tab.
        scan(Activity.RESULT_OK, qr);
        assertEquals(1, main.getCurrentPageView());
        assertEquals(1, list().getCount());
        Presentation scanned = (Presentation) list().getAdapter().getItem(0);
        assertEquals("Lobby", scanned.getTitle());
        assertEquals("https://slides.example/lobby", scanned.getUrl());
        assertEquals("secret", scanned.getPasswd());
    }

    @Test
    public void cancelledOrForeignScanIsRefused() {
        // Text that is not valid Base64 is refused with the generic QR error.
        scan(Activity.RESULT_OK, "{not base64}");
        assertEquals("Problem with qr code", ShadowToast.getTextOfLatestToast());
        scan(Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast("Problem with qr code"));
        // Valid Base64 that does not hold a presentation gives a different prompt; none of the
        // three scans adds a row.
        scan(Activity.RESULT_OK, android.util.Base64.encodeToString("just text".getBytes(), 0));
        assertTrue(ShadowToast.showedToast("Try one more time to scan"));
        assertEquals(0, list().getCount());
    }
}
