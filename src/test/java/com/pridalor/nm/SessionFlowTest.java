package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class SessionFlowTest extends AppTestBase {

    @Test
    public void startShowsActivation() {
        launch();
        assertTrue(top() instanceof ActivationFragment);
        assertTrue(activity.findViewById(R.id.et_activation_code).isShown());
    }

    @Test
    public void activationAndLoginReachMainViewWithServerMenus() {
        activateAndLogin();
        assertTrue(top() instanceof MainViewFragment);
        assertTrue(Globals.activationComplete);
        assertTrue(Globals.sessionId.length() > 0);
        LinearLayout bottom = activity.findViewById(R.id.ll_bottom_menu);
        LinearLayout left = activity.findViewById(R.id.leftMenuLLTop);
        assertTrue(bottom.getChildCount() > 0);
        assertTrue(left.getChildCount() > 0);
    }
}
