/*
 * On creation it sends a ThreeWayCallsMessage as request type 80 with progress shown, then lists
 * the reply's "Calls" array with Title as each row's heading and Date and Text on two lines below.
 * request ties the call to this screen, so leaving stops it.
 */
package com.pridalor.nm.view;

import com.pridalor.nm.R;
import com.pridalor.nm.model.message.ThreeWayCallsMessage;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

import org.json.JSONObject;

/**
 * The three-way calls list (menu action "threeWayCalls"): title, date and text of each call.
 */
public class ThreeWayCallListFragment extends SimpleScreenFragment {

    @Override
    protected String getTitle() {
        return LocStringUtil.getString(activity, R.string.LISTS_THREE_WAY_CALLS_LBL);
    }

    @Override
    protected void onScreenCreated() {
        request(ThreeWayCallsMessage.create(), 80, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                showJsonRows(result, "Calls", "Title", "Date", "Text");
            }
        });
    }
}
