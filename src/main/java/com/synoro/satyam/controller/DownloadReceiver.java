/*
 * Activity that serves one bundled raw file (sent as application/zip) over plain HTTP on port
 * 8989, so a computer on the same network can download it. onCreate shows the address, or switches
 * the device toward hotspot, and creates the ServerSocket on the UI thread. It then starts the
 * "DownloadApp" thread, which runs acceptClients. acceptClients gives each accepted connection its
 * own thread running serveClient. That thread checks for a GET, logs the rest of the request on a
 * further thread, and streams the file. stopServer ends this chain from onBackPressed or
 * onDestroy.
 */
package com.synoro.satyam.controller;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import garnelin.Connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import utilities.ActivityUtils;

/**
 * Activity to host download service
 */
public class DownloadReceiver extends BaseActivity {

    /**
     * Used both to bind the ServerSocket and in the address shown to the user.
     */
    private int port = 8989;
    /**
     * Created on the UI thread in showConnectionInfo and read by the accept thread; it stays null
     * if creation failed.
     */
    private ServerSocket serverSocket = null;
    /**
     * running drives the accept loop. stopped records that stopServer ran, so onDestroy after a
     * back press does not run it twice.
     */
    private boolean running = true, stopped = false;

    private Thread downloadThread;

    private WifiManager wifiManager;
    private TextView statusText, addressText;

    private void serveClient(final Socket socket) throws IOException {
        // Called on a per-client thread; a null socket only shows a message and returns.
        if (socket == null) {
            Toast.makeText(getApplicationContext(), "Unable to serve the request. Socket creation failed. Please use Web Link.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        socket.setTcpNoDelay(true);
        // A 5000 ms read timeout bounds every blocking read on this socket, including those of the
        // logging thread below.
        socket.setSoTimeout(5000);
        AppUtils.log(socket.getInetAddress().getHostAddress() + " connected!");

        final InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        // try-with-resources closes the raw resource on every way out of the block, including the
        // early non-GET return.
        try (InputStream resource = getResources().openRawResource(R.raw.controller_pc_v18_portable)) {

            byte[] requestStart = new byte[128];
            // Only the first three bytes are compared, ignoring case, so "get" also passes; any
            // other method closes the socket at once.
            in.read(requestStart, 0, 3);
            if (!new String(requestStart, 0, 3).equalsIgnoreCase("GET")) {
                AppUtils.log("Not Get Request");
                socket.close();
                return;
            }

            // log the rest of the request in the background
            Thread logRequestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logRequestStream(in);
                }
            });
            logRequestThread.setName("DownloadAppRequest");
            logRequestThread.start();

            // Content-Length is taken from available() on the unread resource, before any byte of
            // the body is sent.
            String responseHeader = "HTTP/1.1 200 OK\r\n" + "Content-Type: application/zip\r\n"
                    + "Content-Disposition: attachment; filename=\"Controller_PC_portable\"\r\n"
                    + ("Content-Length: " + resource.available() + "\r\n\r\n");

            out.write(responseHeader.getBytes());

            byte[] b = new byte[500000];
            int count;
            // An interrupt during this wait lands in the catch below, and the socket is still
            // closed afterwards.
            Thread.sleep(1000);
            // Copies in chunks of up to 500000 bytes until the resource is exhausted (-1) or the
            // socket has been closed.
            while ((count = resource.read(b)) > -1 && !socket.isClosed()) {
                out.write(b, 0, count);
                AppUtils.log("Written : " + count + " bytes");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after both success and failure; errors while closing are ignored.
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The order matters. running=false stops the loop from accepting again, and closing the socket
     * makes a blocked accept() throw, which ends acceptClients. The interrupt follows. Per-client
     * threads are not touched here.
     */
    private void stopServer() {
        running = false;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (downloadThread != null && downloadThread.isAlive()) {
                downloadThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopped = true;

    }

    private void logRequestStream(InputStream in) {
        byte[] b = new byte[128];
        int length;
        try {
            // Logs each chunk of up to 128 bytes as text. A read timeout or closed socket raises
            // IOException and ends the loop.
            while ((length = in.read(b)) > -1) {
                AppUtils.log(new String(b, 0, length));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showConnectionInfo() {
        // Wi-Fi on but no local IP falls to the else branch, which turns Wi-Fi off.
        if (wifiManager.isWifiEnabled() && Connect.getLocalIp(getApplicationContext()) != null) {
            statusText.setText("Wifi is Enabled");
            addressText.setText(("http://" + Connect.getLocalIp(getApplicationContext()) + ":" + port + "/"));
        } else {
            statusText.setText("Hotspot Enabled");
            // Above API 22 the label becomes "Create Hotspot" and opens the tethering settings on
            // click, replacing the "Hotspot Enabled" text set just before.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                statusText.setText("Create Hotspot");
                statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openHotspotSettings(DownloadReceiver.this);
                    }
                });

            }
            if (wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(false);
            ActivityUtils.setHotspotEnabled(this, true);
            Connect.wifiToggled = true;
        }

        try {
            // Reuses an open socket. A failure leaves serverSocket null, which acceptClients
            // checks before looping.
            if (serverSocket == null || serverSocket.isClosed())
                serverSocket = new ServerSocket(port);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to create Server, Please use the web link", Toast.LENGTH_LONG).show();
            addressText.setText(("Unable to create Local Server please use the web link"));
        }
    }

    private void acceptClients() throws IOException {
        try {
            // Waits 500 ms before checking serverSocket; the null case is reported through
            // runOnUiThread because this runs on the download thread.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        AppUtils.log("Server started .. waiting for client to connect");
        if (serverSocket == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Unable to create server. Please use the web link.", Toast.LENGTH_LONG).show();
                    addressText.setText(("Unable to create Local Server please use the web link"));
                }
            });
            return;
        }
        while (running) {
            // Blocks until a client connects; once stopServer closes the socket this throws
            // IOException, which leaves the method and is caught in the onCreate runnable.
            final Socket client = serverSocket.accept();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serveClient(client);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        stopServer();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_receiver);
        // Reset on every create, so a loop stopped earlier can run again.
        running = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        statusText = findViewById(R.id.adr_status_txt);
        addressText = findViewById(R.id.adr_address_txt);
        showConnectionInfo();
        // A new accept thread is only built when none exists or the previous one has ended.
        if (downloadThread == null || !downloadThread.isAlive())
            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        acceptClients();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        downloadThread.setName("DownloadApp");
        downloadThread.start();
    }

    @Override
    protected void onDestroy() {
        // Skipped when onBackPressed already stopped the server.
        if (!stopped)
            stopServer();
        super.onDestroy();
    }
}
