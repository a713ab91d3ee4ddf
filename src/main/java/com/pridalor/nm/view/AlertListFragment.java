/*
 * Shows the alerts loaded from the server with request type 19 for the current filter, and lets
 * the user open, select and delete them. onScreenCreated builds the adapter and four actions,
 * starts outside edit mode, listens for deletions made elsewhere and loads the list. The alerts
 * list is the one copy on screen: each load replaces it, each deletion removes from it, and
 * showAlerts pushes it to the adapter and shows or hides the empty view. The filter chosen in the
 * right menu is kept in filter and sent with each reload.
 */
package com.pridalor.nm.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pridalor.nm.R;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.AlertListMessage;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.AlertListAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alerts list (argument "title"). A tap opens the alert, a long press or Edit selects alerts
 * to delete, Filter shows all, unread or read alerts (chosen in the activity's right menu).
 */
public class AlertListFragment extends SimpleScreenFragment implements AlertListAdapter.AlertListAdapterListener {
    /**
     * Filter values in the same order as the radio buttons. A button's id is its index plus one,
     * so "" is id 1, "UNREAD" is id 2 and "READ" is id 3.
     */
    private static final List<String> FILTERS = Arrays.asList("", "UNREAD", "READ");

    private final ArrayList<AlertItem> alerts = new ArrayList<>();
    private AlertListAdapter adapter;
    private String filter = "";
    private boolean editMode;
    private Button editButton;
    private Button selectAllButton;
    private Button deleteButton;

    @Override
    protected String getTitle() {
        String title = getArguments() != null ? getArguments().getString("title") : null;
        // Falls back to the localized alerts label when there are no arguments or the "title"
        // argument is missing.
        return title != null ? title : LocStringUtil.getString(activity, R.string.LISTS_ALERTS_LBL);
    }

    @Override
    protected void onScreenCreated() {
        adapter = new AlertListAdapter(activity, this);
        recyclerView.setAdapter(adapter);
        editButton = addAction(R.string.LISTS_EDIT_LBL, v -> setEditMode(!editMode));
        selectAllButton = addAction(R.string.LISTS_SELECT_ALL_LBL, v -> adapter.checkAll());
        deleteButton = addAction(R.string.LISTS_DELETE_LBL, v -> deleteCheckedAlerts());
        addAction(R.string.LISTS_FILTER_LBL, v -> showFilter());
        // Starting with false hides Select all and Delete and labels the toggle button Edit.
        setEditMode(false);
        // StartupActivity sends it when an alert is deleted from its own page.
        listen("MSG_ALERT_DELETE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the id extra is missing, the id is 0, which removes nothing unless an alert
                // has id 0.
                removeAlert(intent.getIntExtra("MSG_ALERT_ID", 0));
            }
        });
        applyFilterServer(true);
    }

    /** Loads the alerts of the current filter from the server (type 19). */
    public void applyFilterServer(boolean showProgress) {
        request(AlertListMessage.create(filter), 19, showProgress, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse result) {
                // The list is cleared before adding, so a reply without alerts leaves it empty and
                // shows the empty view.
                alerts.clear();
                if (result.getAlerts() != null) {
                    alerts.addAll(result.getAlerts());
                }
                showAlerts();
            }
        });
    }

    @Override
    public void onAlertSelected(AlertItem alertItem, int position, AlertListAdapter.Gesture gesture) {
        // A single click opens the alert through the activity. Any other gesture checks this alert
        // and switches to edit mode.
        if (gesture == AlertListAdapter.Gesture.SINGLE_CLICK) {
            ((StartupActivity) activity).getAlert(alertItem.alertId, false, false);
        } else {
            alertItem.setChecked(true);
            setEditMode(true);
        }
    }

    private void showAlerts() {
        adapter.setList(alerts);
        showEmpty(alerts.isEmpty());
    }

    private void removeAlert(int alertId) {
        // Only the first alert with this id is removed. Returning right after the removal also
        // ends the loop before the iterator can see the changed list.
        for (AlertItem alert : alerts) {
            if (alert.alertId == alertId) {
                alerts.remove(alert);
                showAlerts();
                return;
            }
        }
    }

    private void setEditMode(boolean edit) {
        editMode = edit;
        adapter.enableEditMode(edit);
        // The toggle button reads Done in edit mode and Edit otherwise.
        editButton.setText(LocStringUtil.getString(activity, edit ? R.string.LISTS_DONE_LBL : R.string.LISTS_EDIT_LBL));
        selectAllButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    /** Deletes each checked alert on the server (type 20) and from the list. */
    private void deleteCheckedAlerts() {
        // Loops over a copy, so removals from alerts cannot disturb the loop. One type 20 request
        // goes out for each checked alert, and each alert leaves the list only when its own reply
        // arrives.
        for (AlertItem alert : new ArrayList<>(alerts)) {
            if (alert.isChecked()) {
                request(AlertDeleteMessage.create(alert.alertId), 20, true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject result) {
                        removeAlert(alert.alertId);
                    }
                });
            }
        }
        // Edit mode ends as soon as the requests are sent, not when their replies arrive.
        setEditMode(false);
    }

    /** All, unread or read, in the right menu; Apply reloads, Clear goes back to all. */
    private void showFilter() {
        StartupActivity startupActivity = (StartupActivity) activity;
        RadioGroup group = new RadioGroup(activity);
        int[] labels = {R.string.LISTS_FILTER_ALL_LBL, R.string.LISTS_FILTER_UNREAD_LBL, R.string.LISTS_FILTER_READ_LBL};
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(activity);
            // Ids start at 1 and follow the order of FILTERS.
            button.setId(i + 1);
            button.setText(LocStringUtil.getString(activity, labels[i]));
            group.addView(button);
        }
        // Example: the filter "READ" is at index 2, so button 3 is checked.
        group.check(FILTERS.indexOf(filter) + 1);
        // The second argument is the Apply listener and the third is the Clear listener. Clear
        // only checks All; nothing reloads until Apply is pressed.
        startupActivity.setViewInRightMenu(group, v -> {
            // Apply maps the checked id back to a filter: id 2 gives FILTERS.get(1), which is
            // "UNREAD". The menu then closes and the list reloads with a progress indicator.
            filter = FILTERS.get(group.getCheckedRadioButtonId() - 1);
            startupActivity.closeRightMenu(null);
            applyFilterServer(true);
        }, v -> group.check(1));
        startupActivity.openRightMenu();
    }
}
