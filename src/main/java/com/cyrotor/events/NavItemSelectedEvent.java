package com.cyrotor.events;

/**
 * Posted on the bus when a drawer item is picked.
 */
public class NavItemSelectedEvent {

    private final int itemPosition;

    public NavItemSelectedEvent(int itemPosition) {
        this.itemPosition = itemPosition;
    }

    public int getItemPosition() {
        return itemPosition;
    }
}
