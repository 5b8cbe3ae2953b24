/*
 * Robolectric tests for the profile screen and the lists, dialogs and menus reached from it, run
 * against the stub server. Each test stores a token with loginAs and opens a ProfileActivity,
 * usually through open or ownTab. It then acts through buttons, tabs and popup menus and checks
 * the server's State and what the screens show. follow builds the activity that the next started
 * intent names. clickMenu and menuTitle find popup items by menu id, clickText by shown text, and
 * dialogText reads the latest dialog's message. devMenu sets AppHelper.debug before opening, so
 * the report button shows the moderator menu.
 */
package com.fenlavan.memes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.fenlavan.memes.chat.ChatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {

    /** The user whose token the app holds, as a login leaves it. */
    static void loginAs(String token) {
        // Only the stored token changes; the next screen opened reads it.
        AppHelper.saveToken(RuntimeEnvironment.getApplication(), token);
    }

    /** A profile as the app opens it (UID 0: the own one), once profile.php has answered. */
    static ProfileActivity open(int uid) throws InterruptedException {
        // UID 0 asks for the profile of the user who is logged in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("UID", uid);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
        // userName is set once profile.php has answered; finishing covers the case where the
        // screen leaves instead, such as with no login.
        assertTrue(waitFor(() -> p.userName != null || p.isFinishing()));
        return p;
    }

    /** The activity that a started intent opens, built and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the next intent from the queue and fails with a null error if none was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the activity's first load has begun when it is
        // returned.
        return Robolectric.buildActivity(type, next).setup().visible().get();
    }

    /** Taps the item with this id in the popup menu shown last. */
    static void clickMenu(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content may wrap the ListView, so findList searches for it; each of its
        // items is a MenuItem matched by its id.
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                list.performItemClick(list.getChildAt(i), i, id);
                // Lets the item's handler run before the caller checks its effects.
                idle();
                return;
            }
        // Reached only when no item has this id.
        throw new AssertionError("no menu item " + id);
    }

    /**
     * Depth-first search in child order; returns the first ListView found, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Taps the view that handles taps on this text. */
    static void clickText(View root, String text) {
        View v = findByText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    static boolean shows(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * A placeholder of any other drawable type, or a bitmap drawable with no bitmap, counts as no
     * image.
     */
    static boolean hasImage(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    /**
     * User 1 has 1 follower, follows 1 user and has 2 posts. Its own profile shows the settings,
     * avatar and report buttons but not block or chat, has five tabs, and loads both avatar and
     * background.
     */
    @Test
    public void ownProfileFromTheMainScreenShowsNameStatsAndOwnButtons() throws Exception {
        loginAs("token-anna");
        MainActivity main = FeedTest.startMain();
        click(main.findViewById(R.id.btn_profile));
        ProfileActivity p = follow(main, ProfileActivity.class);
        assertTrue(waitFor(() -> "Anna".equals(text(p, R.id.txtLogin))));
        assertTrue(p.isOwnProfile);
        assertEquals(1, p.userId);
        // The stats text ends with a colon, two spaces and the count.
        assertTrue(text(p, R.id.txtInfoFollowers).endsWith(":  1"));
        assertTrue(text(p, R.id.txtInfoFollowings).endsWith(":  1"));
        assertTrue(text(p, R.id.txtInfoPosts).endsWith(":  2"));
        assertTrue(shows(p.settingsButton) && shows(p.changeAvatarButton) && shows(p.reportButton));
        assertFalse(shows(p.blockedButton) || shows(p.chatButton));
        assertEquals(5, ((TabLayout) p.findViewById(R.id.tabs)).getTabCount());
        assertTrue(waitFor(() -> hasImage(p.avatarImage) && hasImage(p.backgroundImage)));
    }

    /**
     * With no token, the own profile finishes and starts the login.
     */
    @Test
    public void ownProfileWithoutALoginOpensTheLogin() throws Exception {
        ProfileActivity p = open(0);
        assertTrue(p.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * User 1 opens user 2's profile: the block and chat buttons show, the own-profile buttons and
     * tabs 3 and 4 are hidden, and the server records one visit with user 1 as guest.
     */
    @Test
    public void anotherUsersProfileShowsHisNameAndCountsTheVisit() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(2);
        assertEquals("Boris", text(p, R.id.txtLogin));
        assertFalse(p.isOwnProfile);
        assertTrue(shows(p.blockedButton) && shows(p.chatButton));
        assertFalse(shows(p.settingsButton) || shows(p.changeAvatarButton));
        // The TabLayout's first child is the strip holding the tab views, so its children are the
        // tabs by position.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) p.findViewById(R.id.tabs)).getChildAt(0);
        assertFalse(shows(tabs.getChildAt(3)) || shows(tabs.getChildAt(4)));
        assertTrue(text(p, R.id.txtInfoPosts).endsWith(":  3"));
        assertEquals(1, server.state.visits.size());
        assertEquals(1, server.state.visits.get(0).guest);
    }

    @Test
    public void avatarTapShowsTheFullSizeAvatar() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(2);
        click(p.avatarImage);
        FullscreenImageActivity full = follow(p, FullscreenImageActivity.class);
        // A tap on the avatar starts the full-size view.
        ImageView image = full.findViewById(R.id.imgMain);
        // Ion's drawable fetches its picture when the screen first draws it.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        // Drawing on every check starts the fetch and keeps it running; the progress bar hides
        // once the picture is in.
        assertTrue(waitFor(() -> { image.draw(screen); return !shows(full.progressBar); }));
        assertNotNull(((ImageView) full.findViewById(R.id.imgMain)).getDrawable());
    }

    /** The row at this position of a list, once bound. */
    static View row(RecyclerView list, int pos) throws InterruptedException {
        // Unlike PostActionsTest.row, this does not scroll, so the position must already be laid
        // out.
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null));
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static ProfileActivity ownTab(String token, int tab) throws InterruptedException {
        loginAs(token);
        ProfileActivity p = open(0);
        ((TabLayout) p.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
        return p;
    }

    /** The message of the dialog shown last. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns empty while no dialog is shown, so a startsWith check keeps waiting until one
        // appears.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * With post 5 added to user 1's favourites, the liked tab lists 3 posts and stops paging. The
     * favourites button switches to just post 5, and its row opens the viewer at that post.
     */
    @Test
    public void likedTabShowsLikesAndFavouritesAndOpensTheViewer() throws Exception {
        server.state.user(1).favorites.add(5);
        ProfileActivity p = ownTab("token-anna", 0);
        ImagesFragment liked = (ImagesFragment) p.tabsAdapter.getItem(0);
        // the grid asks for a next page once laid out, which is empty
        assertTrue(waitFor(() -> liked.items.length() == 3 && !liked.hasMore));
        click(liked.favoritesButton);
        assertTrue(waitFor(() -> liked.items.length() == 1 && liked.items.optJSONObject(0).optInt("post_id") == 5));
        click(row(liked.recyclerView, 0));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 1 && viewer.posts.optJSONObject(0).optInt("post_id") == 5));
    }

    /**
     * The profile opens on tab 1, so the liked list only starts loading when tab 0 is selected;
     * tapping favourites in that window must still end on the favourites list.
     */
    @Test
    public void favouritesTappedWhileTheLikesLoadShowTheFavourites() throws Exception {
        server.state.user(1).favorites.add(5);
        ProfileActivity p = ownTab("token-anna", 1);
        ImagesFragment liked = (ImagesFragment) p.tabsAdapter.getItem(0);
        ((TabLayout) p.findViewById(R.id.tabs)).getTabAt(0).select();
        click(liked.favoritesButton); // the liked list is still loading
        assertTrue(waitFor(() -> !liked.loading && liked.items.length() == 1 && liked.items.optJSONObject(0).optInt("post_id") == 5));
    }

    /**
     * The post menu's likes entry opens the liked list, with 3 posts and post 8 first. The nested
     * favourite entry opens the favourites, holding only post 4.
     */
    @Test
    public void likedAndFavouriteListsOpenFromThePostMenu() throws Exception {
        server.state.user(1).favorites.add(4);
        loginAs("token-anna");
        MainActivity main = FeedTest.startMain();
        click(row(main.findViewById(R.id.mList), 0).findViewById(R.id.btn_menu));
        PostActionsTest.menu(R.string.str_post_menu_likes);
        ImagesActivity liked = follow(main, ImagesActivity.class);
        assertEquals(main.getString(R.string.str_title_liked), liked.getSupportActionBar().getTitle().toString());
        assertTrue(waitFor(() -> liked.posts.length() == 3 && liked.posts.optJSONObject(0).optInt("post_id") == 8));
        click(row(main.findViewById(R.id.mList), 0).findViewById(R.id.btn_menu));
        PostActionsTest.menu(R.string.str_post_menu_favorite);
        PostActionsTest.menu(R.string.str_post_menu_open_favorite);
        ImagesActivity favourites = follow(main, ImagesActivity.class);
        assertTrue(waitFor(() -> favourites.posts.length() == 1 && favourites.posts.optJSONObject(0).optInt("post_id") == 4));
    }

    /**
     * Post 4 in state 2 is labelled blocked in the second row, and tapping it shows the rules. The
     * first row opens the viewer with both uploads, starting at post 6.
     */
    @Test
    public void uploadedTabLabelsABlockedPostAndShowsTheRulesForIt() throws Exception {
        server.state.post(4).state = 2;
        ProfileActivity p = ownTab("token-anna", 2);
        ImagesFragment uploaded = (ImagesFragment) p.tabsAdapter.getItem(2);
        assertTrue(waitFor(() -> uploaded.items.length() == 2));
        View blocked = row(uploaded.recyclerView, 1);
        assertEquals("blocked", ((TextView) blocked.findViewById(R.id.txtState)).getText().toString());
        click(blocked);
        assertTrue(waitFor(() -> dialogText().startsWith("Rules")));
        click(row(uploaded.recyclerView, 0));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 2 && viewer.posts.optJSONObject(0).optInt("post_id") == 6));
    }

    /**
     * After a confirmed delete, post 6 is set to state 2 on the server; the tab still lists 2
     * items, with the first one now in state 2.
     */
    @Test
    public void longPressOnAnUploadedPostDeletesItAfterConfirming() throws Exception {
        ProfileActivity p = ownTab("token-anna", 2);
        ImagesFragment uploaded = (ImagesFragment) p.tabsAdapter.getItem(2);
        assertTrue(waitFor(() -> uploaded.items.length() == 2));
        row(uploaded.recyclerView, 0).performLongClick();
        idle();
        confirm();
        assertTrue(waitFor(() -> server.state.post(6).state == 2));
        assertTrue(waitFor(() -> uploaded.items.length() == 2 && uploaded.items.optJSONObject(0).optInt("state") == 2));
    }

    /**
     * A confirmed long press in the favourites empties user 1's favourites on the server and shows
     * the removed message.
     */
    @Test
    public void longPressInFavouritesRemovesThePost() throws Exception {
        server.state.user(1).favorites.add(5);
        ProfileActivity p = ownTab("token-anna", 0);
        ImagesFragment liked = (ImagesFragment) p.tabsAdapter.getItem(0);
        assertTrue(waitFor(() -> liked.items.length() == 3 && !liked.hasMore));
        click(liked.favoritesButton);
        assertTrue(waitFor(() -> liked.items.length() == 1));
        row(liked.recyclerView, 0).performLongClick();
        idle();
        confirm();
        assertTrue(waitFor(() -> server.state.user(1).favorites.isEmpty()));
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), p.getString(R.string.str_removed_favorite)) != null));
    }

    /**
     * User 1's two comments are listed. Tapping a row starts a screen with postID 8, and its
     * thumbnail opens the viewer at post 8.
     */
    @Test
    public void commentsTabListsTheUsersCommentsAndOpensThem() throws Exception {
        ProfileActivity p = ownTab("token-anna", 1);
        UserCommentsFragment tab = (UserCommentsFragment) p.tabsAdapter.getItem(1);
        View first = row(tab.recyclerView, 0);
        assertEquals(2, tab.comments.length());
        assertTrue(((TextView) first.findViewById(R.id.txt_comment_content)).getText().toString().contains("They do."));
        click(first);
        assertEquals(8, shadowOf(p).getNextStartedActivity().getIntExtra("postID", 0));
        click(first.findViewById(R.id.img_item));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 1 && viewer.posts.optJSONObject(0).optInt("post_id") == 8));
    }

    /**
     * The first open(2), made with user 1's token, records a visit to user 2. With a stored events
     * count of 2, user 2's own profile opens on the events tab. The third row there is a comment
     * that opens CommentsActivity with commentID 2.
     */
    @Test
    public void eventsTabShowsVisitsAndCommentsAndOpensWhenThereAreNewOnes() throws Exception {
        loginAs("token-anna");
        open(2);
        loginAs("token-boris");
        // commit writes synchronously, so the count is stored before the profile reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(AppHelper.eventsCountKey, 2).commit();
        ProfileActivity p = open(0);
        assertTrue(waitFor(() -> ((TabLayout) p.findViewById(R.id.tabs)).getSelectedTabPosition() == 3));
        EventsFragment events = (EventsFragment) p.tabsAdapter.getItem(3);
        assertTrue(waitFor(() -> events.items.length() == 4));
        assertEquals(1, events.items.getJSONObject(0).getInt("type"));
        View comment = row(events.recyclerView, 2);
        assertTrue(((TextView) comment.findViewById(R.id.txt_comment_content)).getText().toString().endsWith("Mine does the same."));
        click(comment);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("commentID", 0));
    }

    /**
     * An extra comment on post 3 makes five events. The thumbnail of row 3, the last comment on
     * post 8, opens the viewer with posts 8 and 3: its own post and the later ones, each listed
     * once.
     */
    @Test
    public void anEventsThumbnailOpensTheViewerAtItsPostWithTheLaterOnes() throws Exception {
        stubserver.State.Comment older = new stubserver.State.Comment();
        older.id = 6; older.post = 3; older.author = 3; older.date = 1765808000; older.text = "Which game is it?";
        server.state.comments.add(older);
        loginAs("token-anna");
        open(2);
        ProfileActivity p = ownTab("token-boris", 3);
        EventsFragment events = (EventsFragment) p.tabsAdapter.getItem(3);
        // a visit, then comments on #8, #8, #8 and #3
        assertTrue(waitFor(() -> events.items.length() == 5));
        // row does not scroll, so the position is scrolled into view to get it bound.
        events.recyclerView.scrollToPosition(3);
        click(row(events.recyclerView, 3).findViewById(R.id.img_item));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 2 && viewer.posts.optJSONObject(0).optInt("post_id") == 8
                && viewer.posts.optJSONObject(1).optInt("post_id") == 3));
    }

    /**
     * User 2's own profile opens a dialog that starts with the ban text and ends with the ban
     * reason.
     */
    @Test
    public void aBannedMembersOwnProfileShowsTheBan() throws Exception {
        server.state.user(2).banDate = stubserver.State.now();
        server.state.user(2).banFree = 86400;
        server.state.user(2).banReason = "spam";
        loginAs("token-boris");
        ProfileActivity p = open(0);
        assertTrue(waitFor(() -> dialogText().startsWith(p.getString(R.string.str_ban_account_till_time))));
        assertTrue(dialogText().endsWith("spam"));
    }

    /**
     * Tapping the followers count opens the list titled with the user's name, whose first tab
     * reads "1" plus the followers label. Its row for user 3 opens that user's profile.
     */
    @Test
    public void followersListOpensFromTheStatsWithItsTabsAndTitle() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(0);
        click(p.findViewById(R.id.txtInfoFollowers));
        FollowActivity list = follow(p, FollowActivity.class);
        assertEquals("Anna", list.getSupportActionBar().getTitle().toString());
        assertEquals("1 " + list.getString(R.string.str_info_followers), ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
        FollowFragment followers = (FollowFragment) list.pagerAdapter.getItem(0);
        View vera = row(followers.recyclerView, 0);
        assertEquals("Vera", ((TextView) vera.findViewById(R.id.txtName)).getText().toString());
        click(vera);
        assertEquals(3, shadowOf(list).getNextStartedActivity().getIntExtra("UID", 0));
    }

    /**
     * After the activity is recreated, the fragment must come back with listState 1 and its row
     * still bound.
     */
    @Test
    public void followersListStaysWhenTheScreenTurns() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(0);
        click(p.findViewById(R.id.txtInfoFollowers));
        ActivityController<FollowActivity> c = Robolectric.buildActivity(FollowActivity.class, shadowOf(p).getNextStartedActivity()).setup().visible();
        c.recreate();
        // The recreated activity's fragment is taken from its fragment manager.
        FollowFragment followers = (FollowFragment) c.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, followers.listState);
        assertEquals("Vera", ((TextView) row(followers.recyclerView, 0).findViewById(R.id.txtName)).getText().toString());
    }

    /**
     * The own follower's button reads delete. Tapping it drops user 3's follow of user 1 and
     * changes the label to resume; tapping again restores the follow.
     */
    @Test
    public void ownFollowerCanBeRemovedAndRestored() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(0);
        click(p.findViewById(R.id.txtInfoFollowers));
        FollowActivity list = follow(p, FollowActivity.class);
        FollowFragment followers = (FollowFragment) list.pagerAdapter.getItem(0);
        TextView button = row(followers.recyclerView, 0).findViewById(R.id.btnAction);
        assertEquals(list.getString(R.string.str_btn_delete), button.getText().toString());
        click(button);
        assertTrue(waitFor(() -> !server.state.user(3).follows.contains(1)));
        assertTrue(waitFor(() -> followers.recyclerView.findViewHolderForAdapterPosition(0) != null && list.getString(R.string.str_btn_resume)
                .contentEquals(((TextView) followers.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAction)).getText())));
        click(row(followers.recyclerView, 0).findViewById(R.id.btnAction));
        assertTrue(waitFor(() -> server.state.user(3).follows.contains(1)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a reply that is no picture decodes to none, as on a device
    public void deletingTheBackgroundAndTheAvatarClearsThem() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(0);
        assertTrue(waitFor(() -> hasImage(p.backgroundImage) && hasImage(p.avatarImage)));
        click(p.backgroundImage);
        clickMenu(R.id.mn_profile_del);
        assertTrue(waitFor(() -> server.state.backgrounds.containsKey(1)));
        assertTrue(waitFor(() -> !hasImage(p.backgroundImage)));
        click(p.changeAvatarButton);
        clickMenu(R.id.mn_profile_del);
        assertTrue(waitFor(() -> server.state.avatars.containsKey(1)));
        assertTrue(waitFor(() -> !hasImage(p.avatarImage)));
        int[] frames = {0};
        // The condition turns true on its 51st check, so the looper runs about 50 more rounds,
        // giving any late load the chance to put a picture back.
        waitFor(() -> ++frames[0] > 50);
        assertFalse(hasImage(p.backgroundImage) || hasImage(p.avatarImage));
        assertEquals(404, ((HttpURLConnection) new URL(server.baseUrl() + "/bg.php?uid=1").openConnection()).getResponseCode());
        // the screen still draws, as a device draws it, with no picture in the round avatar view
        View screen = p.getWindow().getDecorView();
        // Drawing the whole window checks that the screen still draws with no picture in the
        // avatar view.
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * The chat button starts a chat with CHAT_ID 1. Once user 2 turns chat off, the server's
     * refusal is shown. With allowMessagesKey set to 0, the app shows its own prompt instead.
     */
    @Test
    public void chatButtonOpensTheChatUnlessMessagesAreOffOrRefused() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(2);
        click(p.chatButton);
        assertTrue(waitFor(() -> shadowOf(p).peekNextStartedActivity() != null));
        Intent chat = shadowOf(p).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("CHAT_ID", 0));
        server.state.user(2).chatOff = true;
        click(p.chatButton);
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), "Boris does not accept messages") != null));
        PreferenceManager.getDefaultSharedPreferences(p).edit().putInt(AppHelper.allowMessagesKey, 0).commit();
        click(p.chatButton);
        assertNotNull(findByText(p.getWindow().getDecorView(), p.getString(R.string.chat_str_do_allow_messages)));
    }

    /** Whether the view shows this picture as the app decodes it. */
    static boolean showsPicture(ImageView v, byte[] picture) {
        // Compares pixels with the bytes decoded the same way, so the check does not rest on the
        // encoding.
        return hasImage(v) && ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(android.graphics.BitmapFactory.decodeByteArray(picture, 0, picture.length));
    }

    /** Sets the profile's avatar or background (the view tapped) to the picked picture: menu, picker, crop, Save. */
    void setPicture(ProfileActivity p, View tapped, Uri picked) {
        // Taps the avatar button or the background, then picks set in its menu, which starts a
        // picker for a result.
        click(tapped);
        clickMenu(R.id.mn_profile_set);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with the given URI, which makes the profile start the crop screen for a
        // result.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropping = shadowOf(p).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        click(crop.findViewById(R.id.btnSave));
        assertTrue(crop.isFinishing());
        // The crop's own result code and intent are handed back, as a finished activity would
        // return them.
        shadowOf(p).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAndCroppedAvatarAndBackgroundAreUploadedAndShown() throws Exception {
        // Read permissions let the profile open the picked URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        byte[] png;
        // A picture the server already serves is used as the picked file's content.
        try (InputStream in = new URL(server.baseUrl() + "/bg.php?uid=3").openStream()) { png = in.readAllBytes(); }
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // Any read of the picked URI now returns these bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        loginAs("token-anna");
        ProfileActivity p = open(0);
        setPicture(p, p.changeAvatarButton, picked);
        assertTrue(waitFor(() -> server.state.avatars.containsKey(1)));
        byte[] served;
        try (InputStream in = new URL(server.baseUrl() + "/ava.php?uid=1&full=1").openStream()) { served = in.readAllBytes(); }
        // The server must serve exactly the bytes it stored, and they must decode as an image.
        assertArrayEquals(server.state.avatars.get(1), served);
        assertNotNull(ImageIO.read(new ByteArrayInputStream(served)));
        // Robolectric's MediaStore gives a blank picture for any picked one: the view shows what the server now serves
        assertTrue(waitFor(() -> showsPicture(p.avatarImage, served)));
        // The same flow, run on the background view, uploads the background.
        setPicture(p, p.backgroundImage, picked);
        assertTrue(waitFor(() -> server.state.backgrounds.containsKey(1)));
        assertTrue(waitFor(() -> showsPicture(p.backgroundImage, server.state.backgrounds.get(1))));
    }

    /** The own profile of a moderator build, and its report button's menu shown. */
    static ProfileActivity devMenu(String token) throws InterruptedException {
        // The debug flag is set before the profile opens, so the report button builds the
        // moderator menu.
        AppHelper.debug = true;
        loginAs(token);
        ProfileActivity p = open(0);
        click(p.reportButton);
        return p;
    }

    /** The title of the item with this id in the popup menu shown last. */
    static String menuTitle(int id) {
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) return ((MenuItem) list.getItemAtPosition(i)).getTitle().toString();
        throw new AssertionError("no menu item " + id);
    }

    /**
     * User 1 blocks user 2 after confirming, and blockedState becomes 1; the same entry then reads
     * unblock and lifts the block. Reporting from this menu with reason 3 records user 2 with type
     * 3.
     */
    @Test
    public void anotherUsersMenuBlocksAndUnblocksAndReportsHim() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(2);
        click(p.blockedButton);
        assertEquals(p.getString(R.string.str_menu_block), menuTitle(R.id.mn_block));
        clickMenu(R.id.mn_block);
        confirm();
        assertTrue(waitFor(() -> server.state.user(1).blockedUsers.contains(2)));
        assertTrue(waitFor(() -> p.blockedState == 1));
        click(p.blockedButton);
        assertEquals(p.getString(R.string.str_menu_unblock), menuTitle(R.id.mn_block));
        clickMenu(R.id.mn_block);
        confirm();
        assertTrue(waitFor(() -> !server.state.user(1).blockedUsers.contains(2)));
        click(p.blockedButton);
        clickMenu(R.id.mn_report);
        PostActionsTest.menu(R.string.str_post_report3);
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), p.getString(R.string.str_report_done)) != null));
        assertEquals(2, server.state.reports.get(0).user);
        assertEquals(3, server.state.reports.get(0).type);
    }

    /**
     * In the debug build, the user-info entry opens a dialog with user 2's history and a post
     * count of 4.
     */
    @Test
    public void moderatorSeesAUsersHistory() throws Exception {
        AppHelper.debug = true;
        loginAs("token-anna");
        ProfileActivity p = open(2);
        click(p.blockedButton);
        clickMenu(R.id.mn_user_info);
        assertTrue(waitFor(() -> dialogText().startsWith("Boris (boris, #2)")));
        assertTrue(dialogText().contains("posts: 4"));
    }

    @Test
    public void helpOpensFromThePostMenu() throws Exception {
        MainActivity main = FeedTest.startMain();
        RecyclerView list = main.findViewById(R.id.mList);
        click(row(list, 0).findViewById(R.id.btn_menu));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The help entry is tapped by its text, since clickText climbs to whichever view holds the
        // listener.
        clickText(menu.getContentView(), main.getString(R.string.str_post_menu_help));
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.mWeb);
        // The help page is loaded in a dialog's WebView, with the language passed as a query
        // value.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/help/help.php?lang="));
    }

    /**
     * A file placed in the cache directory is gone after clear cache, and PREF_CACHE_FLAG_MAIN is
     * set.
     */
    @Test
    public void clearCacheEmptiesTheCaches() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old");
        assertTrue(cached.createNewFile());
        ProfileActivity p = devMenu("token-anna");
        clickMenu(R.id.mn_clear_cache);
        assertFalse(cached.exists());
        assertTrue(p.prefs.getBoolean(AppHelper.PREF_CACHE_FLAG_MAIN, false));
    }

    /**
     * Entering 9 in the find dialog opens the viewer with post 9 alone.
     */
    @Test
    public void findPostOpensTheViewerAtThatPost() throws Exception {
        ProfileActivity p = devMenu("token-anna");
        clickMenu(R.id.mn_find_post);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.txtPostID)).setText("9");
        click(d.findViewById(R.id.btn_find));
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 1 && viewer.posts.optJSONObject(0).optInt("post_id") == 9));
    }

    /**
     * A stored error for post 3 makes the errors list open the viewer with that post.
     */
    @Test
    public void errorPostsListShowsTheReportedPosts() throws Exception {
        server.state.errors.add(java.util.Map.of("post_id", "3", "code", "1"));
        ProfileActivity p = devMenu("token-anna");
        clickMenu(R.id.mn_errors);
        ImagesActivity viewer = follow(p, ImagesActivity.class);
        assertTrue(waitFor(() -> viewer.posts.length() == 1 && viewer.posts.optJSONObject(0).optInt("post_id") == 3));
    }

    /**
     * The tester searches for "bor" and picks the single match. The profile reloads as user 2 with
     * user 2's token stored; logging out as that user finishes the screen and empties the token.
     */
    @Test
    public void testerLogsInAsAnotherUserAndOutAgain() throws Exception {
        ProfileActivity p = devMenu("token-tester");
        clickMenu(R.id.mn_test);
        clickMenu(R.id.mn_login_as);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView users = picker.findViewById(R.id.mList);
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("bor", false);
        // the moderator build lists everyone first
        assertTrue(waitFor(() -> users.getAdapter().getItemCount() == 1 && findByText(users, "Boris") != null));
        click(row(users, 0));
        assertTrue(waitFor(() -> "Boris".equals(text(p, R.id.txtLogin))));
        assertEquals("token-boris", AppHelper.getToken(p));
        click(p.reportButton);
        clickMenu(R.id.mn_test);
        clickMenu(R.id.mn_logout_as);
        assertTrue(waitFor(p::isFinishing));
        assertEquals("", AppHelper.getToken(p));
    }

    @Test
    public void loginAsIsOnlyForTheNamedProfilesAndModerators() throws Exception {
        ProfileActivity p = devMenu("token-anna");
        clickMenu(R.id.mn_test);
        clickMenu(R.id.mn_login_as);
        // User 1's own login-as entry must not open the user picker.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.searchView) != null);
        // With user 151's moderator flag cleared, the tester's login-as is refused with a toast
        // and its own token stays.
        server.state.user(151).moderator = false;
        p = devMenu("token-tester");
        p.loginAs(2);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("token-tester", AppHelper.getToken(p));
    }

    /**
     * The debug build's comments stat shows the queue as "2/1", and the tags entry sets
     * tagsBackgroundTransparentKey.
     */
    @Test
    public void moderatorBuildShowsQueueStatsAndTogglesTheTagPickersDevMode() throws Exception {
        ProfileActivity p = devMenu("token-anna");
        assertTrue(text(p, R.id.txtInfoComments).endsWith(":  2/1"));
        clickMenu(R.id.mn_tags);
        assertTrue(p.prefs.getBoolean(AppHelper.tagsBackgroundTransparentKey, false));
    }

    /**
     * The privacy and rules rows of the settings screen each open a dialog with their text.
     */
    @Test
    public void settingsRowsShowTheRulesAndTheTerms() throws Exception {
        loginAs("token-anna");
        ProfileActivity p = open(0);
        click(p.settingsButton);
        SettingsActivity settings = follow(p, SettingsActivity.class);
        clickText(content(settings), settings.getString(R.string.str_settings_privacy));
        assertTrue(waitFor(() -> dialogText().startsWith("Terms of Service")));
        clickText(content(settings), settings.getString(R.string.str_settings_rules));
        assertTrue(waitFor(() -> dialogText().startsWith("Rules")));
    }
}
