// Stand-in for the Bukkit server API: the start. Loads the plug-in in the working folder, then runs
// console lines (join NAME, op NAME, NAME: /command, tab ..., stop, else the console's command) between ticks, 20 a second.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Main {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                // Stopping just returns from main without calling onDisable, which a Bukkit server
                // does for each plug-in at shutdown.
                if (line.trim().equals("stop")) return;
                try {
                    run(server, line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "join": server.join(words[1]); break;
            case "op": server.ops.add(words[1]); break;
            case "tab": server.print(server.tab(sender(server, words[1]), command(words[1])).toString()); break;
            default: server.dispatch(sender(server, line), command(line)); break;
        }
    }

    private static CommandSender sender(Server server, String line) {
        int colon = line.indexOf(": /");
        return colon < 0 ? server.console : server.getPlayer(line.substring(0, colon));
    }

    private static String command(String line) {
        int colon = line.indexOf(": /");
        return colon < 0 ? line : line.substring(colon + 2);
    }
}
