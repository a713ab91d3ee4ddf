/*
 * Shows either the login form or the EULA view. The EULA is chosen whenever Globals.eulaDict is
 * set, either when the view is built or when changeToEULAView is called later. The form hands its
 * fields to ActivationFragment.logIn, so its checks and login call match the activation screen.
 * Accepting sends the EULA version as request type 2. When the reply arrives, the EULA dictionary
 * and its stored acceptance are cleared and the activity moves to the main view.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.AcceptEulaMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

/**
 * The login form, and the EULA the login reply asks the user to accept (Globals.eulaDict).
 */
public class LoginFragment extends ExtFragment {

    private View loginView;
    private View eulaView;
    private EditText etUser;
    private EditText etPassword;
    /**
     * Kept so that onDestroyView can stop an accept request that is still running.
     */
    private ServiceApiHelper serviceApiHelperAcceptEula;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_login, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        loginView = parentView.findViewById(R.id.ll_login_form);
        eulaView = parentView.findViewById(R.id.ll_login_eula);
        etUser = parentView.findViewById(R.id.et_login_user);
        etPassword = parentView.findViewById(R.id.et_login_password);

        parentView.findViewById(R.id.btn_login).setOnClickListener(v -> login());
        parentView.findViewById(R.id.btn_login_eula_accept).setOnClickListener(v -> acceptEula());

        // Covers a eulaDict that was set before this view was built, when changeToEULAView had no
        // view to change.
        if (Globals.eulaDict != null) {
            changeToEULAView();
        }
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldHideBottomToolbar(true, this);
    }

    @Override
    public void onDestroyView() {
        if (serviceApiHelperAcceptEula != null) {
            serviceApiHelperAcceptEula.stopCall();
            serviceApiHelperAcceptEula = null;
        }
        super.onDestroyView();
    }

    public void changeToEULAView() {
        // Does nothing before the view exists or when there is no EULA. onCreateView repeats the
        // check to cover the first case.
        if (parentView == null || Globals.eulaDict == null) {
            return;
        }
        TextView tvText = parentView.findViewById(R.id.tv_login_eula_text);
        TextView tvLabel = parentView.findViewById(R.id.tv_login_eula_label);
        Button btnAccept = parentView.findViewById(R.id.btn_login_eula_accept);

        // AcceptEULAText is rendered as HTML, while the label and button texts are set as plain
        // strings.
        tvText.setText(Html.fromHtml(String.valueOf(Globals.eulaDict.get("AcceptEULAText"))));
        tvLabel.setText(String.valueOf(Globals.eulaDict.get("AcceptEULALabel")));
        Object topOffset = Globals.eulaDict.get("AcceptEULALabelTopOffset");
        // The top offset is applied only when the value is an Integer. It is converted from dp to
        // pixels by Lib.convertDpToPixel.
        if (topOffset instanceof Integer) {
            ((ViewGroup.MarginLayoutParams) tvLabel.getLayoutParams()).topMargin = Lib.convertDpToPixel(getActivity(), (Integer) topOffset);
        }
        btnAccept.setText(String.valueOf(Globals.eulaDict.get("AcceptEULAButtonLabel")));

        loginView.setVisibility(View.GONE);
        eulaView.setVisibility(View.VISIBLE);
    }

    private void login() {
        ActivationFragment.logIn((StartupActivity) getActivity(), etUser, etPassword);
    }

    private void acceptEula() {
        // Without a EULA there is nothing to accept, so pressing the button does nothing.
        if (Globals.eulaDict == null) {
            return;
        }
        final StartupActivity activity = (StartupActivity) getActivity();
        String version = String.valueOf(Globals.eulaDict.get("AcceptEULAVersion"));
        serviceApiHelperAcceptEula = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAcceptEula.enqueue(new RequestObject(AcceptEulaMessage.create(version), 2), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                // eulaDict is cleared before redirecting, so no later view shows the EULA again.
                Globals.eulaDict = null;
                Globals.clearAcceptEula(activity);
                activity.redirectToMainView();
            }
        });
    }
}
