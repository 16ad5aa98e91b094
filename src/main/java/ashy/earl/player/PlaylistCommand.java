/*
 * Debug command named "playlist" that, run through MockMsgHandler, dumps each attached ItemPlayer
 * into one listing under a legend of +, - and blank markers, then prints it wrapped at 3000. One
 * instance is created lazily and registers itself on construction.
 */
package ashy.earl.player;

import com.dorsazo.server.network.MockMsgHandler;
import com.dorsazo.player.command.Command;

public class PlaylistCommand extends Command {
    private static volatile PlaylistCommand instance;

    /**
     * Double-checked locking on the volatile field builds and registers one instance even when
     * first calls race.
     */
    public static PlaylistCommand getInstance() {
        if (instance != null) return instance;

        synchronized (PlaylistCommand.class) {
            if (instance == null) instance = new PlaylistCommand();
        }

        return instance;
    }

    private ItemPlayer[] players;
    private ItemPlayer currentItem;

    private PlaylistCommand() {
        super("playlist", "Show current play list", "");

        MockMsgHandler registry = MockMsgHandler.getInstance();
        registry.register(this);
    }

    public void setPlayers(ItemPlayer... players) {
        this.players = players;
    }

    @Override
    protected void execute(MockMsgHandler.RunContext client, String... args) {
        // Players stay null until setPlayers is called, so this prints an error instead of an
        // empty list.
        if (players == null) {
            client.print("Error: No player attached, may be player not in front!");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\n[+] - Playing item\n[-] - Preparing item\n[ ] - Normal item\n---------\n");

        for (ItemPlayer player : players) {
            player.dump(sb);
        }

        if (currentItem != null) {
            currentItem.dump(sb);
        }

        printWrapped(client, sb.toString(), 3000);
    }
}
