/*
 * Runs the two steps before a session starts. First, an activation code is sent as request type 1.
 * Then the user name and password are handed to StartupActivity.login. Globals.activationComplete
 * decides which step is visible when the view is built. A successful activation stores any
 * branding from the reply, sets the flag and switches to the login step. logIn is static so that
 * LoginFragment's form uses the same checks and the same login call.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.ActivationMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocStringUtil;

import org.json.JSONObject;

/**
 * The screen shown before a session: first the activation code, then user name and password.
 */
public class ActivationFragment extends ExtFragment {

    private View activationStep;
    private View loginStep;
    private EditText etCode;
    private EditText etUser;
    private EditText etPassword;
    /**
     * Kept so that onDestroyView can stop an activation request that is still running when the
     * view goes away.
     */
    private ServiceApiHelper serviceApiHelperActivation;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_activation, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        activationStep = parentView.findViewById(R.id.ll_activation_code);
        loginStep = parentView.findViewById(R.id.ll_activation_login);
        etCode = parentView.findViewById(R.id.et_activation_code);
        etUser = parentView.findViewById(R.id.et_activation_user);
        etPassword = parentView.findViewById(R.id.et_activation_password);

        parentView.findViewById(R.id.btn_activate).setOnClickListener(v -> activate());
        parentView.findViewById(R.id.btn_activation_login).setOnClickListener(v -> login());

        // Once activated, only the login step is left.
        showLoginStep(Globals.activationComplete);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom toolbar is hidden every time this screen resumes.
        shouldHideBottomToolbar(true, this);
    }

    @Override
    public void onDestroyView() {
        // Stopping the call here, together with the isAdded check in the callback, keeps a late
        // reply from touching a view that no longer exists. The field is then cleared so the same
        // call is not stopped twice.
        if (serviceApiHelperActivation != null) {
            serviceApiHelperActivation.stopCall();
            serviceApiHelperActivation = null;
        }
        super.onDestroyView();
    }

    private void showLoginStep(boolean login) {
        // Exactly one step is visible at a time: true shows the login fields, false shows the
        // activation code.
        activationStep.setVisibility(login ? View.GONE : View.VISIBLE);
        loginStep.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    private void activate() {
        // Surrounding spaces are trimmed, so a code made only of spaces counts as empty and is
        // rejected with a prompt.
        String code = etCode.getText().toString().trim();
        if (code.isEmpty()) {
            Lib.ShowSimpleAlertDialog(getActivity(), LocStringUtil.getString(getActivity(), R.string.screens_enter_activation_code));
            return;
        }
        Lib.hideSoftKeyboard(getActivity(), etCode);
        serviceApiHelperActivation = ServiceApiHelper.getInstance(getActivity());
        // Type 1 is the activation request, and its reply is read as a plain JSONObject.
        serviceApiHelperActivation.enqueue(new RequestObject(ActivationMessage.create(code), 1), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                // The reply can arrive after the fragment has left its activity, when getActivity
                // would return null. Such a reply is dropped.
                if (!isAdded()) {
                    return;
                }
                JSONObject branding = result.optJSONObject("Branding");
                if (branding != null) {
                    // saveBranding also runs Branding.init.
                    Branding.saveBranding(getActivity(), branding);
                    StartupActivity.setFonts(getActivity());
                }
                // The flag is stored before the step changes, so a later login() finds the
                // activation complete and does not ask for the code again.
                Globals.setActivationComplete(getActivity(), true);
                showLoginStep(true);
            }
        });
    }

    private void login() {
        // A failed login clears the activation (onLoginFailure), so the code is asked again.
        if (!Globals.activationComplete) {
            showLoginStep(false);
            Lib.ShowSimpleAlertDialog(getActivity(), LocStringUtil.getString(getActivity(), R.string.screens_enter_activation_code));
            return;
        }
        logIn((StartupActivity) getActivity(), etUser, etPassword);
    }

    /** Sends the login with the typed user name and password; LoginFragment's form uses it too. */
    static void logIn(final StartupActivity activity, EditText etUser, EditText etPassword) {
        // The user name is trimmed but the password is taken exactly as typed, so spaces in a
        // password are kept. If either field is empty, the method shows a prompt and sends
        // nothing.
        String user = etUser.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.screens_enter_user_and_password));
            return;
        }
        Lib.hideSoftKeyboard(activity, etPassword);
        // The device's ANDROID_ID is passed to login together with the credentials.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A failed login goes through the activity's onLoginFailure.
        activity.login(user, password, deviceId, null, true, new StartupActivity.LoginListener() {
            @Override
            public void onSuccess() {
                // With a EULA to accept, onLogin has already opened LoginFragment.
                if (Globals.eulaDict == null) {
                    activity.redirectToMainView();
                }
            }
        });
    }
}
