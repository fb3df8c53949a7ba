/*
 * Drives MainActivity and its Więcej menu under Robolectric against the test server, checking menu
 * rows, account settings, profiles, the ranking and user search. Tests that need a session call
 * logIn before opening the activity, which writes a fresh token and the users/me answer into the
 * sameQuizy preferences the app reads. Small helpers find the fragment on top of the current
 * stack, the menu's ListView and a row by its title, and a ViewPager's pages through its adapter.
 * Waits go through await, which idles the main looper so server callbacks run, and the Opened rule
 * closes every activity a test launched, including the cropper.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The Więcej menu, account settings, a user's profile, users lists, ranking and achievements. */
@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * The app's own preference file, shared by the tests and the app: tests write sessions into it
     * and read back what the app stored.
     */
    private SharedPreferences prefs;

    /**
     * Every wait in this class shares one 20 s limit; the condition is checked after each
     * main-looper idle, so it can read views and preferences that server callbacks have just
     * updated.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        TestSupport.waitFor(done, 20000);
    }

    @Before
    public void setUp() {
        // Registers Firebase's init content provider under the app's authority before any activity
        // of the test starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "pl.raldavel.samequizy.firebaseinitprovider");
        // Robolectric gives each test a fresh application, so this file starts without a session
        // unless the test writes one.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
    }

    /** The stored session of a logged-in tester: token and the users/me profile, as the login screen leaves them. */
    private void logIn(String token) throws Exception {
        // commit, not apply, so both values are written before the activity or an open menu reads
        // them.
        prefs.edit().putString("auth_token", token).commit();
        // get() blocks this thread until the users/me body arrives; it is stored unparsed, and
        // storedUser later parses the same JSON into a User.
        prefs.edit().putString("userData", Ion.with(RuntimeEnvironment.getApplication())
                .load("https://portal.example/wp-json/wp/v2/users/me")
                .setHeader("Authorization", "Bearer " + token).asString().get()).commit();
    }

    private void logIn() throws Exception {
        // A new token for each login, so a logout or token revoke in another test cannot end this
        // test's session.
        logIn(TestSupport.freshToken());
    }

    private User storedUser() {
        // Reads the userData as it is now, which the app rewrites after saving settings, uploading
        // or changing the blacklist; Gson returns null when the value has been removed.
        return new Gson().fromJson(prefs.getString("userData", null), User.class);
    }

    private MainActivity open(Intent intent) {
        // A null intent lets Robolectric build a default intent for MainActivity, which opens its
        // start screen.
        return opened.launch(MainActivity.class, intent);
    }

    private MainActivity openMore() {
        MainActivity activity = open(null);
        // The bottom bar's Więcej button; the idle lets the fragment transaction run so
        // MoreFragment is on top before the helpers look.
        activity.findViewById(R.id.bottomBarWiecej).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment top(MainActivity activity) {
        // The top of the current tab's fragment stack is the screen being shown, so a tap that
        // pushes a screen is seen here right after an idle.
        return activity.getCurrentStack().peek();
    }

    private static ListView menu(MainActivity activity) {
        // Only valid while a menu screen is on top, e.g. MoreFragment or its Pomoc submenu; other
        // screens have no category_list_view and this returns null.
        return top(activity).getView().findViewById(R.id.category_list_view);
    }

    /**
     * Returns the first adapter position holding a Category with exactly this title, or -1; other
     * items, such as the logged-in user's UserItem header at position 0, are skipped.
     */
    private static int row(MainActivity activity, String title) {
        ListView list = menu(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Category && ((Category) item).getTitle().equals(title)) return i;
        }
        return -1;
    }

    /** Taps a row of the current menu screen, after the menu's 1 s (wall clock) anti-double-tap window. */
    private static void tapRow(MainActivity activity, String title) throws InterruptedException {
        // Sleeping lets real time pass; idling the looper alone would not move the wall clock, and
        // a tap inside the window would be ignored.
        Thread.sleep(1000);
        int i = row(activity, title);
        if (i < 0) fail("no row " + title);
        // A click with a null view and position as id; the idle then runs what the click posted,
        // such as a fragment push.
        menu(activity).performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewPager pager(Fragment tabs) {
        return tabs.getView().findViewById(R.id.viewpager);
    }

    private static View page(ViewPager pager, int position) {
        // Goes through the adapter's fragment, so the view is null until the pager has created
        // that page; callers look it up again in each wait.
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static int rows(View view, int recyclerId) {
        // The adapter's item count, not laid-out children, so rows not yet on screen are counted
        // too.
        return ((RecyclerView) view.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    private static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void moreMenuRowsOpenTheirScreens() throws Exception {
        MainActivity activity = openMore();
        assertTrue(top(activity) instanceof MoreFragment);
        // Without a session the menu includes the rating row; moreMenuFollowsLoginAndLogsOut shows
        // it gone once logged in.
        assertTrue(row(activity, "Oceń aplikację") >= 0);

        tapRow(activity, "Dodaj quiz");
        // Dodaj quiz does not push a screen: it shows a ChoiceFragment dialog in the menu
        // fragment's child manager under the tag dialog.
        assertTrue(top(activity).getChildFragmentManager().findFragmentByTag("dialog") instanceof ChoiceFragment);

        tapRow(activity, "Losowy quiz");
        // The random quiz is picked from a server answer, so PostActivity starts later; peek
        // leaves the intent queued for getNextStartedActivity to take.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent quiz = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), quiz.getComponent().getClassName());
        assertTrue(quiz.getIntExtra("postid", 0) > 0);

        tapRow(activity, "Zgłoś problem");
        // The started intent wraps the report intent in EXTRA_INTENT; the report's data carries
        // the app version line.
        Intent report = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getDataString().contains("Wersja aplikacji: 1.0"));

        tapRow(activity, "Ustawienia powiadomień");
        // The notification settings switch starts on, and one click writes notify_polecane false
        // at once; popFragment then goes back to the menu for the next tap.
        CompoundButton polecane = top(activity).getView().findViewById(R.id.cat_switch);
        assertTrue(polecane.isChecked());
        polecane.performClick();
        assertFalse(prefs.getBoolean("notify_polecane", true));
        activity.popFragment();

        tapRow(activity, "Pomoc");
        // Pomoc opens a submenu that tapRow searches the same way; Częste pytania opens a
        // HelpFragment whose whole view is the WebView loading the help page's anchor.
        tapRow(activity, "Częste pytania");
        assertTrue(top(activity) instanceof HelpFragment);
        assertEquals("https://quizsite.example/pomoc/#czeste_pytania", shadowOf((WebView) top(activity).getView()).getLastLoadedUrl());
    }

    @Test
    public void moreMenuFollowsLoginAndLogsOut() throws Exception {
        String token = TestSupport.freshToken();
        prefs.edit().putString("auth_token", token).commit();
        MainActivity activity = openMore();
        // A token without a stored profile keeps the login row.
        assertEquals("login", ((Category) menu(activity).getAdapter().getItem(0)).getUrl());

        // The session is written while the menu is already open; after an idle the menu has
        // rebuilt itself, with the user's row first and the rating row gone.
        logIn(token);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tester", ((UserItem) menu(activity).getAdapter().getItem(0)).getName());
        assertTrue(row(activity, "Ustawienia konta") >= 0);
        assertEquals(-1, row(activity, "Oceń aplikację"));

        // The site's pages open on the address whose links AddFragment keeps inside.
        tapRow(activity, "Panel kontaktowy");
        WebView panel = top(activity).getView().findViewById(R.id.webView);
        // The panel page is loaded through the autologin address, so only its redirect part names
        // the panel page.
        assertTrue(shadowOf(panel).getLastLoadedUrl().endsWith("redirect=https://samequizy.pl/panel-kontaktowy/"));
        activity.popFragment();

        // Logging out clears both stored values and brings back the logged-out rows, without
        // reopening the menu.
        tapRow(activity, "Wyloguj się");
        assertNull(prefs.getString("auth_token", null));
        assertNull(prefs.getString("userData", null));
        assertEquals("login", ((Category) menu(activity).getAdapter().getItem(0)).getUrl());
        assertEquals(-1, row(activity, "Ustawienia konta"));
        assertTrue(row(activity, "Oceń aplikację") >= 0);

        // A second login in the same menu drops only the rating row again.
        logIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(activity, "Kontakt") >= 0);
    }

    @Test
    public void draftsRowListsTheUsersUnpublishedQuizzes() throws Exception {
        logIn();
        MainActivity activity = openMore();
        // Drafts need a session; the list is filled from the server, so the wait checks the
        // current tab's titles until the draft appears.
        tapRow(activity, "Szkice");
        CategoryTabsFragment tabs = (CategoryTabsFragment) top(activity);
        await(() -> tabs.getCurrentTab() != null && FeedsJobsTest.titles(tabs.getCurrentTab()).contains("Mój szkic"));
    }

    @Test
    public void settingsLoadTheProfileAndSaveIt() throws Exception {
        logIn();
        MainActivity activity = openMore();
        tapRow(activity, "Ustawienia konta");
        Fragment settings = top(activity);
        assertTrue(settings instanceof SettingFragment);
        EditText name = settings.getView().findViewById(R.id.editName);
        // The profile is fetched when the screen opens, so the fields stay empty until that answer
        // arrives.
        await(() -> name.length() > 0);
        assertEquals("Tomasz", name.getText().toString());
        assertEquals("tester", ((EditText) settings.getView().findViewById(R.id.editUsername)).getText().toString());
        // The test account has one blacklisted user;
        // blacklistEntryRemovedInSettingsIsBlockedAgainFromTheProfile removes and restores that
        // entry.
        assertEquals(1, rows(settings.getView(), R.id.blacklist));

        CompoundButton achives = settings.getView().findViewById(R.id.switchAch);
        // Whatever the switch's start state, one click must store the new state; the default
        // passed is the opposite, so a missing write fails the assertion, and the second click
        // puts the switch back.
        achives.performClick();
        assertEquals(achives.isChecked(), prefs.getBoolean("notify_new_achives", !achives.isChecked()));
        achives.performClick();

        // The old description is kept so the end of the test can write it back on the server,
        // whose data outlives this test.
        String description = ((EditText) settings.getView().findViewById(R.id.editDesc)).getText().toString();
        ((EditText) settings.getView().findViewById(R.id.editDesc)).setText("Opis zapisany w teście.");
        // Runs the toolbar menu item with id 40; the screen closing and the stored profile holding
        // the new description show it was saved.
        toolbar(activity).getMenu().performIdentifierAction(40, 0);
        await(() -> !(top(activity) instanceof SettingFragment));
        assertEquals("Opis zapisany w teście.", storedUser().getDescription());
        assertEquals("tester", storedUser().getUsername());
        // Writes the old description back through the update endpoint with the stored token, so
        // later tests see the same profile.
        Ion.with(activity).load("https://service.example/wp-json/sq/v1/users/update/1")
                .setHeader("Authorization", "Bearer " + prefs.getString("auth_token", null))
                .setBodyParameter("description", description).asString().get();
    }

    @Test
    public void settingsWithoutASessionOpenTheLogin() {
        MainActivity activity = openMore();
        // With no stored session, pushing the settings screen leaves LoginFragment on top instead.
        activity.pushFragment(SettingFragment.newInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof LoginFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the uploaded avatar is shown by decoding the cropped file
    public void avatarIsCroppedAndUploaded() throws Exception {
        logIn();
        MainActivity activity = openMore();
        tapRow(activity, "Ustawienia konta");
        Fragment settings = top(activity);
        await(() -> ((EditText) settings.getView().findViewById(R.id.editName)).length() > 0);
        // A 300×200 PNG in the cache directory stands for the image the user picks.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The upload button starts a picker for a result; answering it with the file's Uri makes
        // the app start the crop activity, also for a result.
        settings.getView().findViewById(R.id.uploadAvatar).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is launched from the app's crop intent, and its recorded result code and
        // intent are handed back to MainActivity as the crop result.
        UCropActivity cropper = opened.launch(UCropActivity.class, crop);
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Done once the upload button is shown again and the stored profile holds the new avatar
        // address.
        await(() -> settings.getView().findViewById(R.id.uploadAvatar).getVisibility() == View.VISIBLE
                && storedUser().getAvatarUrls().get114().contains("avatar-1"));
        // After the upload both avatar sizes point to the same address.
        assertEquals(storedUser().getAvatarUrls().get114(), storedUser().getAvatarUrls().get32());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refusedAvatarAndCoverUploadsGiveTheUploadButtonsBack() throws Exception {
        String token = TestSupport.freshToken();
        logIn(token);
        MainActivity activity = openMore();
        tapRow(activity, "Ustawienia konta");
        View settings = top(activity).getView();
        await(() -> ((EditText) settings.findViewById(R.id.editName)).length() > 0);
        // The session ends elsewhere (a logout on another device) while the settings are open.
        Ion.with(activity).load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                .setHeader("Authorization", "Bearer " + token).asString().get();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each pair is an upload button and its progress bar; the avatar and then the cover go
        // through the same pick, crop and upload steps.
        for (int[] ids : new int[][]{{R.id.uploadAvatar, R.id.avatarProgress}, {R.id.uploadUserCover, R.id.coverProgress}}) {
            // The toast count before this round, so the wait only passes on a toast shown after
            // this upload.
            int toasts = ShadowToast.shownToastCount();
            settings.findViewById(ids[0]).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
            UCropActivity cropper = opened.launch(UCropActivity.class, crop);
            shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
            // With the token revoked, the upload is refused: the app asks the user to log in
            // again, shows the button again and hides its progress bar.
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Zaloguj się ponownie.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, settings.findViewById(ids[0]).getVisibility());
            assertEquals(View.GONE, settings.findViewById(ids[1]).getVisibility());
        }
    }

    @Test
    public void blacklistEntryRemovedInSettingsIsBlockedAgainFromTheProfile() throws Exception {
        logIn();
        MainActivity activity = openMore();
        tapRow(activity, "Ustawienia konta");
        View settings = top(activity).getView();
        RecyclerView blacklist = settings.findViewById(R.id.blacklist);
        // Counts laid-out children, so the wait covers both the server answer and the list's
        // layout.
        await(() -> blacklist.getChildCount() > 0);
        blacklist.getChildAt(0).performClick();
        // A second tap before the answer is ignored, and the row stays until the server confirms.
        blacklist.getChildAt(0).performClick();
        // Done once the stored profile's blacklist is empty; on screen the list then has no rows
        // and blacklist_error is shown.
        await(() -> storedUser().getBlacklist().isEmpty());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.blacklist_error).getVisibility());
        assertEquals(0, rows(settings, R.id.blacklist));

        // Opening user 4's profile shows the block item once the profile has loaded; blocking adds
        // the id back to the stored blacklist and the toolbar then shows unblock.
        activity.pushFragment(UserTabsFragment.newInstance(4, "marek"));
        await(() -> toolbar(activity).getMenu().findItem(R.id.block) != null
                && toolbar(activity).getMenu().findItem(R.id.block).isVisible());
        toolbar(activity).getMenu().performIdentifierAction(R.id.block, 0);
        await(() -> storedUser().containsBlacklisted(4));
        await(() -> toolbar(activity).getMenu().findItem(R.id.unblock).isVisible());
    }

    @Test
    public void ownProfileOpensAtAchievementsWithEveryTab() throws Exception {
        logIn();
        // The type extra achives makes MainActivity open the logged-in user's own profile.
        MainActivity activity = open(new Intent().putExtra("type", "achives"));
        Fragment profile = top(activity);
        assertTrue(profile instanceof UserTabsFragment);
        ViewPager pager = pager(profile);
        // The own profile has 6 pages and opens on page 3; another user's profile has 5, as the
        // next test checks.
        await(() -> pager.getAdapter().getCount() == 6);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Ulubieni", pager.getAdapter().getPageTitle(5));
        // The about page is looked up each time, as the pager may give it a new view while the profile loads.
        await(() -> page(pager, 2) != null && ((TextView) page(pager, 2).findViewById(R.id.user_name)).getText().toString().equals("Tomasz"));
        // Waits for at least two achievement rows on the achievements page.
        await(() -> rows(page(pager, 3), R.id.achives) >= 2);

        // show_all pushes a second pager screen, so top(activity) is read again after the idle.
        toolbar(activity).getMenu().performIdentifierAction(R.id.show_all, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager all = pager(top(activity));
        await(() -> rows(page(all, 0), R.id.achives) == 4);
        // Moving to page 3 lets the pager create that page's view before its rows are counted.
        all.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(page(all, 3), R.id.achives));
    }

    @Test
    public void otherProfilesHideTheirPrivateTabsAndAMissingOneCloses() throws Exception {
        MainActivity activity = open(null);
        // Without a session, user 2's profile has 5 pages, the favourites page last.
        activity.pushFragment(UserTabsFragment.newInstance(2, "anna"));
        Fragment anna = top(activity);
        ViewPager pager = pager(anna);
        await(() -> pager.getAdapter().getCount() == 5);
        assertEquals("Ulubieni", pager.getAdapter().getPageTitle(4));
        pager.setCurrentItem(4);
        await(() -> rows(page(pager, 4), R.id.fav_users) == 1);

        // An id with no account toasts and closes that profile, leaving the previous profile on
        // top.
        activity.pushFragment(UserTabsFragment.newInstance(999, ""));
        await(() -> "Użytkownik nie istnieje".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(anna, top(activity));
    }

    @Test
    public void aboutPageOpenedBeforeTheProfileLoadsShowsItsFieldsAndAnAddressWithoutScheme() throws Exception {
        String token = TestSupport.freshToken("anna", "anna1234");
        // Sets user 2's url field, without a scheme, as that user; the finally block clears it so
        // the shared server data is as before for other tests.
        Ion.with(RuntimeEnvironment.getApplication()).load("https://service.example/wp-json/sq/v1/users/update/2")
                .setHeader("Authorization", "Bearer " + token).setBodyParameter("url", "anna.example/blog").asString().get();
        try {
            MainActivity activity = open(null);
            activity.pushFragment(UserTabsFragment.newInstance(2, "anna"));
            ViewPager pager = pager(top(activity));
            // The about page is selected right after the push, so it exists before the profile
            // answer arrives and must still fill in.
            pager.setCurrentItem(2);
            await(() -> ((TextView) page(pager, 2).findViewById(R.id.user_name)).getText().toString().equals("Anna"));
            // The address is shown as stored, with no scheme added.
            assertEquals("anna.example/blog", ((TextView) page(pager, 2).findViewById(R.id.user_url)).getText().toString());
        } finally {
            Ion.with(RuntimeEnvironment.getApplication()).load("https://service.example/wp-json/sq/v1/users/update/2")
                    .setHeader("Authorization", "Bearer " + token).setBodyParameter("url", "").asString().get();
        }
    }

    @Test
    public void rankingAndUserSearchListUsersThatOpenProfiles() throws Exception {
        MainActivity activity = openMore();
        tapRow(activity, "Ranking");
        ViewPager ranking = pager(top(activity));
        // The ranking needs no session and has 10 pages.
        assertEquals(10, ranking.getAdapter().getCount());
        RecyclerView first = page(ranking, 0).findViewById(R.id.rankingRecyclerView);
        await(() -> first.getChildCount() > 0);
        // A ranked user's row pushes a profile at once, without a server round trip.
        first.getChildAt(0).performClick();
        assertTrue(top(activity) instanceof UserTabsFragment);

        // User search runs in its own activity; tapping a result there starts FragNavActivity with
        // the user's id instead of pushing a fragment.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra("query", "ann");
        SearchResultsActivity results = opened.launch(SearchResultsActivity.class, search);
        RecyclerView users = results.findViewById(R.id.usersRecyclerView);
        await(() -> users.getChildCount() > 0);
        assertEquals("anna", ((TextView) users.getChildAt(0).findViewById(R.id.username)).getText().toString());
        users.getChildAt(0).performClick();
        Intent profile = shadowOf(results).getNextStartedActivity();
        assertEquals(FragNavActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("user_id", 0));
    }
}
