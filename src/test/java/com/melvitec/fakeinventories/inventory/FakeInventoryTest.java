/*
 * Checks FakeInventory against a mocked server and player. Opening must send two chest blocks
 * under the player, each paired to the other, plus a container-open packet at the first of them.
 * Closing must ask the level to resend the real blocks at those same spots. A second test checks
 * that a listener receives exactly one event, carrying the slot and the previous item, when a slot
 * is overwritten.
 */
package com.melvitec.fakeinventories.inventory;

import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.block.BlockID;
import cn.nukkit.inventory.InventoryType;
import cn.nukkit.item.Item;
import cn.nukkit.level.Level;
import cn.nukkit.level.Location;
import cn.nukkit.math.Vector3;
import cn.nukkit.nbt.NBTIO;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.network.protocol.BlockEntityDataPacket;
import cn.nukkit.network.protocol.ContainerOpenPacket;
import cn.nukkit.network.protocol.DataPacket;
import cn.nukkit.network.protocol.UpdateBlockPacket;
import de.pritenia.trash.MockServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class FakeInventoryTest {

    @BeforeAll
    static void init() throws ReflectiveOperationException {
        MockServer.install();
    }

    @Test
    void openingSendsAPairedFakeDoubleChestAndClosingSendsTheRealBlocksBack() throws IOException {
        Player player = mock(Player.class);
        Level level = mock(Level.class);
        // spawned is a public field, so it is set directly on the mock rather than stubbed.
        player.spawned = true;
        // A floor at (10, 64, -4) puts the fake chests at y 62, at x 10 and x 11.
        when(player.floor()).thenReturn(new Location(10, 64, -4, level));
        when(player.getLevel()).thenReturn(level);
        FakeInventory inventory = new FakeInventories().createDoubleChestInventory();

        inventory.onOpen(player);
        ArgumentCaptor<DataPacket> sent = ArgumentCaptor.forClass(DataPacket.class);
        // Captures every packet sent to the player in order; they are sorted by type below.
        verify(player, atLeastOnce()).dataPacket(sent.capture());
        List<Vector3> chests = new ArrayList<>();
        List<CompoundTag> data = new ArrayList<>();
        ContainerOpenPacket open = null;
        for (DataPacket packet : sent.getAllValues()) {
            if (packet instanceof UpdateBlockPacket) {
                UpdateBlockPacket block = (UpdateBlockPacket) packet;
                assertEquals(Block.get(BlockID.CHEST).getRuntimeId(), block.blockRuntimeId);
                chests.add(new Vector3(block.x, block.y, block.z));
            } else if (packet instanceof BlockEntityDataPacket) {
                data.add(NBTIO.read(((BlockEntityDataPacket) packet).namedTag, ByteOrder.LITTLE_ENDIAN, true));
            } else if (packet instanceof ContainerOpenPacket) {
                open = (ContainerOpenPacket) packet;
            }
        }
        // Order matters here: the first block sent is the spot and the second is its east
        // neighbour.
        assertEquals(List.of(new Vector3(10, 62, -4), new Vector3(11, 62, -4)), chests);
        // Each half names the other's x as pairx, so 10 pairs to 11 and 11 pairs to 10.
        assertEquals(11, data.get(0).getInt("pairx"));
        assertEquals(10, data.get(1).getInt("pairx"));
        assertEquals(chests.get(0), new Vector3(open.x, open.y, open.z));
        assertEquals(InventoryType.DOUBLE_CHEST.getNetworkType(), open.type);

        inventory.onClose(player);
        // Mockito compares array arguments by content, so the same positions must be passed in the
        // same order.
        verify(level).sendBlocks(new Player[]{player}, chests.toArray(new Vector3[0]));
    }

    @Test
    void listenerIsToldOfTheSlotAndTheItemThatWasThere() {
        FakeInventory inventory = new FakeInventories().createDoubleChestInventory();
        // The apple is set before the listener is added, so it produces no event and only the
        // change to a diamond is counted.
        inventory.setItem(3, Item.get(Item.APPLE));
        List<FakeSlotChangeEvent> events = new ArrayList<>();
        // A method reference works here, so FakeInventoryListener receives the event through its
        // single method.
        inventory.addListener(events::add);

        inventory.setItem(3, Item.get(Item.DIAMOND));
        assertEquals(1, events.size());
        assertSame(inventory, events.get(0).getInventory());
        assertEquals(3, events.get(0).getSlot());
        assertEquals(Item.get(Item.APPLE), events.get(0).getBefore());
    }
}
