/*
 * Opens a sign-in URL in a custom tab, or in any browser if none supports tabs, and keeps the
 * JavaScript call pending until the app receives a VIEW intent whose scheme matches
 * callbackScheme; that call is then resolved with the full redirect URL. A redirect arriving with
 * no matching pending call is stored in unclaimed, and takeRedirect hands it out once. Android
 * delivers onNewIntent before onResume, so a real redirect clears waiting before handleOnResume
 * would reject it as cancelled.
 */
package ir.teldanor.cards.nativeauth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Opens a login page in a system tab and hands its redirect URL back. */
@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * The one open() call still awaiting a redirect; scheme belongs to it.
     */
    private PluginCall waiting;
    private String scheme;
    // A redirect that arrived when nothing was waiting for it.
    private String unclaimed;

    @PluginMethod
    public synchronized void open(PluginCall call) {
        String url = call.getString("url");
        String callbackScheme = call.getString("callbackScheme");
        if (url == null || callbackScheme == null) {
            call.reject("open needs url and callbackScheme");
            return;
        }
        // Only one call can wait, so the earlier one is rejected rather than left hanging forever.
        if (waiting != null) waiting.reject("Another sign-in page opened", "CANCELLED");
        waiting = call;
        scheme = callbackScheme;
        Uri page = Uri.parse(url);
        try {
            new CustomTabsIntent.Builder().build().launchUrl(getActivity(), page);
        } catch (ActivityNotFoundException e) {
            // No tab-capable browser — open whatever is there.
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, page));
            } catch (ActivityNotFoundException e2) {
                // Never leave open() pending with nothing to deliver a redirect.
                waiting = null;
                call.reject("There is no browser on this phone", "NO_BROWSER");
            }
        }
    }

    @PluginMethod
    public synchronized void takeRedirect(PluginCall call) {
        JSObject result = new JSObject();
        // Yields url as JSON null when nothing was stored.
        result.put("url", unclaimed == null ? JSObject.NULL : unclaimed);
        // Cleared so each stored redirect is returned at most once.
        unclaimed = null;
        call.resolve(result);
    }

    @Override
    protected synchronized void handleOnNewIntent(Intent intent) {
        Uri data = intent.getData();
        // An intent replayed from the recents list is not a fresh redirect.
        boolean fromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || fromHistory) return;
        if (waiting != null && data.getScheme() != null
                && data.getScheme().equalsIgnoreCase(scheme)) {
            JSObject result = new JSObject();
            result.put("url", data.toString());
            waiting.resolve(result);
            waiting = null;
        } else {
            // Overwrites any earlier unclaimed redirect; only the latest is kept.
            unclaimed = data.toString();
        }
    }

    @Override
    protected synchronized void handleOnResume() {
        // Coming back to the app with a call still waiting means the page
        // was closed without a redirect.
        if (waiting != null) {
            waiting.reject("The sign-in page was closed", "CANCELLED");
            waiting = null;
        }
    }
}
