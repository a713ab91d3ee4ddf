// Stand-in for SendBird's Chat SDK (com.sendbird.android.SendBird). Users, channels, messages and
// read state live in memory, seeded from sendbird_seed.json on the class path; no server is reached.
// Every handler is called on the main thread, after the state has changed.
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SendBird {

    static final Map<String, Member> users = new LinkedHashMap<>();
    static final Map<String, GroupChannel> channels = new LinkedHashMap<>();
    private static final Map<String, ChannelHandler> channelHandlers = new LinkedHashMap<>();
    static Member currentUser;

    static {
        resetForTests();
    }

    public static abstract class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface CompletionHandler {
        void onResult(SendBirdException e);
    }

    /** Called by the UIKit stand-in: the user becomes the current user, created if unknown. */
    public static void connect(String userId, String nickname, ConnectHandler handler) {
        if (userId == null || userId.isEmpty()) {
            post(() -> handler.onConnected(null, new SendBirdException("No user id")));
            return;
        }
        Member user = getOrCreateUser(userId);
        if (nickname != null) {
            user.nickname = nickname;
        }
        currentUser = user;
        post(() -> handler.onConnected(user, null));
    }

    /** Called by the UIKit stand-in; a null value leaves that field unchanged. */
    public static void updateCurrentUserInfo(String nickname, String profileUrl, CompletionHandler handler) {
        if (currentUser == null) {
            post(() -> handler.onResult(notConnected()));
            return;
        }
        if (nickname != null) {
            currentUser.nickname = nickname;
        }
        if (profileUrl != null) {
            currentUser.profileUrl = profileUrl;
        }
        post(() -> handler.onResult(null));
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void disconnect(DisconnectHandler handler) {
        currentUser = null;
        post(handler::onDisconnected);
    }

    /** Invited users are joined members at once in this stand-in, so there is nothing to store. */
    public static void setChannelInvitationPreference(boolean autoAccept, CompletionHandler handler) {
        post(() -> handler.onResult(null));
    }

    public static void addChannelHandler(String id, ChannelHandler handler) {
        channelHandlers.put(id, handler);
    }

    public static void removeChannelHandler(String id) {
        channelHandlers.remove(id);
    }

    /** Test hook: forgets every change and handler, disconnects, and loads the seed again. */
    public static void resetForTests() {
        users.clear();
        channels.clear();
        channelHandlers.clear();
        currentUser = null;
        try (InputStream in = SendBird.class.getResourceAsStream("/sendbird_seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject seed = new JSONObject(out.toString("UTF-8"));
            JSONArray seedUsers = seed.getJSONArray("users");
            for (int i = 0; i < seedUsers.length(); i++) {
                JSONObject u = seedUsers.getJSONObject(i);
                String id = u.getString("userId");
                users.put(id, new Member(id, u.getString("nickname"), u.optString("profileUrl", ""), u.optLong("lastSeenAt", 0)));
            }
            JSONArray seedChannels = seed.getJSONArray("channels");
            for (int i = 0; i < seedChannels.length(); i++) {
                GroupChannel channel = GroupChannel.fromSeed(seedChannels.getJSONObject(i));
                channels.put(channel.getUrl(), channel);
            }
        } catch (Exception e) {
            throw new IllegalStateException("sendbird_seed.json could not be read", e);
        }
    }

    /**
     * Test hook: stores a message from another user in the channel and tells the registered
     * ChannelHandlers, as a push from SendBird's server would.
     */
    public static UserMessage postMessageAsOtherUser(String channelUrl, String userId, String text) {
        GroupChannel channel = channels.get(channelUrl);
        UserMessage message = channel.addMessage(getOrCreateUser(userId), text);
        for (ChannelHandler handler : new ArrayList<>(channelHandlers.values())) {
            post(() -> handler.onMessageReceived(channel, message));
        }
        return message;
    }

    static Member getOrCreateUser(String userId) {
        Member user = users.get(userId);
        if (user == null) {
            user = new Member(userId, userId, "", 0);
            users.put(userId, user);
        }
        return user;
    }

    static SendBirdException notConnected() {
        return new SendBirdException("Not connected");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
