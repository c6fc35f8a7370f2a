// Stand-in server: the console, reading lines (commands and player actions) and running them on the server.
package com.telsavex.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private final StandinServer server;
    private String actorName = "Steve";
    private boolean stopped;

    public Console(StandinServer server) {
        this.server = server;
    }

    // java -jar server-standin-1.0-server.jar <plugin jar>; the server directory is the current directory.
    public static void main(String[] args) throws IOException {
        StandinServer server = new StandinServer(new File(System.getProperty("user.dir")), System.out);
        server.start();
        if (args.length > 0) {
            server.loadPlugin(new File(args[0]));
        }
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                server.printError("Error running '" + line.trim() + "'", e);
            }
        }
        if (!console.stopped) {
            server.stop();
        }
    }

    // The acting player, who joins on first use.
    public StandinPlayer actor() {
        return server.join(actorName);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || stopped) {
            return;
        }
        server.print("> " + trimmed);
        if (trimmed.startsWith("/")) {
            server.playerCommand(actor(), trimmed);
            // Each command is followed by one tick; unlike a real server, time here moves only as
            // lines run.
            server.tick();
            return;
        }
        String[] words = trimmed.split("\\s+", 2);
        String verb = words[0].toLowerCase();
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (verb) {
            case "stop" -> {
                server.stop();
                stopped = true;
                return;
            }
            case "tick" -> {
                // A bare tick runs 20, one second of game time.
                server.tick(rest.isEmpty() ? 20 : Integer.parseInt(rest));
                return;
            }
            case "as" -> {
                if (rest.isEmpty()) {
                    server.print("usage: as <name>");
                } else {
                    actorName = rest;
                    actor();
                }
            }
            case "swap" -> actor().swapHands();
            case "sneak" -> actor().toggleSneak();
            case "jump" -> actor().jump();
            case "left" -> actor().click(true);
            case "right" -> actor().click(false);
            case "hit" -> printIfAny(rest.isEmpty() ? "usage: hit <name>" : actor().attack(rest));
            case "use" -> printIfAny(rest.isEmpty() ? "usage: use <name>" : actor().use(rest));
            case "shoot" -> actor().shoot();
            case "break" -> actor().breakBlock();
            case "hold" -> actor().hold(Integer.parseInt(rest));
            case "slot" -> actor().clickSlot(Integer.parseInt(rest));
            case "quit" -> {
                StandinPlayer player = server.getOnline(actorName);
                if (player != null) {
                    server.quit(player);
                }
            }
            case "inv" -> printIfAny(actor().describeInventory());
            case "look" -> printIfAny(actor().describeSelf());
            case "near" -> printIfAny(actor().describeNearby(rest.isEmpty() ? 10 : Double.parseDouble(rest)));
            default -> server.print("Unknown console line. Verbs: /command, as, tick, swap, sneak, jump, left, right, "
                    + "hit, use, shoot, break, hold, slot, quit, inv, look, near, stop");
        }
        server.tick();
    }

    private void printIfAny(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String line : text.split("\n")) {
            server.print(line);
        }
    }
}
