// Stand-in for SendBird's Chat SDK (com.sendbird.android.GroupChannelListQuery): lists the current
// user's channels from the SendBird stand-in's memory.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GroupChannelListQuery {

    private static final int LIMIT = 20;

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    private boolean includeEmpty;
    private String channelNameContainsFilter;

    GroupChannelListQuery() {
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    /** Case-insensitive substring match on the channel name. */
    public void setChannelNameContainsFilter(String filter) {
        this.channelNameContainsFilter = filter;
    }

    /** The first page: the current user's channels, most recent activity first. */
    public void next(GroupChannelListQueryResultHandler handler) {
        if (SendBird.currentUser == null) {
            SendBird.post(() -> handler.onResult(null, SendBird.notConnected()));
            return;
        }
        List<GroupChannel> result = new ArrayList<>();
        for (GroupChannel channel : SendBird.channels.values()) {
            if (channel.getMembers().contains(SendBird.currentUser)
                    && (includeEmpty || channel.getLastMessage() != null)
                    && (channelNameContainsFilter == null
                        || channel.getName().toLowerCase(Locale.ROOT).contains(channelNameContainsFilter.toLowerCase(Locale.ROOT)))) {
                result.add(channel);
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(b.getLastActivityAt(), a.getLastActivityAt()));
        // Each call returns the same first twenty matches and keeps no cursor, so calling next
        // again repeats them, unlike SendBird, whose next returns the following page each time.
        List<GroupChannel> page = new ArrayList<>(result.subList(0, Math.min(LIMIT, result.size())));
        SendBird.post(() -> handler.onResult(page, null));
    }
}
