/*
 * Drives the account screens through FragNavActivity, choosing each by its "type" extra, and the
 * choice dialog from MainActivity, typing into the fields and clicking the real buttons. Calls
 * that reach the server are awaited by polling until the activity finishes or a toast appears,
 * then checked through the preferences the app writes: auth_token, userData as Gson JSON and
 * intro. Screens that open without the network are checked after idling the main looper.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Login, password reminder, register, the Facebook users' form; ChoiceFragment leads to them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    private SharedPreferences prefs;

    /**
     * Polls the condition for up to 30 seconds, as server replies arrive asynchronously.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        TestSupport.waitFor(done, 30000);
    }

    @Before
    public void setUp() {
        // Registers and creates FirebaseInitProvider under this authority so Firebase is
        // initialised before any activity uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "pl.raldavel.samequizy.firebaseinitprovider");
        // The same preferences file the app stores the login in; every check below reads it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
    }

    private FragNavActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragNavActivity.class).putExtra("type", type);
        return opened.launch(FragNavActivity.class, intent);
    }

    private static void type(FragNavActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Login stays disabled until both fields are filled; success stores a token, a user whose name
     * matches the login and intro = 1, and finishes the activity.
     */
    @Test
    public void loginStoresTokenAndUserThenCloses() throws Exception {
        FragNavActivity activity = open("login");
        assertFalse(activity.findViewById(R.id.loginBtn).isEnabled());
        type(activity, R.id.editText, "tester");
        type(activity, R.id.editPass, "haslo123");
        activity.findViewById(R.id.loginBtn).performClick();
        await(activity::isFinishing);
        assertNotNull(prefs.getString("auth_token", null));
        assertEquals("tester", new Gson().fromJson(prefs.getString("userData", null), User.class).getName());
        assertEquals(1, prefs.getInt("intro", 0));
    }

    @Test
    public void loginRefusalsAreToldAndStoreNothing() throws Exception {
        FragNavActivity activity = open("login");
        type(activity, R.id.editText, "tester");
        type(activity, R.id.editPass, "zle-haslo");
        activity.findViewById(R.id.loginBtn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wprowadzone hasło nie jest poprawne.", ShadowToast.getTextOfLatestToast());

        // Only the name changes, so the refusal expected now is the unknown-user one.
        type(activity, R.id.editText, "nikt");
        activity.findViewById(R.id.loginBtn).performClick();
        // Waits for this exact text, since the earlier toast stays the latest until a new one
        // appears.
        await(() -> "Nieprawidłowa nazwa użytkownika.".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal stores a token or closes the screen.
        assertNull(prefs.getString("auth_token", null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordReminderOpensTheSitesPage() {
        FragNavActivity activity = open("login");
        activity.findViewById(R.id.passResetBtn).performClick();
        // Runs the fragment transaction posted by the click before the stack is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The reset page is a WebView fragment; Robolectric's shadow records the URL it was told
        // to load.
        Fragment top = activity.getCurrentStack().peek();
        assertTrue(top instanceof ResetPasswordFragment);
        assertEquals("https://quiz.example/wp-login.php?action=lostpassword",
                shadowOf((WebView) top.getView()).getLastLoadedUrl());
    }

    @Test
    public void choiceFromNotificationsTabOpensLoginOrRegister() {
        MainActivity main = opened.launch(MainActivity.class, null);
        // Each round reopens the choice dialog, found under the tag "dialog", and checks that its
        // button starts FragNavActivity with the matching type.
        for (String type : new String[]{"login", "register"}) {
            main.findViewById(R.id.bottomBarPowiadomienia).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ChoiceFragment choice = (ChoiceFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
            choice.getView().findViewById(type.equals("login") ? R.id.loginBtn : R.id.registerBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so the second round sees only
            // its own start.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(FragNavActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(type, started.getStringExtra("type"));
        }
    }

    @Test
    public void registerCreatesAccountAndLogsIn() throws Exception {
        // A name new on each run, since a repeated name is refused as taken, as "anna" is below.
        String name = "nowy" + System.nanoTime() % 1000000;
        FragNavActivity activity = open("register");
        type(activity, R.id.editText, name);
        type(activity, R.id.editEmail, name + "@example.com");
        type(activity, R.id.editPass, "tajne123");
        activity.findViewById(R.id.registerBtn).performClick();
        await(activity::isFinishing);
        assertNotNull(prefs.getString("auth_token", null));
        assertEquals(name, new Gson().fromJson(prefs.getString("userData", null), User.class).getName());
    }

    @Test
    public void registerChecksEachFieldThenShowsServerRefusal() throws Exception {
        FragNavActivity activity = open("register");
        type(activity, R.id.editText, "a b");
        type(activity, R.id.editEmail, "zly-adres");
        type(activity, R.id.editPass, "12345");
        activity.findViewById(R.id.registerBtn).performClick();
        // Field checks run on the click itself, with no server call, so the errors are set at once
        // and no toast appears.
        assertEquals("Błędny adres e-mail", ((EditText) activity.findViewById(R.id.editEmail)).getError().toString());
        assertTrue(((EditText) activity.findViewById(R.id.editPass)).getError().toString().contains("min. 6"));
        assertNotNull(((EditText) activity.findViewById(R.id.editText)).getError());
        assertNull(ShadowToast.getLatestToast());

        // All fields now pass, and the server refusal for the taken name arrives as a toast.
        type(activity, R.id.editText, "anna");
        type(activity, R.id.editEmail, "inna@example.com");
        type(activity, R.id.editPass, "tajne123");
        activity.findViewById(R.id.registerBtn).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ta nazwa użytkownika jest już zajęta"));
        assertNull(prefs.getString("auth_token", null));
    }

    @Test
    public void facebookUsersFormIsSentFromTheChoice() throws Exception {
        FragNavActivity activity = open("login");
        // From the login screen the bottom bar's tab 4 opens the choice dialog, whose button
        // pushes FacebookLoginFormFragment.
        activity.findViewById(R.id.bb_tab4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChoiceFragment choice = (ChoiceFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        choice.getView().findViewById(R.id.facebookBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentStack().peek() instanceof FacebookLoginFormFragment);
        type(activity, R.id.editText, "dawny");
        type(activity, R.id.editEmail, "dawny@example.com");
        type(activity, R.id.editExtras, "Logowałem się przez Facebooka.");
        activity.findViewById(R.id.sendFormBtn).performClick();
        await(() -> "Wiadomość wysłana".equals(ShadowToast.getTextOfLatestToast()));
        // After the message is sent, LoginFragment is on top of the stack again.
        assertTrue(activity.getCurrentStack().peek() instanceof LoginFragment);
    }
}
