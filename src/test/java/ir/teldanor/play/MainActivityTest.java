/*
 * Robolectric tests drive MainActivity's Capacitor bridge the way page script would, by posting
 * JSON messages to the web view's androidBridge interface and reading back the callback script the
 * bridge evaluates. start builds the activity. call posts a NativeAuth message, and answer waits
 * for it and reduces the reply to "callbackId value". The tests then simulate browser launches,
 * redirect intents and resumes to check how open and takeRedirect resolve or reject.
 */
package ir.teldanor.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import com.getcapacitor.*;
import ir.teldanor.cards.nativeauth.NativeAuthPlugin;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String OPEN = "{url:'https://id.example/login',callbackScheme:'ir.teldanor.play'}";
    private ActivityController<MainActivity> app;
    private ShadowWebView page;

    /**
     * The WebView package is registered before setup so the activity's bridge is built against it.
     */
    private void start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        page = shadowOf(app.get().getBridge().getWebView());
    }

    /**
     * The message is script-style JSON with unquoted keys. A method that settles later returns
     * whatever callback script was evaluated last, or null if none was.
     */
    private String call(int id, String method, String options) throws Exception {
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage("{type:'message',callbackId:" + id
                + ",pluginId:'NativeAuth',methodName:'" + method + "',options:" + options + "}");
        return answer();
    }

    private String answer() throws Exception {
        // Queuing a no-op on the bridge and blocking on it lets earlier plugin work finish first;
        // idling the main looper then runs the evaluated callback.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        app.get().getBridge().execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
        String js = page.getLastEvaluatedJavascript();
        if (js == null) return null;
        // Takes the text from the first brace up to, but not including, the last character, e.g.
        // "f({...})" gives "{...}".
        JSObject a = new JSObject(js.substring(js.indexOf('{'), js.length() - 1));
        JSObject d = a.getJSObject(a.getBool("success") ? "data" : "error");
        // Prefers code, then url, then message, so a rejection yields "1 CANCELLED".
        return a.getString("callbackId") + " " + d.optString("code", d.optString("url", d.optString("message")));
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startsBridgeWithNativeAuth() {
        start(null);
        Object plugin = app.get().getBridge().getPlugin("NativeAuth").getInstance();
        System.out.println("Started " + plugin + " at " + page.getLastLoadedUrl());
        assertTrue(plugin instanceof NativeAuthPlugin);
        assertEquals("https://localhost", page.getLastLoadedUrl());
    }

    @Test
    public void signInResolvesWithRedirect() throws Exception {
        start(null);
        // Open stays pending until a redirect or resume, so no callback is evaluated yet.
        assertNull(call(1, "open", OPEN));
        assertEquals("https://id.example/login", shadowOf(app.get()).getNextStartedActivity().getDataString());
        Intent back = view("ir.teldanor.play://cb").addCategory(Intent.CATEGORY_BROWSABLE);
        assertNotNull(app.get().getPackageManager().resolveActivity(back, 0));
        // An upper-case scheme still matches, and the URL is handed back with its case unchanged.
        app.newIntent(view("IR.Teldanor.Play://cb?code=42")).resume();
        assertEquals("1 IR.Teldanor.Play://cb?code=42", answer());
    }

    @Test
    public void cancelAndErrorsReject() throws Exception {
        start(null);
        call(1, "open", OPEN);
        // A resume with no redirect pending cancels the open call.
        app.resume();
        assertEquals("1 CANCELLED", answer());
        call(2, "open", OPEN);
        // A second open rejects the one already pending, so the last reply is call 2's.
        assertEquals("2 CANCELLED", call(3, "open", OPEN));
        app.newIntent(view("ir.teldanor.play://cb")).resume();
        assertEquals("3 ir.teldanor.play://cb", answer());
        // Starting an activity now fails when nothing resolves the intent, so opening the browser
        // fails.
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertEquals("4 NO_BROWSER", call(4, "open", OPEN));
        app.resume();
        // The resume evaluates nothing new, so the last reply is still call 4's.
        assertEquals("4 NO_BROWSER", answer());
        assertEquals("5 open needs url and callbackScheme", call(5, "open", "{url:'https://id.example'}"));
    }

    @Test
    public void strayRedirectHandedOutOnce() throws Exception {
        start(view("ir.teldanor.play://cold"));
        assertEquals("1 ir.teldanor.play://cold", call(1, "takeRedirect", "{}"));
        assertEquals("2 null", call(2, "takeRedirect", "{}"));
        app.newIntent(view("ir.teldanor.play://stray")).resume();
        assertEquals("3 ir.teldanor.play://stray", call(3, "takeRedirect", "{}"));
        // Intents relaunched from history are not kept as redirects.
        app.newIntent(view("ir.teldanor.play://old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).resume();
        assertEquals("4 null", call(4, "takeRedirect", "{}"));
    }
}

