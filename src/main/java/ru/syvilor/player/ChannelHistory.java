/*
 * Maps stored channel ids back to catalog entries for a recent-channels list. It keeps the order
 * of the ids, skips unknown and repeated ids, optionally hides adult categories and stops at
 * PlayerPrefs.MAX_RECENT_CHANNELS entries.
 */
package ru.syvilor.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ChannelHistory {
    private ChannelHistory() {
    }

    /**
     * Case-insensitive substring match on Russian and English markers, so any category containing
     * "18+" counts; null is not adult.
     */
    public static boolean isAdultCategory(String category) {
        if (category == null) {
            return false;
        }
        String value = category.toLowerCase(Locale.ROOT);
        return value.contains("взросл")
                || value.contains("adult")
                || value.contains("xxx")
                || value.contains("18+")
                || value.contains("эрот")
                || value.contains("erotic")
                || value.contains("porn");
    }

    public static List<Models.ChannelItem> resolve(List<String> ids, List<Models.ChannelItem> catalog,
                                                   boolean childSafe) {
        // If the catalog repeats an id, the later channel wins.
        Map<String, Models.ChannelItem> byId = new HashMap<>();
        for (Models.ChannelItem channel : catalog) {
            byId.put(channel.id, channel);
        }
        List<Models.ChannelItem> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String id : ids) {
            Models.ChannelItem channel = byId.get(id);
            // seen keeps only the first occurrence of each id, so a repeat later in ids is
            // dropped.
            if (channel == null || !seen.add(id)) {
                continue;
            }
            if (childSafe && isAdultCategory(channel.category)) {
                continue;
            }
            output.add(channel);
            if (output.size() == PlayerPrefs.MAX_RECENT_CHANNELS) {
                break;
            }
        }
        return output;
    }
}
