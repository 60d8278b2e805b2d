// Stand-in for the server console (Bukkit/Paper server), written from the plug-in's calls.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The console: messages go to standard output (colour codes removed) and are kept for tests. */
public final class StandInConsole implements ConsoleCommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println(plain);
    }

    @Override
    public void sendMessage(Component message) {
        MiniMessage mm = MiniMessage.miniMessage();
        sendMessage(mm.stripTags(mm.serialize(message)));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
