// Stand-in for the cell location server that CellLookupThread posts to (the real one no longer
// answers and no machine here can reach it). It answers from a CSV file of towers, always on
// 127.0.0.1. Run: java -cp target/classes lookupserver.CellLocationServer stubs/towers.csv 8080
package lookupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellLocationServer {
    private final Map<String, int[]> towers = new HashMap<>();
    private final HttpServer server;

    /**
     * Reads the towers file (mcc, mnc, lac, cell id, latitude, longitude; lines starting with #
     * are skipped) and listens on 127.0.0.1 at the given port, 0 picking a free one.
     */
    public CellLocationServer(String towersFile, int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(towersFile), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f.length < 6 || f[0].startsWith("#")) {
                continue;
            }
            towers.put(key(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])),
                    new int[]{(int) Math.round(Double.parseDouble(f[4]) * 1e6), (int) Math.round(Double.parseDouble(f[5]) * 1e6)});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give CellLookupThread through the cellmap.lookup.url property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(int mcc, int mnc, int lac, int cellId) {
        return mcc + "/" + mnc + "/" + lac + "/" + cellId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(0);
        out.writeByte(0);
        try {
            // The fields in the order CellLookupThread writes them.
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readShort();
            in.readLong();
            for (int i = 0; i < 4; i++) {
                in.readUTF();
            }
            in.readByte();
            in.readInt();
            in.readInt();
            in.readInt();
            in.readUTF();
            int cellId = in.readInt();
            int lac = in.readInt();
            int mnc = in.readInt();
            int mcc = in.readInt();
            in.readInt();
            in.readInt();
            int[] position = towers.get(key(mcc, mnc, lac, cellId));
            out.writeInt(0);
            out.writeInt(position != null ? position[0] : 0);
            out.writeInt(position != null ? position[1] : 0);
        } catch (IOException e) {
            // A request that cannot be read gets a non-zero code.
            out.writeInt(1);
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(body.toByteArray());
        }
    }

    public static void main(String[] args) throws IOException {
        CellLocationServer server = new CellLocationServer(args[0], Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at " + server.url());
    }
}
