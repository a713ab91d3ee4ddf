package com.pridalor.nm.view;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.ShareUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import com.pridalor.nm.view.custom.VideoEnabledWebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {
    private int leftMenuItemsTopHeight = 0;

    private ServiceApiHelper serviceApiHelperDeleteAlert;

    private void onPreload(String url) {
        webView = new VideoEnabledWebView(getApplicationContext());
        if (webView != null) {

            webView.requestFocusFromTouch();
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        Lib.RemoveProgress();

                        String title = view.getTitle();
                        if (title != null) {
                            if (title.toUpperCase().contains("CORDOVA")) {
                                Lib.RemoveProgress();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        //pridalor:Vendoti:Title:<title>:Link:<url>
                        if (url.contains("pridalor:Vendoti")) {
                            if (url.contains("Link")) {
                                String title = "";
                                String link = "";
                                String[] array = url.split(":");
                                try {
                                    if (array.length > 0) {
                                        for (int i = 0; i < array.length; i++) {
                                            if (array[i].equals("Link"))
                                                link = array[i + 1] + ":" + array[i + 2];
                                            else if (array[i].equals("Title"))
                                                title = URLDecoder.decode(array[i + 1], StandardCharsets.UTF_8.name());
                                        }
                                        openShareIntent(link, title);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else if (url.startsWith("mailto:")) {
                            try {
                                Uri uri = Uri.parse(url);
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(sendIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("tel:")) {
                            Uri uri = Uri.parse(url);
                            Intent sendIntent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(sendIntent);

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.contains("pridalor:close")) {

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.regionMatches(true, 0, "pridalor:Menu", 0, 14) || url.equalsIgnoreCase("localpage://MAIN")) {

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:Alert:")) {
                            String[] strings = url.split(":");
                            if (strings.length > 3) {
                                int selectedAlertId = -1;
                                try {
                                    selectedAlertId = Integer.parseInt(strings[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (selectedAlertId != -1) {
                                    if (strings[2] != null) {
                                        if (strings[2].equals("Delete")) {
                                            //pridalor:Alert:Delete:<alert id>  for deleting alert
                                            //update ALert List Fragment
                                            Intent intent = new Intent("MSG_ALERT_DELETE");
                                            intent.putExtra("MSG_ALERT_ID", selectedAlertId);
                                            LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intent);

                                            try {
                                                webView.setVisibility(View.INVISIBLE);
                                                deleteAlert(selectedAlertId);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (strings[2].equals("Close")) {
                                            //close this fragment
                                            FragmentUtil.remove(StartupActivity.this);
                                        }
                                    }
                                }
                            } else {
                                // alerts without an alert id
                                if (strings[2] != null) {
                                    if (strings[2].equals("Close")) {
                                        //close this fragment
                                        FragmentUtil.remove(StartupActivity.this);
                                    }
                                }
                            }
                            return true;
                        } else if (url.startsWith("pridalor:GotoAction:")) {

                            String actionId = "";
                            String[] strings = url.split(":");
                            if (strings.length > 2) {
                                actionId = strings[2];
                                String data = strings.length > 3 ? strings[3] : "";
                                if (actionId != null) {
                                    if (actionId.length() > 0) {
                                        menuCB(actionId, null, null, data, null);
                                    }
                                }
                            }
                        } else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {

                            Lib.returnToMainView(StartupActivity.this);
                            FragmentUtil.add(StartupActivity.this, new AlertListFragment(), true);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {
                            String str = url.substring(29);
                            url = str;

                            // Opens a downloaded calendar file with a calendar app if there is one,
                            // otherwise opens the url in a browser
                            Lib.ShowProgress(StartupActivity.this);
                            String finalUrl = url;
                            WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener listener = new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
                                @Override
                                public void onFileDownloaded(boolean isProvider, File file) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        if (isProvider) {
                                            if (file != null) {
                                                Uri uri = Uri.fromFile(file);
                                                Uri contentUri;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    contentUri = FileProvider.getUriForFile(StartupActivity.this, getString(R.string.file_provider_authority), file);
                                                } else {
                                                    contentUri = uri;
                                                }
                                                intent.setData(contentUri);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                Intent chooser = Intent.createChooser(intent, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));

                                                Lib.RemoveProgress();
                                                if (intent.resolveActivity(getPackageManager()) != null) {
                                                    startActivity(chooser);
                                                } else {
                                                    StartupActivity.this.onFailure();
                                                }
                                            } else {
                                                Lib.RemoveProgress();
                                                StartupActivity.this.onFailure();
                                            }
                                        } else {

                                            intent.setData(Uri.parse(finalUrl));

                                            startActivity(intent);

                                            Lib.RemoveProgress();

                                            FragmentUtil.remove(StartupActivity.this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Lib.RemoveProgress();
                                        StartupActivity.this.onFailure();
                                    }

                                }
                            };

                            WebPageFragment.GetCalendarFileIfExists task = new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, url, listener);

                            task.execute();
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:Share:Facebook:".toLowerCase())) {
                            String str = url.substring("pridalor:Share:Facebook:".length());
                            ShareUtil.shareToFacebook(StartupActivity.this, str, null);
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:share:video")) {
                            return true;
                        } else if (url.toLowerCase().endsWith(".pdf")) {
                            // open the pdf with the google pdf reader
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setDataAndType(Uri.parse(url), "application/pdf");

                            if (Lib.isIntentAvailable(StartupActivity.this, sendIntent, "com.google.android.apps.docs")) {
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(sendIntent);
                                } catch (Exception ex) {
                                    Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
                                            LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                                }
                            } else {
                                Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
                                        LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                            }

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:shareViaEmail:")) {
                            return true;
                        } else if (url.startsWith("pridalor:shareViaText:")) {
                            String body = url.replaceFirst("pridalor:shareViaText:", "");
                            try {
                                body = URLDecoder.decode(body, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, ""));

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:dialogAlert:")) {
                            String msg = url.replaceFirst("pridalor:dialogAlert:", "");
                            try {
                                msg = URLDecoder.decode(msg, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Lib.ShowSimpleAlertDialog(StartupActivity.this, msg);
                            return true;
                        } else if (url.startsWith("pridalor:youtubeplayer:")) {
                            String videoId = url.replaceFirst("pridalor:youtubeplayer:", "");
                            startInYouTubeAPI(videoId);
                            return true;
                        } else if (url.startsWith("pridalor:MediaGrid:")) {
                            String mediaUrl = url.replaceFirst("pridalor:MediaGrid:", "");
                            MediaGridFragment fragment = MediaGridFragment.newInstance(mediaUrl, null, Globals.getTitleForUrlIcon(StartupActivity.this, "media"), null);

                            FragmentUtil.replace(StartupActivity.this, fragment, true);
                        } else {
                            return false;
                        }
                    }
                    Lib.ShowProgress(StartupActivity.this);
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(WebPageFragment.class.getSimpleName(), description);
                }
            });

            View videoLoadingProgressView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_loading_video, null);

            VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(StartupActivity.this, null, null, videoLoadingProgressView, webView) {};

            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                }
            });

            webView.setWebChromeClient(webChromeClient);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            if (Lib.isStringUrl(url))
                webView.loadUrl(url);
            else
                webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        }
    }


    private void openShareIntent(String url, String title) {
        Intent shareIntent = null;
        try {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, url);

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            if (title != null) {
                if (!title.isEmpty())
                    shareIntent.putExtra(Intent.EXTRA_TITLE, "ZZZ-TOX SAMPLE");
            }

           Intent appChooserIntent = Lib.customChooserIntent(StartupActivity.this, shareIntent, null, LocStringUtil.getString(this, R.string.CHOOSE_APP_TO_SHARE_MSG));
            startActivity(appChooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAlert(int alertId) {
        RequestObject ro = new RequestObject(AlertDeleteMessage.create(alertId), 20);

        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(this);
        serviceApiHelperDeleteAlert.enqueue(ro, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse msg) {

                FragmentUtil.remove(StartupActivity.this);
            }

            @Override
            public void onMsgFailure(String message) {

                StartupActivity.this.onFailure();
            }

            @Override
            public void onHttpFailure() {

                StartupActivity.this.onFailure();
            }
        });
    }

    // Plays the video in the YouTube player activity
    private void startInYouTubeAPI(String videoID){

        Intent intent = new Intent(StartupActivity.this, VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", videoID);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        intent.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
        startActivityForResult(intent, 1);
    }

    public void shouldDisplayATip() {
        if (Globals.sessionId != null)
            if (Globals.sessionId.length() > 0)
                if (SuccessTipsUtil.shouldDisplayTip(this)) {
                    heartBeat();
                }
    }

    private void onMeasure() {
        leftMenuItemsTop.post(new Runnable() {
            @Override
            public void run() {
                leftMenuItemsTopHeight = leftMenuItemsTop.getHeight();
                onMeasureLeftMenu();
            }
        });

        final View scrollLeftTopMenu = findViewById(R.id.scroll_left_top_menu);
        scrollLeftTopMenu.post(new Runnable() {
            @Override
            public void run() {
                scrollLeftTopMenuHeight = scrollLeftTopMenu.getHeight();
                onMeasureLeftMenu();
            }
        });
    }
    private void onMeasureLeftMenu() {
        if (leftMenuItemsTopHeight == 0 || scrollLeftTopMenuHeight == 0)
            return;

        final View hiddenMenu = findViewById(R.id.scroll_left_top_menu);

        if(leftMenuItemsTopHeight < scrollLeftTopMenuHeight) {
            hiddenMenu.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    closeLeftMenu(); //close when click left menu
                    return false;
                }
            });
        } else {
            hiddenMenu.setOnTouchListener(null);
        }

    }


    private JSONArray menusTop = new JSONArray();
    private JSONArray menusBottom = new JSONArray();

    //////variable for handling left menu
    private LinearLayout leftMenuItemsTop;
    private int scrollLeftTopMenuHeight = 0;
    private LinearLayout leftMenuItemsBottom;
    private void processServerMenus() {
        if (Branding.appMenus != null) {
            if (leftMenuItemsTop != null) {
                leftMenuItemsTop.removeAllViews();
            }

            if (leftMenuItemsBottom != null) {
                leftMenuItemsBottom.removeAllViews();
            }
        }

        LinearLayout mainMenu = findViewById(R.id.ll_bottom_menu);
        if (mainMenu != null)
            mainMenu.removeAllViews();
    }
    public void setLeftMenuData() {
        try {
            menusTop = new JSONArray();
            menusBottom = new JSONArray();

            if (Globals.hasAppMenusObjectForKey("menu")) {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            } else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
            } else {
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setLeftMenuItems() {
        try {
            setLeftMenuData();
            if (Globals.hasAppMenusObjectForKey("menu")) {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            } else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
            } else {
                return;
            }

            if (menusTop != null) {
                String homeIcon = "icon_home";
                if(Branding.appColorIsWhite) {
                    homeIcon = "icon_home_dark";
                }
                if (!menusTop.toString().contains("closemenu")) {
                    JSONObject mainItem = createJsonMenuItem(LocStringUtil.getString(StartupActivity.this, R.string.HOME_TAG),
                            homeIcon,
                            "closemenu");
                    addJsonToPos(0, mainItem, menusTop);
                }

                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject leftMenuObj = menusTop.getJSONObject(i);

                    String tag = leftMenuObj.getJSONObject("label").getString("KEY");
                    if (tag.equals("ABOUT_TAG") || tag.equals("CONTACT_TAG")||tag.equals("ABOUT2_TAG") || tag.equals("CONTACT2_TAG")) {
                        menusBottom.put(leftMenuObj);
                    } else {
                        createMenuItem(leftMenuObj, LeftMenuSection.TOP);
                    }
                }
            }

            if (!menusBottom.toString().contains("logout")) {
                if (!Branding.HideMenuLogout) {
                    // no logout action in the menu, add one
                    JSONObject logoutItem = createJsonMenuItem(LocStringUtil.getString(StartupActivity.this, R.string.LOGOUT2_TAG),
                            "icon_logout",
                            "logout");
                    menusBottom.put(logoutItem);
                }
            }

            for (int i = 0; i < menusBottom.length(); i++) {
                JSONObject leftMenuObj = menusBottom.getJSONObject(i);
                createMenuItem(leftMenuObj, LeftMenuSection.BOTTOM);
            }
        }
        catch (Exception e) {
            // left menu data is missing, open the sub app instead
            FragmentUtil.replace(StartupActivity.this, new SubAppFragment(), true);
        }
    }

    private void addJsonToPos(int pos, JSONObject jo, JSONArray arr) {
        try {
            for (int i = arr.length(); i > pos; i--) {
                arr.put(i, arr.get(i - 1));
            }
            arr.put(pos, jo);
        } catch (Exception e) {

        }
    }

    private JSONObject createJsonMenuItem(String key, String icon, String action) {
        JSONObject leftMenuItem = new JSONObject();
        try {
            JSONObject label = new JSONObject();
            label.put("KEY", key);
            leftMenuItem.put("label", label);
            leftMenuItem.put("icon", icon);
            leftMenuItem.put("action", action);
        } catch (Exception ex) {

        }
        return leftMenuItem;
    }


    private enum LeftMenuSection {
        TOP, BOTTOM;
    }

    public static VideoEnabledWebView webView;
}
