// The launcher's and the web page's part: launches the app's LAUNCHER activity as Android does, on
// a device where the app is signed with the build's update-signing key, then posts the page's calls
// through the bridge's JavaScript interface and reads what the bridge sends back.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public final class Page {

    private static final String SCRIPT = "window.Capacitor.fromNative(";

    public final ActivityController<? extends Activity> app;
    private final WebView webView;
    private final PageWebView page;
    /** Every answer and event that reached the page, in order. */
    public final List<JSONObject> messages = new ArrayList<>();
    private int nextCallback;

    private Page(ActivityController<? extends Activity> app) {
        this.app = app;
        this.webView = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        this.page = Shadow.extract(webView);
    }

    /**
     * Launches the app. {@code installer} is the installer package of record, or null for none.
     */
    public static Page launch(String installer) throws Exception {
        // A launch stands for a new process: FileProvider's cached roots from an earlier launch
        // point into that test's data directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application context = RuntimeEnvironment.getApplication();
        String packageName = context.getPackageName();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // The app's signers are set to the update key's certificate here, where on a device they
        // come from the signature of the installed APK.
        packages.getInternalMutablePackageInfo(packageName).signingInfo =
            SignedArchives.signingInfo(certificate("update.p12", "update"));
        // Both the initiating and the installing package of record get the same name, where on a
        // device they can differ.
        if (installer != null) packages.setInstallSourceInfo(packageName, installer, installer);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        Class<? extends Activity> main =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return new Page(Robolectric.buildActivity(main, launch).setup());
    }

    /** The certificate of a key that stubs/device.sh made. */
    public static Signature certificate(String keyStore, String alias) throws Exception {
        return new Signature(keyStore(keyStore).getCertificate(alias).getEncoded());
    }

    /** A key store that stubs/device.sh made; its password is "changeit". */
    static KeyStore keyStore(String name) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("device.dir"), name))) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /**
     * Posts a call and waits for its answer. Returns null when the app shows a dialog instead,
     * which then waits for the user.
     */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** Posts a call as the page does, and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallback);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        // The bridge's postMessage runs on the test's own thread here, where in a WebView the
        // page's calls reach a JavaScript interface on a background thread of the WebView.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return callbackId;
    }

    /** Waits for the answer to a call; null when the app shows a dialog instead. */
    public JSONObject answer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            for (JSONObject m : messages) {
                if (callbackId.equals(m.optString("callbackId"))) return m;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) return null;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer to call " + callbackId);
            Thread.sleep(10);
        }
    }

    /** Presses the button with this text on the dialog that is showing. */
    public void tap(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new IllegalStateException("no button \"" + text + "\" is showing");
    }

    /** Runs what the main thread has to do, and reads what reached the page. */
    public void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (messages.size() < page.scripts.size()) {
            String script = page.scripts.get(messages.size());
            messages.add(new JSONObject(script.substring(SCRIPT.length(), script.length() - 1)));
        }
    }
}
