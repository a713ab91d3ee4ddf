package com.pridalor.nm.view;

import android.os.Bundle;

import com.pridalor.nm.R;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.SamplesMessage;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The samples list. A tap sends that sample through StartupActivity.onShare. Opened with a sku
 * and a member id (notification "SendSample"), it opens the send view for that sample and member
 * once the list is loaded (the country is not needed for that).
 */
public class SamplesFragment extends SimpleScreenFragment {
    private JSONArray samples = new JSONArray();

    public static SamplesFragment newInstance() {
        return new SamplesFragment();
    }

    public static SamplesFragment newInstance(String sku, String memberId, String country, String language) {
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);
        bundle.putString("memberId", memberId);
        bundle.putString("language", language);
        SamplesFragment fragment = new SamplesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return LocStringUtil.getString(activity, R.string.LISTS_SAMPLES_LBL);
    }

    @Override
    protected void onScreenCreated() {
        request(SamplesMessage.create(), 70, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                samples = showJsonRows(result, "Samples", "Name", "Description");
                Bundle arguments = getArguments();
                if (arguments != null && arguments.getString("sku") != null) {
                    String sku = arguments.getString("sku");
                    // Opened once only, not again when the view is created anew.
                    arguments.remove("sku");
                    for (int i = 0; i < samples.length(); i++) {
                        if (sku.equals(samples.optJSONObject(i).optString("Sku"))) {
                            onRowClick(i);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onRowClick(int position) {
        JSONObject sample = samples.optJSONObject(position);
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        // Without a member the send view asks for the person.
        MemberItem member = null;
        if (arguments.getString("memberId") != null) {
            member = new MemberItem();
            member.memberId = Integer.parseInt(arguments.getString("memberId"));
        }
        ((StartupActivity) activity).onShare(sample.optString("Sku"), arguments.getString("language"), null, member, false, sample, true, true, null);
    }
}
