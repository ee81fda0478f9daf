/*
 * Holds the EventInfo items of one module key; GroupedItems.getGroups makes one per distinct
 * module and fills its items.
 */
package com.norvato.sdk.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one module.
 */
public class KeyedGroup implements ItemGroup {
    public final String key;
    public final List<EventInfo> items = new ArrayList<EventInfo>();

    public KeyedGroup(String key) {
        this.key = key;
    }
}
