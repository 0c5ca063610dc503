// Stand-in for the Bukkit server, not the real one: only what the plug-in calls.
// It loads the jars in <folder>/plugins and reads console lines from standard input:
//   join <name> [permission ...] | quit <name> | <name>: <text or /command> | /<command> [args] | stop
// Every message is printed as "[whom it reached] message".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final BanList bans = new BanList();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print("console", message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one; Bukkit.setServer throws on a second server.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(jar);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;) input.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // One tick every 50 ms, with at most one line handled before each.
        for (long next = System.currentTimeMillis() + 50;; next += 50) {
            String line = input.poll(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("stop")) return;
            if (line != null) server.line(line);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            server.tick();
        }
    }

    public void load(File jar) throws Exception {
        JavaPlugin plugin = JavaPlugin.load(jar, new File(folder, "plugins"));
        plugins.add(plugin);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void print(String to, String message) {
        out.println("[" + to + "] " + message);
    }

    /**
     * Removes the player with no event; a Bukkit kick also fires PlayerKickEvent and
     * PlayerQuitEvent.
     */
    public void kick(Player player, String reason) {
        if (players.remove(player.getName().toLowerCase(), player)) print("kick " + player.getName(), reason);
    }

    public void tick() {
        scheduler.tick();
    }

    /** Handles one console line, and waits for the async work that it started. */
    public void line(String line) {
        String[] words = line.trim().split(" +");
        Player speaker = line.contains(": ") ? players.get(line.substring(0, line.indexOf(": ")).toLowerCase()) : null;
        try {
            if (line.isBlank()) {
                return;
            } else if (line.startsWith("/")) {
                command(console, line.substring(1));
            } else if (words[0].equals("join") && words.length > 1) {
                join(words[1], Arrays.copyOfRange(words, 2, words.length));
            } else if (words[0].equals("quit") && words.length > 1) {
                Player player = players.remove(words[1].toLowerCase());
                if (player == null) return;
                // The default join and quit lines here carry no colour, unlike Bukkit's yellow
                // ones.
                PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
                pluginManager.callEvent(event);
                show(event.getQuitMessage());
            } else if (speaker != null) {
                chat(speaker, line.substring(line.indexOf(": ") + 2));
            } else {
                print("console", "Unknown line: " + line);
            }
            scheduler.awaitAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void join(String name, String[] permissions) {
        // Bans are checked by lower-cased name with no login event; Bukkit fires PlayerLoginEvent
        // first.
        String ban = bans.reasons.get(name.toLowerCase());
        if (ban != null) {
            print("refused " + name, ban);
            return;
        }
        HashSet<String> lower = new HashSet<>();
        for (String p : permissions) lower.add(p.toLowerCase());
        Player player = new Player(name, lower);
        players.put(name.toLowerCase(), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        show(event.getJoinMessage());
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            command(player, text.substring(1));
            return;
        }
        // Every chat event runs on the scheduler's one async thread and reaches everyone; Bukkit's
        // event carries its own recipients set.
        scheduler.runTaskAsynchronously(null, () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) show(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
        });
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.trim().split(" +");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void show(String message) {
        if (message != null && !message.isEmpty()) Bukkit.broadcastMessage(message);
    }
}
