// Stand-in for SendBird's Chat SDK (com.sendbird.android.GroupChannel): a group chat held in memory
// by the SendBird stand-in. Handlers are called on the main thread after the state has changed.
package com.sendbird.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroupChannel extends BaseChannel {

    public enum PushTriggerOption {
        ALL, OFF
    }

    public interface GroupChannelHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    private String name;
    private String coverUrl;
    private String data;
    private final long createdAt;
    private final List<Member> members = new ArrayList<>();
    /** Oldest first; createdAt strictly increases. */
    private final List<UserMessage> messages = new ArrayList<>();
    private final Map<String, Long> lastReadAt = new HashMap<>();
    private final Map<String, PushTriggerOption> pushTriggerOptions = new HashMap<>();

    private GroupChannel(String url, String name, String coverUrl, String data, long createdAt) {
        super(url);
        this.name = name;
        this.coverUrl = coverUrl;
        this.data = data;
        this.createdAt = createdAt;
    }

    static GroupChannel fromSeed(JSONObject seed) throws Exception {
        GroupChannel channel = new GroupChannel(seed.getString("url"), seed.getString("name"),
                seed.optString("coverUrl", ""), seed.optString("data", ""), seed.optLong("createdAt", 0));
        JSONArray memberIds = seed.getJSONArray("members");
        for (int i = 0; i < memberIds.length(); i++) {
            channel.members.add(SendBird.getOrCreateUser(memberIds.getString(i)));
        }
        JSONArray seedMessages = seed.optJSONArray("messages");
        for (int i = 0; seedMessages != null && i < seedMessages.length(); i++) {
            JSONObject m = seedMessages.getJSONObject(i);
            channel.messages.add(new UserMessage(SendBird.getOrCreateUser(m.getString("sender")), m.getString("message"), m.getLong("createdAt")));
        }
        return channel;
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public static void getChannel(String url, GroupChannelHandler handler) {
        GroupChannel channel = SendBird.channels.get(url);
        if (SendBird.currentUser == null) {
            SendBird.post(() -> handler.onResult(null, SendBird.notConnected()));
        } else if (channel == null) {
            SendBird.post(() -> handler.onResult(null, new SendBirdException("Channel not found: " + url)));
        } else {
            SendBird.post(() -> handler.onResult(channel, null));
        }
    }

    /**
     * The current user joins the channel with the given users (duplicates dropped, unknown ids
     * created). When isDistinct, an existing channel with exactly these members is returned
     * instead. customType is not kept by this stand-in.
     */
    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct, String name, String coverUrl,
                                                String data, String customType, GroupChannelHandler handler) {
        if (SendBird.currentUser == null) {
            SendBird.post(() -> handler.onResult(null, SendBird.notConnected()));
            return;
        }
        Set<String> memberIds = new LinkedHashSet<>();
        memberIds.add(SendBird.currentUser.getUserId());
        memberIds.addAll(userIds);
        if (isDistinct) {
            for (GroupChannel existing : SendBird.channels.values()) {
                if (existing.memberIds().equals(memberIds)) {
                    SendBird.post(() -> handler.onResult(existing, null));
                    return;
                }
            }
        }
        GroupChannel channel = new GroupChannel("sendbird_group_channel_" + UUID.randomUUID(), name,
                coverUrl == null ? "" : coverUrl, data == null ? "" : data, System.currentTimeMillis());
        for (String id : memberIds) {
            channel.members.add(SendBird.getOrCreateUser(id));
        }
        SendBird.channels.put(channel.getUrl(), channel);
        SendBird.post(() -> handler.onResult(channel, null));
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getData() {
        return data;
    }

    public List<Member> getMembers() {
        return members;
    }

    /** Messages from other users after the current user's last markAsRead. */
    public int getUnreadMessageCount() {
        Long readUntil = lastReadAt.get(SendBird.currentUser.getUserId());
        int count = 0;
        for (UserMessage message : messages) {
            if (message.getSender() != SendBird.currentUser && (readUntil == null || message.getCreatedAt() > readUntil)) {
                count++;
            }
        }
        return count;
    }

    public BaseMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public PushTriggerOption getMyPushTriggerOption() {
        PushTriggerOption option = pushTriggerOptions.get(SendBird.currentUser.getUserId());
        return option == null ? PushTriggerOption.ALL : option;
    }

    /**
     * Unlike the SDK, which sends the option to the server and can hand a failure to the handler,
     * this stub only stores it in memory under the user id and reports success whenever a user is
     * connected.
     */
    public void setMyPushTriggerOption(PushTriggerOption option, SendBird.CompletionHandler handler) {
        if (SendBird.currentUser == null) {
            SendBird.post(() -> handler.onResult(SendBird.notConnected()));
            return;
        }
        pushTriggerOptions.put(SendBird.currentUser.getUserId(), option);
        SendBird.post(() -> handler.onResult(null));
    }

    /**
     * Unlike the SDK, which asks the server and can report a failure, this stub checks no
     * connection and always reports success; it only drops the current user from members, so the
     * channel stays in SendBird.channels.
     */
    public void leave(SendBird.CompletionHandler handler) {
        members.remove(SendBird.currentUser);
        SendBird.post(() -> handler.onResult(null));
    }

    /**
     * Unlike the SDK, which sends the change to the server, this stub sets the fields at once,
     * checks no connection and always reports success.
     */
    public void updateChannel(String name, String coverUrl, String data, GroupChannelHandler handler) {
        this.name = name;
        this.coverUrl = coverUrl == null ? "" : coverUrl;
        this.data = data == null ? "" : data;
        SendBird.post(() -> handler.onResult(this, null));
    }

    /**
     * Unlike the SDK, which also tells the server, this stub only records the last message's time
     * locally for the current user.
     */
    public void markAsRead() {
        lastReadAt.put(SendBird.currentUser.getUserId(), getLastMessage() == null ? 0 : getLastMessage().getCreatedAt());
    }

    /** Stored as the current user's message. The sender's own handlers are not told of it. */
    public void sendUserMessage(String text, SendUserMessageHandler handler) {
        if (SendBird.currentUser == null) {
            SendBird.post(() -> handler.onSent(null, SendBird.notConnected()));
            return;
        }
        UserMessage message = addMessage(SendBird.currentUser, text);
        SendBird.post(() -> handler.onSent(message, null));
    }

    /**
     * The limit messages closest to ts (before it, or at it when inclusive), newest first when
     * reverse. Every stored message is a user message, and none has a custom type.
     */
    public void getPreviousMessagesByTimestamp(long ts, boolean inclusive, int limit, boolean reverse,
                                               MessageTypeFilter filter, String customType, GetMessagesHandler handler) {
        ArrayList<BaseMessage> page = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < limit; i--) {
            UserMessage message = messages.get(i);
            if (message.getCreatedAt() < ts || (inclusive && message.getCreatedAt() == ts)) {
                if (reverse) {
                    page.add(message);
                } else {
                    page.add(0, message);
                }
            }
        }
        SendBird.post(() -> handler.onResult(page, null));
    }

    UserMessage addMessage(User sender, String text) {
        BaseMessage last = getLastMessage();
        long createdAt = Math.max(System.currentTimeMillis(), last == null ? 0 : last.getCreatedAt() + 1);
        UserMessage message = new UserMessage(sender, text, createdAt);
        messages.add(message);
        return message;
    }

    long getLastActivityAt() {
        BaseMessage last = getLastMessage();
        return last == null ? createdAt : last.getCreatedAt();
    }

    private Set<String> memberIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Member member : members) {
            ids.add(member.getUserId());
        }
        return ids;
    }
}
