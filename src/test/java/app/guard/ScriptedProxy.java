/*
 * Answers every HTTP request with one fixed status and body while the object is open. It listens
 * on a free loopback port and points the JVM-wide http and https proxy-port properties at it. A
 * daemon thread serves connections one at a time; for CONNECT it replies 200, wraps the socket in
 * server-side TLS from the default SSLContext and reads the inner request head before answering.
 * close() puts back the saved port and closes the listener, which makes accept fail and the thread
 * return. Because the properties are global, instances must not overlap and belong in
 * try-with-resources.
 */
package app.guard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * For one test, this JVM's proxy: every request, plain or through CONNECT, gets the given status
 * and body. TLS uses the certificate of the outside-service stand-ins, which this JVM trusts.
 */
final class ScriptedProxy implements AutoCloseable {
    private final ServerSocket server;
    /**
     * The proxy port in force before this object, written back by close().
     */
    private final String port;

    ScriptedProxy(int status, String body) throws Exception {
        // The outside-service stand-ins are started first; their proxy port is restored on close.
        Host.SERVICES.size();
        this.port = System.getProperty("http.proxyPort");
        SSLContext tls = SSLContext.getDefault();
        // Port 0 picks a free port; binding to loopback keeps it local.
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(this.server.getLocalPort()));
        System.setProperty("https.proxyPort", String.valueOf(this.server.getLocalPort()));
        Thread thread = new Thread(() -> {
            while (true) {
                // Connections are served strictly in turn, and each socket closes after its single
                // reply.
                try (Socket socket = this.server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    // Only the head is read; any request body is left unread.
                    if (head(in).startsWith("CONNECT")) {
                        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        // Server-side TLS layered over the already-connected socket; autoClose
                        // false leaves closing to the outer try.
                        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                        secure.setUseClientMode(false);
                        in = secure.getInputStream();
                        out = secure.getOutputStream();
                        // Consumes the tunnelled request head before the reply is written.
                        head(in);
                    }
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length together with Connection: close lets the client read exactly
                    // the body and drop the connection.
                    out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                } catch (IOException closed) {
                    if (this.server.isClosed()) {
                        return;
                    }
                }
            }
        });
        // A daemon thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a request head up to its blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads byte by byte until CRLF CRLF; end of stream before that throws.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        System.setProperty("http.proxyPort", this.port);
        System.setProperty("https.proxyPort", this.port);
        this.server.close();
    }
}
