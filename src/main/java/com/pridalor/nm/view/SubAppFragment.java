/*
 * Builds the buttons once, when the view is created, from the app menu Globals holds under
 * bottomButton, subapp, menu, adding one full-width button per entry in array order. menuTitle
 * picks each label and menuOptions converts each entry's options. A tap calls the activity's
 * menuCB with action, subaction, options, the label and argument. Any exception while reading the
 * menu stops the loop, keeps the buttons already added and prints the stack trace.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The bottomButton.subapp menu entries as a list of buttons, each calling the activity's menuCB.
 */
public class SubAppFragment extends ExtFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_sub_app, container, false);
        LinearLayout buttons = parentView.findViewById(R.id.ll_sub_app_buttons);

        try {
            // getJSONObject and getJSONArray throw when a key is missing. The catch below then
            // leaves the screen without buttons.
            JSONArray menus = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                Button button = new Button(getActivity());
                button.setText(menuTitle(menu.optJSONObject("label")));
                final String action = menu.optString("action", "");
                // subaction is null when absent, while action and argument fall back to "".
                final String subAction = menu.has("subaction") ? menu.getString("subaction") : null;
                final String argument = menu.optString("argument", "");
                final Object options = menuOptions(menu);
                // menuCB receives the label as shown on the button as its title.
                final String title = button.getText().toString();
                // The activity is cast at tap time, so this screen must sit in a StartupActivity.
                button.setOnClickListener(v -> ((StartupActivity) getActivity()).menuCB(action, subAction, options, title, argument));
                buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        return parentView;
    }

    // The label in the app language, else English, else its KEY.
    private String menuTitle(JSONObject label) {
        // Without a label the button is blank. For example, app language "fr" with no "fr" entry
        // and en "Home" gives "Home".
        if (label == null) {
            return "";
        }
        String title = label.optString(Lib.getLanguage(), "");
        if (title.isEmpty()) {
            title = label.optString("en", "");
        }
        if (title.isEmpty()) {
            title = label.optString("KEY", "");
        }
        return title;
    }

    // Options as menuCB takes them: a JSONObject, or an ArrayList of strings.
    private Object menuOptions(JSONObject menu) {
        // An options object is passed through as is. An array becomes strings through optString,
        // so [1,"a"] gives ["1","a"]. With neither, menuCB gets null.
        JSONObject map = menu.optJSONObject("options");
        if (map != null) {
            return map;
        }
        JSONArray array = menu.optJSONArray("options");
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
