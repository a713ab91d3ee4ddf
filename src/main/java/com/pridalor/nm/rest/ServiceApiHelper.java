/*
 * Turns a RequestObject into one HTTP POST and routes the outcome back on the main thread. enqueue
 * wraps the message with type, session id and language, may show progress, and hands the call to
 * the shared OkHttp client, whose callback posts either onHttpFailure or onReply to mainHandler.
 * onReply parses the JSON, removes progress and applies the fields any reply may carry. It then
 * reports an Error through onMsgFailure or maps the reply to the callback's type through parse.
 * The stopped flag, set by stopCall, silences both paths.
 */
package com.pridalor.nm.rest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.SuccessTipsUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the API (POST {"Type","SessionId","Language","Msg"} to
 * Branding.apiHostRelease + Branding.apiDistro + "/api") and reports the reply on the main thread.
 * A new helper is made per request; stopCall cancels it and no callback fires afterwards.
 */
public class ServiceApiHelper {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by all helpers, so its connection pool and threads are reused across
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    /**
     * Bound to the main looper, so every callback and dialog runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept only so stopCall can cancel it; it stays null if enqueue returns before the request is
     * built.
     */
    private Call call;
    /**
     * Set by stopCall and never cleared, so a stopped helper cannot be reused.
     */
    private boolean stopped = false;
    private boolean errorAlerts = true;
    /**
     * Records that this helper showed the progress indicator, so removeProgress hides it at most
     * once, and only if it was shown here.
     */
    private boolean progressShown = false;

    /**
     * Subclass it anonymously with a concrete T, because parse reads T from the subclass's generic
     * superclass. Only onMsgReceive is required; both failure hooks do nothing by default.
     */
    public static abstract class CallBack<T> {
        public abstract void onMsgReceive(T result);

        public void onMsgFailure(String msg) {
        }

        public void onHttpFailure() {
        }
    }

    private ServiceApiHelper(Context context) {
        this.context = context;
    }

    public static ServiceApiHelper getInstance(Context c) {
        return new ServiceApiHelper(c);
    }

    public void enableErrorAlerts(boolean enable) {
        errorAlerts = enable;
    }

    /**
     * Cancelling can still make OkHttp report onFailure; the stopped check in onHttpFailure
     * discards it.
     */
    public void stopCall() {
        stopped = true;
        if (call != null) {
            call.cancel();
        }
        removeProgress();
    }

    /**
     * A missing session id is sent as "" and a null message as {}. For example, type 5 with no
     * session gives {"Type":5,"SessionId":"","Language":"en-US","Msg":{}}.
     */
    public <T> void enqueue(RequestObject request, boolean showProgress, final CallBack<T> cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("Type", request.getType());
            body.put("SessionId", Globals.sessionId != null ? Globals.sessionId : "");
            body.put("Language", "en-US");
            body.put("Msg", request.getMessage() != null ? request.getMessage() : new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (showProgress) {
            progressShown = true;
            Lib.ShowProgress(context);
        }
        Request httpRequest;
        try {
            httpRequest = new Request.Builder()
                    .url(Branding.apiHostRelease + Branding.apiDistro + "/api")
                    .post(RequestBody.create(JSON_TYPE, body.toString()))
                    .build();
        } catch (Exception e) {
            // A malformed host URL is a transport failure.
            e.printStackTrace();
            // Posted, so the failure reaches the callback on the main thread after enqueue
            // returns, like the network paths.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onHttpFailure(cb);
                }
            });
            return;
        }
        // Assigned before enqueue, so a stopCall made while the request runs can cancel it.
        call = client.newCall(httpRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onHttpFailure(cb);
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                // A non-2xx status, a missing body or a failed read all leave text null, which
                // becomes an HTTP failure on the main thread.
                String text = null;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The body is read on the OkHttp thread, before the finally block closes
                        // the response.
                        text = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                final String replyText = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (replyText == null) {
                            onHttpFailure(cb);
                        } else {
                            onReply(replyText, cb);
                        }
                    }
                });
            }
        });
    }

    /**
     * Order matters: progress is removed and the common fields are applied before the Error check,
     * so an error reply still updates stored data and sends broadcasts.
     */
    private <T> void onReply(String replyText, CallBack<T> cb) {
        // A stopped helper drops the reply entirely, so no common fields are applied.
        if (stopped) {
            return;
        }
        JSONObject reply;
        try {
            reply = new JSONObject(replyText);
        } catch (JSONException e) {
            // Text that is not JSON counts as a transport failure, which also removes progress.
            onHttpFailure(cb);
            return;
        }
        removeProgress();
        applyCommonFields(reply);
        // An Error key, whatever its value, makes the reply a failure and skips onMsgReceive.
        if (reply.has("Error")) {
            String error = reply.optString("Error");
            if (errorAlerts) {
                Lib.ShowErrorAlertDialog(context, error, false);
            }
            if (cb != null) {
                cb.onMsgFailure(error);
            }
            return;
        }
        if (cb == null) {
            return;
        }
        T result;
        try {
            result = parse(reply, replyText, cb);
        } catch (Exception e) {
            // A reply that does not map to T counts as a transport failure.
            e.printStackTrace();
            onHttpFailure(cb);
            return;
        }
        cb.onMsgReceive(result);
    }

    // T is read from the anonymous CallBack subclass: JSONObject is passed as is, any other class
    // is mapped with Gson.
    @SuppressWarnings("unchecked")
    private <T> T parse(JSONObject reply, String replyText, CallBack<T> cb) {
        // Falls back to JSONObject when the callback's superclass carries no type argument, as
        // with a raw anonymous CallBack.
        Type type = JSONObject.class;
        Type superType = cb.getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            // For new CallBack<EventsListResponse>() {...}, this yields EventsListResponse.
            type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        // Object also receives the JSONObject, so CallBack<Object> gets the parsed reply instead
        // of Gson's map form.
        if (type == JSONObject.class || type == Object.class) {
            return (T) reply;
        }
        // Gson parses the text a second time; reply is used only in the JSONObject case.
        return new Gson().fromJson(replyText, type);
    }

    /**
     * Shared by every failure path. A stopped helper stays silent; otherwise progress is removed,
     * an error dialog with a null message may show, and then the callback's onHttpFailure runs.
     */
    private <T> void onHttpFailure(CallBack<T> cb) {
        if (stopped) {
            return;
        }
        removeProgress();
        if (errorAlerts) {
            Lib.ShowErrorAlertDialog(context, null, false);
        }
        if (cb != null) {
            cb.onHttpFailure();
        }
    }

    /**
     * The flag is cleared before hiding, so a second call does nothing.
     */
    private void removeProgress() {
        if (progressShown) {
            progressShown = false;
            Lib.RemoveProgress();
        }
    }

    // Fields any reply may carry; the receivers in StartupActivity have no other sender.
    private void applyCommonFields(JSONObject reply) {
        // One try covers all fields, so a wrongly typed value throws JSONException and skips every
        // field after it.
        try {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
            if (reply.has("UserId")) {
                Globals.setUserId(context, reply.getInt("UserId"));
            }
            if (reply.has("UserName")) {
                Globals.setUserName(context, reply.getString("UserName"));
            }
            if (reply.has("LoginId")) {
                Globals.setLoginId(context, reply.getString("LoginId"));
            }
            if (reply.has("AppVersion")) {
                Globals.setAppVersion(context, reply.getString("AppVersion"));
            }
            if (reply.has("UnreadAlertCount")) {
                Globals.setUnreadAlertCount(context, String.valueOf(reply.getInt("UnreadAlertCount")));
            }
            if (reply.has("Branding")) {
                Branding.saveBranding(context, reply.getJSONObject("Branding"));
                broadcasts.sendBroadcast(new Intent("MSG_NEW_BRANDING"));
            }
            // Both HTML pages go out as FULL_SCREEN_HTML and are told apart by which extra is set.
            if (reply.has("SuccessTip") && SuccessTipsUtil.shouldDisplayTip(context)) {
                Intent intent = new Intent("FULL_SCREEN_HTML");
                intent.putExtra("MSG_SUCCESS_TIPS_HTML", reply.getString("SuccessTip"));
                broadcasts.sendBroadcast(intent);
            }
            // The seen flag is not set here, so the help is broadcast on each reply that carries
            // it until setViewAsSeen is called.
            if (reply.has("FirstTimeHelpHtml") && !HelpViewFirstTimeUtil.hasSeenView(context)) {
                Intent intent = new Intent("FULL_SCREEN_HTML");
                intent.putExtra("MSG_FIRST_TIME_HELP_HTML", reply.getString("FirstTimeHelpHtml"));
                broadcasts.sendBroadcast(intent);
            }
            // Checked last, so clearAll runs after the user fields above were stored from this
            // same reply.
            if (reply.has("DeleteData")) {
                Globals.clearAll(context);
                broadcasts.sendBroadcast(new Intent("MSG_DELETE_DATA_INTENT"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
