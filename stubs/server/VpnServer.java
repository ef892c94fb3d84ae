/*
 * Stand-in for the VPN server that the engine connects to (a server that can't be had here).
 * Usage: VpnServer <port> <pool>/<prefix> <route>/<prefix> <user:password>...
 * It listens on loopback (port 0 picks a free one) and prints "listening <port>". Each engine
 * connection sends "AUTH\t<user>\t<password>", answered by "OK <ip> <mask> <route> <mask>" with
 * the next address of the pool when the account matches one it was given, else "FAIL"; "PING" is
 * answered by "PONG". It carries no traffic.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnServer {
    private final Map<String, String> accounts = new HashMap<>();
    private final AtomicInteger nextHost = new AtomicInteger(1);
    private long pool;
    private int poolPrefix;
    private String route;

    public static void main(String[] args) throws IOException {
        VpnServer server = new VpnServer();
        String[] pool = args[1].split("/");
        server.pool = toLong(pool[0]);
        server.poolPrefix = Integer.parseInt(pool[1]);
        String[] route = args[2].split("/");
        server.route = route[0] + " " + mask(Integer.parseInt(route[1]));
        for (int i = 3; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + listener.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = listener.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                String[] request = line.split("\t", -1);
                if (request[0].equals("AUTH") && request.length == 3) {
                    String password = accounts.get(request[1]);
                    if (password != null && password.equals(request[2])) {
                        long address = (pool & toLong(mask(poolPrefix))) + nextHost.incrementAndGet();
                        out.println("OK " + toDotted(address) + " " + mask(poolPrefix) + " " + route);
                    } else {
                        out.println("FAIL");
                    }
                } else if (request[0].equals("PING")) {
                    out.println("PONG");
                } else {
                    out.println("ERROR unknown request");
                }
            }
        } catch (IOException ignore) {
        }
    }

    static String mask(int prefix) {
        return toDotted(prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL);
    }

    static long toLong(String dotted) {
        long value = 0;
        for (String part : dotted.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    static String toDotted(long value) {
        return (value >> 24 & 0xFF) + "." + (value >> 16 & 0xFF) + "." + (value >> 8 & 0xFF) + "." + (value & 0xFF);
    }
}
