/*
 * onCreateView inflates one shared layout, wires Back, and then calls the subclass's
 * onScreenCreated before it sets the title from getTitle and applies the font. Subclasses fill the
 * screen through protected helpers. request and listen record each ServiceApiHelper and
 * BroadcastReceiver, and onDestroyView stops or unregisters every recorded one. showContent swaps
 * the list for a layout, showRows and showJsonRows fill the list through RowAdapter, whose taps
 * reach onRowClick, and showText and showEmpty toggle the text line.
 */
package com.pridalor.nm.view;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen the list and detail fragments of this package share: Back and a title, a row of
 * action buttons, a text, and a list or another layout. Subclasses fill it in onScreenCreated.
 */
public abstract class SimpleScreenFragment extends ExtFragment {
    /**
     * Set at the start of onCreateView, before onScreenCreated, so subclasses and the helpers
     * below can use it from then on.
     */
    protected FragmentActivity activity;
    protected RecyclerView recyclerView;
    private TextView textView;
    private LinearLayout actionsView;
    /**
     * Filled by request and listen. onDestroyView stops or unregisters each entry and then empties
     * both lists, so a later view starts with none.
     */
    private final ArrayList<ServiceApiHelper> serviceApiHelpers = new ArrayList<>();
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    protected abstract String getTitle();

    protected abstract void onScreenCreated();

    /** Called with the position of a row shown by showRows. */
    protected void onRowClick(int position) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        parentView = inflater.inflate(R.layout.fragment_simple_screen, container, false);
        actionsView = parentView.findViewById(R.id.ll_screen_actions);
        textView = parentView.findViewById(R.id.tv_screen_text);
        recyclerView = parentView.findViewById(R.id.rv_screen_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        parentView.findViewById(R.id.btn_screen_back).setOnClickListener(v -> onBackPressed());

        // The subclass builds its content before the title is set, and before the font pass on the
        // next lines. Views added synchronously here are therefore covered by setFontForContainer,
        // while rows get it in onCreateViewHolder.
        onScreenCreated();
        ((TextView) parentView.findViewById(R.id.tv_screen_title)).setText(getTitle());

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        onReady();
        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Every helper that request started is stopped and every receiver from listen is
        // unregistered before the view goes away. Callbacks from this screen then stop once it is
        // closed.
        for (ServiceApiHelper helper : serviceApiHelpers) {
            helper.stopCall();
        }
        serviceApiHelpers.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
        receivers.clear();
        super.onDestroyView();
    }

    /** Back closes this screen only. */
    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    /** Gives the fragment one argument and returns it. */
    static <F extends Fragment> F withArgument(F fragment, String key, Serializable value) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, value);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Sends one request; it is stopped if the screen goes away first. */
    protected <T> void request(JSONObject message, int type, boolean showProgress, ServiceApiHelper.CallBack<T> callBack) {
        // A helper is fetched and recorded for each request, so onDestroyView can stop it.
        ServiceApiHelper helper = ServiceApiHelper.getInstance(activity);
        serviceApiHelpers.add(helper);
        helper.enqueue(new RequestObject(message, type), showProgress, callBack);
    }

    /** Receives the local broadcast while the screen is shown. */
    protected void listen(String action, BroadcastReceiver receiver) {
        // Registration goes through LocalBroadcastManager, so only broadcasts sent through it
        // inside this app arrive. Sending with the same action string is enough.
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(action));
    }

    protected Button addAction(int textId, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(LocStringUtil.getString(activity, textId));
        button.setOnClickListener(listener);
        actionsView.addView(button);
        // The action row becomes visible with the first button added and stays visible after that.
        actionsView.setVisibility(View.VISIBLE);
        return button;
    }

    protected void showText(String text) {
        textView.setText(text);
        // Null hides the text line. An empty string keeps it visible but blank.
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** Shows the layout in place of the list and returns it. */
    protected View showContent(int layoutId) {
        ViewGroup content = parentView.findViewById(R.id.fl_screen_content);
        // With attachToRoot true, inflate returns the container, fl_screen_content, not the
        // inflated layout's root. Callers look up their views inside it, as SendFragment does.
        View view = LayoutInflater.from(activity).inflate(layoutId, content, true);
        content.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        return view;
    }

    /** Shows the "nothing to show" text when a list is empty. */
    protected void showEmpty(boolean empty) {
        // Passing null when the list has items hides the text line through showText.
        showText(empty ? LocStringUtil.getString(activity, R.string.LISTS_EMPTY_LBL) : null);
    }

    /** Rows of a title and a text; a tap calls onRowClick. */
    protected void showRows(List<String[]> rows) {
        // Each call installs a new adapter and replaces the rows shown before.
        recyclerView.setAdapter(new RowAdapter(rows));
        showEmpty(rows.isEmpty());
    }

    /**
     * Shows the objects of the reply's array listKey as rows: titleKey's value, then the values
     * of textKeys one a line. Returns that array (empty when the reply has none).
     */
    protected JSONArray showJsonRows(JSONObject reply, String listKey, String titleKey, String... textKeys) {
        JSONArray array = reply.optJSONArray(listKey);
        // A reply without the array is treated as an empty list. The "nothing to show" text then
        // appears, and callers still get a non-null array.
        if (array == null) {
            array = new JSONArray();
        }
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            StringBuilder text = new StringBuilder();
            for (String key : textKeys) {
                // A newline goes between values. For example, textKeys Date and Text with "Mon"
                // and "Hi" give "Mon\nHi", and a missing key adds an empty line from optString.
                if (text.length() > 0) text.append('\n');
                text.append(item.optString(key));
            }
            rows.add(new String[]{item.optString(titleKey), text.toString()});
        }
        showRows(rows);
        return array;
    }

    /**
     * Each row is a pair: index 0 goes to the title view and index 1 to the text view.
     */
    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {
        private final List<String[]> rows;

        RowAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_simple_screen, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) view);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            holder.titleTV.setText(rows.get(position)[0]);
            holder.textTV.setText(rows.get(position)[1]);
            // The position is read when the tap happens, not when the row was bound, so onRowClick
            // gets the row's current index.
            holder.itemView.setOnClickListener(v -> onRowClick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class RowHolder extends RecyclerView.ViewHolder {
            TextView titleTV;
            TextView textTV;

            RowHolder(@NonNull View itemView) {
                super(itemView);
                titleTV = itemView.findViewById(R.id.tv_row_title);
                textTV = itemView.findViewById(R.id.tv_row_text);
            }
        }
    }
}
