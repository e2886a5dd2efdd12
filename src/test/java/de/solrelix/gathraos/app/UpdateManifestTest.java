/*
 * Plain JUnit without Robolectric. It checks how UpdateManifest.parse turns a manifest into fields
 * or null, and how downloadUrlFor rejects base URLs.
 */
package de.solrelix.gathraos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateManifestTest {

    private static final String URL = "https://updates.example/apps/app/apps.json";
    private static final String SHA = "ab12000000000000000000000000000000000000000000000000000000000000";

    private static UpdateManifest parse(String file, String sha256, Object rollout) throws Exception {
        JSONObject json = new JSONObject().put("package", "p").put("version_code", 7)
            .put("file", file).put("sha256", sha256).putOpt("rollout", rollout);
        return UpdateManifest.parse(json.toString(), URL);
    }

    @Test
    public void rules() throws Exception {
        // The upper-case hash comes back in lower case. The file is resolved next to apps.json. A
        // missing rollout means 100.
        UpdateManifest m = parse("app-7.apk", SHA.toUpperCase(), null);
        assertEquals(SHA, m.sha256);
        assertEquals("https://updates.example/apps/app/app-7.apk", m.downloadUrl);
        assertEquals(100, m.rollout);
        // Rollout is held within 1 to 100: 0 becomes 1 and 250 becomes 100.
        assertEquals(1, parse("app-7.apk", SHA, 0).rollout);
        assertEquals(100, parse("app-7.apk", SHA, 250).rollout);

        // Parse gives null for a file name with a parent step, for the name app-1234567890.apk,
        // for a 63-character hash and for a hash with a non-hex letter.
        assertNull(parse("../app-7.apk", SHA, null));
        assertNull(parse("app-1234567890.apk", SHA, null));
        assertNull(parse("app-7.apk", SHA.substring(1), null));
        assertNull(parse("app-7.apk", SHA.replace('a', 'g'), null));

        // A base URL that is not https, or that has a query or a fragment, gives no download URL.
        assertNull(UpdateManifest.downloadUrlFor("http://updates.example/apps.json", "app-7.apk"));
        assertNull(UpdateManifest.downloadUrlFor(URL + "?v=1", "app-7.apk"));
        assertNull(UpdateManifest.downloadUrlFor(URL + "#top", "app-7.apk"));
    }
}
