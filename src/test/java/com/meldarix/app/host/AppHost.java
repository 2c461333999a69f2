/*
 * Plays the phone's system side under Robolectric. The constructor wires up the SIP service, the
 * XMPP service and the contacts provider, launch opens the first screen, and pump runs one round
 * of looper work, service starts and activity transitions. stack holds the open activities from
 * bottom to top and changes only in pump and open, so a started screen appears only after a pump.
 * until and await repeat pump with short sleeps so the app's background threads can progress.
 * Static fields keep the previous host's services, so a new host shuts those down first.
 */
package com.meldarix.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarix.app.api.ISipService;
import com.meldarix.app.service.SipService;
import com.meldarix.app.ui.Splash;
import com.telvalin.xmpp.client.service.XMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone around the app, for the start command and the tests: starts activities as the system
 * would, runs the main looper while the app's background work goes on, and points the app at the
 * provider stand-in (a setting: -Dprovider.url).
 */
public class AppHost {

    /**
     * Read once when the class loads; every host and the provider helper use the same base.
     */
    public static final String PROVIDER = System.getProperty("provider.url", "http://127.0.0.1:8089/provision");
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom to top: the last controller is the activity on screen.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent to other apps (mail, browser, contacts). */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Static so that the next host can destroy this service before building its own.
     */
    private static ServiceController<XMPPService> lastXMPPService;
    private final ServiceController<SipService> sipService;
    /**
     * One counter shared by both services, so each startCommand gets a new, increasing start id.
     */
    private int startId;

    /** The SIP service the app binds; created here, as Robolectric creates no services. */
    public final SipService sip;
    private static ISipService lastSip;

    public AppHost() {
        // Set before any activity runs, so Splash already reads this address on its first start.
        Splash.userSettings_httpLink = PROVIDER;
        // Registered only when nothing yet answers the contacts URI, so a later host keeps the
        // provider already registered.
        if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null) Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // a new host is a new start of the app: the SIP stack of the one before stops
        try {
            if (lastSip != null) lastSip.sipStop();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        sipService = Robolectric.buildService(SipService.class).create();
        sip = sipService.get();
        // The same binder backs both this field and the bindService answer, so the app and the
        // test drive one SipService instance.
        lastSip = ISipService.Stub.asInterface(sip.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
                new ComponentName(app, SipService.class), lastSip.asBinder());
        // Providers come before the XMPP service, so the service finds them already created.
        createProviders();
        createXMPPService();
    }

    /** A phone creates the app's content providers when its process starts; Robolectric waits for their first use. */
    private void createProviders() {
        try {
            // Acquiring and then closing a client forces each declared provider's onCreate to run
            // now rather than on first query.
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
                app.getContentResolver().acquireContentProviderClient(p.authority).close();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Robolectric creates no services: the XMPP service is made here, and its binder handed to bindService.
     * A new host is a new start of the app: the service of the one before ends, and its connection closes.
     */
    private void createXMPPService() {
        if (lastXMPPService != null) lastXMPPService.destroy();
        // Only created here; it gets its onStartCommand when pump finds an intent that started it.
        lastXMPPService = Robolectric.buildService(XMPPService.class).create();
        // The binder is registered for this component and action, so the app's bind intent must
        // match them to receive it.
        Intent intent = new Intent(app, XMPPService.class).setAction("com.telvalin.xmpp.client.XMPPSERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, XMPPService.class), lastXMPPService.get().onBind(intent));
    }

    /** Opens Splash as the launcher does. */
    public AppHost launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Splash.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        // Without a pump the launch intent would only be queued, and top() would still be null.
        pump();
        return this;
    }

    public Activity top() {
        // Null when nothing is open, which await's condition checks before comparing classes.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * One round: the main looper runs, started services get their intents, started activities open,
     * finished ones close. A stopped service stays while it is bound, as on a phone.
     */
    public void pump() {
        // Idling first lets posted work run, and that work may start the services and activities
        // handled below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component becomes "", matches neither service, and is dropped.
            String service = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (service.equals(XMPPService.class.getName())) lastXMPPService.withIntent(next).startCommand(0, ++startId);
            if (service.equals(SipService.class.getName())) sipService.withIntent(next).startCommand(0, ++startId);
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            // Implicit intents and intents aimed at other packages are only recorded, since no
            // other app runs here.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                external.add(next);
                continue;
            }
            open(next);
        }
        // Walking from the top down keeps the indexes still to visit valid while entries are
        // removed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                c.pause().stop().destroy();
                // The one beneath comes back only when the removed activity was on top: with three
                // open and index 2 finishing, the size drops to 2, so index 1 restarts and
                // resumes.
                if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
            }
        }
        // A second idle lets the work posted by the transitions above run in the same round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // With CLEAR_TOP, an open activity of the same class is closed along with everything
            // above it before the new one is built.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // a standard activity: the one on the stack and all above it close, and a new one opens
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).get().getClass() == cls) {
                        // Only the first one removed, the top, is still shown and needs pause and
                        // stop; the others were stopped when covered.
                        for (boolean shown = true; stack.size() > i; shown = false) {
                            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                            c.get().finish();
                            if (shown) c.pause().stop();
                            c.destroy();
                        }
                    }
                }
            }
            // A top that is already finishing is skipped here, because the sweep in pump pauses,
            // stops and destroys it.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            // setup runs create, start, postCreate, resume and the visible step, so the new
            // activity is on screen at once.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void until(String what, long timeoutMs, BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that already holds
        // returns even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The sleep gives the app's own threads time between rounds: a 1000 ms wait is
                // about 20 rounds plus the time spent pumping.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until an activity of this class is on top, and returns it. */
    public <T extends Activity> T await(Class<T> cls, long timeoutMs) {
        // The class must match exactly; a subclass on top does not count.
        until(cls.getSimpleName(), timeoutMs, () -> top() != null && top().getClass() == cls);
        return cls.cast(top());
    }

    /** The text of the dialog on screen, or null. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at, and a dismissed one gives null.
        if (d == null || !d.isShowing()) return null;
        // Texts are joined in tree order, for example "Title | Message | OK".
        return String.join(" | ", texts(d.getWindow().getDecorView()));
    }

    /** The texts that are shown in a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, not only its own text.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews, so their labels and contents count as well; empty
        // texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A call to the provider stand-in's web API, as a test's own call. */
    public static String provider(String method, String path, String form) {
        try {
            // A trailing "/provision" is cut off, so a path such as "/users" is resolved against
            // the server root.
            URL url = new URL(PROVIDER.replaceFirst("/provision$", "") + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            // With a form the body is sent as UTF-8 bytes; without one, nothing is written.
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                // The reply is trimmed. HttpURLConnection throws for error statuses, so those also
                // end in the IllegalStateException below.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            throw new IllegalStateException("provider stand-in: " + e, e);
        }
    }
}
