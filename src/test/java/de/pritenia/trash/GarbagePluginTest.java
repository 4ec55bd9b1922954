/*
 * Drives GarbagePlugin end to end on a mocked server. One plugin is initialised and enabled once
 * with a temporary data folder, and every test shares it, its files, its log and the scheduler.
 * Helpers log in mock players, run the garbage command and close the captured window with an item
 * in it, read today's log file, and advance the real scheduler by 6000 ticks per heartbeat. The
 * tests cover the files and listeners set up at start, the trash window and its log lines, viewing
 * another player's stored chest with and without permission, name tracking on login, the timed
 * clear with its status report over a local socket, log pruning and colour codes in messages.
 */
package de.pritenia.trash;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.event.HandlerList;
import cn.nukkit.event.inventory.InventoryCloseEvent;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.inventory.Inventory;
import cn.nukkit.item.Item;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.utils.Config;
import cn.nukkit.utils.Utils;
import com.melvitec.fakeinventories.inventory.FakeInventory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class GarbagePluginTest {

    @TempDir
    static File folder;
    static Server server;
    static ServerScheduler scheduler;
    /**
     * Created at class load, before the mocked server exists; enable then supplies the server
     * through init.
     */
    static GarbagePlugin plugin = new GarbagePlugin();
    /**
     * alice is the only player the mocked server lists as online. Players created by login are not
     * in that list.
     */
    static Player alice = player("Alice");
    /**
     * The current scheduler tick. It is static, so it keeps rising across tests.
     */
    static int tick;

    @BeforeAll
    static void enable() throws Exception {
        server = MockServer.install();
        scheduler = new ServerScheduler();
        when(server.getScheduler()).thenReturn(scheduler);
        // A real PluginManager over the mock, so the plugin's listener registration actually takes
        // place and can be counted.
        when(server.getPluginManager()).thenReturn(new PluginManager(server, null));
        UUID uuid = alice.getUniqueId();
        when(server.getOnlinePlayers()).thenReturn(Collections.singletonMap(uuid, alice));
        String description = Utils.readFile(GarbagePlugin.class.getResourceAsStream("/plugin.yml"));
        // plugin.yml is read from the classpath, and the temporary folder becomes the plugin's
        // data folder.
        plugin.init(null, server, new PluginDescription(description), folder, null);
        plugin.setEnabled(true);
    }

    static Player player(String name) {
        Player player = mock(Player.class);
        when(player.getName()).thenReturn(name);
        when(player.getUniqueId()).thenReturn(UUID.randomUUID());
        return player;
    }

    static Player login(String name) {
        Player player = player(name);
        // Login goes straight to the plugin's handler and does not pass through the event system.
        plugin.onLogin(new PlayerLoginEvent(player, ""));
        return player;
    }

    static Inventory trash(Player player, Item item) {
        // With no arguments, the command opens the sender's own trash window.
        plugin.onCommand(player, null, "garbage", new String[0]);
        ArgumentCaptor<Inventory> window = ArgumentCaptor.forClass(Inventory.class);
        // getValue returns the last capture, so this takes the most recent window even when the
        // same player has opened several.
        verify(player, atLeastOnce()).addWindow(window.capture());
        window.getValue().addItem(item);
        // Closing is what stores and logs the items. The close event is handed to the handler
        // directly.
        plugin.onInventoryClosed(new InventoryCloseEvent(window.getValue(), player));
        return window.getValue();
    }

    static String log() throws IOException {
        return new String(Files.readAllBytes(new File(folder, "logs/" + logName(LocalDate.now())).toPath()));
    }

    static String logName(LocalDate day) {
        // Day and month are not zero-padded: day 5 of month 3 gives 5.3.<year>.log.
        return day.getDayOfMonth() + "." + day.getMonthValue() + "." + day.getYear() + ".log";
    }

    static void heartbeat() {
        // Each call moves the clock 6000 ticks past the last one. At the usual 20 ticks per
        // second, that is five minutes.
        scheduler.mainThreadHeartbeat(tick += 6000);
    }

    @Test
    void startUpWritesTheDataFolderAndRegistersTheListenerAndTasks() throws IOException {
        Config messages = new Config(new File(folder, "Messages.yml"), Config.YAML);
        assertEquals("You don't have the permissions to do this", messages.getString("noPermission"));
        assertEquals("You need to be a player", messages.getString("needToBePlayer"));
        assertEquals("The Player %name% has nerver played on this Server", messages.getString("neverPlayed"));
        assertTrue(new File(folder, "data.yml").exists());
        assertTrue(log().contains(" - - - Log of the Garbage Plugin - - - "));
        assertEquals(2, HandlerList.getRegisteredListeners(plugin).size());
        // Exactly two tasks are queued at enable. The timer and log pruning tests below drive them
        // through heartbeat.
        assertEquals(2, scheduler.getQueueSize());
    }

    @Test
    void garbageOpensATrashWindowWhoseItemsAreStoredAndLoggedOnClose() throws IOException {
        ConsoleCommandSender console = mock(ConsoleCommandSender.class);
        // A console sender is turned away, because only players get a window.
        plugin.onCommand(console, null, "garbage", new String[0]);
        verify(console).sendMessage("You need to be a player");

        Inventory window = trash(alice, Item.get(Item.DIAMOND, 0, 5));
        assertInstanceOf(FakeInventory.class, window);
        // 54 slots, which is the size of a double chest.
        assertEquals(54, window.getSize());
        assertTrue(log().contains("Alice throw 5 from Diamond away"));
    }

    @Test
    void seeOtherOpensTheStoredChestOfThatPlayerAndCopiesNothing() throws IOException {
        Player carol = login("Carol");
        trash(carol, Item.get(Item.APPLE, 0, 3));
        Player admin = login("Admin");
        when(admin.hasPermission("garbage.seeother")).thenReturn(true);

        plugin.onCommand(admin, null, "garbage", new String[]{"Carol"});
        ArgumentCaptor<Inventory> window = ArgumentCaptor.forClass(Inventory.class);
        // The other player's stored chest opens with window id 10.
        verify(admin).addWindow(window.capture(), eq(10));
        Inventory stored = window.getValue();
        assertEquals(Item.get(Item.APPLE, 0, 3), stored.getItem(0));
        // Closing someone else's chest writes no trash line for the admin, while trashing his own
        // items still does.
        plugin.onInventoryClosed(new InventoryCloseEvent(stored, admin));
        assertFalse(log().contains("Admin throw 3"));
        trash(admin, Item.get(Item.STICK));
        assertTrue(log().contains("Admin throw 1 from Stick away"));

        Player guest = login("Guest");
        plugin.onCommand(guest, null, "garbage", new String[]{"Carol"});
        verify(guest).sendMessage("You don't have the permissions to do this");
        plugin.onCommand(admin, null, "garbage", new String[]{"Nobody"});
        verify(admin).sendMessage("The Player Nobody has nerver played on this Server");

        // Gina is known by name but never trashed anything, yet a FakeInventory is still opened
        // for her.
        Database.setUUID("Gina", UUID.randomUUID());
        plugin.onCommand(admin, null, "garbage", new String[]{"Gina"});
        // times(2) counts both addWindow calls with id 10, and the captor's last value is Gina's
        // window.
        verify(admin, times(2)).addWindow(window.capture(), eq(10));
        assertInstanceOf(FakeInventory.class, window.getValue());
    }

    @Test
    void loginMapsTheUuidToTheNameAndLogsNameChanges() throws IOException {
        Player dave = login("Dave");
        Config data = new Config(new File(folder, "data.yml"), Config.YAML);
        assertEquals("Dave", data.getString(dave.getUniqueId().toString()));
        assertTrue(log().contains("Dave logged in for the first Time"));

        // The same UUID arriving under a new name counts as a name change.
        when(dave.getName()).thenReturn("David");
        plugin.onLogin(new PlayerLoginEvent(dave, ""));
        assertTrue(log().contains("Dave changed his name to David"));
    }

    @Test
    void timerClearsTheChestOfOnlinePlayersOnlyAndReportsTheStatus() throws IOException {
        Player erin = login("Erin");
        Player frank = login("Frank");
        trash(erin, Item.get(Item.STICK));
        trash(frank, Item.get(Item.STICK));
        // Only Erin can be reached through getPlayer, so only her chest is expected to be cleared.
        when(server.getPlayer(erin.getUniqueId())).thenReturn(Optional.of(erin));

        // Listens on local port 22445 for the plugin's status report, which arrives as one UTF
        // string in object-stream form.
        try (ServerSocket status = new ServerSocket(22445, 50, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds instead of hanging the test.
            status.setSoTimeout(10000);
            // 300 heartbeats of 6000 ticks move the clock 1,800,000 ticks ahead, which is enough
            // for the clearing timer to fire.
            for (int i = 0; i < 300; i++) {
                heartbeat();
            }
            try (Socket report = status.accept()) {
                assertEquals("plugin:1:starting", new ObjectInputStream(report.getInputStream()).readUTF());
            }
        }
        assertTrue(log().contains("Erin chest was cleared"));
        assertFalse(log().contains("Frank chest was cleared"));
    }

    @Test
    void logTickerDeletesLogsMoreThanSevenDaysOld() throws IOException {
        // A log eight days old must be deleted while one seven days old is kept, so only files
        // more than seven days old go.
        File old = new File(folder, "logs/" + logName(LocalDate.now().minusDays(8)));
        File recent = new File(folder, "logs/" + logName(LocalDate.now().minusDays(7)));
        assertTrue(old.createNewFile() && recent.createNewFile());
        // A single heartbeat is enough to run the log pruning task.
        heartbeat();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    void editedMessagesTurnAmpersandIntoColourCodes() {
        Config messages = new Config(new File(folder, "Messages.yml"), Config.YAML);
        // Writes a new key straight into Messages.yml, and a Message created after saving picks it
        // up.
        messages.set("greeting", "&4Hello &eyou");
        messages.save();
        // Each & becomes the section sign that marks a colour code.
        assertEquals("§4Hello §eyou", new Message().get("greeting"));
    }
}
