/*
 * Gives each player a personal trash double chest: items left in a fake inventory move into that
 * player's stored chest when it closes, and a repeating task empties the stored chests of online
 * players after a countdown. Players with permission can open another player's stored chest by
 * name, resolved through the online list or Database. onEnable sets the static instance before
 * building Logger, Database and Message, because their constructors read its data folder.
 */
package de.pritenia.trash;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.inventory.InventoryCloseEvent;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.item.Item;
import cn.nukkit.plugin.PluginBase;

import com.melvitec.fakeinventories.inventory.FakeInventories;
import com.melvitec.fakeinventories.inventory.FakeInventory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GarbagePlugin extends PluginBase implements Listener {

    /**
     * Stored chest per player UUID, filled when a trash window closes and emptied by the
     * countdown.
     */
    private HashMap<UUID, FakeInventory> chest = new HashMap<>();
    /**
     * Countdown per UUID, counted in runs of the repeating task; it is put together with every
     * chest entry, so the task's lookup never misses.
     */
    private HashMap<UUID, Integer> time = new HashMap<>();
    private FakeInventories fakeInvs;
    /**
     * Viewers currently inspecting someone else's chest, so closing that window does not copy its
     * items into their own chest.
     */
    private List<UUID> lookingInto = new ArrayList<>();

    //ATTRIBUTES
    private static GarbagePlugin instance;

    //METHODS
    @Override
    public void onEnable() {
        super.onEnable();

        //Make Instances
        GarbagePlugin.instance = this;
        if (!getDataFolder().exists()){
            getDataFolder().mkdir();
        }

        Logger.getInstance(); //Logger
        Database.getInstance(); //Database
        Message.getInstance(); //Message

        //Register fakeInventoryAPI
        fakeInvs = new FakeInventories();

        //Register Listener
        getServer().getPluginManager().registerEvents(this, this);

        //Repeating Tasks
        getServer().getScheduler().scheduleRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                // Runs are 6000 ticks apart, so a count of 300 clears a chest after 300 runs while
                // its owner is online; offline owners keep their count unchanged.
                for (UUID uuid : chest.keySet()) {
                    if (Server.getInstance().getPlayer(uuid).isPresent()) {
                        time.put(uuid, time.get(uuid) - 1);
                        if (time.get(uuid) == 0) {
                            chest.get(uuid).clearAll();
                            Logger.log(Database.getName(uuid) + " chest was cleared");
                            time.put(uuid, 300);
                        }
                    }
                }

                //Status message to a remote server
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Each run opens a socket to a remote host, sends one status string
                            // and closes it; any IO failure is silently ignored.
                            Socket socket = new Socket("stats.example", 22445);
                            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
                            oos.writeUTF("plugin:1:starting");
                            oos.flush();
                            socket.close();
                        } catch (IOException e) {
                        }
                    }
                });
                thread.start();
            }
        }, 6000);

        // Players who are already online when the plugin enables never fire the login event, so
        // their chest and count are created here.
        for (Player p : getServer().getOnlinePlayers().values()) {
            chest.put(p.getUniqueId(), fakeInvs.createDoubleChestInventory());
            time.put(p.getUniqueId(), 300);
        }
    }

    @Override
    public void onDisable() {
        super.onDisable();
        if (Logger.getInstance().getWriter() != null) {
            Logger.getInstance().getWriter().close();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Message.getInstance().get("needToBePlayer"));
            return true;
        }
        if (args.length == 0) {
            Player p = (Player) sender;
            // With no argument a new, empty trash window opens; whatever is left in it moves into
            // the sender's stored chest on close.
            FakeInventory fakeInv = fakeInvs.createDoubleChestInventory();
            p.addWindow(fakeInv);
        } else {
            if (!sender.hasPermission("garbage.seeother") && !sender.isOp()) {
                sender.sendMessage(Message.getInstance().get("noPermission"));
                return true;
            }
            String name = args[0];
            UUID uuid = null;
            // Online players resolve directly; otherwise the name is looked up case-insensitively
            // in Database.
            if (getServer().getPlayer(name) != null) {
                uuid = getServer().getPlayer(name).getUniqueId();
            } else {
                uuid = Database.getUUID(name);
            }
            if (uuid == null){
                sender.sendMessage(Message.getInstance().get("neverPlayed").replace("%name%",name));
                return true;
            }
            Player p = (Player) sender;
            lookingInto.add(p.getUniqueId());
            // Marking the viewer first makes the close handler skip the copy; a UUID without a
            // stored chest gets a new empty one that is not kept.
            p.addWindow(chest.getOrDefault(uuid, fakeInvs.createDoubleChestInventory()), 10);
        }

        return true;
    }

    @EventHandler
    public void onInventoryClosed(InventoryCloseEvent e) {
        if (!(e.getInventory() instanceof FakeInventory)) {
            return;
        }

        // remove returns true only if this viewer was marked, and clears one mark.
        if (lookingInto.remove(e.getPlayer().getUniqueId())) {
            return;
        }

        //LOGGING
        time.put(e.getPlayer().getUniqueId(), 300);
        // The owner's countdown was just reset to 300; each item left in the closed window is then
        // added to the closer's stored chest and logged.
        for (Item i : e.getInventory().getContents().values()) {
            chest.get(e.getPlayer().getUniqueId()).addItem(i);
            Logger.log(e.getPlayer().getName() + " throw " + i.getCount() + " from " + i.getName() + " away");
        }
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent e) {
        Database.setUUID(e.getPlayer().getName(), e.getPlayer().getUniqueId());
        chest.put(e.getPlayer().getUniqueId(), fakeInvs.createDoubleChestInventory());
        time.put(e.getPlayer().getUniqueId(), 300);
    }

    //GETTER || SETTER
    public static GarbagePlugin getInstance() {
        return instance;
    }
}
