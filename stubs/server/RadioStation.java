/*
 * Stand-in for an internet radio station, since none can be reached from here. A small HTTP server
 * on 127.0.0.1 that streams silent audio bytes; a client that sends "Icy-MetaData: 1" gets an
 * icy-metaint header and, after every block of audio, a metadata block with the StreamTitle given
 * when it starts. Each stream ends after a minute or when the client hangs up.
 *
 * Run: java server.RadioStation <port> "<artist - title>"
 * and put a line such as "Stand-in=http://localhost:<port>/" in playlist.txt.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RadioStation {
    static final int META_INT = 8192;
    private final ServerSocket serverSocket;
    private final String streamTitle;

    public RadioStation(int port, String streamTitle) throws IOException {
        this.streamTitle = streamTitle;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    new Thread(() -> stream(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void stream(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            boolean wantsMeta = false;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty())
                if (line.toLowerCase().startsWith("icy-metadata:") && line.endsWith("1"))
                    wantsMeta = true;
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in\r\n"
                    + (wantsMeta ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
            byte[] audio = new byte[META_INT];
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                if (wantsMeta)
                    out.write(metadataBlock());
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client hung up
        }
    }

    /** The length byte (in 16-byte units), then StreamTitle='...'; padded with zeros. */
    private byte[] metadataBlock() throws IOException {
        byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes("UTF-8");
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    public static void main(String[] args) throws IOException {
        RadioStation station = new RadioStation(Integer.parseInt(args[0]), args[1]);
        System.out.println("Radio stand-in on http://localhost:" + station.getPort() + "/");
    }
}
