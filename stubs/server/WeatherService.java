/*
 * Stand-in for the online weather service that WeatherTemperatureTask asks, which can't be reached
 * from here. It answers /data/2.5/weather with JSON for the lat and lon asked (main.temp in Kelvin
 * and weather[0].icon, both given when it starts) and /img/w/<icon>.png with a small plain image.
 * The service's host names are pointed at this machine by stubs/hosts (-Djdk.net.hosts.file).
 *
 * Run alone: java server.WeatherService [port] [temperature in Kelvin] [icon]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class WeatherService {
    private final HttpServer server;

    public WeatherService(int port, final double kelvin, final String icon) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The lat and lon asked for are echoed back, but the temperature and icon stay the ones
        // given at start, in Kelvin whatever units the query asks for. The public service answers
        // for the place and can convert units.
        server.createContext("/data/2.5/weather", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String json = "{\"coord\":{\"lat\":" + param(query, "lat") + ",\"lon\":"
                    + param(query, "lon") + "},\"weather\":[{\"icon\":\"" + icon
                    + "\"}],\"main\":{\"temp\":" + kelvin + "}}";
            send(exchange, "application/json", json.getBytes("UTF-8"));
        });
        // Every icon path gets the same square, whereas the public service serves the picture for
        // that icon.
        server.createContext("/img/w/", exchange -> send(exchange, "image/png", placeholderPng()));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return "0";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** A 16x16 solid orange square. */
    private static byte[] placeholderPng() throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int i = y * (1 + size * 3) + 1 + x * 3;
                raw[i] = (byte) 0xFF;
                raw[i + 1] = (byte) 0x98;
                raw[i + 2] = 0;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[1024];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        double kelvin = args.length > 1 ? Double.parseDouble(args[1]) : 294.15;
        String icon = args.length > 2 ? args[2] : "01d";
        new WeatherService(port, kelvin, icon);
        System.out.println("Weather stand-in on 127.0.0.1:" + port + ", " + kelvin + " K, icon " + icon);
    }
}
