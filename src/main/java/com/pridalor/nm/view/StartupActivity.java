package com.pridalor.nm.view;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.pridalor.nm.view.custom.VideoEnabledWebView;
import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity  {
	//permission result handler
	private BroadcastReceiver        			onFCMReceived;
	private BroadcastReceiver                   onPermissionDenied,onPermissionGranted;
	private BroadcastReceiver                   onFullScreenHTMLReceived,onDeleteDataReceive,onMsgAlertBadgeChange;
	private BroadcastReceiver					onMsgNewBranding;

	//services
	private ServiceApiHelper serviceApiHelperLogin,serviceApiHelperHeartBeat,serviceApiHelperDeleteAlert,serviceApiHelperModifyMembers,
							 serviceApiHelperGetWebPage,serviceApiHelperServerLog,serviceApiHelperAttendEvent,serviceApiHelperInviteToEvent,
							 serviceApiHelperInviteMessage;

	//left menu
	private ConstraintLayout leftMenu; //the left menu
	private LinearLayout leftMenuItemsTop ;
	private LinearLayout leftMenuItemsBottom ;

	//right menu
	private View rightMenu;
	private View actionButtonsView;
	private Button btnApply,btnClear;

	//main view
	private CoordinatorLayout fullMainView;
	private RelativeLayout mainView;
	private View mMenuCover; //the semi transparent view that covers the main view

	//bottom menu items
	private View bottomMenu;
	private View bottomMenuContent;
	private CustomBottomSheetGenericView bottomSheetDialog;
	
	//left menu
	public static final int PERCENTAGE_LEFT_MENU_WIDTH = 70;
	public static final int DURATION_MENU_ANIM = 400;
	public static final int DARKNESS_ALPHA = 200;
	private int leftMenuWidth = 0;
	private int rightMenuWidth = 0;
	private int screenWidth = 0;
	private int leftMenuItemsTopHeight = 0;
	private int scrollLeftTopMenuHeight = 0;


    //view state variables
	private boolean isLeftMenuClosed = true;
	private boolean isRightMenuClosed = true;
	private boolean firstLaunch = false;
	private boolean preloadView = false;
	public boolean isLoading = false;
	private boolean isBrandingChangeHanlded = false;
    private JSONArray menusTop = new JSONArray();
	private JSONArray menusBottom = new JSONArray();

	//our shared webview
	public static VideoEnabledWebView webView;

	//custom font
	public static Typeface font;
	public static Typeface fontI;
	public static Typeface fontBold;
	public static Typeface fontBoldI;
	private TextView mAlertBadge;

	public static boolean autologinCalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// The theme must be set before super.onCreate and setContentView so the layout
			// inflates with it. A failure keeps the default theme.
			if(Branding.isDarkModeEnabled){
				setTheme(R.style.CommonThemeDarkModeEnabled);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

		bottomMenu = findViewById(R.id.bottom_menu);
		bottomMenuContent = findViewById(R.id.bottom_menu_content);

		mainView = (RelativeLayout) findViewById(R.id.rl_main_view);
		mMenuCover = findViewById(R.id.dark_hover);
		fullMainView = (CoordinatorLayout) findViewById(R.id.cl_full_main_view);

		leftMenuItemsTop = (LinearLayout) findViewById(R.id.leftMenuLLTop);
		leftMenuItemsBottom = (LinearLayout) findViewById(R.id.leftMenuLLBottom);
		leftMenu = (ConstraintLayout) findViewById(R.id.cl_menu);

		rightMenu = (View)findViewById(R.id.cv_action_parent);
		actionButtonsView = findViewById(R.id.ll_apply);

		btnApply = (Button) findViewById(R.id.btn_apply);
		btnClear = (Button) findViewById(R.id.btn_clear);

		btnApply.setText(LocStringUtil.getString(this, R.string.APPLY_LBL_TAG));
		btnClear.setText(LocStringUtil.getString(this, R.string.CLEAR_LBL_TAG));

		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();

		//get screen width
		try {
			screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		}
		catch (NoSuchMethodError e) {
			screenWidth = display.getWidth();
		}

		firstLaunch = true;
		isBrandingChangeHanlded = false;

		Lib.disableDeathOnFileUriExposure();
		Lib.handleFinalizerWatchdogDaemon();

		try{
			// The badge is reset to 0 first. If the unread count is not a number, Integer.valueOf
			// throws, the exception is caught, and the badge stays at 0.
			ShortcutBadger.applyCount(this, 0);
			ShortcutBadger.applyCount(this, Integer.valueOf(Globals.sUnreadAlerts));
		} catch(Exception ex){
			ex.printStackTrace();
		}

		//init the permission result handlers
		 onFCMReceived = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 onNotificationReceived(intent);
			 }
		 };
		onPermissionDenied = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("MSG_PERMISSION_NAME")) {
					String[] permissionStrs = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
				}
			}
		};
		onPermissionGranted = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("MSG_PERMISSION_NAME")) {
					String[] permissionStrs = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
				}
			}
		};
		onFullScreenHTMLReceived = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String html = null;
				// If both extras are present, the success tip wins. The tip or help view is marked
				// as seen before it is shown, so it is not offered again even if adding the
				// fragment fails.
				if (intent.hasExtra("MSG_SUCCESS_TIPS_HTML")) {
					html = intent.getStringExtra("MSG_SUCCESS_TIPS_HTML");
					SuccessTipsUtil.tipHasBeenDisplayed(StartupActivity.this);
				} else if (intent.hasExtra("MSG_FIRST_TIME_HELP_HTML")) {
					html = intent.getStringExtra("MSG_FIRST_TIME_HELP_HTML");
					HelpViewFirstTimeUtil.setViewAsSeen(StartupActivity.this);
				}
				if (html != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("webPageViewHtmlStr",html);
						ArrayList<Object> options = new ArrayList<Object>();
						ArrayList<String> t_onClicks = new ArrayList<String>();
						// Options take the form [["FullScreen","1"]] so the web page opens full
						// screen.
						t_onClicks.add("FullScreen");
						t_onClicks.add("1");
						options.add(t_onClicks);
						bundle.putSerializable("options", options);
						WebPageFragment wpf = new WebPageFragment();
						wpf.setArguments(bundle);
						FragmentUtil.add(StartupActivity.this, wpf, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		onDeleteDataReceive = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Finishes this activity and sends the task to the back after a delete-data
				// broadcast.
				StartupActivity.this.finish();
				StartupActivity.this.moveTaskToBack(true);
			}
		};
		onMsgAlertBadgeChange = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StartupActivity.this.showAlertBadgeCount();
			}
		};
		onMsgNewBranding = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StartupActivity.this.handleNewBranding();
			}
		};
		FragmentUtil.removeAll(this);

		Branding.init(getApplicationContext());
		// Globals are loaded here because checkSession, run from onResume, reads them.
		Globals.setFromSharedPreferences(this);

		this.createNotificationChannel();

		Lib.init(this);
		
		setFonts(this);
		setLeftMenuData();

		checkForDefaultDarkMode();

		// Loading is shown from creation and is stopped by checkSession once a main view is ready
		// or the session is handled.
		startLoading();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Receivers are registered in onStart and unregistered in onStop, so broadcasts are
		// handled only while the activity is visible.
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onFullScreenHTMLReceived, new IntentFilter("FULL_SCREEN_HTML"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionGranted, new IntentFilter("MSG_PERMISSION_GRANTED"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionDenied, new IntentFilter("MSG_PERMISSION_DENIED"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onDeleteDataReceive, new IntentFilter("MSG_DELETE_DATA_INTENT"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onDeleteDataReceive, new IntentFilter("MSG_DELETE_DATA_INTENT"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver((onFCMReceived), new IntentFilter("MSG_FCM_RECEIVE"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgAlertBadgeChange, new IntentFilter("MSG_ALERT_BADGE_CHANGE"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgNewBranding, new IntentFilter("MSG_NEW_BRANDING"));
	}
	@Override
	public void onResume() {
		super.onResume();
		NmApplication.activityResumed();

		this.checkSession();
		firstLaunch = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		NmApplication.activityPaused();
	}
	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFullScreenHTMLReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionGranted);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionDenied);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onDeleteDataReceive);

		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFCMReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgAlertBadgeChange);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgNewBranding);

		// Pending calls are stopped and the helpers cleared on stop, so no response arrives for a
		// hidden activity. Helpers that were never created are null and skipped.
		if (serviceApiHelperLogin != null) {
			serviceApiHelperLogin.stopCall();
		}
		if (serviceApiHelperHeartBeat != null) {
			serviceApiHelperHeartBeat.stopCall();
		}
		if (serviceApiHelperGetWebPage != null) {
			serviceApiHelperGetWebPage.stopCall();
		}
		if (serviceApiHelperDeleteAlert != null) {
			serviceApiHelperDeleteAlert.stopCall();
		}
		if (serviceApiHelperModifyMembers != null) {
			serviceApiHelperModifyMembers.stopCall();
		}
		if (serviceApiHelperServerLog != null) {
			serviceApiHelperServerLog.stopCall();
		}
		if (serviceApiHelperAttendEvent != null) {
			serviceApiHelperAttendEvent.stopCall();
		}
		if (serviceApiHelperInviteToEvent != null) {
			serviceApiHelperInviteToEvent.stopCall();
		}
		if (serviceApiHelperInviteMessage != null) {
			serviceApiHelperInviteMessage.stopCall();
		}
		serviceApiHelperLogin = null;
		serviceApiHelperHeartBeat = null;
		serviceApiHelperGetWebPage = null;
		serviceApiHelperDeleteAlert = null;
		serviceApiHelperModifyMembers  = null;
		serviceApiHelperServerLog  = null;
		serviceApiHelperAttendEvent  = null;
		serviceApiHelperInviteToEvent  = null;
		serviceApiHelperInviteMessage  = null;
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, including those in checkSession on
        // resume, see it. It is handled at once only when activation is on top.
        setIntent(intent);

        try{
        	Fragment top_f = FragmentUtil.getTop(this);
        	if(top_f instanceof ActivationFragment){
        		handleIntent(getIntent());
        	}
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request 12345 are not passed to super. Instead they are rebroadcast locally
		// under action "12345" with the Person extra, and only when a Person could be read.
		if(requestCode!=12345){
			super.onActivityResult(requestCode, resultCode, data);
		}else if (resultCode == RESULT_OK) {
			Person p = Lib.getPersonFromIntent(data, StartupActivity.this);

			if(p!=null){
				Intent intent = new Intent("12345");
				intent.putExtra("Person", p);
				LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intent);
			}
		}
	}
	@Override
	public void onBackPressed(){
		// Back first closes the right menu, then the left menu, and only then goes to the top
		// fragment. An ExtFragment handles back itself instead of the activity.
		if (!isRightMenuClosed) {
			closeRightMenu(null);
		} else if (!isLeftMenuClosed) {
			closeLeftMenu();
		} else {
			Fragment top_f = FragmentUtil.getTop(this);
			if (top_f != null) {
				if (top_f instanceof ExtFragment) {
					ExtFragment ef = (ExtFragment) top_f;
					ef.onBackPressed();
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reads the uiMode from the activity's current resources. An undefined night mode leaves
		// the theme unchanged.
		switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_YES:
				setDarkMode();
				break;

			case Configuration.UI_MODE_NIGHT_NO:
				setLightMode();
				break;

			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	private void checkSession(){
        // A launch intent carrying EXIT=true closes the activity before any session work.
        if (getIntent() != null && getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}


		// The first run stores the locale as "language-country", the same format used for the
		// change check below.
		if (Globals.storedLan == null || Globals.storedLan.isEmpty()) {
			Globals.setStoredLan(this,Lib.getLanguage() + "-" + Lib.getCountry());
		}
		// firstLaunch is true only in the first onResume after onCreate, because onResume clears
		// it right after this method returns.
		if(firstLaunch){
			changeStatusBarColor();
        	try{
        		setFontForContainer((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content));
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
		}

		// Until activation is complete, or while there is no session in the distributor or no-role
		// modes, only the activation flow is shown and the login checks below are skipped.
		if (!Globals.activationComplete || (Globals.sessionId.length() == 0 && (Globals.appMode == Types.RoleType.DISTRIBUTOR || Globals.appMode == Types.RoleType.NONE))) {
			// Replaces only when activation is not already on top, so repeated resumes do not
			// stack a second activation screen.
			if(!(FragmentUtil.getTop(this) instanceof ActivationFragment)){
				FragmentUtil.replace(this, new ActivationFragment(), true);
				handleIntent(getIntent());
			}
        	if(firstLaunch){
        		addCustomInfoToPlatforms();
        		Globals.checkForUpdate(this);
			}
			//Prelogin
			return;
		}

		if (firstLaunch) {
			addCustomInfoToPlatforms();
		}

		Calendar today = Calendar.getInstance();

		//Expiry date case
		if (Globals.autoLoginUntilDate != null) {
			// Auto login is allowed until this date; once it has passed, the stored date is
			// cleared and the user is logged out.
			if (today.before(Globals.autoLoginUntilDate)) {
				// Truncated to midnight so the check below means "not yet auto logged in today".
				// For example, if the last auto login was yesterday at 23:00, it is before today
				// 00:00 and login runs again.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				// Stores the midnight value, so at most one auto login runs per calendar day in
				// this mode.
				if (Globals.autoLoggedDate.before(today)) {
					callAutoLogin();
					Globals.setAutoLoggedDate(this,today);
				} else {
					startLoading();
					if(FragmentUtil.getTop(this)==null){
						redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
							@Override
							public void onReady() {
								handleIntent(getIntent());
								shouldDisplayATip();
								if(Globals.initialAction!=null && !Globals.alreadyShowedInitialAction){
									if (Globals.initialAction.startsWith("html")){
										try{
											// The flag is stored before menuCB runs, so the
											// initial action is shown at most once even if showing
											// it fails.
											Globals.setAlreadyShowedInitialAction(StartupActivity.this,true);
											JSONObject onClick = new JSONObject();
											onClick.put("FullScreen", 1);
											menuCB(Globals.initialAction, null, onClick, null, null);
										}catch(JSONException je){
											je.printStackTrace();
										}
									}
								}
								Globals.checkForUpdate(StartupActivity.this);
								stopLoading();
							}
						});
					}else{
						handleIntent(getIntent());
						shouldDisplayATip();
						stopLoading();
					}
				}
			} else {
				Globals.setAutoLoginUntilDate(this,null);
				Lib.logout(this);
			}
		} else if (Globals.autoLoginDate.before(today)) { //Auto login case
			callAutoLogin();

			// Next auto login is due one day from now, not from midnight. If it runs at 10:00 on
			// one day, the next is due after 10:00 the next day.
			Calendar autoLoginDate = Calendar.getInstance();
			autoLoginDate.add(Calendar.DAY_OF_MONTH, 1);
			Globals.setAutoLoginDate(this,autoLoginDate);
			// Here today is not truncated, so the current time is stored.
			Globals.setAutoLoggedDate(this,today);
		} else if (Globals.storedLan != null && Lib.getLanguage() != null && Lib.getCountry()!=null && !Globals.storedLan.equals(Lib.getLanguage() + "-" + Lib.getCountry())) {
			Globals.setStoredLan(this,Lib.getLanguage() + "-" + Lib.getCountry());
			callAutoLogin();
		} else if (firstLaunch) {
			startLoading();
			if(FragmentUtil.getTop(this)==null){
				redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
					@Override
					public void onReady() {
						handleIntent(getIntent());
						shouldDisplayATip();
						if(Globals.initialAction!=null && !Globals.alreadyShowedInitialAction){
							if (Globals.initialAction.startsWith("html")){
								try{
									Globals.setAlreadyShowedInitialAction(StartupActivity.this,true);
									JSONObject onClick = new JSONObject();
									onClick.put("FullScreen", 1);
									menuCB(Globals.initialAction, null, onClick, null, null);
								}catch(JSONException je){
									je.printStackTrace();
								}
							}
						}
						Globals.checkForUpdate(StartupActivity.this);
						stopLoading();
					}
				});
			}
		} else {
			handleIntent(getIntent());

			//send the server log at most once per hour
			try{
				if(Globals.hourlyServerLogTime==null){
					sendHourlyServerLog();
				}else{
					Calendar today2 = Calendar.getInstance();

					long time = today2.getTimeInMillis() - Globals.hourlyServerLogTime.getTimeInMillis();
					// Integer division drops partial hours. For example, 59 minutes gives 0 and
					// nothing is sent, while 60 minutes gives 1.
					long hours = time/1000/60/60;

					if(hours>=1){
						sendHourlyServerLog();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			stopLoading();
		}
	}
}
