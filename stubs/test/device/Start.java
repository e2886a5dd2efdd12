// The start (see README): launches the app and plays the web page's part with the calls of a file
// of JSON lines, printing each message that reaches the page and each activity that the app starts.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private String lastId;
    private int printed;

    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve");
        try (UpdateServer server = serve == null ? null : new UpdateServer(new File(serve))) {
            Page page = Page.launch(System.getProperty("installer"));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.trim().isEmpty()) continue;
                JSONObject input = new JSONObject(line);
                if (input.has("tap")) {
                    page.tap(input.getString("tap"));
                } else {
                    JSONObject options = input.optJSONObject("options");
                    if (options != null) {
                        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            if ("$id".equals(options.opt(key))) options.put(key, lastId);
                        }
                    }
                    page.call(input.getString("pluginId"), input.getString("methodName"), options);
                }
                print(page);
            }
        }
    }

    private void print(Page page) {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started));
        }
        for (; printed < page.messages.size(); printed++) {
            JSONObject message = page.messages.get(printed);
            JSONObject data = message.optJSONObject("data");
            if (data != null && data.has("id")) lastId = data.optString("id");
            System.out.println(message);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) out.append(' ').append(intent.getData());
        if (intent.getType() != null) out.append(" type=").append(intent.getType());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) out.append(" stream=").append(stream);
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) out.append(" read-granted");
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) out.append(" [").append(describe(inner)).append(']');
        return out.toString();
    }
}
