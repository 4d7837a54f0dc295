/*
 * Row type for a sectioned list; headers return true from isSection, entries return false.
 */
package com.lanvarex.widget;

public interface Item {

    public boolean isSection();
}
