/*
 * onCreateView reads the arguments to set how Back behaves, whether the header and back button
 * show, and which source to load. It sends every link the WebView would follow through handleLink
 * first. Server pages come through getPage as request type 41 and are drawn by showPage.
 * deleteAlert announces the deletion locally, sends request type 20 and closes on the reply. Both
 * request helpers and webView are dropped in onDestroyView, which also hands the bottom menu back
 * to the screen below. GetCalendarFileIfExists stands apart: it downloads on its own thread and
 * reports on the main thread.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A web page from its arguments: "webPageViewHtmlStr" (html), "webScreenLoadUrl" (a URL),
 * "webViewResponseFromPageName" (a fetched type 41 reply), "webViewAlertId" (alert N, the page
 * "ALERT" + N) or "webViewPageName" (a page fetched with type 41). "options" pairs such as
 * ["FullScreen","1"] hide the top bar; "webViewDisableBack" present hides the back button;
 * "webViewCanGoBack" false makes Back close the page instead of walking its history.
 * Links: pridalor:Alert:Delete:N, pridalor:Alert:Close, pridalor:close,
 * pridalor:Selfie:Add|Edit|Delete:id, mailto:, tel:.
 */
public class WebPageFragment extends ExtFragment {

    /**
     * handleLink calls these for Selfie links with the text after the third colon. The page closes
     * right after the call.
     */
    public interface SelfieMediaListener {
        void onAddSelfie(String selfieMediaId);

        void onEditSelfie(String selfieMediaId);

        void onDeleteSelfie(String selfieMediaId);
    }

    private WebView webView;
    /**
     * Taken from "webViewCanGoBack", default true. When false, Back always closes the page, even
     * with history.
     */
    private boolean canGoBack = true;
    private SelfieMediaListener selfieMediaListener;
    /**
     * Each getPage or deleteAlert call replaces its helper. onDestroyView stops whichever is held
     * and clears both.
     */
    private ServiceApiHelper serviceApiHelperGetWebPage, serviceApiHelperDeleteAlert;

    /**
     * It must be set before a Selfie link is followed. Without it such links only close the page.
     */
    public void setSelfieMediaListener(SelfieMediaListener selfieMediaListener) {
        this.selfieMediaListener = selfieMediaListener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_web_page, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        // Without arguments every flag keeps its default and no branch below loads anything,
        // leaving a blank page.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        canGoBack = args.getBoolean("webViewCanGoBack", true);
        if (isFullScreen(args.getSerializable("options"))) {
            parentView.findViewById(R.id.rl_web_page_header).setVisibility(View.GONE);
        }
        View back = parentView.findViewById(R.id.tv_web_page_back);
        // Only the key's presence counts: even a false value hides the back button.
        if (args.containsKey("webViewDisableBack")) {
            back.setVisibility(View.GONE);
        }
        back.setOnClickListener(v -> onBackPressed());

        webView = parentView.findViewById(R.id.wv_web_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. false, for any
                // link handleLink does not claim, lets it load in place.
                return url != null && handleLink(url);
            }
        });

        // The first key present wins, in this order, so html plus a URL shows only the html. An
        // exception, such as a bad JSON string, is printed and the page stays blank.
        try {
            if (args.containsKey("webPageViewHtmlStr")) {
                loadHtml(args.getString("webPageViewHtmlStr"));
            } else if (args.containsKey("webScreenLoadUrl")) {
                webView.loadUrl(args.getString("webScreenLoadUrl"));
            } else if (args.containsKey("webViewResponseFromPageName")) {
                showPage(new JSONObject(args.getString("webViewResponseFromPageName")));
            } else if (args.containsKey("webViewAlertId")) {
                // getInt gives 0 if the key holds no int. An id of 7 requests page "ALERT7".
                getPage("ALERT" + args.getInt("webViewAlertId"));
            } else if (args.containsKey("webViewPageName")) {
                getPage(args.getString("webViewPageName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldHideBottomToolbar(!isDisplayBottomMenu(), this);
    }

    @Override
    public void onDestroyView() {
        if (serviceApiHelperGetWebPage != null) {
            serviceApiHelperGetWebPage.stopCall();
        }
        if (serviceApiHelperDeleteAlert != null) {
            serviceApiHelperDeleteAlert.stopCall();
        }
        serviceApiHelperGetWebPage = null;
        serviceApiHelperDeleteAlert = null;
        // With webView null, a late getPage reply skips showPage, and onBackPressed closes instead
        // of going back.
        webView = null;
        // The screen below gets its bottom menu back.
        if (getActivity() instanceof StartupActivity) {
            ((StartupActivity) getActivity()).onShowBottomMenu(FragmentUtil.getTop(getActivity()));
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // It walks back through the page history while there is one and it is allowed, and closes
        // otherwise.
        if (canGoBack && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    private void close() {
        // Links and request callbacks can arrive after the fragment is detached. Then nothing is
        // removed.
        if (isAdded()) {
            FragmentUtil.remove(getActivity());
        }
    }

    private boolean isFullScreen(Serializable options) {
        // options must be a List of Lists. [["FullScreen","1"]] gives true, and so does
        // ["FullScreen",1] through String.valueOf. ["FullScreen","0"] or a non-List gives false.
        if (!(options instanceof List)) {
            return false;
        }
        for (Object option : (List<?>) options) {
            if (option instanceof List && ((List<?>) option).size() > 1
                    && "FullScreen".equals(String.valueOf(((List<?>) option).get(0)))
                    && "1".equals(String.valueOf(((List<?>) option).get(1)))) {
                return true;
            }
        }
        return false;
    }

    private void loadHtml(String html) {
        // With a null base URL, relative links in the html have no base to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // A type 41 reply: its Html, else its Url/URL.
    private void showPage(JSONObject page) {
        String html = page.optString("Html", "");
        // "URL" wins over "Url" because the second is only the fallback, and Html wins over both.
        // With all three empty nothing loads.
        String url = page.optString("URL", page.optString("Url", ""));
        if (!html.isEmpty()) {
            loadHtml(html);
        } else if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    private void getPage(String pageName) {
        serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(getActivity());
        // On a failed request or HTTP failure the page closes instead of staying blank.
        serviceApiHelperGetWebPage.enqueue(new RequestObject(WebPageMessage.create(pageName), 41), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                // A reply after onDestroyView finds webView null and is ignored.
                if (webView != null) {
                    showPage(result);
                }
            }

            @Override
            public void onMsgFailure(String msg) {
                close();
            }

            @Override
            public void onHttpFailure() {
                close();
            }
        });
    }

    private void deleteAlert(int alertId) {
        // The local broadcast goes out before the server request, whatever that request's outcome.
        Intent intent = new Intent("MSG_ALERT_DELETE");
        intent.putExtra("MSG_ALERT_ID", alertId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(getActivity());
        // The page closes only when a reply arrives. No failure handling is given here.
        serviceApiHelperDeleteAlert.enqueue(new RequestObject(AlertDeleteMessage.create(alertId), 20), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                close();
            }
        });
    }

    private boolean handleLink(String url) {
        if (url.startsWith("pridalor:Alert:")) {
            // "pridalor:Alert:Delete:42" splits into four parts and deletes alert 42. A
            // non-numeric id is printed and the page stays. Any other pridalor:Alert: link is
            // still consumed.
            String[] parts = url.split(":");
            if (parts.length > 3 && parts[2].equals("Delete")) {
                try {
                    deleteAlert(Integer.parseInt(parts[3]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (parts.length > 2 && parts[2].equals("Close")) {
                close();
            }
            return true;
        }
        if (url.startsWith("pridalor:Selfie:")) {
            // With the split limit of 4, an id may contain colons: "pridalor:Selfie:Edit:a:b"
            // gives "a:b". A missing id gives "", and the page closes in every case.
            String[] parts = url.split(":", 4);
            String selfieMediaId = parts.length > 3 ? parts[3] : "";
            if (selfieMediaListener != null && parts.length > 2) {
                if (parts[2].equals("Add")) {
                    selfieMediaListener.onAddSelfie(selfieMediaId);
                } else if (parts[2].equals("Edit")) {
                    selfieMediaListener.onEditSelfie(selfieMediaId);
                } else if (parts[2].equals("Delete")) {
                    selfieMediaListener.onDeleteSelfie(selfieMediaId);
                }
            }
            close();
            return true;
        }
        // contains, not startsWith, so the marker closes the page wherever it appears in the URL,
        // for example inside a query string.
        if (url.contains("pridalor:close")) {
            close();
            return true;
        }
        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
            try {
                // tel: opens the dialer with the number filled in (ACTION_DIAL) and does not place
                // the call. If no app can take the intent, the exception is printed and the link
                // is still consumed.
                startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Downloads a URL into the cache directory (shared through the FileProvider) and reports on the
     * main thread whether it was a calendar file: (true, file) for one, (false, null) otherwise.
     */
    public static class GetCalendarFileIfExists {

        public interface GetCalendarFileIfExistsListener {
            void onFileDownloaded(boolean isCalendarFile, File file);
        }

        /**
         * The application context is kept, so the background thread holds no reference to the
         * Context passed in.
         */
        private final Context context;
        private final String url;
        private final GetCalendarFileIfExistsListener listener;

        public GetCalendarFileIfExists(Context context, String url, GetCalendarFileIfExistsListener listener) {
            this.context = context.getApplicationContext();
            this.url = url;
            this.listener = listener;
        }

        public void execute() {
            // download runs off the main thread. The listener is posted to the main looper, so it
            // may update views.
            new Thread(() -> {
                File file = download();
                new Handler(Looper.getMainLooper()).post(() -> listener.onFileDownloaded(file != null, file));
            }).start();
        }

        private File download() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200 gives null, and the listener then reports (false,
                // null).
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                }
                // The whole body is held in memory and decoded as UTF-8. Only leading whitespace
                // is ignored before the BEGIN:VCALENDAR check.
                if (!new String(body.toByteArray(), "UTF-8").trim().startsWith("BEGIN:VCALENDAR")) {
                    return null;
                }
                // The file name is fixed, so each calendar download overwrites the previous
                // event.ics.
                File file = new File(context.getCacheDir(), "event.ics");
                try (OutputStream out = new FileOutputStream(file)) {
                    body.writeTo(out);
                }
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // disconnect runs in finally, on every return path, including the early null
                // returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
