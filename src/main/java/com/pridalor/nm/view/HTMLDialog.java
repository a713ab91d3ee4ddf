/*
 * Builds a full-screen dialog whose WebView shows a template page, fetched with request type 41
 * under the name "TEMPLATE" followed by the templateId argument. The reply's Html field takes
 * priority; otherwise its Url or URL field is loaded, and with neither the WebView stays blank.
 * The request helper is kept so that onDestroyView can stop a call that is still running.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.R;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

/**
 * Preview of a text/e-mail template: the page "TEMPLATE<templateId>" (request type 41) in a
 * WebView.
 */
public class HTMLDialog extends DialogFragment {

    private ServiceApiHelper serviceApiHelper;

    public static HTMLDialog newInstance(String templateId) {
        HTMLDialog dialog = new HTMLDialog();
        Bundle bundle = new Bundle();
        bundle.putString("templateId", templateId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_html, container, false);
        WebView webView = view.findViewById(R.id.wv_html_dialog);
        view.findViewById(R.id.btn_html_dialog_close).setOnClickListener(v -> dismiss());

        serviceApiHelper = ServiceApiHelper.getInstance(getActivity());
        // Example: templateId "7" requests the page "TEMPLATE7".
        RequestObject request = new RequestObject(WebPageMessage.create("TEMPLATE" + requireArguments().getString("templateId")), 41);
        serviceApiHelper.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject page) {
                // Url is read first and URL is the fallback. optString returns "" when both are
                // missing, which the isEmpty check below relies on.
                String url = page.optString("Url", page.optString("URL"));
                if (page.has("Html")) {
                    // With a null base URL, the html is loaded as data and decoded as UTF-8.
                    webView.loadDataWithBaseURL(null, page.optString("Html"), "text/html", "utf-8", null);
                } else if (!url.isEmpty()) {
                    webView.loadUrl(url);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, once the dialog's window exists, to stretch the window to the full
        // screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        serviceApiHelper.stopCall();
    }
}
