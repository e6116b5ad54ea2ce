/*
 * Drives the license-key dialog through Robolectric: each test types a key, clicks activate and
 * reads the error text the dialog shows. The dialog's server address comes from a shared
 * preference. The tests point it at a local HTTP server that refuses every key, or at a port that
 * was just closed, to reach the refusal and connection-failure paths. After each failure they
 * check that the input is usable again and that no key was stored.
 */
package org.schabi.newpipe.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.schabi.newpipe.fragments.DialogTestSupport.click;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.util.PremiumHelper;

import licenseserver.RefusingLicenseServer;
import vidcombo.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyDialogTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and freshly shown
     * dialog, and the views below are looked up once from that dialog.
     */
    private final AppCompatActivity activity = DialogTestSupport.activity();
    private final LicenseKeyDialog dialog = LicenseKeyDialog.newInstance();
    private final View root = DialogTestSupport.show(activity, dialog);
    private final EditText input = root.findViewById(R.id.license_key_input);
    private final TextView error = root.findViewById(R.id.error_text);

    private String activate(final String key) throws InterruptedException {
        input.setText(key);
        click(root, R.id.activate_button);
        // The wait checks only visibility, so the returned text is whatever the dialog shows once
        // the error view is visible.
        DialogTestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }

    private void pointAt(final String url) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(PremiumHelper.KEY_LICENSE_SERVER_URL, url).apply();
    }

    @Test
    public void checksTheKeyThenTheServerRefusesIt() throws Exception {
        // Blank and too-short keys are rejected before any request is made, so no server is needed
        // yet.
        assertEquals("Please enter a license key", activate("   "));
        assertEquals("Invalid license key format", activate("ABC123"));
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        final HttpServer server = RefusingLicenseServer.start(0);
        try {
            pointAt("http://127.0.0.1:" + server.getAddress().getPort()
                    + RefusingLicenseServer.PATH);
            assertEquals("License is not active or invalid", activate("ABCDEFGH12345678"));
        } finally {
            server.stop(0);
        }
        assertTrue(input.isEnabled());
        assertTrue(DialogTestSupport.isShowing(dialog));
        assertNull(PremiumHelper.getInstance().getCurrentLicenseKey(activity));

        click(root, R.id.cancel_button);
        assertFalse(DialogTestSupport.isShowing(dialog));
    }

    @Test
    public void unreachableServerIsAConnectionError() throws Exception {
        // Starting then stopping a server gives a port that nothing listens on, so the request
        // fails to connect rather than being refused.
        final HttpServer closed = RefusingLicenseServer.start(0);
        closed.stop(0);
        pointAt("http://127.0.0.1:" + closed.getAddress().getPort() + "/activate");
        assertEquals("Failed to activate license. Please check your internet connection.",
                activate("ABCDEFGH12345678"));
        assertTrue(input.isEnabled());
        assertNull(PremiumHelper.getInstance().getCurrentLicenseKey(activity));
    }
}
