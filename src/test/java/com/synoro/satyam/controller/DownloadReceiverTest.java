/*
 * Checks, under Robolectric, that the download screen shows its address and serves the bundled PC
 * program to raw socket requests on port 8989. setUp gives the fake Wi-Fi connection a loopback
 * address before the activity is built, and request sends raw bytes and reads until the server
 * closes. The single test compares a GET reply byte for byte with the raw resource and checks that
 * another method gets an empty reply. It then closes the screen and polls until connections are
 * refused. tearDown closes the screen only if the test has not already done so.
 */
package com.synoro.satyam.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The phone serves the PC program over HTTP on port 8989. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {

    private ActivityController<DownloadReceiver> controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The address is set before the activity is built so that the URL the screen shows reads
        // 127.0.0.1.
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
                .setInetAddress(InetAddress.getByName("127.0.0.1"));
        controller = Robolectric.buildActivity(DownloadReceiver.class).setup();
        // Runs queued main-looper tasks so work posted during setup has finished before the test
        // reads the screen or connects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // controller is null when the test has already destroyed the screen itself, so it is not
        // destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static byte[] request(String line) throws IOException {
        // If nothing listens on the port this throws ConnectException, which the polling loop at
        // the end of the test relies on.
        try (Socket socket = new Socket("127.0.0.1", 8989)) {
            // A 5 second read timeout makes a server that never closes fail the test with an
            // exception instead of hanging it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(line.getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            // The loop below reads until read returns -1, so the result is the whole reply only
            // once the server has closed the connection.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > -1) all.write(b, 0, n);
            return all.toByteArray();
        }
    }

    /** Shows the address; a GET gets the raw PC program with its header, anything else is closed. */
    @Test
    public void servesPcProgramToGetAndClosesOtherRequests() throws Exception {
        DownloadReceiver activity = controller.get();
        assertEquals("http://127.0.0.1:8989/",
                ((TextView) activity.findViewById(R.id.adr_address_txt)).getText().toString());

        byte[] program;
        try (InputStream is = activity.getResources().openRawResource(R.raw.controller_pc_v18_portable)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > -1) out.write(b, 0, n);
            program = out.toByteArray();
        }
        byte[] reply = request("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        String header = "HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\n"
                + "Content-Disposition: attachment; filename=\"Controller_PC_portable\"\r\n"
                + "Content-Length: " + program.length + "\r\n\r\n";
        // Math.min keeps the range valid when the reply is shorter than the expected header, so a
        // short reply shows up as a failed equality rather than an exception.
        assertEquals(header, new String(reply, 0, Math.min(header.length(), reply.length), StandardCharsets.US_ASCII));
        // The body is everything after the header; for example, a 150-byte header and a 1000-byte
        // program need a 1150-byte reply.
        byte[] body = new byte[reply.length - header.length()];
        System.arraycopy(reply, header.length(), body, 0, body.length);
        assertArrayEquals(program, body);

        // only the method's 3 bytes are sent, so the close is a clean end of stream, not a reset
        assertEquals(0, request("PUT").length);

        // The screen is closed here instead of in tearDown so the test can check the port
        // afterwards; nulling controller makes tearDown skip it.
        controller.pause().stop().destroy();
        controller = null;
        // The closed socket frees its port once the thread blocked in accept() has left it.
        for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(50)) {
            try {
                // A successful connect means something still accepts on the port, so the loop
                // retries every 50 ms for up to 3 seconds.
                new Socket("127.0.0.1", 8989).close();
            } catch (ConnectException expected) {
                // A refused connection means the port is no longer listening, which is the outcome
                // the test waits for.
                return;
            }
            if (System.currentTimeMillis() > end) fail("the server still listens after the screen is closed");
        }
    }
}
