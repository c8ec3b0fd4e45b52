// Stand-in for Minecraft's ServerChunkManager (class_3215): records and prints each ticket added.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3215 {
    /** Host side: every ticket added, as printed. */
    public final List<String> tickets = new CopyOnWriteArrayList<>();

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        // The argument is unused here; Minecraft keys the ticket by it.
        String ticket = "ticket " + type + " at " + pos + " radius " + radius;
        tickets.add(ticket);
        System.out.println(ticket);
    }
}
