#!/usr/bin/env -S java --source 17
/*
 * Stand-in for the VPN engine, the OpenVPN-style binary that the app ships per ABI (outside code
 * that can't be had here). The build packs this file into the assets as pievpn.armeabi-v7a, the
 * name ProfileManager asks for under Robolectric, and the app runs it as
 *   pievpn --config <cacheDir>/android.conf --script-security 0
 * It reads the config, connects to the "management <path> unix" socket that the service listens
 * on and speaks the OpenVPN management protocol. It connects over TCP to the config's first
 * "remote <host> <port>", where the VPN server stand-in (stubs/server) checks the credentials and
 * hands out the address and route. It opens no real tunnel: the tun descriptor is only asked for.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Engine {
    static class Restart extends Exception {
    }

    private SocketChannel management;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile int bytecount = 0;
    private volatile boolean hold = false;
    private String remoteHost;
    private int remotePort;
    private String socketPath;
    private Socket server;
    private BufferedReader serverIn;
    private long bytesIn, bytesOut;

    public static void main(String[] args) throws Exception {
        String config = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--config")) {
                config = args[i + 1];
            }
        }
        Engine engine = new Engine();
        engine.readConfig(Path.of(config));
        engine.connectManagement();
        engine.loop();
    }

    void readConfig(Path config) throws IOException {
        for (String line : Files.readAllLines(config)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("management") && words.length > 2 && words[2].equals("unix")) {
                socketPath = words[1];
            } else if (words[0].equals("management-hold")) {
                hold = true;
            } else if (words[0].equals("remote") && words.length > 1 && remoteHost == null) {
                remoteHost = words[1];
                remotePort = words.length > 2 ? Integer.parseInt(words[2]) : 1194;
            }
        }
        if (socketPath == null || remoteHost == null) {
            throw new IOException("config names no management socket or no remote");
        }
    }

    void connectManagement() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                // Connects to the management path as a client without needing a management-client
                // line. OpenVPN itself listens on a unix management path unless that option is
                // given.
                management = SocketChannel.open(UnixDomainSocketAddress.of(socketPath));
                break;
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        Thread reader = new Thread(this::readCommands);
        reader.setDaemon(true);
        reader.start();
    }

    /** Answers the commands that take effect at once and queues the rest for the dialogue. */
    void readCommands() {
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return management.read(ByteBuffer.wrap(b, off, len));
            }
        };
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String command = line.trim();
                if (command.equals("signal SIGTERM")) {
                    send("SUCCESS: signal SIGTERM thrown");
                    state("EXITING", "exit-with-notification", "");
                    System.exit(0);
                } else if (command.startsWith("bytecount ")) {
                    bytecount = Integer.parseInt(command.substring(10).trim());
                    send("SUCCESS: bytecount interval changed");
                } else if (command.equals("state on")) {
                    send("SUCCESS: real-time state notification set to ON");
                } else if (command.equals("hold on") || command.equals("hold off")) {
                    hold = command.equals("hold on");
                    send("SUCCESS: hold flag set to " + (hold ? "ON" : "OFF"));
                } else {
                    // Every other command is acknowledged with SUCCESS and queued, whether it is
                    // known or not. OpenVPN answers an unknown command with an ERROR line.
                    send("SUCCESS: " + command.split(" ")[0]);
                    commands.add(command);
                }
            }
        } catch (IOException e) {
            // the management side closed
        }
        System.exit(1);
    }

    synchronized void send(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) {
            management.write(buffer);
        }
    }

    void state(String name, String text, String localIp) throws IOException {
        send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + text + "," + localIp + ","
                + remoteHost);
    }

    /** Waits for the command that starts with prefix and returns the rest; SIGUSR1 restarts. */
    String await(String prefix) throws Exception {
        while (true) {
            String command = commands.take();
            if (command.equals("signal SIGUSR1")) {
                throw new Restart();
            }
            if (command.startsWith(prefix)) {
                return command.substring(prefix.length()).trim();
            }
            send(">LOG:" + System.currentTimeMillis() / 1000 + ",W,ignored: " + command);
        }
    }

    void loop() throws Exception {
        while (true) {
            try {
                session();
            } catch (Restart restart) {
                state("RECONNECTING", "SIGUSR1", "");
            }
            closeServer();
        }
    }

    void session() throws Exception {
        if (hold) {
            send(">HOLD:Waiting for hold release");
            await("hold release");
        }
        state("CONNECTING", "", "");
        send(">REMOTE:" + remoteHost + "," + remotePort + ",tcp-client");
        String[] remote = await("remote").split("\\s+");
        if (remote[0].equals("MOD") && remote.length > 2) {
            remoteHost = remote[1];
            remotePort = Integer.parseInt(remote[2]);
        }
        state("WAIT", "", "");
        try {
            server = new Socket();
            server.connect(new InetSocketAddress(remoteHost, remotePort), 5000);
            serverIn = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            send(">LOG:" + System.currentTimeMillis() / 1000 + ",N,connection to " + remoteHost + " failed: "
                    + e.getMessage());
            commands.poll(5, TimeUnit.SECONDS);
            throw new Restart();
        }

        String[] config;
        while (true) {
            state("AUTH", "", "");
            send(">PASSWORD:Need 'Auth' username/password");
            String username = unquote(await("username 'Auth'"));
            String password = unquote(await("password 'Auth'"));
            // The server link is a plain TCP socket carrying one tab-separated text line per
            // request, not OpenVPN's own protocol.
            config = toServer("AUTH\t" + username + "\t" + password).split(" ");
            if (config[0].equals("OK")) {
                break;
            }
            // auth-retry interact: tell the client and ask again
            send(">PASSWORD:Verification Failed: 'Auth'");
        }
        String ip = config[1];
        state("GET_CONFIG", "", "");
        state("ASSIGN_IP", "", ip);
        needOk("IFCONFIG", ip + " " + config[2]);
        needOk("ROUTE", config[3] + " " + config[4]);
        needOk("OPENTUN", "tun");
        state("ADD_ROUTES", "", ip);
        state("CONNECTED", "SUCCESS", ip);

        while (true) {
            int interval = bytecount;
            String command = commands.poll(interval > 0 ? interval : 1, TimeUnit.SECONDS);
            if (command == null) {
                if (interval > 0) {
                    toServer("PING");
                    // The counts are the bytes of the PING exchanges with the server, not tunnel
                    // traffic, since no packets pass.
                    send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                }
            } else if (command.equals("signal SIGUSR1")) {
                throw new Restart();
            }
        }
    }

    void needOk(String name, String message) throws Exception {
        send(">NEED-OK:Need '" + name + "' confirmation MSG:" + message);
        if (!await("needok '" + name + "'").equals("ok")) {
            send(">FATAL:Cannot open TUN: " + name + " was refused");
            System.exit(1);
        }
    }

    /** One request line to the server and its answer line; the bytes are counted both ways. */
    String toServer(String request) throws Exception {
        try {
            byte[] bytes = (request + "\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = server.getOutputStream();
            out.write(bytes);
            out.flush();
            bytesOut += bytes.length;
            String answer = serverIn.readLine();
            if (answer == null) {
                throw new IOException("server closed the connection");
            }
            bytesIn += answer.getBytes(StandardCharsets.UTF_8).length + 1;
            return answer;
        } catch (IOException e) {
            send(">LOG:" + System.currentTimeMillis() / 1000 + ",N,server: " + e.getMessage());
            throw new Restart();
        }
    }

    void closeServer() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignore) {
        }
        server = null;
    }

    /** Reads a value back as the management interface quotes it (double quotes, backslash escapes). */
    static String unquote(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() - 1) {
                c = value.charAt(++i);
                sb.append(c == 'n' ? '\n' : c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
