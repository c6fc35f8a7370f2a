// Stand-in server: the console as a command sender; prints what it is sent as `[console] text`.
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public final class StandinConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;
    private final List<String> received = new ArrayList<>();

    public StandinConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        show(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        show(PlainTextComponentSerializer.plainText().serialize(message));
    }

    // Every line the console was sent, as printed.
    public List<String> getReceived() {
        return received;
    }

    private void show(String text) {
        String line = "[console] " + text;
        received.add(line);
        server.print(line);
    }
}
