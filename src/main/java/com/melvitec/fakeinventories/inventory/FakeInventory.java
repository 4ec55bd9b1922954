/*
 * Shows a chest window to a player without any real chest in the world. On opening, two chest
 * blocks and their paired block-entity data are sent only to the viewer, two blocks below his
 * floored position. The window is then opened at the first of them and filled. The spots map
 * remembers those two positions per player, so that closing can ask the level to resend the real
 * blocks there. After the normal handling, each slot change is passed as a FakeSlotChangeEvent to
 * every registered listener.
 */
package com.melvitec.fakeinventories.inventory;

import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.block.BlockID;
import cn.nukkit.blockentity.BlockEntity;
import cn.nukkit.inventory.ContainerInventory;
import cn.nukkit.inventory.InventoryType;
import cn.nukkit.item.Item;
import cn.nukkit.math.Vector3;
import cn.nukkit.nbt.NBTIO;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.network.protocol.BlockEntityDataPacket;
import cn.nukkit.network.protocol.ContainerOpenPacket;
import cn.nukkit.network.protocol.UpdateBlockPacket;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//A chest window with no real chest block: the viewer is sent fake chest blocks under him while it is open
public class FakeInventory extends ContainerInventory {

    //ATTRIBUTES
    private List<FakeInventoryListener> listeners = new ArrayList<>();
    /**
     * Per viewer, the two fake block positions sent on open. The entry is removed on close so the
     * real blocks can be sent back; a player who opens the window again overwrites his entry.
     */
    private HashMap<Player, Vector3[]> spots = new HashMap<>();

    //CONSTRUCTORS
    public FakeInventory(InventoryType type) {
        // Passes null as holder because no block stands behind this window, so the positions are
        // taken from the viewer instead.
        super(null, type);
    }

    //METHODS
    @Override
    public void onOpen(Player who) {
        // Example: a viewer at (10.3, 64, -3.7) floors to (10, 64, -4), which gives the spot (10,
        // 62, -4) and its east neighbour (11, 62, -4).
        Vector3 spot = who.floor().down(2);
        Vector3[] chests = {spot, spot.east()};
        spots.put(who, chests);
        for (int i = 0; i < chests.length; i++) {
            UpdateBlockPacket block = new UpdateBlockPacket();
            block.x = chests[i].getFloorX();
            block.y = chests[i].getFloorY();
            block.z = chests[i].getFloorZ();
            block.blockRuntimeId = Block.get(BlockID.CHEST).getRuntimeId();
            block.flags = UpdateBlockPacket.FLAG_ALL_PRIORITY;
            who.dataPacket(block);

            //The two halves are paired to a double chest
            BlockEntityDataPacket data = new BlockEntityDataPacket();
            data.x = block.x;
            data.y = block.y;
            data.z = block.z;
            // chests[1 - i] is the other half, so index 0 pairs to 1 and index 1 pairs to 0. Only
            // x and z are given because both halves share the same y.
            CompoundTag tag = new CompoundTag().putString("id", BlockEntity.CHEST)
                    .putInt("x", block.x).putInt("y", block.y).putInt("z", block.z)
                    .putInt("pairx", chests[1 - i].getFloorX()).putInt("pairz", chests[1 - i].getFloorZ())
                    .putString("CustomName", getTitle());
            try {
                // Block entity data goes out as little-endian NBT with the network flag set. A
                // write failure is rethrown unchecked, which aborts the open.
                data.namedTag = NBTIO.write(tag, ByteOrder.LITTLE_ENDIAN, true);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            who.dataPacket(data);
        }

        // The viewer is added here by hand because super.onOpen is not called.
        getViewers().add(who);
        ContainerOpenPacket open = new ContainerOpenPacket();
        open.windowId = who.getWindowId(this);
        open.type = getType().getNetworkType();
        // The window opens at the first half, which is the spot itself and not its east neighbour.
        open.x = spot.getFloorX();
        open.y = spot.getFloorY();
        open.z = spot.getFloorZ();
        who.dataPacket(open);
        sendContents(who);
    }

    @Override
    public void onClose(Player who) {
        super.onClose(who);
        // remove returns null when this player never opened the window, and then nothing is
        // resent.
        Vector3[] chests = spots.remove(who);
        if (chests != null) {
            // Asks the level to send its real blocks at both positions to this viewer only, which
            // replaces the fake chests.
            who.getLevel().sendBlocks(new Player[]{who}, chests);
        }
    }

    @Override
    public void onSlotChange(int index, Item before, boolean send) {
        // Listeners are told after the normal handling, in the order they were added. before is
        // the item that was in the slot.
        super.onSlotChange(index, before, send);
        for (FakeInventoryListener listener : listeners) {
            listener.onSlotChange(new FakeSlotChangeEvent(this, index, before));
        }
    }

    //GETTER || SETTER
    public void addListener(FakeInventoryListener listener) {
        listeners.add(listener);
    }
}
