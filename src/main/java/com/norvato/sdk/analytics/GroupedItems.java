package com.norvato.sdk.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One upload: the events, the key sent in the header and the type (0 events, 1 report).
 */
public class GroupedItems {
    public final List<EventLog> events;
    public final String key;
    public final int type;

    public GroupedItems(List<EventLog> events, String key, int type) {
        this.events = events;
        this.key = key;
        this.type = type;
    }

    /** The events grouped by module, in the order the modules first appear. */
    public List<ItemGroup> getGroups() {
        Map<String, KeyedGroup> groups = new LinkedHashMap<String, KeyedGroup>();
        synchronized (events) {
            for (EventLog log : events) {
                KeyedGroup group = groups.get(log.module);
                if (group == null) {
                    groups.put(log.module, group = new KeyedGroup(log.module));
                }
                group.items.add(new EventInfo(log));
            }
        }
        return new ArrayList<ItemGroup>(groups.values());
    }
}
