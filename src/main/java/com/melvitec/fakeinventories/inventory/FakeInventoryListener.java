/*
 * Callback interface whose single method receives a FakeSlotChangeEvent describing a slot change.
 */
package com.melvitec.fakeinventories.inventory;

public interface FakeInventoryListener {
    void onSlotChange(FakeSlotChangeEvent event);
}
