/*
 * Exercises the app's content-creation flows under Robolectric against the HTTP server held by the
 * AppTest base. Most tests open the main screen, pick an option on the add-content sheet or put
 * text on the clipboard, and take the Intent the main screen starts. They then build
 * CreateActivity, EditActivity or EditVideoActivity from that Intent themselves, because a
 * shadowed start only records the Intent. The helpers chain: openSheet feeds pick, pick returns
 * what started finds, and uploadThrough ends the flow, after which lastPost and picture read back
 * what the server stored. The @Before login runs before every test, and tests that need another
 * user or a guest overwrite the token afterwards.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Area F: the add-content sheet, the create screen's steps and uploads, and the re-edit screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTest extends AppTest {

    /**
     * Saves the token-anna session before any activity is built, so the first requests already
     * carry it. Read permission for images and video is granted on the application shadow, so
     * permission checks made while picking or reading media find it granted.
     */
    @Before
    public void loginAnna() {
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), "token-anna");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Reads the whole body served at path. Tests use it to compare uploaded or downloaded files
     * byte for byte with what the server holds. path is appended to baseUrl unchanged, so it must
     * begin with a slash.
     */
    byte[] fetch(String path) throws Exception {
        try (java.io.InputStream in = new URL(server.baseUrl() + path).openStream()) { return in.readAllBytes(); }
    }

    /** The main screen with the add-content sheet open. */
    DialogFragment openSheet(MainActivity main) throws Exception {
        // The sheet is added through the fragment manager, whose commit is asynchronous, so the
        // tag lookup is polled. The following idle lets the fragment create its view before the
        // caller uses getView.
        click(main.findViewById(R.id.btn_create));
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add") != null));
        idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add");
    }

    /** Picks a sheet option, then answers the gallery picker with a content Uri serving these bytes. */
    Intent pick(MainActivity main, int option, byte[] bytes) throws Exception {
        click(openSheet(main).getView().findViewById(option));
        // Takes and consumes the pending for-result request that the option started. If the option
        // started no activity for a result, this is null and reading request.intent throws.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The Uri ends in the option's resource id, so each option gets its own Uri for the
        // registered stream.
        Uri uri = Uri.parse("content://media/external/file/" + option);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // After the OK result, the main screen forwards the picked media to the create screen; the
        // Intent is returned unstarted for the test to build.
        return started(main, CreateActivity.class);
    }

    /** On the upload step: presses upload, confirms, and waits until the create screen closes. */
    void uploadThrough(CreateActivity create) throws Exception {
        // The first press on the upload step only opens a confirmation dialog; the upload begins
        // from its positive button. The assertion fails if the screen has not finished within
        // waitFor's limit.
        click(create.findViewById(R.id.btnNext));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(create::isFinishing));
    }

    @Test
    public void f1_createButtonOpensTheSheetWithItsChoices() throws Exception {
        MainActivity main = FeedTest.startMain();
        DialogFragment sheet = openSheet(main);
        // Only these seven option ids are checked; the test never looks up R.id.btn_add5.
        for (int id : new int[]{R.id.btn_add0, R.id.btn_add1, R.id.btn_add2, R.id.btn_add3, R.id.btn_add4, R.id.btn_add6, R.id.btn_add7})
            assertNotNull(sheet.getView().findViewById(id));
        // Closing must remove the fragment; success is judged by the "add" tag no longer
        // resolving.
        click(sheet.getView().findViewById(R.id.btnClose));
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add") == null));
    }

    /** The next activity that this one starts of the given class, once it has (30 s at most); others are skipped. */
    static Intent started(Activity from, Class<?> cls) throws Exception {
        // A one-element array lets the polling lambda store the match. Each waitFor round drains
        // the queue of started activities, and at most three rounds are run. Intents of other
        // classes are consumed on the way, so a later call cannot see them.
        Intent[] found = {null};
        for (int i = 0; i < 3 && found[0] == null; i++) waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Puts text on the clipboard, as a user copying a link or a joke. */
    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Produces a solid blue JPEG at quality 90, where only the size matters. For example, f2 uses
     * 400x200 so that a quarter turn shows as height greater than width.
     */
    static byte[] jpeg(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Assumes the server appends each new post at the end of its list. Throws if the list is
     * empty.
     */
    State.Post lastPost() {
        return server.state.posts.get(server.state.posts.size() - 1);
    }

    /**
     * post.content is a server-relative path such as one under media/, so a slash is prefixed.
     * decodeByteArray gives null for bytes it cannot decode, which makes the caller's size checks
     * throw.
     */
    Bitmap picture(State.Post post) throws Exception {
        byte[] b = fetch("/" + post.content);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Test
    public void f1_guestIsSentToLogin() throws Exception {
        State.User device = new State.User(); // a device account, as fcm.php makes for a guest
        device.id = 99;
        device.token = "token-device";
        // The account is added to the server state with a saved token, so requests are
        // authenticated, but it is not a registered user.
        server.state.users.add(device);
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), device.token);
        MainActivity main = FeedTest.startMain();
        // A guest's create button must lead to LoginActivity and must never add the sheet
        // fragment.
        click(main.findViewById(R.id.btn_create));
        assertNotNull(started(main, LoginActivity.class));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("add"));
    }

    /** F2 with F7 (crop step, turned), F8 (caption step with a top text) and F9 (upload). */
    @Test
    public void f2_galleryPictureGoesThroughCropCaptionAndUpload() throws Exception {
        MainActivity main = FeedTest.startMain();
        // Option btn_add0 with a landscape 400x200 picture; the forwarded Intent carries BOOM 0
        // for this option.
        Intent intent = pick(main, R.id.btn_add0, jpeg(400, 200));
        assertEquals(0, intent.getIntExtra("BOOM", -1));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        assertTrue(create.currentStep() instanceof CropFragment);
        // Turns the picture on the crop step; the upload check below depends on this turn.
        click(create.findViewById(R.id.btn_rotate));
        click(create.findViewById(R.id.btnNext));
        assertTrue(create.currentStep() instanceof CaptionFragment);
        // The slider is visible only once the caption step is current.
        assertEquals(View.VISIBLE, create.slider.getVisibility());
        ((EditText) create.findViewById(R.id.topText)).setText("WHEN THE BUILD PASSES");
        click(create.findViewById(R.id.btnNext));
        assertTrue(create.currentStep() instanceof UploadImageFragment);
        // The count is taken first so the assertions prove exactly one post was added.
        int before = server.state.posts.size();
        uploadThrough(create);
        State.Post post = lastPost();
        assertEquals(before + 1, server.state.posts.size());
        assertEquals(1, post.author);
        assertEquals("image", post.type);
        assertEquals(1, post.state);
        Bitmap uploaded = picture(post);
        assertTrue(uploaded.getHeight() > uploaded.getWidth()); // turned from 400x200
        assertEquals(create.getString(R.string.str_upload_done), ShadowToast.getTextOfLatestToast());
    }

    /** F2's error path: a cancelled gallery pick is reported to post_error.php and opens no create screen. */
    @Test
    public void f2_cancelledPickIsReported() throws Exception {
        MainActivity main = FeedTest.startMain();
        // Option btn_add2's picker is answered with RESULT_CANCELED and null data.
        click(openSheet(main).getView().findViewById(R.id.btn_add2));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The report reaches the server asynchronously; it is recognised by its url field.
        assertTrue(waitFor(() -> server.state.errors.stream().anyMatch(e -> "ERR_PICK_IMAGE".equals(e.get("url")))));
        // Drains every Intent started so far and fails if any targets CreateActivity.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            assertNotEquals(new ComponentName(main, CreateActivity.class), next.getComponent());
    }

    /** F9's tags: picked from tags.php's list, typed as a new one, one removed by a tap; a GIF skips crop and caption. */
    @Test
    public void f9_gifUploadCarriesTheTagsKept() throws Exception {
        MainActivity main = FeedTest.startMain();
        // Picks a GIF the server already hosts. The test expects the create screen to open
        // straight on the upload step, skipping crop and caption.
        Intent intent = pick(main, R.id.btn_add3, fetch("/media/p3.gif"));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        assertTrue(create.currentStep() instanceof UploadImageFragment);
        // Typing "cat" filters the tag picker, and the listed row "#cats" is chosen.
        addTag(create, "cat", "#cats");
        // A null row submits the typed name as a new tag.
        addTag(create, "seaside views", null);
        RecyclerView bar = create.findViewById(R.id.tagsBar);
        assertEquals(3, bar.getAdapter().getItemCount()); // two tags and the add chip
        // Tapping a tag chip removes it, so the bar goes from three items to two: the one kept tag
        // plus the add chip.
        click(findByText(bar, "#cats"));
        assertEquals(2, bar.getAdapter().getItemCount());
        uploadThrough(create);
        State.Post post = lastPost();
        assertTrue(post.content.endsWith(".gif"));
        assertEquals(1, post.tags.size());
        // The post stores tag ids, and the name is resolved through the server state.
        assertEquals("seaside views", server.state.tag(post.tags.get(0)).name);
    }

    /** F9's error path: an upload the server refuses (the session has ended) offers a retry, which then goes through. */
    @Test
    public void f9_refusedUploadOffersRetry() throws Exception {
        MainActivity main = FeedTest.startMain();
        // Built while the good token is saved, so only the upload runs with the unknown token.
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, pick(main, R.id.btn_add3, fetch("/media/p7.gif"))).setup().visible().get();
        int before = server.state.posts.size();
        AppHelper.saveToken(create, "token-expired"); // a token the server no longer knows
        click(create.findViewById(R.id.btnNext));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The refusal shows in a dialog whose text is str_upload_error1; the test polls until that
        // text is present.
        assertTrue(waitFor(() -> findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), create.getString(R.string.str_upload_error1)) != null));
        assertEquals(before, server.state.posts.size());
        assertFalse(create.isFinishing());
        AppHelper.saveToken(create, "token-anna");
        // The latest dialog is the refusal, and its positive button retries now that a known token
        // is saved again.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(create::isFinishing));
        // The retry adds exactly one post, so the refused attempt stored nothing.
        assertEquals(before + 1, server.state.posts.size());
    }

    /** Opens the tag picker from the add chip, types, and picks the listed row or submits the typed name. */
    void addTag(CreateActivity create, String text, String row) throws Exception {
        RecyclerView bar = create.findViewById(R.id.tagsBar);
        // RecyclerView creates rows only during layout, so the bar is measured unbounded and laid
        // out at a fixed size before its labels can be found.
        idle();
        bar.measure(0, 0); bar.layout(0, 0, 1000, 100);
        // The add chip is found by its label, str_tag_add_ask.
        click(findByText(bar, create.getString(R.string.str_tag_add_ask)));
        Dialog picker = ShadowDialog.getLatestDialog();
        SearchView search = picker.findViewById(R.id.searchView);
        // With no row given, setQuery with submit true hands the typed text to the picker as a new
        // tag; idle lets that settle before returning.
        if (row == null) { search.setQuery(text, true); idle(); return; }
        // Without submit, the query only filters the list. The list is re-laid out on each poll
        // because matching rows arrive from the server asynchronously.
        search.setQuery(text, false);
        RecyclerView list = picker.findViewById(R.id.mList);
        assertTrue(waitFor(() -> { list.measure(0, 0); list.layout(0, 0, 1000, 1000); return findByText(list, row) != null; }));
        // Clicks the parent of the matching text, which is the row view.
        click((View) findByText(list, row).getParent());
        // Picking a row must close the picker.
        assertFalse(picker.isShowing());
    }

    /** F3 with F10: a gallery video goes to the video upload step and is posted. */
    @Test
    public void f3_galleryVideoIsUploaded() throws Exception {
        MainActivity main = FeedTest.startMain();
        // clip.mp4 is read relative to the working directory; option btn_add4 is the gallery video
        // option.
        Intent intent = pick(main, R.id.btn_add4, Files.readAllBytes(Paths.get("stubs/server/clip.mp4")));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        assertTrue(create.currentStep() instanceof VideoUploadFragment);
        uploadThrough(create);
        State.Post post = lastPost();
        assertEquals("video", post.type);
        // The server must hold exactly the picked bytes.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/clip.mp4")), fetch("/" + post.content));
    }

    /** F10's rule: a video over five minutes gets no upload button. */
    @Test
    public void f10_tooLongVideoIsRefused() throws Exception {
        MainActivity main = FeedTest.startMain();
        Intent intent = pick(main, R.id.btn_add4, Files.readAllBytes(Paths.get("stubs/server/clip.mp4")));
        // The duration is keyed by the path of the IMG Uri the create Intent carries, and must be
        // registered before the activity is built. 300001 ms is one millisecond over five minutes
        // (300000 ms).
        ShadowMediaMetadataRetriever.addMetadata(((Uri) intent.getParcelableExtra("IMG")).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "300001");
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        // The upload press shows the refusal dialog instead of a confirmation.
        click(create.findViewById(R.id.btnNext));
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findByText(refusal.getWindow().getDecorView(), create.getString(R.string.str_upload_error4)));
        // The refusal's positive button is hidden, so the video cannot be sent.
        assertEquals(View.GONE, refusal.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    /** F4 with F8's text card: the clipboard text becomes a picture drawn in the caption font. */
    @Test
    public void f4_clipboardTextBecomesATextCard() throws Exception {
        // The clipboard is filled before the main screen starts; option btn_add1 then starts
        // CreateActivity directly, with the text in the TEXT extra.
        copy("Monday again");
        MainActivity main = FeedTest.startMain();
        click(openSheet(main).getView().findViewById(R.id.btn_add1));
        Intent intent = started(main, CreateActivity.class);
        assertEquals("Monday again", intent.getStringExtra("TEXT"));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        // A text card opens on the caption step, with the clipboard text already in the top field.
        assertTrue(create.currentStep() instanceof CaptionFragment);
        EditText top = create.findViewById(R.id.topText);
        assertEquals("Monday again", top.getText().toString());
        assertNotNull(top.getTypeface());
        assertSame(((CaptionView) create.findViewById(R.id.imgView)).typeface, top.getTypeface()); // fonts/font005.ttf
        // Moves from the caption step to the upload step; the drawn card is at least 500 pixels on
        // each side.
        click(create.findViewById(R.id.btnNext));
        uploadThrough(create);
        Bitmap card = picture(lastPost());
        assertTrue(card.getWidth() >= 500 && card.getHeight() >= 500);
    }

    /** F5: a media link on the clipboard is downloaded and opened on the create screen; an empty clipboard is refused. */
    @Test
    public void f5_linkFromClipboardIsDownloaded() throws Exception {
        MainActivity main = FeedTest.startMain();
        // An empty clipboard must show str_error_buffer in the main window and start nothing.
        copy("");
        click(openSheet(main).getView().findViewById(R.id.btn_add7));
        assertTrue(waitFor(() -> findByText(main.getWindow().getDecorView(), main.getString(R.string.str_error_buffer)) != null));
        // A direct media link on the clipboard is downloaded into a local file.
        copy(server.baseUrl() + "/media/p8.jpg");
        click(openSheet(main).getView().findViewById(R.id.btn_add7));
        Intent intent = started(main, CreateActivity.class);
        // BOOM 2 marks a link download, and IMG points at the downloaded file, whose bytes match
        // the served picture.
        assertEquals(2, intent.getIntExtra("BOOM", -1));
        assertArrayEquals(fetch("/media/p8.jpg"), Files.readAllBytes(Paths.get(((Uri) intent.getParcelableExtra("IMG")).getPath())));
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
        // A downloaded picture opens on the crop step.
        assertTrue(create.currentStep() instanceof CropFragment);
    }

    /** F6: a photo-site link is read through its "?__a=1" JSON (served here) and its video downloaded; another link is refused. */
    @Test
    public void f6_photoSiteImport() throws Exception {
        // Ion's default instance is shared by the whole process, so its request factory is wrapped
        // here and restored in the finally block.
        Ion.Config config = Ion.getDefault(RuntimeEnvironment.getApplication()).configure();
        AsyncHttpRequestFactory real = config.getAsyncHttpRequestFactory();
        // the test's network: the photo site's host is this machine's replacement server
        config.setAsyncHttpRequestFactory((uri, method, headers) -> real.createAsyncHttpRequest(
                "www.instagram.com".equals(uri.getHost()) ? Uri.parse(server.baseUrl() + uri.getEncodedPath() + "?" + uri.getEncodedQuery()) : uri, method, headers));
        try {
            MainActivity main = FeedTest.startMain();
            // A link to any other host is refused with str_instagram_link_error and starts
            // nothing.
            copy("https://example.com/p/6/");
            click(openSheet(main).getView().findViewById(R.id.btn_add6));
            assertEquals(main.getString(R.string.str_instagram_link_error), ShadowToast.getTextOfLatestToast());
            // a file that can't be downloaded opens nothing
            server.route("/p/7/", r -> stubserver.StubServer.obj("graphql", stubserver.StubServer.obj("shortcode_media",
                    stubserver.StubServer.obj("is_video", false, "display_url", "http://127.0.0.1:1/p7.jpg"))));
            copy("https://www.instagram.com/p/7/");
            click(openSheet(main).getView().findViewById(R.id.btn_add6));
            assertTrue(waitFor(() -> main.getString(R.string.str_error_connection_try_again).equals(ShadowToast.getTextOfLatestToast())));
            // Drains every Intent started so far and fails if any targets CreateActivity.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
                assertNotEquals(new ComponentName(main, CreateActivity.class), next.getComponent());
            // For /p/6/ the test expects a video: the forwarded Intent carries TEXT "video" and
            // the downloaded bytes of p6.mp4, and the create screen opens on the video upload
            // step.
            copy("https://www.instagram.com/p/6/");
            click(openSheet(main).getView().findViewById(R.id.btn_add6));
            Intent intent = started(main, CreateActivity.class);
            assertEquals("video", intent.getStringExtra("TEXT"));
            assertArrayEquals(fetch("/media/p6.mp4"), Files.readAllBytes(Paths.get(((Uri) intent.getParcelableExtra("IMG")).getPath())));
            CreateActivity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().visible().get();
            assertTrue(create.currentStep() instanceof VideoUploadFragment);
        } finally {
            config.setAsyncHttpRequestFactory(real);
        }
    }

    /** F11 (moderator build): the dev bar's edit opens the post's picture, which is cropped and sent back. */
    @Test
    public void f11_postPictureIsCroppedAndReplaced() throws Exception {
        // Debug mode shows the dev bar with its fast-edit button.
        AppHelper.debug = true;
        MainActivity main = FeedTest.startMain();
        // Fast edit acts on the post on screen, so the test waits until that is post 8.
        assertTrue(waitFor(() -> main.postId == 8));
        click(main.findViewById(R.id.btn_fast_edit));
        Intent intent = started(main, EditActivity.class);
        assertEquals(8, intent.getIntExtra("ID", 0));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().visible().get();
        CropImageView crop = edit.findViewById(R.id.imgCropView);
        // The post's picture loads asynchronously; the crop view has no whole-image rect until it
        // does.
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null));
        crop.setCropRect(new Rect(0, 0, 320, 160));
        click(edit.findViewById(R.id.btn_crop));
        // Cropping replaces the shown picture with the cropped area, so a 320x160 selection
        // becomes a 320x160 picture.
        assertEquals(new Rect(0, 0, 320, 160), crop.getWholeImageRect());
        click(edit.findViewById(R.id.btnNext));
        // Confirms the send; the server must then hold a 320x160 picture for post 8.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(waitFor(edit::isFinishing));
        Bitmap replaced = picture(server.state.post(8));
        assertEquals(320, replaced.getWidth());
        assertEquals(160, replaced.getHeight());
    }

    /** F11's rights: a user who neither wrote the post nor moderates is refused, and cancel drops the edit. */
    @Test
    public void f11_othersEditIsRefused() throws Exception {
        // A non-moderating user who did not write post 8; the content is saved to prove it stays
        // unchanged.
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), "token-vera");
        String before = server.state.post(8).content;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("ID", 8)).setup().visible().get();
        CropImageView crop = edit.findViewById(R.id.imgCropView);
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null));
        crop.setCropRect(new Rect(0, 0, 100, 100));
        click(edit.findViewById(R.id.btn_crop));
        click(edit.findViewById(R.id.btnNext));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The refusal arrives as the str_upload_err toast, and the edit screen stays open.
        assertTrue(waitFor(() -> edit.getString(R.string.str_upload_err).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(edit.isFinishing());
        assertEquals(before, server.state.post(8).content);
        // Cancel reloads the post's picture, recognised here by its 320-pixel width.
        click(edit.findViewById(R.id.btnPrev));
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null && crop.getWholeImageRect().width() == 320));
    }

    /** F11's cancel when the post's picture can no longer be had: the edited picture stays and can be edited on. */
    @Test
    public void f11_cancelWhoseReloadFailsKeepsTheEditedPicture() throws Exception {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("ID", 8)).setup().visible().get();
        CropImageView crop = edit.findViewById(R.id.imgCropView);
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null));
        crop.setCropRect(new Rect(0, 0, 100, 100));
        click(edit.findViewById(R.id.btn_crop));
        // Removing the post makes the reload on cancel fail.
        server.state.posts.remove(server.state.post(8)); // deleted meanwhile
        click(edit.findViewById(R.id.btnPrev));
        // The failed reload is reported with the crop_image_activity_no_permissions string.
        assertTrue(waitFor(() -> edit.getString(R.string.crop_image_activity_no_permissions).equals(ShadowToast.getTextOfLatestToast())));
        // The 100x100 edited picture is still shown, so a 50x50 crop inside it works.
        crop.setCropRect(new Rect(0, 0, 50, 50));
        click(edit.findViewById(R.id.btn_crop));
        assertEquals(new Rect(0, 0, 50, 50), crop.getWholeImageRect());
    }

    /** F12: started with its extras (nothing in the app starts it), it downloads the video and shows, crops and reselects frames. */
    @Test
    public void f12_videoFramesAreShownAndCropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The frames are registered for this cache path before the activity is built, because that
        // is where the test expects the download to be saved and read from.
        String local = app.getCacheDir() + "/p6.mp4";
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The video lasts 2000 ms, and a single 64x64 frame is registered at time 0 µs.
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(local, 0, frame);
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class,
                new Intent().putExtra("ID", 6).putExtra("URL", server.baseUrl() + "/media/p6.mp4")).setup().visible().get();
        CropImageView crop = edit.findViewById(R.id.imgCropView);
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null));
        // The downloaded file must match the served video byte for byte.
        assertArrayEquals(fetch("/media/p6.mp4"), Files.readAllBytes(Paths.get(local)));
        crop.setCropRect(new Rect(8, 8, 40, 40));
        click(edit.findViewById(R.id.btn_crop));
        // A crop from (8,8) to (40,40) leaves a 32x32 picture.
        assertEquals(new Rect(0, 0, 32, 32), crop.getWholeImageRect());
        click(edit.findViewById(R.id.btn_select));
        // Select shows the whole 64x64 frame again.
        assertEquals(new Rect(0, 0, 64, 64), crop.getWholeImageRect());
    }

    /** F12: a crop inside a crop is kept in the frame's own place when another frame is picked. */
    @Test
    public void f12_aSecondCropKeepsItsPlaceOnLaterFrames() throws Exception {
        String local = RuntimeEnvironment.getApplication().getCacheDir() + "/p6.mp4";
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(local, 0, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // A second frame is registered at 1_000_000 µs, one second into the 2000 ms video.
        ShadowMediaMetadataRetriever.addFrame(local, 1_000_000, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class,
                new Intent().putExtra("ID", 6).putExtra("URL", server.baseUrl() + "/media/p6.mp4")).setup().visible().get();
        CropImageView crop = edit.findViewById(R.id.imgCropView);
        assertTrue(waitFor(() -> crop.getWholeImageRect() != null));
        crop.setCropRect(new Rect(8, 8, 40, 40));
        click(edit.findViewById(R.id.btn_crop));
        // This second crop is inside the 32x32 result. In frame coordinates it starts at 8+8=16
        // and ends at 8+24=32.
        crop.setCropRect(new Rect(8, 8, 24, 24));
        click(edit.findViewById(R.id.btn_crop));
        android.widget.SeekBar seek = edit.findViewById(R.id.cropSeekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true); // the user drags to the middle
        // On the newly chosen frame the whole 64x64 frame is shown, with the combined crop
        // (16,16,32,32) selected on it.
        assertEquals(new Rect(0, 0, 64, 64), crop.getWholeImageRect());
        assertEquals(new Rect(16, 16, 32, 32), crop.getCropRect());
    }

    /** F12's cancel: the download dialog's cancel button stops the transfer, and no frame is shown. */
    @Test
    public void f12_downloadIsCancelled() throws Exception {
        // Port 0 lets the system pick a free loopback port. The accept timeout makes the test fail
        // instead of hanging if no request arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10_000);
            EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, new Intent().putExtra("ID", 6)
                    .putExtra("URL", "http://127.0.0.1:" + silent.getLocalPort() + "/media/p6.mp4")).setup().visible().get();
            // The connection is accepted but never answered, so the download stays in progress.
            try (Socket peer = silent.accept()) { // a host that never answers
                AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
                // The progress dialog's negative button cancels; the dialog must close at once.
                click(progress.getButton(DialogInterface.BUTTON_NEGATIVE));
                assertFalse(progress.isShowing());
                // The read loop below ends when the app closes the connection, or throws after ten
                // seconds.
                peer.setSoTimeout(10_000);
                while (peer.getInputStream().read() >= 0) { } // the request, then the end of the cancelled connection
            }
            // Runs the queued main-thread work, so a late callback would already have set an
            // image.
            idle();
            assertNull(((CropImageView) edit.findViewById(R.id.imgCropView)).getWholeImageRect());
        }
    }
}
