/*
 * Hosts the signed-in viewer: a login fragment covers the screen until a token arrives, then the
 * activity binds SocketIOService, starts the HTTP data channel and shows a two-tab pager of
 * cameras and recordings. The prefs key switch_view picks the path after sign-in: false hands the
 * device over to CameraActivity and finishes, true keeps this activity as the viewer. The static
 * socketService is set in the ServiceConnection and cleared on unbind or disconnect, and the send
 * helpers return without sending while it is null. Server replies arrive through three listener
 * classes registered on the service. Billing setup, the inventory query and license reporting all
 * follow from the register reply.
 */
package com.pelvoto.vision;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.PreferenceExporter;
import app.core.ViewVisitor;
import app.core.WebRtcFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import billing.BillingHelper;
import billing.BillingResult;
import billing.Inventory;
import billing.SkuDetails;
import cloud.DriveService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.api.services.drive.Drive;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

/**
 * Callback target for the data channel, monitor, motion zone and login fragments, for NFC push and
 * for the drawer menu, so most screen transitions are decided here rather than in the fragments.
 */
public class MainActivity extends AppCompatActivity implements HttpDataChannelFragment.HttpDataChannelListener, MonitorFragment.MonitorHost, MotionZoneFragment.FullscreenListener, LoginFragment.SignInListener, NfcAdapter.CreateNdefMessageCallback, NavigationView.OnNavigationItemSelectedListener, MainActivityCallbacks
{
    @Inject WebRtcClient webRtcClient;
    /**
     * Set to true just before bindService rather than on connection, so it marks a requested
     * binding. Every unbind path clears it before calling unbindService, which keeps the same
     * connection from being unbound twice.
     */
    private boolean serviceBound = false;
    /**
     * Static, so the reference outlives a single activity instance. It is assigned in
     * onServiceConnected and set to null in onStop and onServiceDisconnected. Readers on other
     * threads copy it into a local before use.
     */
    private static SocketIOService socketService;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    private ViewVisitor appComponent;
    private View mainLayout;
    /**
     * Login token mirrored in prefs under "token"; null means signed out. Logout and the
     * expired-token path both write null back to prefs.
     */
    private String token;
    private View fragmentContainer;
    /**
     * Motion-alert target taken from intent extras. A non-empty id means a monitor still has to be
     * opened, which RegisterCommand does after the server answers; openMotionMonitor sets it back
     * to empty. Flash and camera default to "Off" and "rear" when the extras are missing.
     */
    private String pendingCameraId;
    private String pendingFlash;
    private String pendingCamera;
    /**
     * Either flag being true is ORed into the third argument of the data channel's start call;
     * setDetailVisible and setFullscreen keep them current.
     */
    private boolean detailVisible = false;
    private boolean monitorVisible = false;
    private Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Titles replaced by pushActionBarTitle, one per opened fragment. Back and Up pop one title
     * whenever the fragment back stack is no deeper than this stack.
     */
    Stack<CharSequence> titleStack;
    /**
     * Installation token from FirebaseInstallations; null until onPushTokenReady runs.
     * Notification settings are only sent once it is known.
     */
    private String firebaseToken = null;
    private Tracker tracker;
    /**
     * Starts at 1 and is overwritten by every sendLicensedCameras call; it is reported to support
     * and to the server.
     */
    private int licenseCount = 1;
    /**
     * Stays "na" until an inventory query succeeds and onInventoryQueried reads the order id from
     * the purchases.
     */
    private String orderId = "na";
    /**
     * True from onSaveInstanceState until the next onRestoreInstanceState or onResume. While true,
     * openMotionMonitor and the expired-login UI reset return early instead of committing
     * fragments.
     */
    private boolean stateSaved = false;
    private TextView userEmailText;
    private SharedPreferences prefs;

    @Inject HttpDataChannelFragment httpDataChannelFragment;
    @Inject BillingHelper billingHelper;
    /**
     * Rebuilt by onInventoryQueried with the details of subscription SKUs that have not been
     * bought.
     */
    @Inject List<SkuDetails> skuList;
    @Inject AudioRouteReceiver headsetReceiver;
    /**
     * Used here only as the camera list: getCount and getItem(index) supply the cameras for the
     * filter dialog, support info and the monitor index lookup, and hasCloudCamera decides whether
     * Drive sign-in starts.
     */
    @Inject AnalyticsTracker cameraAdapter;
    @Inject FirebaseRemoteConfig remoteConfig;
    @Inject WebRtcFactory webRtcFactory;
    /**
     * Registry of cameras shared by other users, stored with id, name and owner. It is cleared on
     * logout and before each share message is parsed, and serialised into the notification
     * settings.
     */
    @Inject PreferenceExporter sharedCameras;

    /**
     * Link kept from onDynamicLinkReceived until handleShareCameraLink uses it after sign-in.
     * While it is set, ShareCameraCommand shows no accept dialogs.
     */
    private Uri dynamicLinkUri = null;
    /**
     * Created by registerDriveAccount. While it is null and a cloud camera exists, each
     * finishSignIn starts Google sign-in again.
     */
    private DriveService driveService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Built before super.onCreate by combining the application component with an
        // ActivityModule bound to this activity. The result is kept so later visit(this) calls can
        // fill the injected fields.
        appComponent = AppComponentBuilder.builder().appComponent(((PelvotoApplication)getApplication()).getComponent()).activityModule(new ActivityModule(this)).build();

        super.onCreate(savedInstanceState);
        Log.d("MainActivity","onCreate");
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.main_layout);
        fragmentContainer = findViewById(R.id.fragment_container);
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.main_navigation);
        View header = navigationView.getHeaderView(0);
        userEmailText = header.findViewById(R.id.drawer_user);
        navigationView.setNavigationItemSelectedListener(this);

        pendingCameraId = "";
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Set up custom page view
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new CameraPagerAdapter(fragmentManager));

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Changing tabs refreshes the recordings actions and the snapshot interval: 10 while the
        // camera list (position 0) is selected and 600 on the recordings tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                updateToolbarItems(true);
                if(tab.getPosition() == 0)
                    sendSnapshotInterval(10);
                else
                    sendSnapshotInterval(600);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        ActionBar supportActionBar = getSupportActionBar();	    // Enable the Up button

        // Create ActionBarDrawerToggle button and add it to the toolbar
        LoginFragment fragment = (LoginFragment)fragmentManager.findFragmentByTag("GitKitFragment");
        // Calling syncState after the drawer opens or closes keeps the toolbar icon in step with
        // the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                syncState();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        titleStack = new Stack<CharSequence>();
        setTitle(R.string.app_name);

        // Notification channels exist only from Android O; on older versions no channel call is
        // made.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        createNotificationChannels();

        // One private prefs file holds all persistent state used here: token, session_token,
        // switch_view, install_time, invite count, the chat restore id and the accept/reject
        // decision stored for each shared camera id.
        prefs = getSharedPreferences("com.pelvoto.vision", MODE_PRIVATE);
        token = prefs.getString("token", null);
        PelvotoApplication application = (PelvotoApplication) getApplication();
        tracker = application.getTracker();

        // A fresh start always shows the login fragment full screen with the action bar, pager and
        // tabs hidden. Injection and the headset receiver wait until onTokenUpdated.
        if(savedInstanceState == null)
        {
            supportActionBar.hide();
            fragmentContainer.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(View.GONE);

            // The tag "GitKitFragment" is how every other method finds the login fragment. It is
            // added only when none exists, seeded with the stored token and session_token.
            if(fragment == null)
            {
                String refreshToken = prefs.getString("session_token", null);

                fragment = LoginFragment.newInstance(token, refreshToken);
                fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, "GitKitFragment").commit();
            }
        }
        else
        {
            // On a restored start, injection, WebRTC setup and the headset receiver are set up
            // here, because the sign-in callbacks are not what brings the activity back.
            appComponent.visit(this);
            webRtcFactory.initialize();

            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);

            // A login fragment that survived the restore is still in front, so the same covering
            // layout is applied and the fragment is asked to reuse the stored token.
            if(fragment != null)
            {
                supportActionBar.hide();
                fragmentContainer.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.GONE);
                fragment.tryReuseToken();
            }
            else
            {
                supportActionBar.show();

                // An empty back stack means no detail fragment is open, so the pager and tabs
                // return. Otherwise the container keeps showing the top fragment and the tabs stay
                // hidden.
                if (fragmentManager.getBackStackEntryCount() == 0)
                {
                    fragmentContainer.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                }

                // onSaveInstanceState stores the selected tab under this key; -1 means it was
                // never saved, and only a non-negative index is applied.
                int tabIndex = savedInstanceState.getInt("selectedNavigationItem", -1);

                if (tabIndex >= 0)
                {
                    viewPager.setCurrentItem(tabIndex);
                }

                // getCurrentUser() returns null when no Firebase user is signed in; the catch
                // turns that case into a log line and leaves the drawer header text unchanged.
                try {
                    userEmailText.setText(FirebaseAuth.getInstance().getCurrentUser().getEmail());
                }
                catch(java.lang.NullPointerException exc)
                {
                    Log.d("MainActivity", exc.getMessage());
                }
            }
        }

        // With readAgain false, the defaults from mainsettings are written only if they have not
        // been applied to this prefs file before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, "com.pelvoto.vision", MODE_PRIVATE, R.xml.mainsettings, false);

        ComponentName receiver = new ComponentName(this, BootBroadcastReceiver.class);
        PackageManager pm = getPackageManager();
        // The boot receiver is switched off every time this activity is created. DONT_KILL_APP
        // keeps the running process alive through the change.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // install_time is recorded on first launch and again when the launching intent carries
        // package_replaced. Removing review_displayed at the same moment lets the rating prompt
        // appear again after an update.
        if(!prefs.contains("install_time") || getIntent().hasExtra("package_replaced"))
        {
            Editor editor = prefs.edit();
            editor.putLong("install_time", System.currentTimeMillis());
            editor.remove("review_displayed"); //show store rating dialog again when application has been updated
            editor.apply();
        }
        // start_camera_on_update is reset to false on every creation, whatever the path above.
        Editor editor = prefs.edit();
        editor.putBoolean("start_camera_on_update", false);
        editor.apply();

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);

        // A problem the user can resolve gets the standard error dialog with request code 9000;
        // any other failure is handed to makeGooglePlayServicesAvailable.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (availability.isUserResolvableError(resultCode))
            {
                Dialog dialog = availability.getErrorDialog(this, resultCode, 9000);
                dialog.show();
            }
            else
            {
                availability.makeGooglePlayServicesAvailable(this);
            }
        }

        // forceRefresh is true. The token arrives asynchronously, so firebaseToken can still be
        // null when the first server replies come in.
        FirebaseInstallations.getInstance().getToken(true)
        .addOnSuccessListener(
        result -> {
            onPushTokenReady(result);
        });

        // The NDEF callback is registered only on devices with NFC. An activity started by a
        // beamed message forwards it to CameraActivity and finishes before the extras below are
        // read.
        NfcAdapter nfcAdapter= NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
        {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            boolean nfcBeam = handleBeamIntent();

            if(nfcBeam)
            {
                finish();
                return;
            }
        }

        // Extras are optional. Here only invalid_jwt is acted on, and it is shown as an
        // expired-login toast.
        Bundle arguments = getIntent().getExtras();
        if(arguments == null)
            return;

        boolean jwtError = arguments.getBoolean("invalid_jwt", false);
        if(jwtError)
        {
            Log.d("MainActivity", "invalidjwt flag");
            Toast.makeText(getApplicationContext(), R.string.login_token_expired, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only for ACTION_NDEF_DISCOVERED. It expects a first message with at least two
     * records: record 0 becomes session_token and record 1 the installationIdHandover extra, both
     * decoded with the default charset. switch_view is stored false so the device starts in camera
     * mode. Callers finish this activity when it returns true.
     */
    private boolean handleBeamIntent()
    {
        String action = getIntent().getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
        {
            Log.d("MainActivity", "started from Android beam");
            Parcelable[] rawMessages = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            final NdefMessage message = (NdefMessage) rawMessages[0];
            String sessionToken = new String(message.getRecords()[0].getPayload());
            String from = new String(message.getRecords()[1].getPayload());
            Log.d("MainActivity", "from installation id: " + from);
            ACRA.getErrorReporter().handleException(null);

            Editor editor = prefs.edit();
            editor.putString("session_token", sessionToken);
            editor.putBoolean("switch_view", false);
            editor.apply();

            Intent target = new Intent(MainActivity.this, CameraActivity.class);
            target.putExtra("session_token", sessionToken);
            target.putExtra("installationIdHandover", from);
            target.putExtra("beam", true);
            startActivity(target);

            return true;
        }

        return false;
    }

    /**
     * Builds the message read by handleBeamIntent on the receiving device. The two MIME records
     * keep the order that side expects (session token, then installation id), and the application
     * record makes the receiver open this package.
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {
        String sessionToken = prefs.getString("session_token", null);
        // Nothing to hand over before a session token was stored.
        if (sessionToken == null)
            return null;
        String installationId = ContextInitializer.getInstallationId(getBaseContext());
        NdefMessage msg = new NdefMessage( new NdefRecord[] { NdefRecord.createMime("application/vnd.com.pelvoto.vision", sessionToken.getBytes()),
                NdefRecord.createMime("application/vnd.com.pelvoto.vision", installationId.getBytes()),
                NdefRecord.createApplicationRecord("com.pelvoto.vision")});

        Log.d("MainActivity", "send Android Beam");
        tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("Beam").build());

        return msg;
    }

    /**
     * Two fixed pages: position 0 is the camera list and position 1 the recordings list, with the
     * titles array indexed the same way. getItem returns null past position 1, which getCount
     * keeps the pager from asking for.
     */
    private class CameraPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;
        final int pageCount = 2;

        CameraPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = new String[]{getString(R.string.viewer_cameras_tab), getString(R.string.viewer_recordings_tab)};
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CameraListFragment.newInstance();
                case 1:
                    return EventListFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Swaps between the pager and the fragment container; the pager is hidden with INVISIBLE while
     * the tabs use GONE. The interval is 10 only when the detail closes with the camera tab
     * selected, and 600 in every other case, including an open detail.
     */
    @Override
    public void setDetailVisible(boolean visible)
    {
        detailVisible = visible;
        fragmentContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        tabLayout.setVisibility(!visible ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

        if(!visible && tabLayout.getSelectedTabPosition() == 0)
        {
            sendSnapshotInterval(10);
        }
        else
        {
            sendSnapshotInterval(600);
        }
    }

    /**
     * Records the monitor state without touching the layout. The snapshot interval follows the
     * same rule as setDetailVisible.
     */
    @Override
    public void setFullscreen(boolean visible)
    {
        monitorVisible = visible;

        if(!visible && tabLayout.getSelectedTabPosition() == 0)
        {
            sendSnapshotInterval(10);
        }
        else
        {
            sendSnapshotInterval(600);
        }
    }

    // Called whenever the user presses the back button
    @Override
    public void onBackPressed()
    {
        // After the pop, an empty back stack restores the drawer icon and the recordings actions.
        // A title is popped only while the title stack is deeper than the back stack, which keeps
        // one saved title for each fragment still open.
        super.onBackPressed();

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() <= 0)
        {
            drawerToggle.setDrawerIndicatorEnabled(true);

            drawerToggle.syncState();
            updateToolbarItems(true);
        }

        if (fragmentManager.getBackStackEntryCount() < titleStack.size() && titleStack.size() > 0)
        {
            setTitle(titleStack.pop());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        updateToolbarItems(true);
        return true;
    }

    /**
     * Shows the first two menu items only when showItems is true and the recordings tab (position
     * 1) is selected, and hides them otherwise. Menus with fewer than two items are left
     * untouched, so calls made before inflation do nothing.
     */
    final void updateToolbarItems(boolean showItems)
    {
        if(toolbar == null || toolbar.getMenu().size() < 2)
            return;

        if(showItems == false) {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
            return;
        }

        if(toolbar.getMenu().size() < 1)
            return;

        if(tabLayout.getSelectedTabPosition() == 1) //recordings
        {
            toolbar.getMenu().getItem(0).setVisible(true);
            toolbar.getMenu().getItem(1).setVisible(true);
        }
        else
        {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
        }
    }

    /**
     * setIntent makes later getIntent() calls see this intent: the beam check, the dynamic-link
     * lookup in onResume and finishSignIn. A motion_detection intent fills the pending fields,
     * with "Off" and "rear" as defaults.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("MainActivity", "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        boolean nfcBeam = handleBeamIntent();

        if (nfcBeam)
        {
            finish();
            return;
        }

        Bundle arguments = intent.getExtras();
        if(arguments == null)
            return;

        if(arguments.getBoolean("motion_detection"))
        {
            pendingCameraId = "";
            if(arguments.getString("id") != null)
                pendingCameraId = arguments.getString("id");

            pendingFlash = "Off";
            if(arguments.getString("flash") != null)
                pendingFlash = arguments.getString("flash");

            pendingCamera = "rear";
            if(arguments.getString("camera") != null)
                pendingCamera = arguments.getString("camera");

            // The monitor opens at once only when the WebRTC client exists and already has ICE
            // servers. Otherwise pendingCameraId stays set and RegisterCommand opens the monitor
            // after the next register reply.
            if(webRtcClient != null && !webRtcClient.hasNoIceServers())
                openMotionMonitor(pendingFlash, pendingCamera);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle handles the home button first while its indicator is enabled, which
        // opens the drawer. android.R.id.home below is reached only with the indicator off, and
        // there it acts as Up.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        FragmentManager fragmentManager = getSupportFragmentManager();
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:
            {
                // popBackStack is asynchronous, so the count read next still includes the entry
                // being removed; that is why the checks use <= 1 and <= titleStack.size().
                // Example: with one settings fragment open the count is 1, so the drawer icon
                // returns and the settings title is replaced by the saved one.
                fragmentManager.popBackStack();

                // Check if in main activity
                if (fragmentManager.getBackStackEntryCount() <= 1)
                {
                    drawerToggle.setDrawerIndicatorEnabled(true);

                    drawerToggle.syncState();
                    updateToolbarItems(true);
                }

                if(fragmentManager.getBackStackEntryCount() <= titleStack.size() && titleStack.size() > 0)
                {
                    setTitle(titleStack.pop());
                }

                return true;
            }
            // Builds parallel arrays, name and id at the same index, from the camera list for the
            // recordings filter dialog. With no cameras both arrays are empty.
            case R.id.mainaction_filter:
            {
                int count = cameraAdapter.getCount();
                String[] cameraNames = new String[count];
                String[] cameraIds = new String[count];

                for(int index = 0; index < count; ++index)
                {
                    cameraNames[index] = cameraAdapter.getItem(index).getCameraName();
                    cameraIds[index] = cameraAdapter.getItem(index).getCameraId();
                }

                FilterDialogFragment dialog = FilterDialogFragment.newInstance(count, cameraNames, cameraIds);
                dialog.show(getSupportFragmentManager(), "RecordingsFilterFragment");
                return true;
            }
            case R.id.mainaction_delete:
            {
                // Create an instance of the delete recordings dialog fragment and show it
                DeleteRecordingsDialog dialog = new DeleteRecordingsDialog();
                dialog.show(getSupportFragmentManager(), "DeleteDialogFragment");
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Handle navigation view item clicks here.
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (menuItem.getItemId())
        {
            // checkPermissions returns true when it had to ask for permissions. In that case the
            // drawer icon is disabled and onRequestPermissionsResult starts the camera once every
            // permission is granted. With all permissions already present the switch to camera
            // mode happens now.
            case R.id.mainaction_camera:
            {
                    if(checkPermissions())
                    {
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        drawerLayout.closeDrawers();
                    }
                    else
                    {
                        startCameraActivity();
                        drawerLayout.closeDrawers();
                    }

                break;
            }
            case R.id.mainaction_recommend:
            {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Invite").setAction("Create").build());
                    Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title)).setMessage(getString(R.string.invitation_message)).build();
                    // Request code 51392 sends the result to the invite branch of
                    // onActivityResult, which counts the sent invitations.
                    startActivityForResult(intent, 51392);
                    drawerLayout.closeDrawers();

                break;
            }
            case R.id.mainaction_settings:
            {
                // The tag lookup stops settings from being stacked twice. It is added when the
                // back stack is empty and replaces the top fragment otherwise; either way it goes
                // on the back stack so Up and back return. The title is pushed even when the
                // fragment already exists.
                if(fragmentManager.findFragmentByTag("MainSettingsFragment") == null)
                {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment settingsFragment = MainSettingsFragment.newInstance(firebaseToken);

                    if (fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, settingsFragment, "MainSettingsFragment");
                    }
                    else
                    {
                        fragmentTransaction.add(R.id.fragment_container, settingsFragment, "MainSettingsFragment");
                    }

                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

                pushActionBarTitle(getString(R.string.viewer_settings_title));
                break;
            }
            case R.id.mainaction_support:
            {
                // User details, notification preferences and per-camera settings are attached
                // before the FAQ screen opens. A MethodNotAllowedException is logged and the FAQs
                // still open.
                Map<String, String> userInfo = buildSupportUserInfo();

                try {
                    Freshchat.getInstance(getApplicationContext()).setUserProperties(userInfo);
                } catch (MethodNotAllowedException e) {
                    e.printStackTrace();
                }

                Freshchat.showFAQs(getApplicationContext());
                drawerLayout.closeDrawers();
                break;
            }
            case R.id.mainaction_accessories:
            {
                if(fragmentManager.findFragmentByTag("AccessoriesFragment") == null)
                {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment accessoriesFragment = AccessoriesFragment.newInstance();

                    if (fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentTransaction.replace(R.id.fragment_container, accessoriesFragment, "AccessoriesFragment");
                    }
                    else
                    {
                        fragmentTransaction.add(R.id.fragment_container, accessoriesFragment, "AccessoriesFragment");
                    }
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }

                pushActionBarTitle(getString(R.string.viewer_accesories_title));
                break;
            }
            // Signs out: clears the token in memory and in prefs, unbinds the service, suspends
            // and stops the data channel and drops its sessions, disposes WebRTC, forgets shared
            // cameras and puts the login fragment back over the UI.
            case R.id.log_out:
            {
                Freshchat.resetUser(getApplicationContext());

                token = null;
                Editor editor = prefs.edit();
                editor.putString("token", token);
                editor.apply();

                if(serviceBound)
                {
                    serviceBound = false;
                    unbindService(serviceConnection);
                }

                if(httpDataChannelFragment != null)
                {
                    httpDataChannelFragment.setSuspended(true);
                    httpDataChannelFragment.stop();
                    httpDataChannelFragment.clearSessions();
                }

                if(webRtcClient != null)
                {
                    webRtcClient.dispose();
                }

                // Clearing the registry keeps cameras shared with the old account out of the next
                // account's notification settings.
                sharedCameras.clear();

                ActionBar supportActionBar = getSupportActionBar();
                supportActionBar.hide();

                fragmentContainer.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.GONE);

                LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("GitKitFragment");

                if(loginFragment == null)
                {
                    // Created with the token just set to null and no session token, so the form
                    // starts without stored credentials. Either way the fragment gets this
                    // activity as listener again.
                    loginFragment = LoginFragment.newInstance(token, null);
                    fragmentManager.beginTransaction().add(R.id.fragment_container, loginFragment, "GitKitFragment").commit();
                }

                loginFragment.setListener(this);
                drawerLayout.closeDrawers();
                break;
            }
            default:
                return false;
        }

        return true;
    }

    /**
     * Saves the current title before replacing it so back and Up can restore it. It also hides the
     * recordings actions, turns the drawer icon into Up mode and closes the drawer. The null
     * checks let it run before onCreate has created these objects.
     */
    @Override
    public void pushActionBarTitle(CharSequence title)
    {
        updateToolbarItems(false);
        if(titleStack != null)
        {
            titleStack.push(getTitle());
        }

        setTitle(title);

        if(drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(false);

        if(drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    /**
     * Action of the rationale snackbar. It asks for the same three permissions with the same
     * request code 1 as checkPermissions.
     */
    private void requestCameraPermissions(View view)
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
    }

    /**
     * Only request code 1 is handled. An empty result array, as when the request is interrupted,
     * and any single denial both end without action; the camera starts only when every entry is
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 1) {
            return;
        }

        if (grantResults.length < 1)
        {
            return;
        }

        for (int index = 0; index < grantResults.length; ++index)
        {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
        }

        startCameraActivity();
    }

    /**
     * Same invitation intent as the drawer item, but with request code 51393, whose result also
     * brings the fragment container back into view.
     */
    @Override
    public void sendInvitation()
    {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title)).setMessage(getString(R.string.invitation_message)).build();
        startActivityForResult(intent, 51393);
    }

    /**
     * Switches this device to camera mode. The socket service is unbound, the data channel paused
     * and WebRTC closed before CameraActivity starts with the current token. From Android M, if
     * the app is not exempt from battery optimisation, the system exemption request is opened as
     * well, and then this activity finishes.
     */
    private void startCameraActivity()
    {
        if (serviceBound)
        {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        // Storing switch_view false means a later onStart will not rebind the viewer service.
        Editor editor = prefs.edit();
        editor.putBoolean("switch_view", false);
        editor.apply();

        HttpDataChannelFragment dataFragment = httpDataChannelFragment;

        if(dataFragment != null)
        {
            dataFragment.setSuspended(true);
            dataFragment.stop();
        }

        if(webRtcClient != null)
        {
            webRtcClient.close();
        }

        Intent switchIntent = new Intent(this, CameraActivity.class);
        switchIntent.putExtra("token", token);
        startActivity(switchIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if(!powerManager.isIgnoringBatteryOptimizations(packageName))
            {
                Intent request = new Intent();
                request.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                request.setData(Uri.parse("package:" + packageName));
                startActivity(request);
            }
        }

        finish();
    }

    /**
     * Rebinds and restarts only when signed in (token present) and in viewer mode (switch_view
     * true). socketService can still be null at this point because the connection callback arrives
     * later.
     */
    @Override
    protected void onStart()
    {
        Log.d("MainActivity","onStart()");
        super.onStart();

        boolean switchView = prefs.getBoolean("switch_view", false);
        if(token != null && switchView)
        {
            if(!serviceBound)
            {
                Intent intent = new Intent(getApplicationContext(), SocketIOService.class);
                // The flag is set before bindService, so a second onStart before the connection
                // arrives does not bind again.
                serviceBound = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            HttpDataChannelFragment dataFragment = httpDataChannelFragment;

            if(dataFragment != null)
            {
                Log.d("MainActivity", "onStart httpDataChannelFragment.start()");
                dataFragment.start(null, socketService, detailVisible || monitorVisible);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            LoginFragment fragment = (LoginFragment)fragmentManager.findFragmentByTag("GitKitFragment");

            // A login fragment still attached has its form hidden. If injection has not happened
            // yet, it runs here.
            if(fragment != null)
            {
                fragment.setFormVisible(false);

                if(dataFragment == null)
                {
                    appComponent.visit(this);
                    webRtcFactory.initialize();
                }
            }
        }
    }

    /**
     * Counterpart of onStart: unbinds the service and pauses the data channel. WebRTC is disposed
     * only for a real stop in viewer mode, not during a configuration change.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(serviceBound)
        {
            serviceBound = false;
            unbindService(serviceConnection);

            // During a configuration change with the login fragment still present, the service
            // registration is reset before the reference is dropped.
            if(isChangingConfigurations() && getSupportFragmentManager().findFragmentByTag("GitKitFragment") != null && socketService != null)
                socketService.resetRegistration();

            socketService = null;
        }

        HttpDataChannelFragment dataFragment = httpDataChannelFragment;

        if(dataFragment != null)
        {
            dataFragment.setSuspended(true);
            dataFragment.stop();
        }

        if(!isChangingConfigurations())
        {
            boolean switchView = prefs.getBoolean("switch_view", false);
            if(webRtcClient != null && switchView)
            {
                webRtcClient.dispose();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        stateSaved = true;
        // Read back in onCreate to restore the selected tab after recreation.
        outState.putInt("selectedNavigationItem", tabLayout.getSelectedTabPosition());
    }

    /**
     * The headset receiver is registered on every resume and unregistered in onPause. The data
     * channel resumes only when this is not a configuration change, and the snapshot interval goes
     * to 10 while the activity is in front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(headsetReceiver != null)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
        }

        stateSaved = false;

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS)
        {
            availability.makeGooglePlayServicesAvailable(this);
        }

        // Looks for a dynamic link in the current intent. Both listeners are tied to this
        // activity, so their callbacks stop once it stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
        .addOnSuccessListener(this,
        pendingDynamicLinkData -> {
            onDynamicLinkReceived(pendingDynamicLinkData);
        })
        .addOnFailureListener(this, MainActivity::logDynamicLinkFailure);

        if(httpDataChannelFragment != null && !isChangingConfigurations())
            httpDataChannelFragment.resume();
        sendSnapshotInterval(10);
    }

    @Override
    protected void onPause()
    {
        // Counterpart of onResume: the snapshot interval drops to 600. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered; that is caught and
        // logged.
        super.onPause();
        sendSnapshotInterval(600);
        if(headsetReceiver != null)
        {
            try
            {
                unregisterReceiver(headsetReceiver);
            }
            catch (IllegalArgumentException exc)
            {
                Log.d("MainActivity", "receiver not registered");
                exc.printStackTrace();
            }
        }
    }

    private static void logDynamicLinkFailure(Exception ex)
    {
        Log.d("MainActivity", "getDynamicLink:onFailure " + ex);
    }

    /**
     * A null result means the intent carried no dynamic link. Otherwise the link is kept for
     * finishSignIn, switch_view is stored true so sign-in ends in viewer mode, and the login
     * fragment reuses its stored token or starts a new sign-in.
     */
    private void onDynamicLinkReceived(PendingDynamicLinkData pendingDynamicLinkData)
    {
        if(pendingDynamicLinkData == null)
        {
            Log.d("MainActivity", "getDynamicLink:onSuccess no link");
            return;
        }

        dynamicLinkUri = pendingDynamicLinkData.getLink();

        Log.d("MainActivity", "getDynamicLink:onSuccess " + dynamicLinkUri.toString());
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("GitKitFragment");

        if(loginFragment != null)
        {
            Editor editor = prefs.edit();
            editor.putBoolean("switch_view", true);
            editor.apply();

            if(!loginFragment.tryReuseToken())
            {
                loginFragment.startSignIn();
            }
        }
    }

    // Shows the accept dialog for a camera shared through a dynamic link
    private void handleShareCameraLink()
    {
        // Reads the id, name, email and from_user query parameters; the name and sender are
        // URL-decoded for display.
        String cameraId = dynamicLinkUri.getQueryParameter("id");
        String cameraName = Uri.decode(dynamicLinkUri.getQueryParameter("name"));
        String email = dynamicLinkUri.getQueryParameter("email");
        String fromUser = Uri.decode(dynamicLinkUri.getQueryParameter("from_user"));

        // A link addressed to another email only shows a warning toast. A link without an email is
        // offered to any signed-in account.
        if(email != null && FirebaseAuth.getInstance().getCurrentUser().getEmail().compareTo(email) != 0)
        {
            Toast.makeText(this, getString(R.string.sharecamera_warning, email, cameraName), Toast.LENGTH_LONG).show();
            Log.d("MainActivity", "dynamic link not for this account");
        }
        else
        {
            // The answer is stored as a boolean under the camera id. ShareCameraCommand uses the
            // presence of that key to avoid asking again.
            final Editor editor = prefs.edit();

            new AlertDialog.Builder(this)
            .setTitle(R.string.sharecamera_accept_title)
            .setMessage(getString(R.string.sharecamera_accept_message, cameraName, fromUser))
            .setCancelable(false)
            .setPositiveButton(R.string.sharecamera_accept_yes, (dialog, which) ->
            {
                onShareLinkAccepted(editor, cameraId, dialog, which);
            })
            .setNegativeButton(R.string.sharecamera_accept_no, (dialog, which) ->
            {
                onShareLinkRejected(editor, cameraId, dialog, which);
            })
            .show();
        }

        // Cleared whether or not the dialog was shown, so each link is handled once and share
        // dialogs from the server are no longer held back.
        dynamicLinkUri = null;
    }

    /**
     * Stores acceptance and, once the push token is known, sends the notification settings again
     * so the server gets the updated shared-camera list.
     */
    private void onShareLinkAccepted(Editor editor, String id, DialogInterface dialog, int which)
    {
        editor.putBoolean(id, true);
        editor.apply();
        String pushToken = firebaseToken;
        if(pushToken != null)
        {
            sendNotificationSettings(pushToken);
            tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("shareCameraCnf").build());
        }
    }

    /**
     * Stores the rejection under the camera id; notification settings are not sent again.
     */
    private void onShareLinkRejected(Editor editor, String id, DialogInterface dialog, int which)
    {
        editor.putBoolean(id, false);
        editor.apply();
        tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("shareCameraRej").build());
    }

    /**
     * Runs on the UI thread when the login fragment reports completion. After removing the login
     * fragment it either consumes a pending motion_detection extra or reveals the pager, then
     * handles any pending share link and starts Drive sign-in if needed.
     */
    private void finishSignIn()
    {
        if(isFinishing())
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("GitKitFragment");

        if(loginFragment != null)
        {
            // commitAllowingStateLoss lets the removal go through even after the instance state
            // has been saved.
            fragmentManager.beginTransaction().remove(loginFragment).commitAllowingStateLoss();
        }

        Bundle arguments = getIntent().getExtras();
        // A motion_detection extra is removed so it is handled once, and the pager stays hidden
        // while the monitor flow takes over. Otherwise the pager is shown when the data channel
        // exists and no fragment is stacked.
        if(arguments != null && arguments.getBoolean("motion_detection"))
        {
            getIntent().removeExtra("motion_detection");
        }
        else if(httpDataChannelFragment != null && fragmentManager.getBackStackEntryCount() == 0)
        {
            getSupportActionBar().show();
            fragmentContainer.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        }

        if(dynamicLinkUri != null)
        {
            handleShareCameraLink();
        }

        // Drive is connected only while no Drive service exists yet and at least one camera is a
        // cloud camera.
        if(driveService == null && cameraAdapter.hasCloudCamera())
        {
            signInToGoogle();
        }
    }

    /**
     * Called when login yields a token. Camera mode (switch_view false) hands over to
     * CameraActivity and finishes. Viewer mode injects, sets up WebRTC, remote config and the data
     * channel, and then either re-registers on the bound service or starts binding.
     */
    @Override
    public void onTokenUpdated(String freshToken)
    {
        token = freshToken;
        boolean switchView = prefs.getBoolean("switch_view", false);
        FragmentManager fragmentManager = getSupportFragmentManager();

        tracker.setScreenName("Authenticated");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("GitKitFragment");
        loginFragment.setFormVisible(false);

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // No active network only changes the status text; the flow below continues either way.
        if(networkInfo == null)
            loginFragment.showStatus(true, getString(R.string.login_no_network));
        else
            loginFragment.showStatus(true, getString(R.string.login_success));

        // In camera mode, if CameraActivity is already running this activity simply closes.
        if(!switchView)
        {
            if(!CameraActivity.isCameraRunning())
            {
                Log.i("MainActivity", "start CameraActivity and end MainActivity");
                // When permissions had to be requested this returns without finishing;
                // onRequestPermissionsResult later starts the camera, which finishes the activity.
                if(checkPermissions())
                    return;

                startCameraActivity();
            }

            finish();
            return;
        }

        // Everything from here on runs only in viewer mode.
        appComponent.visit(this);
        webRtcFactory.initialize();

        // register headset receiver programmatically
        final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config values are fetched at most once per 3600 seconds, with defaults from
        // remote_config_defaults; the outcome is only logged.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();
                    Log.d("MainActivity", "Config params updated: " + updated);
                } else {
                    Log.d("MainActivity", "Fetch failed");
                }
            }
        });

        if(FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            userEmailText.setText(email);
        }

        // Every sign-in clears the .mp4 files left in the cache directory.
        deleteCachedRecordings();

        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("SignIn").build());

        final HttpDataChannelFragment dataFragment = httpDataChannelFragment;
        if(dataFragment != null)
        {
            dataFragment.initialize();
            dataFragment.start(null, socketService, detailVisible || monitorVisible);
        }

        // When already bound, the service gets the new token and registers again right away, and
        // the login fragment is removed here. Otherwise binding starts, and onServiceConnected
        // sets the token and registers on its own thread.
        if(serviceBound)
        {
            if(socketService != null)
            {
                socketService.setToken(token, false);
                socketService.registerDevice();
            }

            fragmentManager.beginTransaction().remove(loginFragment).commit();

            ActionBar supportActionBar = getSupportActionBar();
            supportActionBar.show();

            fragmentContainer.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            dataFragment.resume();
        }
        else
        {
            Intent intent = new Intent(getApplicationContext(), SocketIOService.class);
            serviceBound = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        Bundle arguments = getIntent().getExtras();
        if(arguments == null)
            return;

        // The motion_detection extras only fill the pending fields here; RegisterCommand opens the
        // monitor once the server has answered.
        if(arguments.getBoolean("motion_detection", false))
        {
            pendingCameraId = "";
            if(arguments.getString("id") != null)
                pendingCameraId = arguments.getString("id");

            pendingFlash = "Off";
            if(arguments.getString("flash") != null)
                pendingFlash = arguments.getString("flash");

            pendingCamera = "rear";
            if(arguments.getString("camera") != null)
                pendingCamera = arguments.getString("camera");
        }
    }

    /**
     * Called with a refreshed token and the rejected request. With a token and a connected
     * service, the request's saved_type is copied back into message_type and the request is sent
     * again. A missing saved_type falls through to the expired-login path below.
     */
    @Override
    public void onTokenReady(String freshToken, JSONObject jsonData)
    {
        token = freshToken;

        if(token != null)
        {
            if(socketService == null)
                return;

            socketService.setToken(token, false);
            Log.d("MainActivity", "token not null");
            try
            {
                jsonData.put("message_type", jsonData.getString("saved_type"));
                socketService.sendMessage(jsonData);
                Log.d("MainActivity", "retransmit request with new token");
                return;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        Log.d("MainActivity", "token is null, goto login");

        // The UI reset below is skipped while the activity is destroyed, finishing or has saved
        // its state, because fragment changes are not allowed then.
        if(isDestroyed() || isFinishing() || stateSaved)
        {
            Log.d("MainActivity", "aborting - activity destroyed");
            return;
        }

        Toast.makeText(getApplicationContext(), R.string.login_token_expired, Toast.LENGTH_LONG).show();

        if(socketService != null)
        {
            socketService.resetRegistration();
        }

        // Stores the current token, null in the usual case, and puts the login form back over the
        // pager with its status line cleared.
        Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.apply();

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();

        fragmentContainer.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);

        LoginFragment fragment = (LoginFragment)getSupportFragmentManager().findFragmentByTag("GitKitFragment");

        if(fragment != null)
        {
            fragment.setListener(this);
            fragment.showStatus(false, null);
            fragment.setFormVisible(true);
        }
    }

    /**
     * Passes the camera id to an open monitor and playback fragment through onCameraRemoved.
     * Nothing happens while the activity is finishing.
     */
    @Override
    public void onCameraUpdate(String cameraId)
    {
        if(isFinishing())
        {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        MonitorFragment monitorFragment = (MonitorFragment)fragmentManager.findFragmentByTag("MonitorFragment");
        PlaybackFragment playbackFragment = (PlaybackFragment)fragmentManager.findFragmentByTag("PlaybackFragment");

        if(monitorFragment != null)
        {
            monitorFragment.onCameraRemoved(cameraId);
        }

        if(playbackFragment != null)
        {
            playbackFragment.onCameraRemoved(cameraId);
        }
    }

    /**
     * Locking the drawer closed stops it from being swiped open, for example while a full-screen
     * view is showing.
     */
    @Override
    public void setDrawerEnabled(boolean enabled)
    {
        if(drawerLayout != null)
            drawerLayout.setDrawerLockMode(!enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Three request-code groups: 51394 is the interactive Google sign-in opened by
     * SignInRetryRunnable, 51392 and 51393 are invitation results, and every result is also
     * offered to the billing helper. super is called only when billing is gone or did not handle
     * the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if(requestCode == 51394)
        {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
            {
                @Override
                public void onSuccess(GoogleSignInAccount googleSignInAccount)
                {
                    registerDriveAccount(googleSignInAccount);
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    Log.e("MainActivity", "Unable to sign in!", e);
                }
            });
        }

        if(requestCode == 51392 || requestCode == 51393)
        {
            if(responseCode == RESULT_OK)
            {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(responseCode, data);
                for (String id : ids)
                {
                    Log.d("MainActivity", "onActivityResult: sent invitation " + id);
                }

                // Sent invitations add to the stored total, which is then reported with the
                // current license count. Example: 2 earlier invites plus 3 sent now stores 5.
                int numberInvites = prefs.getInt("number_of_invites", 0) + ids.length;

                Editor editor = prefs.edit();
                editor.putInt("number_of_invites", numberInvites);
                editor.apply();

                sendLicensedCameras(licenseCount, numberInvites);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Invite")
                        .setAction("Sent")
                        .build());
            }

            // 51393 comes from sendInvitation. Whatever the result, the fragment container is
            // shown over the pager again.
            if(requestCode == 51393)
            {
                fragmentContainer.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.GONE);
            }
        }

        if(billingHelper == null)
        {
            super.onActivityResult(requestCode, responseCode, data);
        }
        // Pass on the activity result to the helper for handling
        else if (!billingHelper.handleActivityResult(requestCode, responseCode, data))
        {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeBilling();
    }

    /**
     * Setting the helper to null after dispose makes later activity results, setup and inventory
     * calls skip billing.
     */
    private void disposeBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Uses the external cache when external storage is mounted and its cache directory is
     * available, and otherwise the internal cache. Every file whose name ends in .mp4, in any
     * letter case, is deleted; subdirectories are not searched, and a null listing is skipped.
     */
    private void deleteCachedRecordings()
    {
        File cacheDir = getCacheDir();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            cacheDir = getExternalCacheDir();
            if(cacheDir == null)
                cacheDir = getCacheDir();
        }

        File[] files = cacheDir.listFiles((dir, name) -> isMp4File(dir, name));
        if(files != null)
        {
            for(File file : files)
            {
                file.delete();
            }
        }
    }

    /**
     * Locale.US keeps lower-casing independent of the device language.
     */
    private static boolean isMp4File(File dir, String name)
    {
        return name.toLowerCase(Locale.US).endsWith(".mp4");
    }

    /**
     * Expects a signed-in Firebase user. The user is identified to the chat SDK with the stored
     * restore id and given the user's display name and email. The returned map adds order id,
     * license count, installation id, notification preferences and settings for each camera.
     */
    public Map<String, String> buildSupportUserInfo()
    {
        String restoreId = prefs.getString("freshchat_restore_id", null);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        try {
            Freshchat.getInstance(getApplicationContext()).identifyUser(firebaseUser.getUid(), restoreId);
        } catch (MethodNotAllowedException e1) {
            e1.printStackTrace();
        }

        FreshchatUser user = Freshchat.getInstance(getApplicationContext()).getUser();
        user.setFirstName(firebaseUser.getDisplayName());
        user.setEmail(firebaseUser.getEmail());

        try {
            Freshchat.getInstance(getApplicationContext()).setUser(user);
        } catch (MethodNotAllowedException e) {
            e.printStackTrace();
        }

        // On first use the SDK's restore id is saved, so later calls pass it back to identifyUser.
        if(restoreId == null)
        {
            restoreId = user.getRestoreId();
            Editor editor = prefs.edit();
            editor.putString("freshchat_restore_id", restoreId);
            editor.apply();
        }

        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("order id", orderId);
        userInfo.put("licensed cameras", Integer.toString(licenseCount));
        userInfo.put("device id", ContextInitializer.getInstallationId(this));

        // Same keys and defaults as sendNotificationSettings, so support sees the values that are
        // sent to the server.
        int notificationInterval = prefs.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = prefs.getInt("batterylevelthreshold_key", 50);
        boolean batteryCharging = prefs.getBoolean("batterycharging_key", true);
        boolean connection = prefs.getBoolean("connection_key", true);
        boolean detection = prefs.getBoolean("notification_key", false);

        userInfo.put("notification_interval", Integer.toString(notificationInterval));
        userInfo.put("notification_battery_level", Integer.toString(batteryLevelThreshold));
        userInfo.put("notification_charging", Boolean.toString(batteryCharging));
        userInfo.put("notification_connection", Boolean.toString(connection));
        userInfo.put("notification_detection", Boolean.toString(detection));

        // Camera keys use a 1-based index prefix: the first camera gives "1 name", "1 flash" and
        // so on, the second "2 name".
        int cameraCount = cameraAdapter.getCount();
        for(int index = 0; index < cameraCount; ++index)
        {
            Camera camera = cameraAdapter.getItem(index);
            String postfix = Integer.toString(index + 1);

            userInfo.put(postfix + " name", camera.getCameraName());
            userInfo.put(postfix + " detection enabled", Boolean.toString(camera.isActive()));
            userInfo.put(postfix + " audio sensitivity", Integer.toString(camera.getAudioSensitivity()));
            userInfo.put(postfix + " motion sensitivity", Integer.toString(camera.getMotionSensitivity()));
            userInfo.put(postfix + " audio detection low light", Boolean.toString(camera.isLowLightDetectionEnabled()));
            userInfo.put(postfix + " facedetection", Boolean.toString(camera.isFaceDetectionEnabled()));
            userInfo.put(postfix + " proximity", Boolean.toString(camera.isProximityEnabled()));
            userInfo.put(postfix + " flash", camera.getFlash());
            userInfo.put(postfix + " overheat suspended", Boolean.toString(camera.isOverheatSuspended()));
            userInfo.put(postfix + " recording length", Integer.toString(camera.getRecordingLength()));
            userInfo.put(postfix + " storage available", Long.toString(camera.getStorageAvailable()));
            userInfo.put(postfix + " storage capacity", Long.toString(camera.getStorageCapacity()));
            userInfo.put(postfix + " charging", Boolean.toString(camera.isCharging()));
            userInfo.put(postfix + " focus", camera.getFocus());
        }

        return userInfo;
    }

    /**
     * licenseCount is updated before the null check, so getLicensedCameraCount and support info
     * show the latest value even when the message cannot be sent.
     */
    public void sendLicensedCameras(int numCameras, int numberInvites)
    {
        licenseCount = numCameras;
        JSONObject msg = new JSONObject();
        try
        {
            msg.put("message_type", "licensed_cameras");
            msg.put("number_of_invites", numberInvites);
            msg.put("licenses", numCameras);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        // Without a connected service the message is dropped, not queued.
        if(socketService == null)
            return;

        socketService.sendMessage(msg);
    }

    /**
     * Keeps the token for notification registration and passes it to the chat SDK for push
     * delivery.
     */
    private void onPushTokenReady(InstallationTokenResult instanceIdResult)
    {
        firebaseToken = instanceIdResult.getToken();
        Freshchat fc = Freshchat.getInstance(this);
        fc.setPushRegistrationToken(firebaseToken);
    }

    public boolean isStateSaved()
    {
        return stateSaved;
    }

    public int getLicensedCameraCount()
    {
        return licenseCount;
    }

    @Override
    public void resetOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * finishSignIn changes views and fragments, so it is posted to the UI thread.
     */
    @Override
    public void onSignInFinished()
    {
        runOnUiThread(() -> finishSignIn());
    }

    /**
     * Links the bound service to this activity. A connection installs the message listeners, token
     * and MAC address and registers the device; a disconnection clears every reference to the
     * service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Log.d("MainActivity", "onServiceConnected");

            socketService = ((SocketIOService.LocalBinder)binder).getService();
            String macAddress;

            // On Android M and later the address comes from the wlan0 network interface; older
            // versions ask WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                macAddress = getWifiMacAddress();
            }
            else
            {
                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
            }

            // The listeners are added before registerDevice runs on the thread below, so the
            // register reply is handled by RegisterCommand.
            socketService.addListener(new InvalidJwtCommand());
            socketService.addListener(new RegisterCommand());
            socketService.addListener(new ShareCameraCommand());
            socketService.setToken(token, false);
            socketService.setMacAddress(macAddress);

            // Read before the register thread starts. When already connected, billing is attached
            // now; otherwise RegisterCommand attaches it when the register reply arrives.
            boolean alreadyConnected = socketService.isConnected();
            // Registration and the first snapshot interval run on a separate thread instead of the
            // main thread.
            new Thread(() -> onServiceReady(), "registerThread").start();

            final PlaybackFragment playbackFragment = (PlaybackFragment)getSupportFragmentManager().findFragmentByTag("PlaybackFragment");
            if(playbackFragment != null)
            {
                // A playback fragment without a player is resumed on the UI thread so playback can
                // start again now that the service is back.
                runOnUiThread(() -> resumePlaybackUi(playbackFragment));
            }

            if(alreadyConnected)
            {
                attachBillingToService();
            }
        }

        private void onServiceReady()
        {
            // Read once: the main thread clears the field when the service disconnects.
            final SocketIOService service = socketService;
            if(service == null)
                return;

            service.registerDevice();
            sendSnapshotInterval(10);
        }

        private void resumePlaybackUi(final PlaybackFragment fragment)
        {
            if(fragment.player == null)
                fragment.onResume();
        }

        // Called when the service's process is lost. Billing drops its service reference and the
        // bound flag is cleared, so onStart will bind again.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if(billingHelper != null)
                billingHelper.setSocketService(null);

            serviceBound = false;
            socketService = null;
        }
    };

    /**
     * Handles the server's "register" reply on whatever thread delivers it; only the login status
     * text is posted to the UI thread.
     */
    public class RegisterCommand implements SocketIOService.MessageListener
    {
        @Override
        public String getMessageType()
        {
            return "register";
        }

        private void refreshLoginStatus()
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            LoginFragment fragment = (LoginFragment)fragmentManager.findFragmentByTag("GitKitFragment");
            if(fragment != null)
            {
                fragment.showStatus(true, getString(R.string.login_connected));
            }
        }

        /**
         * After a successful registration it attaches billing, sends notification settings, stores
         * a new session_token, passes the TURN credentials to the data channel, reconnects an open
         * monitor and opens a pending motion monitor.
         */
        @Override
        public void handleMessage(JSONObject jsonData)
        {
            Log.d("MainActivity", "commandRegister");
            runOnUiThread(() -> refreshLoginStatus());

            attachBillingToService();

            // Here notification_key defaults to true. The settings are sent only once the push
            // token is known.
            if(prefs.getBoolean("notification_key", true))
            {
                if(firebaseToken != null) {
                    sendNotificationSettings(firebaseToken);
                } else {
                    Log.d("MainActivity", "firebase token null!");
                }
            }

            try
            {
                // A reply without session_token leaves the stored one unchanged.
                if(jsonData.has("session_token")
                        && jsonData.getString("session_token") != null)
                {
                    String sessionToken = jsonData.getString("session_token");
                    Log.d("MainActivity", "save session_token");

                    Editor editor = prefs.edit();
                    editor.putString("session_token", sessionToken);
                    editor.apply();
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Activate HTTP data channel
            HttpDataChannelFragment dataFragment = httpDataChannelFragment;

            if(dataFragment != null)
            {
                try
                {
                    // All three TURN fields are required; if any is missing, the JSONException is
                    // logged and setTurnServer is not called.
                    dataFragment.setTurnServer(socketService, jsonData.getString("turn_server"),
                            jsonData.getString("turn_user"), jsonData.getString("turn_password"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if(detailVisible)
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    MonitorFragment monitorFragment = (MonitorFragment)fragmentManager.findFragmentByTag("MonitorFragment");

                    if(monitorFragment != null)
                    {
                        monitorFragment.reconnect();
                    }
                }

                // Non-empty only while a motion alert is waiting; openMotionMonitor clears it.
                if(!pendingCameraId.isEmpty())
                {
                    openMotionMonitor(pendingFlash, pendingCamera);
                }
            }
            else
            {
                Log.d("MainActivity", "cannot invoke start on null object");
            }
        }
    }

    /**
     * Handles "register_sharedcamera" on the UI thread. The payload maps each owner to camera ids
     * with names, e.g. {"cameras":{"owner1":{"c1":{"name":"Garage"}}}} registers camera c1 named
     * Garage from owner1.
     */
    public class ShareCameraCommand implements SocketIOService.MessageListener
    {
        @Override
        public String getMessageType()
        {
            return "register_sharedcamera";
        }

        private void onShareAccepted(SharedPreferences.Editor editor, final String id, DialogInterface dialog, int clickId)
        {
            editor.putBoolean(id, true);
            editor.apply();
            if(firebaseToken != null)
            {
                sendNotificationSettings(firebaseToken);
                tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("shareCameraCnf").build());
            }
        }

        private void onShareRejected(SharedPreferences.Editor editor, String id, DialogInterface dialog, int clickId)
        {
            editor.putBoolean(id, false);
            editor.apply();
            tracker.send(new HitBuilders.EventBuilder().setCategory("MainActivity").setAction("shareCameraRej").build());
        }

        private void showShareDialog(final String cameraName, final String cameraId)
        {
            final Editor editor = prefs.edit();

            new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.sharecamera_accept_title)
            .setMessage(getString(R.string.sharecamera_accept_message2, cameraName))
            .setCancelable(false)
            .setPositiveButton(R.string.sharecamera_accept_yes, (dialog, which) ->
            {
                onShareAccepted(editor, cameraId, dialog, which);
            })
            .setNegativeButton(R.string.sharecamera_accept_no, (dialog, which) ->
            {
                onShareRejected(editor, cameraId, dialog, which);
            })
            .show();
        }

        /**
         * Rebuilds the shared-camera registry from the message, offers an accept dialog for each
         * camera not yet answered, and then sends the notification settings if the push token is
         * known.
         */
        private void handleSharedCameras(JSONObject jsonData)
        {
            // Clearing first drops cameras the server no longer lists. A malformed entry stops the
            // parse at that point, but the settings are still sent with what was read.
            sharedCameras.clear();
            if(jsonData.has("cameras"))
            {
                try
                {
                    JSONObject sharedCameras = jsonData.getJSONObject("cameras");
                    Iterator<String> users = sharedCameras.keys();
                    while(users.hasNext())
                    {
                        String owner = users.next();
                        JSONObject cameras = sharedCameras.getJSONObject(owner);
                        Iterator<String> cameraIds = cameras.keys();
                        while(cameraIds.hasNext())
                        {
                            String id = cameraIds.next();
                            String name = cameras.getJSONObject(id).getString("name");
                            Log.d("MainActivity", "shared camera id: " + id + " name:" + name);

                            MainActivity.this.sharedCameras.put(id, name, owner);

                            // prefs.contains(id) means the user already answered for this camera.
                            // No dialog is shown while a dynamic link is pending.
                            if(dynamicLinkUri == null && !prefs.contains(id))
                            {
                                runOnUiThread(() -> showShareDialog(name, id));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            if(firebaseToken != null)
            {
                sendNotificationSettings(firebaseToken);
            }

            else
            {
                Log.d("MainActivity", "firebase token null!");

            }
        }

        @Override
        public void handleMessage(JSONObject jsonData)
        {
            runOnUiThread(() -> handleSharedCameras(jsonData));
        }
    }

    /**
     * Handles "invalid_jwt": on the UI thread the token is cleared and LoginFragment.fetchToken is
     * started with the server's message.
     */
    public class InvalidJwtCommand implements SocketIOService.MessageListener
    {
        @Override
        public String getMessageType()
        {
            return "invalid_jwt";
        }

        /**
         * Setting the token to null first means nothing else uses the rejected token while a new
         * one is fetched.
         */
        private void onInvalidToken(JSONObject jsonData)
        {
            token = null;
            Log.d("MainActivity", "invalid token");
            Log.d("MainActivity", "request new token");
            // restart login process
            LoginFragment.fetchToken(MainActivity.this, jsonData);
        }

        @Override
        public void handleMessage(JSONObject jsonData)
        {
            runOnUiThread(() -> onInvalidToken(jsonData));
        }
    }

    /**
     * Finds the interface named wlan0, in any case, and formats its hardware address as lower-case
     * hex pairs joined by colons; bytes 0x0A and 0xFF give "0a:ff".
     */
    private String getWifiMacAddress()
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                // wlan0 without a hardware address yields an empty string rather than the fallback
                // below.
                if (mac==null) return "";

                StringBuilder temp = new StringBuilder();
                for (byte aMac : mac)
                {
                    // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
                    // "ff".
                    temp.append(String.format("%02x", aMac & 0xFF)).append(":");
                }

                // Removes the trailing colon; the length check covers a zero-length address.
                if (temp.length() > 0)
                    temp.deleteCharAt(temp.length() - 1);

                return temp.toString();
            }
        } catch (Exception e)
        {
            Log.e("MainActivity", e.toString());
        }

        // Fallback when no interface is named wlan0 or enumeration throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Gives billing the current service reference, which can be null, and starts setup only while
     * needsSetup reports true. The setup result continues in onBillingSetup.
     */
    private void attachBillingToService()
    {
        if(billingHelper != null)
        {
            billingHelper.setSocketService(socketService);

            if(billingHelper.needsSetup())
            {
                MainActivity self = this;
                billingHelper.startSetup((result) ->
                {
                    self.onBillingSetup(result);
                });
            }
        }
    }

    /**
     * Null and failed results are logged and reported to ACRA. On success an open store fragment
     * loads the inventory; without one it is queried here.
     */
    private void onBillingSetup(BillingResult result)
    {
        if(result == null)
        {
            Log.e("MainActivity", "in-app billing setup failed: result is null");
            ACRA.getErrorReporter().handleException(null);
        }
        else if(result.isFailure())
        {
            Log.e("MainActivity", "in-app billing setup failed: " + result.getMessage());
            ACRA.getErrorReporter().handleException(null);
        }
        else
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            StoreFragment storeFragment = (StoreFragment) fragmentManager.findFragmentByTag("StoreFragment");
            if(storeFragment != null)
            {
                storeFragment.loadInventory();
            }
            else
            {
                queryInventory();
            }
        }
    }

    /**
     * Can return null between connections, since the static field is cleared on unbind and
     * disconnect.
     */
    public SocketIOService getSocketService() {
        return socketService;
    }

    /**
     * Sends the notification preferences, the push token and the shared-camera list as one
     * "register_notification" message. The list is built from the registry together with the
     * prefs.
     */
    private void sendNotificationSettings(final String token)
    {
        int notificationInterval = prefs.getInt("notificationinterval_key", 0);
        int batteryLevelThreshold = prefs.getInt("batterylevelthreshold_key", 50);
        boolean detection = prefs.getBoolean("notification_key", false);
        boolean batteryCharging = prefs.getBoolean("batterycharging_key", true);
        boolean connection = prefs.getBoolean("connection_key", true);

        JSONObject message = new JSONObject();

        try
        {
            message.put("message_type", "register_notification");
            message.put("firebase_token", token);
            message.put("detection_notification", detection);

            // The preference is in minutes and is sent multiplied by 60, so 5 becomes 300.
            message.put("interval", notificationInterval * 60);
            message.put("battery_level_threshold", batteryLevelThreshold);
            message.put("battery_charging_notification", batteryCharging);
            message.put("connection_notification", connection);

            message.put("shared_cameras", sharedCameras.toJson(prefs));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if(socketService == null)
            return;

        socketService.sendMessage(message);
    }

    /**
     * Returns true when at least one of RECORD_AUDIO, WRITE_EXTERNAL_STORAGE or CAMERA is missing,
     * after either showing the rationale snackbar or requesting directly. False means all three
     * are granted and the caller can go ahead. Answers arrive in onRequestPermissionsResult with
     * request code 1.
     */
    private boolean checkPermissions()
    {
        // Check for any required permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we need to show the rationale for this request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                // If it is required show an indefinite snackbar that requires confirmation
                Snackbar.make(mainLayout, R.string.permissions_explanation,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.OK, this::requestCameraPermissions).show();
            }
            else
            {
                // Request the permission. No need to check for permission.
                // Results are handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
            }

            return true;
        }

        return false;
    }

    /**
     * Sets the interval on the data channel and tells the server. Callers pass 10 while the camera
     * list is in front and 600 when it is hidden or the activity is paused. It is also called from
     * the register thread, so the service is read once into a local.
     */
    private void sendSnapshotInterval(int interval)
    {
        if(httpDataChannelFragment != null)
            httpDataChannelFragment.setSnapshotInterval(interval);

        JSONObject msg = new JSONObject();
        try
        {
            msg.put("message_type", "camerasnapshot_interval");
            msg.put("interval", interval);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final SocketIOService service = socketService;
        if(service == null)
            return;

        service.sendMessage(msg);
    }

    /**
     * Skipped after the state is saved; pendingCameraId then stays set for a later register reply.
     */
    private void openMotionMonitor(String flash, String camera)
    {
        Log.d("MainActivity", "started from notification for camera: " + pendingCameraId);
        if(stateSaved)
            return;

        // Finds the camera's list index by id. With no match the index ends equal to the count: 3
        // cameras and no match gives 3.
        int index = 0;
        int count = cameraAdapter.getCount();
        for (; index < count; ++index)
        {
            if (cameraAdapter.getItem(index).getCameraId().equals(pendingCameraId))
            {
                break;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The monitor is added over the whole content view, not the fragment container, and pushed
        // on the back stack so back closes it.
        fragmentTransaction.add(android.R.id.content, MonitorFragment.newInstance(index, pendingCameraId, flash, camera), "MonitorFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        pendingCameraId = "";
    }

    /**
     * Creates a detection channel and a status channel, both at default importance and showing
     * full content on the lock screen.
     */
    private void createNotificationChannels()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Register the channels with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Create the NotificationChannel
            CharSequence name = "Camera detection";
            String description = "Motion and sound detection notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel detectionChannel = new NotificationChannel("cameraDetectionChannel", name, importance);
            detectionChannel.setDescription(description);
            detectionChannel.enableVibration(true);
            // The detection channel has no sound, so its alerts only vibrate; the status channel
            // keeps the default sound.
            detectionChannel.setSound(null, null);
            detectionChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(detectionChannel);

            CharSequence statusChannelName = "Camera status";
            String statusChannelDescription = "Camera connectivity, charging, and battery level status notifications";
            int statusChannelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel statusChannel = new NotificationChannel("cameraStatusChannel", statusChannelName, statusChannelImportance);
            statusChannel.setDescription(statusChannelDescription);
            statusChannel.enableVibration(true);
            statusChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(statusChannel);
        }
    }

    /**
     * Requests the Drive file scope and a server auth code, then tries a silent sign-in.
     */
    public void signInToGoogle()
    {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        final GoogleSignInClient client = GoogleSignIn.getClient(getBaseContext(), signInOptions);
        Task<GoogleSignInAccount> silentSignIn = client.silentSignIn();

        // A silent sign-in that has already succeeded is registered now. A pending or failed one
        // goes to SignInCompleteListener, which falls back to the account picker.
        if(silentSignIn.isSuccessful())
        {
            GoogleSignInAccount account = silentSignIn.getResult();
            registerDriveAccount(account);
        }
        else
        {
            SignInCompleteListener oncomplete = new SignInCompleteListener(this, client);
            silentSignIn.addOnCompleteListener(oncomplete);
        }
    }

    /**
     * Sends the server auth code as a "request_googleoauth2" message, then builds a Drive client
     * for the same account with the drive.file scope.
     */
    final void registerDriveAccount(GoogleSignInAccount account)
    {
        String serverAuthCode = account.getServerAuthCode();

        JSONObject message = new JSONObject();
        try
        {
            message.put("message_type", "request_googleoauth2");
            message.put("authorization_code", serverAuthCode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Without a connected service nothing is sent and no Drive client is built. driveService
        // stays null, so the next finishSignIn tries again.
        if(socketService == null)
            return;

        socketService.sendMessage(message);

        // The credential uses the same drive.file scope requested at sign-in, bound to the
        // signed-in account.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
        getBaseContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());

        Drive driveClient = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Example Cam").build();
        driveService = new DriveService(driveClient);
    }

    /**
     * Asks billing for the subscription SKUs listed by StoreFragment; the answer goes to
     * onInventoryQueried.
     */
    private void queryInventory() {

        if(billingHelper == null)
            return;

        List<String> skus = StoreFragment.getSubscriptionSkus();

        MainActivity self = this;
        billingHelper.queryInventoryAsync(true, skus, (result, inventory) ->
        {
            self.onInventoryQueried(skus, result, inventory);
        });
    }

    /**
     * On failure the cached license count and the stored invite count are reported, so the server
     * still gets a value. On success the license count and order id are taken from the purchases.
     */
    private void onInventoryQueried(List skus, BillingResult result, Inventory inventory)
    {
        if (result.isFailure()) {
            //failed to request -> retrieve number from cache (settings) so this is persisted
            sendLicensedCameras(StoreFragment.getCachedLicenseCount(prefs), prefs.getInt("number_of_invites", 0));
            // Handle failure
            Log.e("MainActivity","failed to get sku list: " + result);
            ACRA.getErrorReporter().handleException(null);
        } else {
            // Rebuilt with only the SKUs not yet bought: 3 SKUs with 1 purchased leaves 2 entries.
            skuList.clear();
            for(Object skuObj : skus)
            {
                String sku = (String) skuObj;
                if(!inventory.hasPurchase(sku))
                {
                    skuList.add(inventory.getSkuDetails(sku));
                }
            }

            // storeLicensedCameras gets the prefs too, and its count is reported together with the
            // stored invite total.
            sendLicensedCameras(StoreFragment.storeLicensedCameras(skus, inventory, prefs), prefs.getInt("number_of_invites", 0));
            orderId = StoreFragment.getOrderId(skus, inventory);

            Log.d("MainActivity", "query inventory done - " + licenseCount + " cameras licensed");
        }
    }

    public ViewVisitor getAppComponent()
    {
        return appComponent;
    }

    public DriveService getDriveService()
    {
        return driveService;
    }
}
