/*
 * Factory that hands out a new fake double-chest window on each call, with no block holder behind
 * it.
 */
package com.melvitec.fakeinventories.inventory;

import cn.nukkit.inventory.InventoryType;

public class FakeInventories {

    //METHODS
    public FakeInventory createDoubleChestInventory() {
        return new FakeInventory(InventoryType.DOUBLE_CHEST);
    }
}
