package com.ellator.ctitogo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The desktop CTI client's side of the protocol: sends requests, reads the answers and the
 * server's own requests (events, journal data).
 */
public class CtiClient {
    public static final String LOGIN = "cmd=login&username=admin&pwd=admin";

    private final BufferedReader in;
    private final Writer out;
    private final ArrayList<String> skipped = new ArrayList<>();
    public Socket socket = null;

    public CtiClient(InputStream inStream, OutputStream outStream) {
        // one char per byte, so Content-Length counts chars here
        in = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.ISO_8859_1));
        out = new OutputStreamWriter(outStream, StandardCharsets.ISO_8859_1);
    }

    /**
     * Connects to the service's TLS server, trusting its self-signed certificate.
     */
    public static CtiClient Tls(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        Socket socket = Connect(context.getSocketFactory(), port);
        socket.setSoTimeout(10000);
        CtiClient client = new CtiClient(socket.getInputStream(), socket.getOutputStream());
        client.socket = socket;
        return client;
    }

    /**
     * Connects once the server's accept thread listens on the port.
     */
    public static Socket Connect(SocketFactory factory, int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return factory.createSocket("localhost", port);
            } catch (ConnectException e) {
                if (i == 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    public void Write(String str) throws IOException {
        out.write(str);
        out.flush();
    }

    /**
     * Sends one request and returns its answer, or null when the server closed the connection.
     */
    public String Send(String params) throws IOException {
        Write("GET /cti?" + params + " HTTP/1.1\r\n\r\n");
        return Read("HTTP/1.1 200 OK");
    }

    /**
     * Returns the first message whose first line starts with prefix, as that line and its body;
     * messages read before it wait for their own Read. Null at the end of the stream.
     */
    public String Read(String prefix) throws IOException {
        for (String msg : skipped) {
            if (msg.startsWith(prefix)) {
                skipped.remove(msg);
                return msg;
            }
        }
        while (true) {
            String line = in.readLine();
            if (line == null) return null;
            int len = 0;
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                if (header.startsWith("Content-Length: ")) len = Integer.parseInt(header.substring(16));
            }
            char[] body = new char[len];
            for (int n = 0, r; n < len; n += r) {
                if ((r = in.read(body, n, len - n)) < 0) return null;
            }
            String msg = line + "\n" + new String(body);
            if (line.startsWith(prefix)) return msg;
            skipped.add(msg);
        }
    }

    public void Close() throws IOException {
        socket.close();
    }
}
