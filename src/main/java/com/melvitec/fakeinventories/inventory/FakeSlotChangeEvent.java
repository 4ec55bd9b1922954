/*
 * Holds which fake inventory had a slot change, the slot index and the item that was in that slot
 * before the change.
 */
package com.melvitec.fakeinventories.inventory;

import cn.nukkit.item.Item;

public class FakeSlotChangeEvent {

    //ATTRIBUTES
    private FakeInventory inventory;
    private int slot;
    /**
     * Only the old item is kept; the new one is read from the inventory itself.
     */
    private Item before;

    //CONSTRUCTORS
    public FakeSlotChangeEvent(FakeInventory inventory, int slot, Item before) {
        this.inventory = inventory;
        this.slot = slot;
        this.before = before;
    }

    //GETTER || SETTER
    public FakeInventory getInventory() {
        return inventory;
    }

    public int getSlot() {
        return slot;
    }

    public Item getBefore() {
        return before;
    }
}
