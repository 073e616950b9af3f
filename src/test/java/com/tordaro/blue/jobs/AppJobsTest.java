/*
 * Runs whole user tasks through AppHost: loading the product catalogue from a server or from
 * bundled data, adding to and checking out a shop basket, saving preferences as an administrator,
 * creating and authenticating users, and showing downloaded help. Each test gets a new AppHost,
 * stopped in @After; tests that need the server call withServer with a temporary outbox before
 * MainActivity starts. Screens are driven through views found by id, drawer rows rebuilt from the
 * drawer adapter and dialogs looked up by fragment tag after the looper runs. host.waitFor polls
 * conditions that background work satisfies.
 */
package com.tordaro.blue.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tordaro.blue.AppHost;
import com.tordaro.blue.R;
import com.tordaro.blue.TordaroDrawerAdapter;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.activities.PreferencesActivity;
import com.tordaro.blue.activities.ShoppingBasketActivity;
import com.tordaro.blue.activities.WebViewActivity;
import com.tordaro.blue.database.BasketItemDAO;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.SpecificationCoreDAO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.fragment.BasketFragment;
import com.tordaro.blue.preferences.GlobalPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs J13, J14, J16, J17 and J18 (jobs.md): catalogue, shop, preferences, users and help. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * A new folder for each test, given to the server as its outbox and removed by the rule after
     * the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so whatever the host started is shut down
        // before the next test.
        host.stop();
    }

    @Test
    public void catalogueComesFromTheServerAndASecondStartIsNotModified() throws Exception {
        host.withServer(tmp.newFolder("outbox"));
        host.startMainActivity();
        // Three starter buffers exist once the catalogue is loaded; the wait covers loading that
        // runs off the main thread.
        host.waitFor(() -> starterBufferParts().size() == 3);
        assertNotNull(SpecificationCoreDAO.getInstance().findByPartNumber("1146105")); // only the server has it
        // This part has different prices in the two sources, 14.90 from the server and 14.20
        // bundled, so its price shows which catalogue was used.
        assertEquals(14.90f, SpecificationCoreDAO.getInstance().findByPartNumber("1144885").currentListPrice, 0.001f);
        assertEquals(new HashSet<>(Arrays.asList("1144885", "1144955", "1145008")), starterBufferParts());

        // Broadcasts from the first start are cleared, so the checks below see only those of the
        // second start.
        shadowOf(host.app).clearBroadcastIntents();
        int cores = SpecificationCoreDAO.getInstance().count();
        host.startMainActivity();
        // On the second start the catalogue is reported not modified: no success broadcast is sent
        // and the number of catalogue cores stays the same.
        assertTrue(broadcastSent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_NOT_MODIFIED"));
        assertFalse(broadcastSent("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_SUCCESS"));
        assertEquals(cores, SpecificationCoreDAO.getInstance().count());
    }

    @Test
    public void withoutADataConnectionTheBundledCatalogueIsUsed() throws Exception {
        // A null active network makes the device report no data connection; no server is attached
        // in this test.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.startMainActivity();
        host.waitFor(() -> starterBufferParts().size() == 3);
        // The bundled price and the absence of the part that only the server has show that the
        // catalogue came from the app's own data.
        assertEquals(14.20f, SpecificationCoreDAO.getInstance().findByPartNumber("1144885").currentListPrice, 0.001f);
        assertNull(SpecificationCoreDAO.getInstance().findByPartNumber("1146105"));
    }

    @Test
    public void aProductAddedInTheShopIsCheckedOutFromTheBasket() throws Exception {
        host.withServer(tmp.newFolder("outbox"));
        MainActivity main = host.startMainActivity();
        // The drawer click only asks MainActivity to start the shop; the intent is taken from the
        // shadow and the activity built from it.
        drawerRow(main, TordaroDrawerAdapter.SHOP).performClick();
        Intent shopIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShoppingBasketActivity.class.getName(), shopIntent.getComponent().getClassName());
        ShoppingBasketActivity shop = Robolectric.buildActivity(ShoppingBasketActivity.class, shopIntent).setup().get();

        ExpandableListView products = (ExpandableListView) shop.findViewById(R.id.list_shop);
        host.waitFor(() -> products.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = products.getExpandableListAdapter();
        View addButton = null;
        // Searches every group's children for part 1144885 and builds that row to reach its add
        // button; if nothing matches, addButton stays null and the click throws.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if ("1144885".equals(((SpecificationCoreDTO) adapter.getChild(g, c)).partNumber)) {
                    addButton = adapter.getChildView(g, c, false, null, products).findViewById(R.id.btnShopAddToBasket);
                }
            }
        }
        addButton.performClick();
        // Basket changes are applied by a started service that Robolectric does not run by itself,
        // so it is run after each click before the next one.
        host.runStartedServices();
        assertEquals(1, (int) BasketItemDAO.getInstance().getAll().get(0).quantity);

        ListView basket = (ListView) shop.findViewById(R.id.list_basket);
        host.waitFor(() -> basket.getAdapter().getCount() == 1);
        // Starting from 1, two adds and one remove give 1 + 1 + 1 - 1 = 2.
        basketRow(basket, R.id.btnQuantityAdd).performClick();
        host.runStartedServices();
        basketRow(basket, R.id.btnQuantityAdd).performClick();
        host.runStartedServices();
        basketRow(basket, R.id.btnQuantityRemove).performClick();
        host.runStartedServices();
        assertEquals(2, (int) BasketItemDAO.getInstance().getAll().get(0).quantity);
        // basketRow builds a new row view on each call, so each poll reads the adapter's current
        // quantity.
        host.waitFor(() -> "2".equals(((TextView) basketRow(basket, R.id.tvQuantity)).getText().toString()));
        assertEquals("pH 4.01 buffer", ((TextView) basketRow(basket, R.id.tvName)).getText().toString());

        shop.findViewById(R.id.btnAction).performClick();
        Intent checkout = shadowOf(shop).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), checkout.getComponent().getClassName());
        // Checkout opens WebViewActivity with a URL whose query lists each part number with its
        // quantity, here 1144885=2.
        assertEquals("http://www.shop.example/checkout.aspx?1144885=2", checkout.getStringExtra(BasketFragment.EXTRA_URL));
    }

    @Test
    public void anAdministratorSavesTheTemperatureUnitAndAnExpiryTime() throws Exception {
        UserDTO admin = UserManager.getInstance().createNewUser("Admin", "1234");
        // The first user created becomes the administrator and is logged in before MainActivity
        // starts.
        assertTrue(UserManager.getInstance().authenticateUserAsCurrent(admin, "1234"));
        MainActivity main = host.startMainActivity();
        host.waitFor(() -> GlobalPreferences.getInstance().isReady());
        // The stored unit is read first, so the test works with either default and checks the
        // toggle against it.
        boolean fahrenheit = (Boolean) GlobalPreferences.getInstance().getPreference(GlobalPreferences.PREF_KEY_TEMPERATURE_IS_FAHRENHEIT).getValue();
        drawerRow(main, TordaroDrawerAdapter.SETTINGS).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        // the administrator's list of users, each row opening the user's edit dialog
        ViewGroup users = (ViewGroup) prefs.findViewById(R.id.llUsers);
        assertEquals(1, users.getChildCount());
        // One row per user; only the administrator exists, and the row's tag is that user's DTO.
        assertEquals(admin, users.getChildAt(0).getTag());

        ViewGroup fahrenheitRow = settingsRow(prefs, R.string.temperature_in_fahrenheit);
        ((Switch) fahrenheitRow.getChildAt(fahrenheitRow.getChildCount() - 1)).toggle();
        ViewGroup calibrationRow = settingsRow(prefs, R.string.header_settings_calibration_expiry);
        EditText calibrationDays = (EditText) calibrationRow.getChildAt(calibrationRow.getChildCount() - 1);
        calibrationDays.setText("400"); // over the 365-day limit: refused, nothing saved
        prefs.findViewById(R.id.btnAction).performClick();
        assertFalse(prefs.isFinishing());
        // A refusal shows the row's warning, keeps the screen open and leaves the toggled unit
        // unsaved.
        assertEquals(View.VISIBLE, calibrationRow.findViewById(R.id.tvWarning).getVisibility());
        assertEquals(fahrenheit, GlobalPreferences.getInstance().getPreference(GlobalPreferences.PREF_KEY_TEMPERATURE_IS_FAHRENHEIT).getValue());

        calibrationDays.setText("45");
        prefs.findViewById(R.id.btnAction).performClick();
        // Valid values close the screen; because saving finishes later, the wait clears the cached
        // preferences on each poll and reads them from the database again.
        assertTrue(prefs.isFinishing());
        host.waitFor(() -> {   // read back from the database
            GlobalPreferences.getInstance().clear();
            GlobalPreferences saved = GlobalPreferences.getInstance();
            return saved.getPreference(GlobalPreferences.PREF_KEY_CALIBRATION_EXPIRY_DAYS).getValue().equals(45L)
                    && saved.getPreference(GlobalPreferences.PREF_KEY_TEMPERATURE_IS_FAHRENHEIT).getValue().equals(!fahrenheit);
        });
        // The electrode expiry was not touched and stays at 365 days.
        assertEquals(365L, GlobalPreferences.getInstance().getPreference(GlobalPreferences.PREF_KEY_ELECTRODE_EXPIRY_DAYS).getValue());
    }

    @Test
    public void aUserIsCreatedLogsInWithTheRightPinAndLogsOut() throws Exception {
        MainActivity main = host.startMainActivity();
        // The create button on the authentication row opens the add-user dialog, found next by its
        // tag.
        drawerRow(main, TordaroDrawerAdapter.AUTH).findViewById(R.id.btnCreate).performClick();
        View addUser = dialogView(main, "com.tordaro.blue.DIALOG_ADD_USER");
        ((EditText) addUser.findViewById(R.id.etUsername)).setText("Ann");
        addUser.findViewById(R.id.btnAction).performClick(); // no PIN: refused
        assertEquals(0, UserManager.getInstance().getAllUsers().size());
        ((EditText) addUser.findViewById(R.id.etProperty)).setText("2468");
        addUser.findViewById(R.id.btnAction).performClick();
        assertEquals(1, UserManager.getInstance().getAllUsers().size());
        UserDTO ann = UserManager.getInstance().getAllUsers().get(0);
        assertEquals("Ann", ann.name);
        assertTrue(ann.superuser); // the first user is the administrator

        drawerRow(main, TordaroDrawerAdapter.AUTH).findViewById(R.id.btnAuthenticate).performClick();
        View login = dialogView(main, "com.tordaro.blue.DIALOG_USER_AUTHENTICATION");
        ((EditText) login.findViewById(R.id.etProperty)).setText("1111");
        login.findViewById(R.id.btnAction).performClick();
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvDialogText2).getVisibility());
        ((EditText) login.findViewById(R.id.etProperty)).setText("2468");
        login.findViewById(R.id.btnAction).performClick();
        assertEquals("Ann", UserManager.getInstance().getAuthenticatedUser().name);

        // The row is rebuilt after login, so it shows the logged-in state with the logout button.
        View auth = drawerRow(main, TordaroDrawerAdapter.AUTH);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.btnLogout).getVisibility());
        auth.findViewById(R.id.btnLogout).performClick();
        assertFalse(UserManager.getInstance().isUserLoggedIn());
        // After logout, a rebuilt row offers the authenticate button again.
        assertEquals(View.VISIBLE, drawerRow(main, TordaroDrawerAdapter.AUTH).findViewById(R.id.btnAuthenticate).getVisibility());
    }

    @Test
    public void theHelpItemShowsTheDownloadedTopicOfTheScreen() throws Exception {
        host.withServer(tmp.newFolder("outbox"));
        MainActivity main = host.startMainActivity();
        // The help page downloaded at start is stored under files/help, and its bytes must equal
        // the server's data file.
        File mainHelp = new File(new File(host.app.getFilesDir(), "help"), "main.html");
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/help/main.html").toPath()), "UTF-8"),
                new String(Files.readAllBytes(mainHelp.toPath()), "UTF-8"));

        drawerRow(main, TordaroDrawerAdapter.HELP).performClick();
        View help = dialogView(main, "com.tordaro.blue.DIALOG_HELP");
        WebView page = (WebView) help.findViewById(R.id.screen_help_web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The dialog loads the local file's URI and hides its first text line.
        assertEquals(Uri.fromFile(mainHelp).toString(), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, help.findViewById(R.id.tvDialogText1).getVisibility());
    }

    /**
     * Part numbers of every saved buffer; as a set, a part held by several buffers counts once.
     */
    private Set<String> starterBufferParts() {
        Set<String> parts = new HashSet<>();
        for (BufferDTO buffer : BufferDAO.getInstance().getAll()) {
            parts.add(buffer.specification.core.partNumber);
        }
        return parts;
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has recorded since the last clear.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The drawer's row for a TordaroDrawerAdapter item, as the drawer list builds it. */
    private static View drawerRow(Activity activity, int item) {
        ListView drawer = (ListView) activity.findViewById(R.id.screen_drawer_list);
        // Finds the position whose adapter item equals the item constant and builds a new view for
        // it each call, so the row reflects the current state, such as a login.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (Integer.valueOf(item).equals(drawer.getAdapter().getItem(i))) {
                return drawer.getAdapter().getView(i, null, drawer);
            }
        }
        throw new AssertionError("no drawer item " + item);
    }

    private static View basketRow(ListView basket, int viewId) {
        // Always row 0, built anew on each call; the basket tests hold a single product.
        return basket.getAdapter().getView(0, null, basket).findViewById(viewId);
    }

    private static View dialogView(Activity activity, String tag) {
        // Idles first so that a dialog shown through a fragment transaction is committed before
        // the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The preference row whose header is the given string. */
    private static ViewGroup settingsRow(Activity activity, int headerId) {
        // Matches rows by their header text; a header that no row has raises an AssertionError.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llSettings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (activity.getString(headerId).equals(((TextView) row.findViewById(R.id.tvHeader)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no settings row " + activity.getString(headerId));
    }
}
