// Stand-in for the Bukkit server, not the real one: only what the plug-in calls.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BanList {
    public enum Type { NAME }

    final Map<String, String> reasons = new HashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(), reason);
        Bukkit.server.print("ban " + target, reason);
    }
}
