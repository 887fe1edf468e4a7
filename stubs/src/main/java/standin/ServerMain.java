// Stand-in for the server program that hosts Bukkit plug-ins: not the real thing.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;

/**
 * Starts the server in the folder given (default "server"), then ticks it 20 times a second and
 * runs each line typed on standard input on the tick thread, until "stop".
 */
public final class ServerMain {
    private ServerMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                server.print("[SEVERE] Console input failed: " + exception);
            }
        }, "console");
        reader.setDaemon(true);
        server.start();
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            nextTick += 50_000_000L;
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.handle(line)) {
                    System.exit(0);
                }
            }
            server.getScheduler().tick();
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }
}
