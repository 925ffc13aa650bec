/*
 * Stand-in for the channel feed server, which can't be had here. It serves one feed file, read
 * afresh on each request, at every .../channel.json URL. The app's URLs stay as they are: the run
 * points Java's proxy settings (http.proxyHost/Port, https.proxyHost/Port) at this stub, which
 * answers plain proxy requests, and CONNECT requests by speaking TLS itself with a certificate
 * made at its start for HOST (into the PKCS12 keystore KEYSTORE, password "changeit", which the
 * run trusts through javax.net.ssl.trustStore).
 *
 *   java stubs/feed/feedstub/ChannelFeedStub.java FEED_FILE PORT KEYSTORE HOST
 */
package feedstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ChannelFeedStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File feed;
    private final ServerSocket server;
    private final SSLContext tls;

    /**
     * Makes the certificate for host into keystore, then listens on port (0: any free one) of
     * this machine.
     */
    public ChannelFeedStub(File feed, int port, File keystore, String host) throws Exception {
        this.feed = feed;
        keystore.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        // The certificate also as a trusted entry, for the run's trust store.
        keys.setCertificateEntry("trusted", keys.getCertificate("feed"));
        try (OutputStream out = Files.newOutputStream(keystore.toPath())) {
            keys.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            String[] request = readHead(socket.getInputStream()).split(" ");
            if (request[0].equals("CONNECT")) {
                socket.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String host = request[1].split(":")[0];
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(
                        socket, host, socket.getPort(), true);
                secure.setUseClientMode(false);
                request = readHead(secure.getInputStream()).split(" ");
                answer(secure.getOutputStream(), request[1]);
                secure.close();
            } else {
                answer(socket.getOutputStream(), request[1]);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("ChannelFeedStub: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void answer(OutputStream out, String path) throws IOException {
        byte[] body;
        String status;
        if (path.endsWith("/channel.json") && feed.isFile()) {
            body = Files.readAllBytes(feed.toPath());
            status = "200 OK";
        } else {
            body = "Not found".getBytes(StandardCharsets.US_ASCII);
            status = "404 Not Found";
        }
        System.err.println("ChannelFeedStub: " + path + " " + status);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Reads a request's head and returns its first line.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        ChannelFeedStub stub = new ChannelFeedStub(new File(args[0]), Integer.parseInt(args[1]),
                new File(args[2]), args[3]);
        System.err.println("ChannelFeedStub: serving " + args[0] + " on port " + stub.getPort());
        Thread.currentThread().join();
    }
}
