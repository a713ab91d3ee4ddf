/*
 * Acts as the app's only screen host: it holds the fragment stack, the sliding left and right
 * menus, the bottom menu bar and the shared full-screen loading state. onCreate builds views,
 * receivers, branding, stored globals, fonts and menu data; onStart registers the local broadcast
 * receivers and onStop unregisters them and cancels any server calls still running. Each onResume
 * runs checkSession, which picks the screen to show: activation, a daily or expiry-bound
 * auto-login, or the main view, and then hands any pending intent to handleIntent. Menu taps,
 * notification buttons and web-view links all go through menuCB or the action helpers below. Much
 * of this state lives in the static Globals, Branding and Lib helpers and in the static webView
 * and typefaces shared with other screens.
 */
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
import android.app.Dialog;
import android.content.res.Resources;
import android.util.Log;
import androidx.core.app.NotificationManagerCompat;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ActionButton;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import androidx.core.content.FileProvider;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import java.io.File;
import java.util.HashMap;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomDrawable;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.util.ShareUtil;
import com.pridalor.nm.view.custom.VideoEnabledWebChromeClient;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import androidx.fragment.app.FragmentManager;
import com.pridalor.nm.helper.CacheHelper;
import com.sendbird.android.SendBird;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.core.widget.NestedScrollView;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import com.pridalor.nm.model.message.LoginMessage;
import android.content.DialogInterface;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.HeartBeatMessage;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.model.message.ServerLogMessage;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.PDFUtil;
/**
 * The receivers are created in onCreate but registered only between onStart and onStop, so local
 * broadcasts sent while the activity is stopped are not received here.
 */
public class StartupActivity extends AppCompatActivity  {
	//permission result handler
	private BroadcastReceiver        			onFCMReceived;
	/**
	 * Both receivers read the permission names from the broadcast and take no further action in
	 * this class.
	 */
	private BroadcastReceiver                   onPermissionDenied,onPermissionGranted;
	/**
	 * Full-screen HTML, delete-data, badge-change and new-branding receivers; each one forwards to
	 * a method of this activity.
	 */
	private BroadcastReceiver                   onFullScreenHTMLReceived,onDeleteDataReceive,onMsgAlertBadgeChange;
	private BroadcastReceiver					onMsgNewBranding;

	//services
	private ServiceApiHelper serviceApiHelperLogin,serviceApiHelperHeartBeat,serviceApiHelperDeleteAlert,serviceApiHelperModifyMembers,
							 serviceApiHelperGetWebPage,serviceApiHelperServerLog,serviceApiHelperAttendEvent,serviceApiHelperInviteToEvent,
							 serviceApiHelperInviteMessage;

	//left menu
	private ConstraintLayout leftMenu; //the left menu
	/**
	 * Container for the left menu entries built by createMenuItem in the TOP section, in menu
	 * order with a separator after each entry.
	 */
	private LinearLayout leftMenuItemsTop ;
	/**
	 * Container for the BOTTOM section entries (about, contact and logout), which show text only,
	 * with no icon.
	 */
	private LinearLayout leftMenuItemsBottom ;

	//right menu
	private View rightMenu;
	/**
	 * Background of the right panel's action area; setViewInRightMenu paints it white together
	 * with the panel.
	 */
	private View actionButtonsView;
	/**
	 * Apply and Clear buttons of the right panel; their click handlers are supplied by each call
	 * to setViewInRightMenu.
	 */
	private Button btnApply,btnClear;

	//main view
	private CoordinatorLayout fullMainView;
	/**
	 * The content frame that slides right by leftMenuWidth pixels while the left menu is open.
	 */
	private RelativeLayout mainView;
	/**
	 * The cover is shared by both side menus; whichever menu opened last sets its click listener,
	 * so a tap on it closes that menu.
	 */
	private View mMenuCover; //the semi transparent view that covers the main view

	//bottom menu items
	private View bottomMenu;
	private View bottomMenuContent;
	/**
	 * The send-to-chat bottom sheet shown most recently; its start and cancel buttons dismiss it,
	 * and the share flow clears it to null afterwards.
	 */
	private CustomBottomSheetGenericView bottomSheetDialog;
	
	//left menu
	public static final int PERCENTAGE_LEFT_MENU_WIDTH = 70;
	/**
	 * Length in milliseconds of every menu slide or fade run through animateTogether.
	 */
	public static final int DURATION_MENU_ANIM = 400;
	/**
	 * Alpha out of 255 for the black menu cover, about 78 percent opaque.
	 */
	public static final int DARKNESS_ALPHA = 200;
	/**
	 * Set by openLeftMenu to 70 percent of the screen width; closeLeftMenu slides the menu to
	 * minus this value, so it is zero until the menu opens once.
	 */
	private int leftMenuWidth = 0;
	/**
	 * Set to 80 percent of the screen width by setViewInRightMenu; openRightMenu slides the panel
	 * to screenWidth minus this, so a width of zero leaves the panel at the right edge.
	 */
	private int rightMenuWidth = 0;
	/**
	 * Screen width in pixels, read once in onCreate and used for every menu width and slide
	 * position.
	 */
	private int screenWidth = 0;
	/**
	 * Height of the left menu item list measured after layout; zero means it has not been measured
	 * yet.
	 */
	private int leftMenuItemsTopHeight = 0;
	/**
	 * Height of the scroll view that holds the left menu items; onMeasureLeftMenu waits until this
	 * and the item height are both nonzero.
	 */
	private int scrollLeftTopMenuHeight = 0;


    //view state variables
	private boolean isLeftMenuClosed = true;
	/**
	 * Set false as soon as openRightMenu starts, but set true only when the close animation ends,
	 * so during the 400 ms slide the panel still counts as open.
	 */
	private boolean isRightMenuClosed = true;
	/**
	 * True from onCreate until the end of the first onResume, so only that first checkSession does
	 * the one-time setup steps.
	 */
	private boolean firstLaunch = false;
	/**
	 * Set once a top menu entry with the preload argument and an action is found; nothing in this
	 * class sets it back to false.
	 */
	private boolean preloadView = false;
	/**
	 * Guards startLoading so a second call does not show a second progress view before stopLoading
	 * runs.
	 */
	public boolean isLoading = false;
	/**
	 * Set by handleNewBranding; after that, a successful auto-login handles the intent in place
	 * instead of rebuilding the main view.
	 */
	private boolean isBrandingChangeHandled = false;
    /**
     * Top left-menu entries as JSON objects, filled by setLeftMenuData and then changed in place
     * by setLeftMenuItems.
     */
    private JSONArray menusTop = new JSONArray();
	/**
	 * Entries for the bottom part of the left menu, gathered by setLeftMenuItems from the about
	 * and contact tags plus the logout entry.
	 */
	private JSONArray menusBottom = new JSONArray();

	//our shared webview
	public static VideoEnabledWebView webView;

	//custom font
	public static Typeface font;
	/**
	 * The branded regular, italic, bold and bold-italic faces are static so the static font
	 * helpers below can reach them; any face left unconfigured stays null, or keeps whatever value
	 * it had before.
	 */
	public static Typeface fontI;
	public static Typeface fontBold;
	public static Typeface fontBoldI;
	/**
	 * The unread bubble of the bottom-menu button whose action starts with "alert"; it stays null
	 * until setBottomMenu builds such a button.
	 */
	private TextView mAlertBadge;

	/**
	 * Cleared to false in onLogin; no code in this class sets it to true.
	 */
	public static boolean autologinCalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// The dark theme has to be set before super.onCreate and setContentView inflate the
			// layout, otherwise it would not apply to these views.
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

		mainView = findViewById(R.id.rl_main_view);
		mMenuCover = findViewById(R.id.dark_hover);
		fullMainView = findViewById(R.id.cl_full_main_view);

		leftMenuItemsTop = findViewById(R.id.leftMenuLLTop);
		leftMenuItemsBottom = findViewById(R.id.leftMenuLLBottom);
		leftMenu = findViewById(R.id.cl_menu);

		rightMenu = findViewById(R.id.cv_action_parent);
		actionButtonsView = findViewById(R.id.ll_apply);

		btnApply = findViewById(R.id.btn_apply);
		btnClear = findViewById(R.id.btn_clear);

		// Button labels come from LocStringUtil, so they follow the app's own translations rather
		// than plain Android resources only.
		btnApply.setText(LocStringUtil.getString(this, R.string.APPLY_LBL_TAG));
		btnClear.setText(LocStringUtil.getString(this, R.string.CLEAR_LBL_TAG));

		// The Display is needed only by the fallback below for platforms where the display metrics
		// call is missing.
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();

		//get screen width
		try {
			// Pixel width of the screen, for example 1080 on a 1080 by 1920 phone; the menus are
			// sized from it.
			screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		}
		catch (NoSuchMethodError e) {
			screenWidth = display.getWidth();
		}

		// Marks this as the first launch so the checkSession run from the next onResume does the
		// one-time work.
		firstLaunch = true;
		isBrandingChangeHandled = false;

		Lib.disableDeathOnFileUriExposure();
		Lib.handleFinalizerWatchdogDaemon();

		try{
			// Clears the launcher badge, then sets it to the stored unread count; a count that is
			// not numeric makes Integer.valueOf throw, and the catch leaves the badge at zero.
			ShortcutBadger.applyCount(this, 0);
			ShortcutBadger.applyCount(this, Integer.valueOf(Globals.sUnreadAlerts));
		} catch(Exception ex){
			ex.printStackTrace();
		}

		//init the permission result handlers
		 onFCMReceived = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 // Push messages relayed through the local broadcast go to the same handler as
				 // in-app notifications.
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
		// Shows either a success tip or the first-time help page full screen; when both extras are
		// present, the success tip wins and is marked as shown.
		onFullScreenHTMLReceived = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String html = null;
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
						// The options list holds key and value pairs; here a single pair,
						// FullScreen set to "1", tells the web page fragment to open full screen.
						ArrayList<Object> options = new ArrayList<Object>();
						ArrayList<String> fullScreenOption = new ArrayList<String>();
						fullScreenOption.add("FullScreen");
						fullScreenOption.add("1");
						options.add(fullScreenOption);
						bundle.putSerializable("options", options);
						WebPageFragment wpf = new WebPageFragment();
						wpf.setArguments(bundle);
						// The page is pushed on top of the current fragment, so a back press
						// returns to the previous view.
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
				// Closes this activity and sends the task to the background after a delete-data
				// broadcast.
				StartupActivity.this.finish();
				StartupActivity.this.moveTaskToBack(true);
			}
		};
		onMsgAlertBadgeChange = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes the bottom-menu bubble from Globals.sUnreadAlerts whenever another
				// component changes the count.
				StartupActivity.this.showAlertBadgeCount();
			}
		};
		onMsgNewBranding = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds fonts, menus and the main view when new branding arrives.
				StartupActivity.this.handleNewBranding();
			}
		};
		// checkSession later tests FragmentUtil.getTop for null to decide whether to build the
		// main view, so this call runs before it.
		FragmentUtil.removeAll(this);

		// Branding must load before the globals, the notification channel name, the fonts and the
		// dark-mode check, since each of them reads Branding fields.
		Branding.init(getApplicationContext());
		// Reads the stored session, menus and dates that checkSession relies on in onResume.
		Globals.setFromSharedPreferences(this);

		// The channel is created on each start; on API 26 and later, creating it again with the
		// same id changes only its name and description, not its sound or importance.
		this.createNotificationChannel();

		Lib.init(this);
		
		// Typefaces have to be loaded before any setFontForContainer call, because containers
		// whose face is still null are left unchanged.
		setFonts(this);
		// Loads menusTop from the stored app menus so that checkForPreloadedView and
		// setLeftMenuItems have data to work on.
		setLeftMenuData();

		// leftMenu must already be found, since both branches of the dark-mode check recolor it.
		checkForDefaultDarkMode();

		// Shows the progress view during startup; the checkSession paths call stopLoading once the
		// right screen is ready.
		startLoading();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each receiver registered here is removed again in onStop, so registrations do not pile
		// up across start and stop cycles.
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onFullScreenHTMLReceived, new IntentFilter("FULL_SCREEN_HTML"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionGranted, new IntentFilter("MSG_PERMISSION_GRANTED"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onPermissionDenied, new IntentFilter("MSG_PERMISSION_DENIED"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onDeleteDataReceive, new IntentFilter("MSG_DELETE_DATA_INTENT"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver((onFCMReceived), new IntentFilter("MSG_FCM_RECEIVE"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgAlertBadgeChange, new IntentFilter("MSG_ALERT_BADGE_CHANGE"));
		LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onMsgNewBranding, new IntentFilter("MSG_NEW_BRANDING"));
	}
	@Override
	public void onResume() {
		super.onResume();
		// Marks the app as visible; onShareFailure checks this flag before it shows an error.
		NmApplication.activityResumed();

		// checkSession runs while firstLaunch is still true, so the first resume after onCreate
		// does the setup steps; setting the flag false afterwards keeps later resumes from
		// repeating them.
		this.checkSession();
		firstLaunch = false;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with activityResumed so isActivityVisible is false while the activity is paused.
		NmApplication.activityPaused();
	}
	@Override
	protected void onStop() {
		super.onStop();

		// Unregistering every receiver in onStop matches the registrations made in onStart.
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFullScreenHTMLReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionGranted);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionDenied);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onDeleteDataReceive);

		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFCMReceived);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgAlertBadgeChange);
		LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgNewBranding);

		// Cancels each service call that may still be in flight so no callback reaches views after
		// the activity is stopped.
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
		// The fields are cleared after stopping; each later request creates its helper anew
		// through ServiceApiHelper.getInstance.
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
        // setIntent stores the new intent so handleIntent and the checkSession in the next
        // onResume read it instead of the old one.
        setIntent(intent);

        try{
        	Fragment top_f = FragmentUtil.getTop(this);
        	// Only while activation is on top is the intent handled at once, which shows the
        	// please-login alert; otherwise it waits for the checkSession paths.
        	if(top_f instanceof ActivationFragment){
        		handleIntent(getIntent());
        	}
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 12345 is consumed here: a Person built from the result is broadcast locally
		// under the action "12345", while every other code goes to the default handling.
		if(requestCode!=12345){
			super.onActivityResult(requestCode, resultCode, data);
		}else if (resultCode == RESULT_OK) {
			// A cancelled result or a null Person sends no broadcast.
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
		// Back closes the right panel first, then the left menu, then lets a top ExtFragment
		// handle it, and only otherwise uses the default back behavior.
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
		// The mode is read from the current resource configuration, not from newConfig, before
		// super is called.
		switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_YES:
				setDarkMode();
				break;

			case Configuration.UI_MODE_NIGHT_NO:
				setLightMode();
				break;

			// An undefined night mode leaves the current colors as they are.
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	private void checkSession(){
        // An intent carrying EXIT set to true closes the activity before any session work.
        if (getIntent() != null && getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}


		// The first run stores the device locale, for example "en-US" when the language is "en"
		// and the country is "US"; a later change of locale triggers an auto-login below.
		if (Globals.storedLan == null || Globals.storedLan.isEmpty()) {
			Globals.setStoredLan(this,Lib.getLanguage() + "-" + Lib.getCountry());
		}
		// Status bar styling and the branded fonts for the whole content tree run only on the
		// first resume after onCreate.
		if(firstLaunch){
			changeStatusBarColor();
        	try{
        		setFontForContainer(getWindow().getDecorView().findViewById(android.R.id.content));
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
		}

		// Prelogin case: activation is not complete, or the session id is empty while the app mode
		// is DISTRIBUTOR or NONE.
		if (!Globals.activationComplete || (Globals.sessionId.length() == 0 && (Globals.appMode == Types.RoleType.DISTRIBUTOR || Globals.appMode == Types.RoleType.NONE))) {
			// ActivationFragment is added only when it is not already on top, so repeated resumes
			// do not stack copies.
			if(!(FragmentUtil.getTop(this) instanceof ActivationFragment)){
				FragmentUtil.replace(this, new ActivationFragment(), true);
				// Called with an active session missing, handleIntent shows the please-login alert
				// for any intent with extras.
				handleIntent(getIntent());
			}
        	// Crash-report user id and update check run once per launch even before login.
        	if(firstLaunch){
        		addCustomInfoToPlatforms();
        		Globals.checkForUpdate(this);
			}
			//Prelogin
			return;
		}

		// From here on the session is active, so the crash-report user id is set once per launch.
		if (firstLaunch) {
			addCustomInfoToPlatforms();
		}

		// The current moment; the expiry branch truncates it to midnight before comparing.
		Calendar today = Calendar.getInstance();

		//Expiry date case
		if (Globals.autoLoginUntilDate != null) {
			// Expiry-bound case: while the login expiry lies in the future the session is reused;
			// once it has passed, the user is logged out.
			if (today.before(Globals.autoLoginUntilDate)) {
				// Truncating to midnight makes the auto-login run at most once per calendar day;
				// for example, a last auto-login at yesterday 23:00 is before today 00:00, so a
				// new login runs.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				if (Globals.autoLoggedDate.before(today)) {
					// The last-auto-login date is stored only after the call is queued, so a
					// failed login still counts as today's attempt.
					callAutoLogin();
					Globals.setAutoLoggedDate(this,today);
				} else {
					startLoading();
					// The main view is built only when the fragment stack is empty; otherwise the
					// current view stays and only the intent and tip checks run.
					if(FragmentUtil.getTop(this)==null){
						redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
							@Override
							public void onReady() {
								handleIntent(getIntent());
								shouldDisplayATip();
								// A stored initial action starting with "html" is shown full
								// screen once; the stored flag stops it being shown on later
								// launches.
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
					}else{
						// With a fragment already showing, the pending intent is handled directly
						// and the loading state is cleared.
						handleIntent(getIntent());
						shouldDisplayATip();
						stopLoading();
					}
				}
			} else {
				// The expiry date has passed, so the stored date is cleared and the session ends.
				Globals.setAutoLoginUntilDate(this,null);
				Lib.logout(this);
			}
		} else if (Globals.autoLoginDate.before(today)) { //Auto login case
			// Daily auto-login case: the stored next-login date has passed, so the session is
			// refreshed now.
			callAutoLogin();

			// The next auto-login is scheduled 24 hours from now; for example, a login at Monday
			// 09:00 sets Tuesday 09:00.
			Calendar autoLoginDate = Calendar.getInstance();
			autoLoginDate.add(Calendar.DAY_OF_MONTH, 1);
			Globals.setAutoLoginDate(this,autoLoginDate);
			Globals.setAutoLoggedDate(this,today);
		} else if (Globals.storedLan != null && Lib.getLanguage() != null && Lib.getCountry()!=null && !Globals.storedLan.equals(Lib.getLanguage() + "-" + Lib.getCountry())) {
			// The device locale changed since it was stored, so the new value is saved and a login
			// runs to refresh the session for it.
			Globals.setStoredLan(this,Lib.getLanguage() + "-" + Lib.getCountry());
			callAutoLogin();
		} else if (firstLaunch) {
			// First launch with a valid session and no login due: the main view is built if the
			// fragment stack is empty.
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
			// A resume that needs no login or rebuild only handles any pending intent and sends
			// the hourly log.
			handleIntent(getIntent());

			//send the server log at most once per hour
			try{
				// A null last-log time means no log has been recorded yet, so one is sent at once.
				if(Globals.hourlyServerLogTime==null){
					sendHourlyServerLog();
				}else{
					Calendar now = Calendar.getInstance();

					long time = now.getTimeInMillis() - Globals.hourlyServerLogTime.getTimeInMillis();
					// Integer division truncates, so 59 minutes gives 0 and no log, while 90
					// minutes gives 1 and a log is sent.
					long hours = time/1000/60/60;

					if(hours>=1){
						sendHourlyServerLog();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Clears the progress shown by startLoading, or by an earlier call, on the
			// plain-resume path.
			stopLoading();
		}
	}
    /**
     * Refreshes the session by logging in with the stored session id passed as the device-id
     * argument; only success runs the listener, and a failure signs the user out through
     * onLoginFailure.
     */
    private void callAutoLogin() {

        startLoading();

        login(null, null, Globals.sessionId, null, false,
                new LoginListener() {

                    @Override
                    public void onSuccess() {
                        // redirect to main view
                        Fragment topFragment = FragmentUtil.getTop(StartupActivity.this);
                        // With a fragment already on top, or after a branding change that already
                        // rebuilt the main view, the current view is kept and only the intent and
                        // tip checks run.
                        if(topFragment != null || isBrandingChangeHandled){
                            handleIntent(getIntent());
                            shouldDisplayATip();
                            stopLoading();
                        }
                        else{
                            // An empty stack gets the main view, and the follow-up work waits for
                            // its onReady callback.
                            redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
                                @Override
                                public void onReady() {
                                    handleIntent(getIntent());
                                    shouldDisplayATip();
                                    if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                                        try {
                                            Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                                            JSONObject initialActionInfo = new JSONObject();
                                            initialActionInfo.put("FullScreen", 1);
                                            menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Globals.checkForUpdate(StartupActivity.this);
                                    stopLoading();
                                }
                            });
                        }

                    }

                }
        );
    }

    /**
     * Replaces the stack with a new main view fragment; when branding exists, the fragment starts
     * hidden and the listener runs when it reports ready.
     */
    public void redirectToMainView(MainViewFragment.MainViewFragmentListener mainViewFragmentListener) {

        // Without stored branding the main view is created visible at once, and the listener is
        // not attached.
        boolean visible = !Branding.brandingExists();
        MainViewFragment mainViewFragment = MainViewFragment.newInstance(visible);
        if (mainViewFragmentListener != null) {
            // The listener is attached only to a hidden fragment, so with no branding its onReady
            // steps such as handleIntent do not run from this call.
            if(!visible)
                mainViewFragment.setListener(mainViewFragmentListener);
        }
        FragmentUtil.replace(StartupActivity.this, mainViewFragment, true);
        // A visible main view needs no wait, so loading stops here instead of in onReady.
        if(visible)
            stopLoading();
    }

    /**
     * Default redirect whose onReady handles the intent, tip, initial action and update check,
     * then stops loading.
     */
    public void redirectToMainView() {

        redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
            @Override
            public void onReady() {
                handleIntent(getIntent());
                shouldDisplayATip();
                if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                    try {
                        Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                        JSONObject initialActionInfo = new JSONObject();
                        initialActionInfo.put("FullScreen", 1);
                        menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Globals.checkForUpdate(StartupActivity.this);
                stopLoading();
            }
        });
    }

    public void startLoading() {
        // Only the first call while idle shows the progress view; isLoading is set in both cases.
        if (!(isLoading)) {
            Lib.ShowProgress(this);
        }
        isLoading = true;
    }

    public void stopLoading() {
        // Clears the flag and removes the progress view even when no startLoading call showed it.
        isLoading = false;
        Lib.RemoveProgress();
    }

    /**
     * Reloads library state, fonts, menu data and dark mode for new branding and then rebuilds the
     * main view; it does nothing while activation is on top.
     */
    private void handleNewBranding() {
        // The top fragment is read before the rebuild; onReady uses it to tell a fresh start from
        // a running session.
        Fragment topFragment = FragmentUtil.getTop(this);

        if(topFragment != null)
            if(topFragment instanceof ActivationFragment)
                return;

        Log.e("BRANDING", "new branding detected in StartupAcivity");

        // Setting this before the rebuild makes a later successful auto-login keep the rebuilt
        // view instead of redirecting again.
        isBrandingChangeHandled = true;
        Lib.init(StartupActivity.this);
        setFonts(StartupActivity.this);
        setLeftMenuData();
        checkForDefaultDarkMode();

        redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
            @Override
            public void onReady() {

                // With an empty stack before the rebuild this counts as a fresh start and runs the
                // full onReady steps; otherwise only the pending intent is handled.
                if(topFragment == null) {
                    handleIntent(getIntent());
                    shouldDisplayATip();
                    if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                        try {
                            Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                            JSONObject initialActionInfo = new JSONObject();
                            initialActionInfo.put("FullScreen", 1);
                            menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Globals.checkForUpdate(StartupActivity.this);
                } else {
                    handleIntent(getIntent());
                }
                stopLoading();
            }
        });

    }

    /**
     * Called by login only after the response has been passed to onLogin.
     */
    public interface LoginListener {
        void onSuccess();
    }

    /**
     * Shows a dialog for a notification intent, with buttons built from the ACTIONS and
     * ACTION_INFO extras when both are present, or with plain View and Close buttons otherwise.
     */
    private void onNotificationReceived(Intent intent) {

        if (intent != null) {

            // Notifications are dropped until activation is complete and a session id exists.
            if (!Globals.activationComplete || Globals.sessionId.length() == 0)
                return;


            Bundle extras = intent.getExtras();

            if (extras != null) {

                // The dialog text comes from the MESSAGE extra and is empty when the extra is
                // absent.
                final String message = extras.getString("MESSAGE", "");
                // The alert id arrives as a string; -1 is used when it is absent, and the View
                // buttons pass it to getAlert.
                final int alertId = Integer.valueOf(extras.getString("ALERT_ID", "-1"));
                // The unread count comes as an int extra, defaulting to 0, which adds no unread
                // line.
                final int unreadAlertsCount = extras.getInt("UNREAD_COUNT", 0);

                String unreadAlertsInfo = "";
                // Worked numbers: a count of 3 gives the PART1 text, "2" and the plural PART2
                // text. A count of 2 gives PART1, "1" and the singular PART2. A count of 1 gives
                // "0" with the plural text. Zero or a negative count leaves the line empty.
                if (unreadAlertsCount > 0) {
                    unreadAlertsInfo = unreadAlertsCount == 2 ? LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlertsCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_LBL_TAG) : LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlertsCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_PLURAL_LBL_TAG);
                }

                // A visible alert list is refreshed two seconds later so it picks up the new
                // alert.
                updateAlertListWhenNotificationArrives();

                // Both extras are required for the action dialog; if either fails to parse as
                // JSON, no dialog is shown at all.
                if (extras.containsKey("ACTIONS") && extras.containsKey("ACTION_INFO")) {

                    JSONArray actions = null;
                    JSONObject actionInfo = null;

                    try {
                        String tmpActions = extras.getString("ACTIONS", "");

                        if (tmpActions != null && !tmpActions.isEmpty()){
                            actions = new JSONArray(tmpActions);
                        }

                        String tmpActionInfo = extras.getString("ACTION_INFO", "");

                        if (tmpActionInfo != null && !tmpActionInfo.isEmpty()){
                            actionInfo = new JSONObject(tmpActionInfo);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (actions != null && actionInfo != null) {
                        ArrayList<ActionButton> actionButtonArrayList = new ArrayList<>();
                        // One slot per known action; an action repeated in the array overwrites
                        // its slot, so only its last entry is kept.
                        ActionButton addEventToCalendarBtn = null, viewEventDetailBtn = null, attendEventBtn = null, inviteEventBtn = null, setReminderBtn = null, sendSampleBtn = null, showMemberBtn = null;

                        // A bad entry, such as one missing identifier or btnLblTag or with a
                        // non-numeric id, is printed and skipped without stopping the loop.
                        for (int i = 0; i < actions.length(); i++) {
                            try {
                                JSONObject obj = actions.getJSONObject(i);
                                String actionIdentifier = obj.getString("identifier");
                                String actionLabelTag = obj.getString("btnLblTag");
                                Resources res = getResources();
                                // getIdentifier returns 0 when the tag is not a string resource of
                                // this package, which is why the check below is for values under
                                // 1.
                                int actionLabelId = res.getIdentifier(actionLabelTag, "string", getPackageName());
                                // falls back to the tag itself when no localized label is found
                                String actionLabel = actionLabelTag;
                                // Without an Android resource, a non-empty LocStringUtil value
                                // is used. With one, a non-empty LocStringUtil value wins, then a
                                // non-empty resource string. Otherwise the raw tag stays.
                                if (actionLabelId < 1) {
                                    String tmpLabel = LocStringUtil.getString(actionLabelTag);
                                    if (!tmpLabel.equals("")) {
                                        actionLabel = tmpLabel;
                                    }
                                } else {
                                    String tmpLabel = LocStringUtil.getString(actionLabelTag);
                                    if (!tmpLabel.equals("")) {
                                        actionLabel = tmpLabel;
                                    } else {
                                        String androidLocalizedLabel = getString(actionLabelId);
                                        if (!androidLocalizedLabel.equals("")) {
                                            actionLabel = androidLocalizedLabel;
                                        }
                                    }
                                }

                                if (!actionIdentifier.isEmpty() && actionInfo != null) {

                                    switch (actionIdentifier) {

                                        case "AddEventToCalendar":

                                            // Event actions are built only when ACTION_INFO has an
                                            // eventId; the id is parsed once and captured by the
                                            // click handler.
                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                // Each handler first cancels the dialog stored in
                                                // the clicked view's tag, then runs the action.
                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // add event to calendar
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        addEventToCalendar(eventId);
                                                    }
                                                };

                                                addEventToCalendarBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        case "ViewEventDetail":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // view event detail
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        showEventDetail(eventId);
                                                    }
                                                };

                                                viewEventDetailBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        case "AttendEvent":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // attend to the event
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        attendToEvent(eventId);
                                                    }
                                                };

                                                attendEventBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        case "InviteEvent":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // invite to the event
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        inviteToEvent(eventId);
                                                    }
                                                };

                                                inviteEventBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        case "SetReminder":

                                            if (actionInfo.has("memberId")) {
                                                // Reminder and member actions need a numeric
                                                // memberId in ACTION_INFO.
                                                final int memberId = Integer.parseInt(actionInfo.getString("memberId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        setMemberReminder(memberId);
                                                    }
                                                };

                                                setReminderBtn = new ActionButton(actionLabel, true, listener);

                                                // Building the reminder button also refreshes any
                                                // visible member view with a null reminder date at
                                                // once.
                                                verifyUpdateViewAfterReminderSet(memberId, null);
                                            }

                                            break;

                                        case "SendSample":

                                            // A sample needs sku, country, language and memberId;
                                            // the memberId is kept as a string here.
                                            if (actionInfo.has("sku") && actionInfo.has("country") && actionInfo.has("language") && actionInfo.has("memberId")) {
                                                final String sku = actionInfo.getString("sku");
                                                final String memberId = actionInfo.getString("memberId");
                                                final String country = actionInfo.getString("country");
                                                final String language = actionInfo.getString("language");

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // send sample
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        showSampleViewToSendSample(sku, memberId, country, language);
                                                    }
                                                };

                                                sendSampleBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        case "ShowMember":

                                            if (actionInfo.has("memberId")) {
                                                final int memberId = Integer.parseInt(actionInfo.getString("memberId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {

                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        showMemberDetail(memberId, false);
                                                    }
                                                };

                                                showMemberBtn = new ActionButton(actionLabel, true, listener);
                                            }

                                            break;

                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Layout precedence: sample, then reminder, then show-member, then event
                        // buttons, then a plain dialog; each layout adds View and Close, and the
                        // sample and reminder layouts also append the show-member slot.
                        if (sendSampleBtn != null) {
                            actionButtonArrayList.add(sendSampleBtn);
                            // View opens the alert page for this notification's alert id, then
                            // cancels the dialog.
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(showMemberBtn);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (setReminderBtn != null) {
                            // Reminder layout: set reminder, View, the show-member slot, then
                            // Close.
                            actionButtonArrayList.add(setReminderBtn);
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(showMemberBtn);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (showMemberBtn != null) {
                            // Member layout: show member, View, then Close.
                            actionButtonArrayList.add(showMemberBtn);
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (addEventToCalendarBtn != null || viewEventDetailBtn != null || attendEventBtn != null || inviteEventBtn != null) {
                            // Event buttons always appear in the fixed order calendar, detail,
                            // attend, invite; for example, actions [AttendEvent, ViewEventDetail]
                            // give [detail, attend, View, Close].
                            if (addEventToCalendarBtn != null)
                                actionButtonArrayList.add(addEventToCalendarBtn);
                            if (viewEventDetailBtn != null)
                                actionButtonArrayList.add(viewEventDetailBtn);
                            if (attendEventBtn != null)
                                actionButtonArrayList.add(attendEventBtn);
                            if (inviteEventBtn != null)
                                actionButtonArrayList.add(inviteEventBtn);

                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else {
                            // No recognized action produced a button, so only View and Close are
                            // shown.
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {

                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        }

                        // The action dialog gets the message, the unread line and the ordered
                        // button list.
                        Lib.ShowNotificationAlertDialog(StartupActivity.this, null, message, unreadAlertsInfo, actionButtonArrayList, null);
                    }
                } else {

                    // Without action extras the dialog has fixed View and Close buttons; both
                    // clear Globals.notificationDialog after cancelling.
                    Lib.ShowNotificationAlertDialog(StartupActivity.this, null, message, LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG),
                            new OnOneClickListener() {

                                @Override
                                public void onOneClick(View v) {
                                    // show alert
                                    getAlert(alertId, true, true);
                                    ((Dialog) v.getTag()).cancel();

                                    Globals.notificationDialog = null;
                                }
                            }, new OnOneClickListener() {

                                @Override
                                public void onOneClick(View v) {
                                    // close popup
                                    ((Dialog) v.getTag()).cancel();

                                    Globals.notificationDialog = null;
                                }
                            });
                }

                // The extras are emptied after use, so the same bundle does not show the dialog a
                // second time.
                extras.clear();
            }
        }
    }


    /**
     * Runs the action carried by a notification intent, or opens the alert page when only ALERT_ID
     * is present; afterwards it cancels all shown notifications and clears the activity's intent.
     */
    public void handleIntent(Intent intent) {

        if (intent != null) {

            try {

                Bundle extras = intent.getExtras();

                if (extras != null) {
                    try {

                        // With activation incomplete or no session, any intent with extras shows
                        // the please-login alert instead of running its action.
                        if (!Globals.activationComplete || Globals.sessionId.length() == 0) {

                            Lib.ShowSimpleAlertDialog(StartupActivity.this, null, LocStringUtil.getString(StartupActivity.this, R.string.PLEASE_LOGIN_ALERT_LBL_TAG), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                        } else {

                        int actionType = -1;// unknown action
                        JSONObject actionInfo = null;

                            if (extras.containsKey("ACTION") && extras.containsKey("ACTION_INFO") && extras.containsKey("ALERT_ID")) {
                                String tmpActionInfo = extras.getString("ACTION_INFO", "");
                                String tmpAction = extras.getString("ACTION", "");
                                // a malformed alert id aborts the action handling
                                Integer.parseInt(extras.getString("ALERT_ID", "0"));
                                // The reminder flag is read here but used only by the ShowMember
                                // action.
                                boolean isReminderNotification = extras.getBoolean("IS_REMINDER_NOTIFICATION", false);


                                if (tmpActionInfo != null && !tmpActionInfo.isEmpty()) {
                                    actionInfo = new JSONObject(tmpActionInfo);
                                }


                                if (!tmpAction.isEmpty() && actionInfo != null) {

                                    // The action name is mapped to a local number first, so the
                                    // dispatch below has one case per known action; an unknown
                                    // name maps to -1 and does nothing.
                                    switch (tmpAction) {

                                        case "AddEventToCalendar":
                                            actionType = 1;
                                            break;

                                        case "ViewEventDetail":
                                            actionType = 2;
                                            break;

                                        case "AttendEvent":
                                            actionType = 3;
                                            break;

                                        case "InviteEvent":
                                            actionType = 4;
                                            break;

                                        case "SetReminder":
                                            actionType = 5;
                                            break;

                                        case "SendSample":
                                            actionType = 6;
                                            break;

                                        case "ShowMember":
                                            actionType = 7;
                                            break;

                                        case "ViewMore":
                                            actionType = 0;
                                            break;

                                        default:
                                            actionType = -1;
                                            break;
                                    }

                                    switch (actionType) {

                                        // ViewMore replays the same intent through
                                        // onNotificationReceived, which shows the action dialog
                                        // only if the intent also carries ACTIONS.
                                        case 0:
                                            onNotificationReceived(intent);
                                            break;

                                        case 1:

                                            // Each event action parses eventId from ACTION_INFO; a
                                            // missing key skips the action, while a non-numeric id
                                            // throws into the catch below.
                                            if (actionInfo.has("eventId")) {
                                                addEventToCalendar(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 2:

                                            if (actionInfo.has("eventId")) {
                                                showEventDetail(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 3:

                                            if (actionInfo.has("eventId")) {
                                                attendToEvent(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 4:

                                            if (actionInfo.has("eventId")) {
                                                inviteToEvent(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 5:

                                            if (actionInfo.has("memberId")) {
                                                setMemberReminder(Integer.parseInt(actionInfo.getString("memberId")));
                                            }

                                            break;

                                        // SendSample needs sku and memberId; country and language
                                        // default to "US" and "en" when they are missing.
                                        case 6:
                                            if (actionInfo.has("sku") && actionInfo.has("memberId")) {
                                                String country = "US";
                                                String language = "en";
                                                if (actionInfo.has("country")) {
                                                    country = actionInfo.getString("country");
                                                }
                                                if (actionInfo.has("language")) {
                                                    language = actionInfo.getString("language");
                                                }
                                                String sku = actionInfo.has("sku") ? actionInfo.getString("sku") : "";
                                                String memberId = actionInfo.has("memberId") ? actionInfo.getString("memberId") : "";
                                                showSampleViewToSendSample(sku, memberId, country, language);
                                            }

                                            break;

                                        case 7:

                                            if (actionInfo.has("memberId")) {
                                                // The reminder flag makes showMemberDetail refresh
                                                // the member's reminder view before showing the
                                                // details.
                                                showMemberDetail(Integer.parseInt(actionInfo.getString("memberId")), isReminderNotification);
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                }
                            } else if (extras.containsKey("ALERT_ID")) {
                                // An intent with ALERT_ID but without an action opens that alert's
                                // page.
                                startLoading();
                                final int alertId = Integer.parseInt(extras.getString("ALERT_ID", "0"));
                                getAlert(alertId, true, false);
                            }
                        }
                        // All of the app's shown notifications are cleared once the intent's
                        // extras have been handled.
                        NotificationManagerCompat.from(this).cancelAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clear the intent so it is not handled again
        setIntent(null);
    }

    /**
     * Asks WebPageFragment.GetCalendarFileIfExists for the event's calendar file and hands it to a
     * calendar app, or opens the generator link directly when no file is provided.
     */
    public void addEventToCalendar(final int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        Lib.ShowProgress(StartupActivity.this);

        // The link is built from the branding host and distro; for example, eventId 42 ends in
        // generate-ics.php?Id=42.
        String eventFileGeneratorURL = Branding.apiHostRelease + Branding.apiDistro + "/public/generate-ics.php?Id=" + eventId;
        WebPageFragment.GetCalendarFileIfExists fileIfExists = new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, eventFileGeneratorURL, new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
            @Override
            public void onFileDownloaded(boolean success, File file) {
                try {
                    Intent calendarApp = new Intent(Intent.ACTION_VIEW);
                    // A true flag with a downloaded file opens a chooser for calendar apps; a true
                    // flag without a file shows the failure alert.
                    if (success) {
                        if (file != null) {
                            Uri uriFile = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriFile = FileProvider.getUriForFile(StartupActivity.this, getString(R.string.file_provider_authority), file);
                            }
                            calendarApp.setData(uriFile);
                            calendarApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent openInChooser = Intent.createChooser(calendarApp, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));
                            Lib.RemoveProgress();
                            // The chooser opens only if some app handles the view intent;
                            // otherwise the generic failure alert is shown.
                            if (calendarApp.resolveActivity(getPackageManager()) != null) {
                                startActivity(openInChooser);
                            } else {
                                onFailure();
                            }
                        } else {
                            onFailure();
                        }
                    } else {
                        // Without a downloaded file the generator link itself is opened with
                        // ACTION_VIEW.
                        calendarApp.setData(Uri.parse(eventFileGeneratorURL));
                        startActivity(calendarApp);
                        Lib.RemoveProgress();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onFailure();
                }
            }
        });
        fileIfExists.execute();
    }

    /**
     * Marks attendance for an event: an event list or event details view on top does it through
     * its own handler; otherwise a request of type 22 is sent and the server's text is shown.
     */
    public void attendToEvent(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).attendToEvent(eventId, true);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventDetailsFragment) {
            ((EventDetailsFragment) FragmentUtil.getTop(this)).attendToEvent(true);
        } else {
            RequestObject request = new RequestObject(EventAttendMessage.create(eventId, true), 22);
            serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(StartupActivity.this);
            serviceApiHelperAttendEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
                @Override
                public void onMsgReceive(EventCreateAttendResponse eventCreateAttendResponse) {
                    try {
                        // Only a non-null response text is shown; a null text shows nothing.
                        String text = eventCreateAttendResponse.getText();
                        if (text != null) {
                            Lib.ShowSimpleAlertDialog(StartupActivity.this, null, text, LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onMsgFailure(String errorMessage) {
                    onFailure();
                }

                @Override
                public void onHttpFailure() {
                    onFailure();
                }
            });
        }
    }

    /**
     * Starts an invite to an event, through the event list or details fragment when one is on top,
     * or through onInviteToEvent otherwise.
     */
    public void inviteToEvent(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).inviteToEvent(eventId);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventDetailsFragment) {
            ((EventDetailsFragment) FragmentUtil.getTop(this)).inviteToEvent();
        } else {
            onInviteToEvent(eventId);
        }
    }

    /**
     * Loads the event list first, checks that eventId is in it, then opens the send view and
     * submits the invite with the chosen members, method and schedule.
     */
    public void onInviteToEvent(final int eventId) {
        RequestObject request = new RequestObject(EventsMessage.create(null, 0), 11);
        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperInviteToEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventsListResponse>() {
            @Override
            public void onMsgReceive(EventsListResponse eventsListResponse) {
                ArrayList<EventItem> eventItemList = null;
                boolean showProspectConsentMessageField = false;
                try {
                    eventItemList = new ArrayList<>(eventsListResponse.getEvents());
                    // The server flag 1 turns on the prospect-consent field; any other value
                    // leaves it off.
                    showProspectConsentMessageField = eventsListResponse.getShowProspectConsent() == 1;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                boolean isEventIdValid = false;
                if (eventItemList != null && eventItemList.size() > 0) {
                    for (EventItem eventItem : eventItemList) {
                        if (eventItem.eventId == eventId) {
                            isEventIdValid = true;
                            break;
                        }
                    }
                }

                // An id not in the returned list, or an empty or failed list, ends the flow
                // without any message.
                if (!isEventIdValid)
                    return;

                JSONObject dataEntry = null;
                JSONObject dataConfirm = null;

                try {
                    dataEntry = new JSONObject();
                    // The entry view receives the event id and the EVENT send type, so the message
                    // template is built for this event.
                    dataEntry.put("memberTemplateEventId", eventId);
                    dataEntry.put("memberTemplateViewType", Types.SendType.EVENT.getValue());

                    dataConfirm = new JSONObject();
                    dataConfirm.put("showProspectConsent", showProspectConsentMessageField);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The send view walks through prospect entry, confirmation and then the
                // send-method choice, in this order.
                ArrayList<SendViews> sendViews = new ArrayList<>();
                sendViews.add(new SendViews("prospect_entry_view", dataEntry));
                sendViews.add(new SendViews("prospect_confirmation_view", dataConfirm));
                sendViews.add(new SendViews("send_method_view", null));

                Lib.showSendView(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_MEMBER_LBL_TAG), sendViews, true, false, new SendFragment.SendViewListener() {
                    @Override
                    public void onSendReady(HashMap<String, Object> sendReadyInfo, Fragment fragmentRef) {
                        // The send fragment is removed only if it is still on top, so another view
                        // pushed in the meantime is left alone.
                        if (FragmentUtil.amITop(StartupActivity.this, fragmentRef)) {
                            FragmentUtil.remove(StartupActivity.this);
                        }
                        ArrayList memberIds = null;
                        Calendar calendar = null;
                        int sendMethod = -1;
                        int sendMethodApp = -1;
                        InvitationItem invitationItem = null;
                        // Keys missing from sendReadyInfo keep their defaults: -1 for the methods
                        // and null for the others.
                        if (sendReadyInfo != null) {
                            calendar = (sendReadyInfo.containsKey("reminderScheduleDateTime")) ? (Calendar) sendReadyInfo.get("reminderScheduleDateTime") : null;
                            sendMethod = (sendReadyInfo.containsKey("method")) ? (Integer) sendReadyInfo.get("method") : -1;
                            sendMethodApp = (sendReadyInfo.containsKey("methodApp")) ? (Integer) sendReadyInfo.get("methodApp") : -1;
                            invitationItem = (sendReadyInfo.containsKey("invitationItem")) ? (InvitationItem) sendReadyInfo.get("invitationItem") : null;
                            memberIds = (sendReadyInfo.containsKey("membersPtr")) ? (ArrayList) sendReadyInfo.get("membersPtr") : null;
                        }

                        Lib.ShowProgress(StartupActivity.this);
                        // Request type 32 carries the invite; its response goes to
                        // onInviteToEventResponse, which starts the actual email, SMS or chat
                        // step.
                        RequestObject request = new RequestObject(EventInviteMessage.create(eventId, invitationItem, memberIds, calendar, sendMethod, sendMethodApp), 32);
                        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(StartupActivity.this);
                        serviceApiHelperInviteToEvent.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
                            @Override
                            public void onMsgReceive(JSONObject result) {
                                onInviteToEventResponse(result);
                            }

                            @Override
                            public void onMsgFailure(String errorMessage) {
                                onFailure();
                            }

                            @Override
                            public void onHttpFailure() {
                                onFailure();
                            }
                        });
                    }
                });
            }

            @Override
            public void onMsgFailure(String errorMessage) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Carries out the sending step named in an invite response: an email draft, a chat-app
     * hand-off, an SMS, or a plain text alert, and then runs any finished action.
     */
    private void onInviteToEventResponse(JSONObject json) {
        try {
            String text = null;
            // Text is shown only when the response has no email and no finished action.
            if (json.has("Text"))
                text = json.getString("Text");

            String onFinishedAction = null;
            // An empty OnFinishedAction counts as none.
            if (json.has("OnFinishedAction") && json.getString("OnFinishedAction").length() > 0)
                onFinishedAction = json.getString("OnFinishedAction");

            // The progress shown before the invite request is removed before any dialog or app
            // appears.
            Lib.RemoveProgress();

            if (!json.has("Sms")) {
                // isNull is true for a missing key as well as for a JSON null, so a response
                // without Email falls through to the text alert.
                if (!json.isNull("Email")) {
                    try {
                        JSONObject emailObject = json.getJSONObject("Email");
                        String emailSubject = "", emailAddress, emailText;
                        if (emailObject.has("EmailSubject"))
                            emailSubject = emailObject.getString("EmailSubject");

                        emailAddress = emailObject.has("EmailAddress") ? emailObject.getString("EmailAddress") : "";
                        emailText = emailObject.has("EmailText") ? emailObject.getString("EmailText") : "";
                        EmailUtil.sendMessageOther(StartupActivity.this, emailAddress, emailSubject, emailText);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                } else if (text != null && text.length() > 0 && onFinishedAction == null) {
                    Lib.ShowAlertDialog(StartupActivity.this, "", text, LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((Dialog) view.getTag()).cancel();
                        }
                    });
                }
            } else { //Has sms
                // A failure while handling the sms still lets the finished action run
                try {
                    // A MethodApp value means the message goes through a chat app: the text is
                    // copied to the clipboard and a bottom sheet explains and starts the hand-off.
                    if (json.has("MethodApp")) {
                        JSONArray smsArray = json.getJSONArray("Sms");
                        if (smsArray.length() > 0) {
                            JSONObject firstSms = smsArray.getJSONObject(0);
                            String smsMessage = firstSms.getString("SmsText");
                            // A trailing '#' is dropped, so "See you#" becomes "See you".
                            if (!smsMessage.isEmpty() && smsMessage.charAt(smsMessage.length() - 1) == '#')
                                smsMessage = smsMessage.substring(0, smsMessage.length() - 1);
                            String phoneNumber = firstSms.getString("SmsPhoneNumbers");
                            // MethodApp picks both the label shown in the sheet and the chat
                            // helper that the start button calls.
                            final int methodApp = json.getInt("MethodApp");
                            String messageAppName = SendFragment.getStringFromSendToMethodTag(StartupActivity.this, methodApp);
                            String sharingTo = String.format(LocStringUtil.getString(StartupActivity.this, R.string.SHARE_TO_LBL_MSG), messageAppName);
                            String sendingTo = LocStringUtil.getString(StartupActivity.this, R.string.START_LBL_TAG) + " " + messageAppName;
                            String copyToClipboard = String.format(LocStringUtil.getString(StartupActivity.this, R.string.SEND_TO_CHAT_DIALOG_MSG), messageAppName);
                            String copyStringClipboardId = "text";
                            {
                                // Copying first lets the user paste the text into the chat app if
                                // the app does not fill it in.
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(copyStringClipboardId, smsMessage);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                            LayoutInflater layoutInflater = getLayoutInflater();
                            View viewChoice = layoutInflater.inflate(R.layout.view_send_to_chat, null);

                            ViewGroup viewGroup = (ViewGroup) viewChoice;
                            // The inflated sheet gets the branded fonts and the dark-mode image
                            // alpha before it is shown.
                            StartupActivity.setFontForContainer(viewGroup);
                            StartupActivity.setAlphaToImages(viewGroup);

                            TextView mLabelMsg = viewChoice.findViewById(R.id.send_to_chat_msg_text);
                            mLabelMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                            mLabelMsg.setText(copyToClipboard);
                            TextView smsMessageView = viewChoice.findViewById(R.id.send_to_chat_sms_text);
                            smsMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                            smsMessageView.setText(smsMessage);
                            Button startBtn = viewChoice.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(StartupActivity.this, startBtn);
                            Lib.setDarkModeTextColor(StartupActivity.this, startBtn);
                            startBtn.setText(sendingTo);
                            final String smsText = smsMessage;
                            startBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    try {
                                        // Codes 3, 4, 5, 6, 8, 9 and 10 each call one chat helper,
                                        // only if that helper reports its app exists; any other
                                        // code only dismisses the sheet.
                                        switch (methodApp) {
                                            case 3:
                                                if (WhatsAppUtil.exists(StartupActivity.this))
                                                    WhatsAppUtil.sendMessage(StartupActivity.this, smsText, phoneNumber);
                                                break;
                                            case 4:
                                                if (FacebookMessengerUtil.exists(StartupActivity.this))
                                                    FacebookMessengerUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 5:
                                                if (LineChatUtil.exists(StartupActivity.this))
                                                    LineChatUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 6:
                                                if (WeChatUtil.exists(StartupActivity.this))
                                                    WeChatUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 8:
                                                if (KakaoTalkUtil.exists(StartupActivity.this))
                                                    KakaoTalkUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 9:
                                                if (GoogleVoiceUtil.exists(StartupActivity.this))
                                                    GoogleVoiceUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 10:
                                                if (TelegramAppUtil.exists(StartupActivity.this))
                                                    TelegramAppUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                        }
                                        // The sheet is dismissed after the hand-off, and also when
                                        // the code matched no helper.
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception exception) {
                                        onFailure();
                                    }
                                }
                            });
                            Button cancelBtn = viewChoice.findViewById(R.id.send_to_chat_cancel_btn);
                            cancelBtn.setText(LocStringUtil.getString(StartupActivity.this, R.string.CANCEL_SHARING_LBL_TAG));
                            Lib.setDarkModeBackgroundColor(StartupActivity.this, cancelBtn);
                            Lib.setDarkModeTextColor(StartupActivity.this, cancelBtn);
                            cancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                            // The sheet is created only after both buttons have listeners; they
                            // reach it through the field at click time.
                            bottomSheetDialog = new CustomBottomSheetGenericView(StartupActivity.this, sharingTo, viewChoice);
                            bottomSheetDialog.show();
                        }
                    } else {
                        // Without MethodApp the first SMS entry is sent through the phone's SMS
                        // path, after a one-time confirmation.
                        JSONArray smsArray = json.getJSONArray("Sms");
                        String firstTimeMsg = json.getString("SmsFirstTimeMsg");
                        String smsText = smsArray.getJSONObject(0).getString("SmsText");
                        String phoneNumber = smsArray.getJSONObject(0).getString("SmsPhoneNumbers");
                        // On the first SMS the server's message asks for confirmation; Yes stores
                        // the flag as false in the "Preferences" file and then sends, while No
                        // only closes the dialog.
                        if (Globals.firstTimeSendSms) {
                            Lib.ShowAlertDialog(StartupActivity.this, "", firstTimeMsg, LocStringUtil.getString(StartupActivity.this, R.string.YES_LBL_TAG), LocStringUtil.getString(StartupActivity.this, R.string.NO_LBL_TAG), new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    SharedPreferences.Editor sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                    sharedPreferences.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false;

                                    sharedPreferences.apply();
                                    SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                                    ((Dialog) view.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    ((Dialog) view.getTag()).cancel();
                                }
                            });
                        } else {
                            // Later SMS are sent straight away, without a prompt.
                            SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // The finished action runs after the email or chat step has started: the app returns
            // home first, then menuCB opens the named action.
            if (onFinishedAction != null) {
                homeBtnCB();
                menuCB(onFinishedAction, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an event's details in the event list on top, or pushes a new event list opened at that
     * event.
     */
    public void showEventDetail(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).displayEventDetails(eventId);
        } else {
            FragmentUtil.add(this, EventListFragment.newInstance(eventId), true);
        }
    }

    /**
     * Shows a member's details, reusing the member list when it is on top or directly below a
     * details view, or else pushing a new list opened at that member.
     */
    public void showMemberDetail(int memberId, boolean fromReminder) {
        closeLeftMenu();
        closeRightMenu(null);
        // For reminder notifications the list's reminder display is refreshed before the details
        // open.
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
            if (fromReminder)
                verifyUpdateViewAfterReminderSet(memberId, null);
            ((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberDetailsFragment) {
            // With details on top, the details view is removed and the member is shown from the
            // list beneath it, but only if that view is a member list.
            Lib.ShowProgress(this);
            FragmentUtil.remove(this);
            if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
                if (fromReminder)
                    verifyUpdateViewAfterReminderSet(memberId, null);
                ((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
            }
        } else {
            // Any other top view gets a new member list opened at the member.
            FragmentUtil.add(this, MemberListFragment.newInstance(memberId), true);
        }
    }

    /**
     * Lets the user pick a date and time for a member reminder and sends it when it lies in the
     * future.
     */
    public void setMemberReminder(final int memberId) {
        closeLeftMenu();
        closeRightMenu(null);
        Calendar defaultDate = Calendar.getInstance();
        // The default is the next full hour: at 14:37 one hour is added, giving 15:37, and the
        // minutes, seconds and milliseconds are then zeroed to 15:00.
        defaultDate.add(Calendar.HOUR, 1);
        defaultDate.set(Calendar.MINUTE, 0);
        defaultDate.set(Calendar.SECOND, 0);
        defaultDate.set(Calendar.MILLISECOND, 0);
        Lib.showDateTimePicker(StartupActivity.this, defaultDate, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar calendar) {
                try {
                    // A time already past shows the future-date message, and nothing is sent.
                    if (calendar.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        setReminderToMember(memberId, calendar);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onFailure();
                }
            }

            @Override
            public void onNothingSelected() {
                // Cancelling the picker refreshes the member views with a null reminder date.
                verifyUpdateViewAfterReminderSet(memberId, null);
            }
        });
    }

    private void showSampleViewToSendSample(String sku, String memberId, String country, String language) {
        closeLeftMenu();
        closeRightMenu(null);
        // A samples fragment already on top is removed first, so the new one for this sample
        // replaces it instead of stacking on it.
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof SamplesFragment) {
            Lib.ShowProgress(this);
            FragmentUtil.remove(this);
        }
        FragmentUtil.add(this, SamplesFragment.newInstance(sku, memberId, country, language), true);

    }

    public interface WebPageListener {
        void onGetWebPage(JSONObject response);
    }

    /**
     * Opens an alert's page full screen in a new web page fragment, replacing a web page fragment
     * already on top; it does nothing without a valid user id and session.
     */
    public void getAlert(int alertId, boolean showDialogNotify, boolean bEditPublic) {
        // A user id of -1 or 0, or a null or empty session, means no one is logged in, so the call
        // returns at once.
        if(Globals.userId == -1 || Globals.userId == 0 || Globals.sessionId == null || Globals.sessionId.equals("")) {
            return;
        }

        closeLeftMenu();
        closeRightMenu(null);

        Bundle bundle = new Bundle();
        bundle.putInt("webViewAlertId", alertId);

        ArrayList<ArrayList<String>> options = new ArrayList<>();
        ArrayList<String> optionRow1 = new ArrayList<>();

        optionRow1.add("FullScreen");
        optionRow1.add("1");

        options.add(optionRow1);

        bundle.putSerializable("options", options);

        Fragment fragment = new WebPageFragment();
        fragment.setArguments(bundle);

        Fragment topMost = FragmentUtil.getTop(this);
        // Replacing a top web page fragment keeps alert pages from stacking when several alerts
        // are opened in turn.
        if(topMost!= null && topMost instanceof WebPageFragment) {
            Lib.ShowProgress(this);
            FragmentUtil.remove(this, false);
        }

        FragmentUtil.add(this, fragment, Boolean.TRUE);
    }

    //region Members
    private void setReminderToMember(int memberId, Calendar reminderDate) {
        // Sends the reminder as request type 106; a response with Text shows the message and
        // updates the visible member view with the new date.
        RequestObject obj = new RequestObject(MemberSetReminderMessage.create(memberId, reminderDate), 106);

        this.serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(this);

        this.serviceApiHelperModifyMembers.enqueue(obj, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                try {
                    // A response without Text updates nothing and shows nothing.
                    if(response.has("Text")) {
                        String message = response.getString("Text");
                        Lib.ShowSimpleAlertDialog(StartupActivity.this, message);
                        verifyUpdateViewAfterReminderSet(memberId, reminderDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMsgFailure(String error) {
                StartupActivity.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                StartupActivity.this.onFailure();
            }
        });
    }

    private void verifyUpdateViewAfterReminderSet(int memberId, Calendar reminderDate) {
        Fragment fragment = FragmentUtil.getTop(this);

        // Only a member list, edit or details view on top is told about the reminder change; any
        // other view is left as it is.
        if (fragment instanceof MemberListFragment
                || fragment instanceof MemberEditFragment
                || fragment instanceof MemberDetailsFragment) {

            if (fragment instanceof MemberListFragment) {
                (( MemberListFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
            else if (fragment instanceof MemberDetailsFragment) {
                (( MemberDetailsFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
            else if (fragment instanceof MemberEditFragment) {
                (( MemberEditFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
        }
    }

    //endregion

    //region Notification channels
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Set channel Ids and names
                String channelId = getString(R.string.custom_notification_channel_id);
                // The channel name is the resource string formatted with the branded app name.
                CharSequence channelName = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);

                // Notification sound from the app's raw resources
                String soundPkgPath = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound;
                Uri uriSound = Uri.parse(soundPkgPath);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Default importance lets notifications make sound without popping up as heads-up.
                int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(uriSound, audioAttributes);

                // Register the channel with the system
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The manager keeps a channel across launches, so this call matters most on the
                // first start.
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Crashlytics
    public void addCustomInfoToPlatforms() {
        // The crash-report user id is set only once a user id other than -1 exists.
        if(Globals.userId != -1) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Globals.userId));
        }
    }
    //endregion

    public void checkForDefaultDarkMode() {
        // The night mode bits of the current configuration decide the start mode together with the
        // branding switch.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark mode is used only when the system is in night mode and branding allows dark mode.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES && Branding.isDarkModeEnabled) {
            setDarkMode();
        }
        else {
            // In every other case the flag is cleared and the left menu gets its plain branded
            // color.
            Globals.isDarkModeEnabled = false;
            leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);
        }
    }

    private void setDarkMode() {
        // Dark mode is ignored unless branding enables it, even when the system is in night mode.
        if(Branding.isDarkModeEnabled) {
            Globals.isDarkModeEnabled = true;

            changeRightMenuColors();

            float darkPer = Branding.darkModePercentage;
            // The percentage becomes a factor; for example, 20 gives 1 - 0.2 = 0.8 for the darker
            // left menu color.
            float newPer = 1 - (darkPer / 100);

            leftMenu.setBackgroundColor(Lib.darkerColor(Branding.appMainViewLeftMenuColor, newPer));


            // Dark and light mode images/icons
            setColorToImages(leftMenu);
            setColorToImages((ViewGroup) bottomMenuContent);

            changeAlertBadgeColor();
        }
    }

    private void setLightMode() {
        // Light mode is applied whatever the branding switch, resetting the flag, the buttons, the
        // menu color, the image tints and the badge.
        Globals.isDarkModeEnabled = false;

        changeRightMenuColors();

        leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);

        setColorToImages(leftMenu);
        setColorToImages((ViewGroup) bottomMenuContent);

        changeAlertBadgeColor();
    }

    private void changeRightMenuColors() {
        Lib.setDarkModeTextColor(this, btnApply, btnClear);
        Lib.setDarkModeBackgroundColor(this, btnApply, btnClear);
    }

    private void changeAlertBadgeColor() {
        if(mAlertBadge != null) {
            // The badge uses the light variant of the darkRed color with white text in both modes.
            int baseColor = ContextCompat.getColor(this, R.color.darkRed);

            CustomColor customColor = CustomColor.make(baseColor);
            int lightColor = customColor.getLightColor();

            // A 25 dp radius turns the badge background into a rounded pill.
            int radius = Lib.convertDpToPixel(this, 25);

            CustomDrawable alertBadgeDrawable = new CustomDrawable(lightColor, radius, radius, radius);
            mAlertBadge.setBackgroundDrawable(alertBadgeDrawable);
            mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());
        }
    }

    //region Preloads
    public void checkForPreloadedView() {
        // Preloads the page of the first top menu entry marked with the preload argument into the
        // shared web view, so it can open quickly later.
        try{
            String action = null;
            if(menusTop.length() > 0) {
                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject jsonObject = menusTop.getJSONObject(i);
                    // The first entry with argument "preload" and an action wins; later entries
                    // are not checked.
                    if (jsonObject.has("argument") && jsonObject.getString("argument").equals("preload")) {
                        if (jsonObject.has("action")) {
                            preloadView = true;
                            action = jsonObject.getString("action");
                            break;
                        }
                    }
                }
            }

            if(preloadView) {
                String[] split = action.split("[|||]+");
                String uri = split[0];
                String html = null;

                if(split.length > 1) {
                    html = split[1];
                }

                // Without a valid link after the separator, the page is fetched from the server by
                // its upper-cased name, for example "HTML5"; otherwise the link is loaded
                // directly.
                if(html == null || html.length() == 0 || !Lib.isStringUrl(html)) {
                    getWebPageForPreload(uri.toUpperCase());
                } else {
                    onPreload(html);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getWebPageForPreload(String uri) {
        // Error alerts are off and no options are passed, so a failed preload stays silent.
        getWebPage(uri, false, false, null, new WebPageListener() {
            @Override
            public void onGetWebPage(JSONObject response) {
                try {
                    String html = "";
                    // A response with no Html field, or an empty one, leaves the web view
                    // unloaded.
                    if (response.has("Html")) {
                        html = response.getString("Html");
                    }

                    if (!html.isEmpty()) {
                        onPreload(html);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches a server page by name as request type 41 and hands the raw response to the listener
     * when one is given; otherwise it opens the page itself, in the browser or in a web page
     * fragment.
     */
    public void getWebPage(String uri, boolean createFailureAlert, boolean removeViewIfExternal, ArrayList<String> options, WebPageListener listener) {
        RequestObject obj = new RequestObject(WebPageMessage.create(uri), 41);

        this.serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(this);

        // Error alerts of the service helper follow createFailureAlert, as do the failure alerts
        // of this class below.
        this.serviceApiHelperGetWebPage.enableErrorAlerts(createFailureAlert);

        this.serviceApiHelperGetWebPage.enqueue(obj, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                try {
                    if(listener != null) {
                        listener.onGetWebPage(response);
                    }
                    else {
                        // PageName, Url and ExternalWeb default to empty or zero when missing.
                        String pageName = response.has("PageName") ? response.getString("PageName") : "";
                        String url = response.has("Url") ? response.getString("Url") : "";
                        // An upper-case URL field overrides Url when both are present.
                        url = response.has("URL") ? response.getString("URL") : url;
                        int external = response.has("ExternalWeb") ? response.getInt("ExternalWeb") : 0;

                        // Pages named with the EXTHTML prefix, or flagged external, open in the
                        // browser, but only when the link is a valid URL.
                        if((pageName.startsWith("EXTHTML") || external == 1) && Lib.isStringUrl(url)) {
                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
                            browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browse);

                            // The caller can ask to drop the current top fragment once the browser
                            // has opened.
                            if(removeViewIfExternal) {
                                FragmentUtil.remove(StartupActivity.this);
                            }
                        } else {
                            // In-app pages get the whole response as a string plus the page name,
                            // so the fragment needs no second request.
                            Bundle bundle = new Bundle();
                            bundle.putString("webViewResponseFromPageName", response.toString());
                            bundle.putString("webViewPageName", pageName);

                            // The NOBACKBUTTON option is the only option read here; it puts
                            // webViewDisableBack as false.
                            if(options != null) {
                                for(String v : options) {
                                    if(v.equals("NOBACKBUTTON")) {
                                        bundle.putBoolean("webViewDisableBack", false);
                                    }
                                }
                            }

                            Fragment fragment = new WebPageFragment();
                            fragment.setArguments(bundle);

                            // The fragment is added under the page name as its tag.
                            FragmentUtil.add(StartupActivity.this, fragment, pageName, Boolean.TRUE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(createFailureAlert) {
                        StartupActivity.this.onFailure();
                    }
                }
            }

            @Override
            public void onMsgFailure(String error) {
                if(createFailureAlert) {
                    StartupActivity.this.onFailure();
                }
            }

            @Override
            public void onHttpFailure() {
                if(createFailureAlert) {
                    StartupActivity.this.onFailure();
                }
            }
        });
    }
    //endregion

    private void onPreload(String url) {
        // Builds the shared static web view with the application context so it can outlive
        // fragments, sets link handling and video support, and then loads either a URL or HTML
        // text.
        webView = new VideoEnabledWebView(getApplicationContext());
        if (webView != null) {

            // Zoom gestures are enabled while the zoom buttons stay hidden.
            webView.requestFocusFromTouch();
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // Any loading indicator is removed once a page finishes.
                        Lib.RemoveProgress();

                        String title = view.getTitle();
                        if (title != null) {
                            if (title.toUpperCase().contains("CORDOVA")) {
                                Lib.RemoveProgress();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every non-null URL returns from this block; true means the link was handled
                    // here and the web view must not load it, and false lets it load normally.
                    if (url != null) {
                        //pridalor:Vendoti:Title:<title>:Link:<url>
                        if (url.contains("pridalor:Vendoti")) {
                            // Only share links that contain Link are acted on; the others are
                            // consumed without action.
                            if (url.contains("Link")) {
                                String title = "";
                                String link = "";
                                String[] array = url.split(":");
                                try {
                                    if (array.length > 0) {
                                        for (int i = 0; i < array.length; i++) {
                                            if (array[i].equals("Link"))
                                                link = array[i + 1] + ":" + array[i + 2];
                                            else if (array[i].equals("Title"))
                                                title = URLDecoder.decode(array[i + 1], StandardCharsets.UTF_8.name());
                                        }
                                        openShareIntent(link, title);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else if (url.startsWith("mailto:")) {
                            try {
                                // mailto links open the mail app through ACTION_VIEW, and the top
                                // fragment is removed afterwards.
                                Uri uri = Uri.parse(url);
                                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(sendIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("tel:")) {
                            try {
                                // tel links open the dialer with the number without placing the
                                // call, and then the top fragment is removed.
                                Uri uri = Uri.parse(url);
                                Intent sendIntent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(sendIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.contains("pridalor:close")) {

                            // A close link only removes the top fragment.
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.regionMatches(true, 0, "pridalor:Menu", 0, 13) || url.equalsIgnoreCase("localpage://MAIN")) {

                            // A menu link, compared case-insensitively on its first 13 characters,
                            // or the main local page removes the top fragment.
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:Alert:")) {
                            // For example, a link ending in Alert:Delete:17 splits into four
                            // parts, with "Delete" at index 2 and 17 at index 3.
                            String[] strings = url.split(":");
                            if (strings.length > 3) {
                                int selectedAlertId = -1;
                                try {
                                    // A non-numeric id leaves -1, and the link is consumed without
                                    // action.
                                    selectedAlertId = Integer.parseInt(strings[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (selectedAlertId != -1) {
                                    if (strings[2] != null) {
                                        if (strings[2].equals("Delete")) {
                                            //pridalor:Alert:Delete:<alert id>  for deleting alert
                                            //update ALert List Fragment
                                            Intent intent = new Intent("MSG_ALERT_DELETE");
                                            // The broadcast lets an alert list drop the row at
                                            // once, before the server confirms the delete.
                                            intent.putExtra("MSG_ALERT_ID", selectedAlertId);
                                            LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intent);

                                            try {
                                                // The page is hidden while the delete runs;
                                                // deleteAlert removes the top fragment once the
                                                // server confirms.
                                                webView.setVisibility(View.INVISIBLE);
                                                deleteAlert(selectedAlertId);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (strings[2].equals("Close")) {
                                            //close this fragment
                                            FragmentUtil.remove(StartupActivity.this);
                                        }
                                    }
                                }
                            } else {
                                // alerts without an alert id
                                if (strings[2] != null) {
                                    // A Close link without an id also removes the top fragment.
                                    if (strings[2].equals("Close")) {
                                        //close this fragment
                                        FragmentUtil.remove(StartupActivity.this);
                                    }
                                }
                            }
                            return true;
                        } else if (url.startsWith("pridalor:GotoAction:")) {

                            String actionId = "";
                            String[] strings = url.split(":");
                            // GotoAction links carry the action id at index 2 and optional data at
                            // index 3; the data travels as menuCB's title argument.
                            if (strings.length > 2) {
                                actionId = strings[2];
                                String data = strings.length > 3 ? strings[3] : "";
                                if (actionId != null) {
                                    if (actionId.length() > 0) {
                                        menuCB(actionId, null, null, data, null);
                                    }
                                }
                            }
                            return true;
                        } else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {

                            // The app returns to the main view first, so the alert list opens on
                            // top of it rather than on the current page.
                            Lib.returnToMainView(StartupActivity.this);
                            FragmentUtil.add(StartupActivity.this, new AlertListFragment(), true);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {
                            // Drops the first 28 characters: the 27-character scheme and
                            // ExternalBrowserUrl prefix plus the separator after it.
                            url = url.substring(28);

                            // Opens a downloaded calendar file with a calendar app if there is one,
                            // otherwise opens the url in a browser
                            Lib.ShowProgress(StartupActivity.this);
                            String finalUrl = url;
                            WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener listener = new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
                                @Override
                                public void onFileDownloaded(boolean isProvider, File file) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        // A true flag with a file opens a calendar-app chooser;
                                        // with no file, the failure alert is shown.
                                        if (isProvider) {
                                            if (file != null) {
                                                Uri uri = Uri.fromFile(file);
                                                Uri contentUri;
                                                // As with event files, API 24 and later need a
                                                // FileProvider content URI for the file to be shared
                                                // with another app.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    contentUri = FileProvider.getUriForFile(StartupActivity.this, getString(R.string.file_provider_authority), file);
                                                } else {
                                                    contentUri = uri;
                                                }
                                                intent.setData(contentUri);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                Intent chooser = Intent.createChooser(intent, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));

                                                Lib.RemoveProgress();
                                                if (intent.resolveActivity(getPackageManager()) != null) {
                                                    startActivity(chooser);
                                                } else {
                                                    StartupActivity.this.onFailure();
                                                }
                                            } else {
                                                Lib.RemoveProgress();
                                                StartupActivity.this.onFailure();
                                            }
                                        } else {

                                            // Without a file the stripped link opens with
                                            // ACTION_VIEW and the top fragment is removed.
                                            intent.setData(Uri.parse(finalUrl));

                                            startActivity(intent);

                                            Lib.RemoveProgress();

                                            FragmentUtil.remove(StartupActivity.this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Lib.RemoveProgress();
                                        StartupActivity.this.onFailure();
                                    }

                                }
                            };

                            // The task decides between the two paths and reports back through the
                            // listener.
                            WebPageFragment.GetCalendarFileIfExists task = new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, url, listener);

                            task.execute();
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:Share:Facebook:".toLowerCase())) {
                            // Everything after the Share:Facebook: prefix is passed as the link to
                            // ShareUtil.shareToFacebook, and the top fragment is removed.
                            String shareUrl = url.substring("pridalor:Share:Facebook:".length());
                            ShareUtil.shareToFacebook(StartupActivity.this, shareUrl, null);
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:share:video")) {
                            // Video share links are consumed with no action.
                            return true;
                        } else if (url.toLowerCase().endsWith(".pdf")) {
                            // open the pdf with the google pdf reader
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                            sendIntent.setDataAndType(Uri.parse(url), "application/pdf");

                            // The PDF opens only when Lib.isIntentAvailable reports a handler for
                            // the given package; otherwise the install-reader message appears.
                            if (Lib.isIntentAvailable(StartupActivity.this, sendIntent, "com.google.android.apps.docs")) {
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(sendIntent);
                                } catch (Exception ex) {
                                    Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
                                            LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                                }
                            } else {
                                Lib.ShowSimpleAlertDialog(StartupActivity.this, "",
                                        LocStringUtil.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                            }

                            // The top fragment is removed in all PDF cases, whether or not the
                            // file opened.
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:shareViaEmail:")) {
                            return true;
                        } else if (url.startsWith("pridalor:shareViaText:")) {
                            // The text after the prefix is URL-decoded; if decoding fails, the raw
                            // text is shared.
                            String body = url.replaceFirst("pridalor:shareViaText:", "");
                            try {
                                body = URLDecoder.decode(body, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, ""));

                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:dialogAlert:")) {
                            // The message is URL-decoded, for example "Saved%20OK" becomes "Saved
                            // OK", and shown in a simple dialog.
                            String msg = url.replaceFirst("pridalor:dialogAlert:", "");
                            try {
                                msg = URLDecoder.decode(msg, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Lib.ShowSimpleAlertDialog(StartupActivity.this, msg);
                            return true;
                        } else if (url.startsWith("pridalor:youtubeplayer:")) {
                            // The video id after the prefix goes to startInYouTubeAPI.
                            String videoId = url.replaceFirst("pridalor:youtubeplayer:", "");
                            startInYouTubeAPI(videoId);
                            return true;
                        } else if (url.startsWith("pridalor:MediaGrid:")) {
                            // The media grid replaces the current fragment instead of stacking on
                            // it, titled from the media icon title.
                            String mediaUrl = url.replaceFirst("pridalor:MediaGrid:", "");
                            MediaGridFragment fragment = MediaGridFragment.newInstance(mediaUrl, null, Globals.getTitleForUrlIcon(StartupActivity.this, "media"), null);

                            FragmentUtil.replace(StartupActivity.this, fragment, true);
                            return true;
                        } else {
                            // Links with no special prefix load normally in the web view.
                            return false;
                        }
                    }
                    // Only a null URL reaches this line; it shows the progress view and lets the
                    // web view handle it.
                    Lib.ShowProgress(StartupActivity.this);
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(WebPageFragment.class.getSimpleName(), description);
                }
            });

            // The loading view shows while a video is being prepared in full screen.
            View videoLoadingProgressView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_loading_video, null);

            // The chrome client gets this activity for full-screen video; its fullscreen callback
            // does nothing.
            VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(StartupActivity.this, null, null, videoLoadingProgressView, webView) {};

            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                }
            });

            webView.setWebChromeClient(webChromeClient);

            // JavaScript and DOM storage are enabled before loading, since the page may rely on
            // them as soon as it runs.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // A string that Lib.isStringUrl accepts is loaded as a link; anything else is treated
            // as HTML text with no base URL.
            if (Lib.isStringUrl(url))
                webView.loadUrl(url);
            else
                webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        }
    }


    /**
     * Shares a link as plain text through the app's own chooser, adding the title only when it is
     * not empty.
     */
    private void openShareIntent(String url, String title) {
        Intent shareIntent = null;
        try {
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, url);

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            if (title != null) {
                if (!title.isEmpty())
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            }

           // The chooser is built by Lib.customChooserIntent with a localized prompt; any failure
           // is printed and nothing opens.
           Intent appChooserIntent = Lib.customChooserIntent(StartupActivity.this, shareIntent, null, LocStringUtil.getString(this, R.string.CHOOSE_APP_TO_SHARE_MSG));
            startActivity(appChooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAlert(int alertId) {
        // Deletes the alert as request type 20; success removes the top fragment, which is the
        // alert page, and failure shows the error alert.
        RequestObject ro = new RequestObject(AlertDeleteMessage.create(alertId), 20);

        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(this);
        serviceApiHelperDeleteAlert.enqueue(ro, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse msg) {

                FragmentUtil.remove(StartupActivity.this);
            }

            @Override
            public void onMsgFailure(String message) {

                StartupActivity.this.onFailure();
            }

            @Override
            public void onHttpFailure() {

                StartupActivity.this.onFailure();
            }
        });
    }

    // Plays the video in the YouTube player activity
    private void startInYouTubeAPI(String videoID){

        // The video id, no looping and the player-type string are passed as extras to
        // VideoViewActivity.
        Intent intent = new Intent(StartupActivity.this, VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", videoID);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        intent.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
        // Request code 1 is not 12345, so onActivityResult passes its result to the default
        // handling.
        startActivityForResult(intent, 1);
    }

    public void shouldDisplayATip() {
        // A heartbeat request is sent only with a non-empty session and when SuccessTipsUtil says
        // a tip is due; no UI is shown here directly.
        if (Globals.sessionId != null)
            if (Globals.sessionId.length() > 0)
                if (SuccessTipsUtil.shouldDisplayTip(this)) {
                    heartBeat();
                }
    }

    private void onMeasure() {
        // Heights are 0 before layout, so each measurement is posted to run after the view has
        // been laid out.
        leftMenuItemsTop.post(new Runnable() {
            @Override
            public void run() {
                // Whichever of the two posted measurements runs last completes the pair; the first
                // call to onMeasureLeftMenu returns early.
                leftMenuItemsTopHeight = leftMenuItemsTop.getHeight();
                onMeasureLeftMenu();
            }
        });

        final View scrollLeftTopMenu = findViewById(R.id.scroll_left_top_menu);
        scrollLeftTopMenu.post(new Runnable() {
            @Override
            public void run() {
                scrollLeftTopMenuHeight = scrollLeftTopMenu.getHeight();
                onMeasureLeftMenu();
            }
        });
    }
    private void onMeasureLeftMenu() {
        // Nothing happens until both heights are known.
        if (leftMenuItemsTopHeight == 0 || scrollLeftTopMenuHeight == 0)
            return;

        final View scrollLeftTopMenu = findViewById(R.id.scroll_left_top_menu);

        // When the items fill less than the scroll area, a touch anywhere in the area closes the
        // menu; returning false still lets the scroll view handle the touch.
        if(leftMenuItemsTopHeight < scrollLeftTopMenuHeight) {
            scrollLeftTopMenu.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    closeLeftMenu(); //close when click left menu
                    return false;
                }
            });
        } else {
            // When the items fill the scroll area, the listener is removed so scrolling does not
            // close the menu.
            scrollLeftTopMenu.setOnTouchListener(null);
        }

    }
    private void processServerMenus() {
        // The left menu containers are cleared only when branding has app menus; the bottom bar is
        // always cleared.
        if (Branding.appMenus != null) {
            if (leftMenuItemsTop != null) {
                leftMenuItemsTop.removeAllViews();
            }

            if (leftMenuItemsBottom != null) {
                leftMenuItemsBottom.removeAllViews();
            }
        }

        LinearLayout mainMenu = findViewById(R.id.ll_bottom_menu);
        if (mainMenu != null)
            mainMenu.removeAllViews();
    }
    /**
     * Resets both arrays, then takes the top entries from the "menu" key, or from bottomButton's
     * subapp menu; menusBottom stays empty here.
     */
    public void setLeftMenuData() {
        try {
            menusTop = new JSONArray();
            menusBottom = new JSONArray();

            // A "menu" key takes priority; with neither key both arrays stay empty.
            if (Globals.hasAppMenusObjectForKey("menu")) {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            } else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
            } else {
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setLeftMenuItems() {
        // Any JSON error while building, such as an entry without label.KEY, lands in the catch,
        // which replaces the screen with the sub-app fragment.
        try {
            // Called first so menusBottom starts empty and entries are not added twice when the
            // menu is rebuilt.
            setLeftMenuData();
            if (Globals.hasAppMenusObjectForKey("menu")) {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            } else if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
            } else {
                return;
            }

            if (menusTop != null) {
                String homeIcon = "icon_home";
                if(Branding.appColorIsWhite) {
                    homeIcon = "icon_home_dark";
                }
                // The home entry is added at the top unless "closemenu" already appears anywhere
                // in the menu's JSON text.
                if (!menusTop.toString().contains("closemenu")) {
                    JSONObject mainItem = createJsonMenuItem(LocStringUtil.getString(StartupActivity.this, R.string.HOME_TAG),
                            homeIcon,
                            "closemenu");
                    addJsonToPos(0, mainItem, menusTop);
                }

                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject leftMenuObj = menusTop.getJSONObject(i);

                    // Entries tagged ABOUT, CONTACT, ABOUT2 or CONTACT2 go to the bottom part; all
                    // others are built in the top part, in order.
                    String tag = leftMenuObj.getJSONObject("label").getString("KEY");
                    if (tag.equals("ABOUT_TAG") || tag.equals("CONTACT_TAG")||tag.equals("ABOUT2_TAG") || tag.equals("CONTACT2_TAG")) {
                        menusBottom.put(leftMenuObj);
                    } else {
                        createMenuItem(leftMenuObj, LeftMenuSection.TOP);
                    }
                }
            }

            // A logout entry is added at the end unless the bottom JSON already mentions "logout"
            // or branding hides it.
            if (!menusBottom.toString().contains("logout")) {
                if (!Branding.HideMenuLogout) {
                    // no logout action in the menu, add one
                    JSONObject logoutItem = createJsonMenuItem(LocStringUtil.getString(StartupActivity.this, R.string.LOGOUT2_TAG),
                            "icon_logout",
                            "logout");
                    menusBottom.put(logoutItem);
                }
            }

            // The bottom entries are built after all top entries, in the order they were
            // collected.
            for (int i = 0; i < menusBottom.length(); i++) {
                JSONObject leftMenuObj = menusBottom.getJSONObject(i);
                createMenuItem(leftMenuObj, LeftMenuSection.BOTTOM);
            }
        }
        catch (Exception e) {
            // left menu data is missing, open the sub app instead
            FragmentUtil.replace(StartupActivity.this, new SubAppFragment(), true);
        }
    }

    private void addJsonToPos(int pos, JSONObject jo, JSONArray arr) {
        try {
            // Shifts entries right, then sets the slot; for example, [A,B] with pos 0 becomes
            // [A,B,B], then [A,A,B], then [X,A,B].
            for (int i = arr.length(); i > pos; i--) {
                arr.put(i, arr.get(i - 1));
            }
            arr.put(pos, jo);
        } catch (Exception e) {

        }
    }

    /**
     * Produces the same shape as server entries, {label:{KEY}, icon, action}; the key passed here
     * is already translated text, so createMenuItem's KEY lookup finds no match and shows the text
     * as given.
     */
    private JSONObject createJsonMenuItem(String key, String icon, String action) {
        JSONObject leftMenuItem = new JSONObject();
        try {
            JSONObject label = new JSONObject();
            label.put("KEY", key);
            leftMenuItem.put("label", label);
            leftMenuItem.put("icon", icon);
            leftMenuItem.put("action", action);
        } catch (Exception ex) {

        }
        return leftMenuItem;
    }


    private enum LeftMenuSection {
        TOP, BOTTOM;
    }

	/**
	 * Builds one left menu row from a menu entry, resolving its title, icon, action, sub-action,
	 * options and argument, and adds it to the top or bottom container.
	 */
	private void createMenuItem(JSONObject menuObject, StartupActivity.LeftMenuSection section) {
		String title = "";
		String icon = "";
		String view = "";
		String subview = "";
		JSONObject optionsMap = null;
		ArrayList<String> optionsArray = null;
		String argsString = "";

		Log.e("StartUpActivity", "Menu: " + menuObject.toString());

		try {
			JSONObject labelJson = menuObject.getJSONObject("label");
			// The English label is the first choice; a label for the device language replaces it.
			if (labelJson.has("en")) {
				title = labelJson.getString("en");
			}
			String lang = Lib.getLanguage();
			// isNull is also true when the language key is missing; for example,
			// {"en":"Events","KEY":"EVENTS_TAG"} on a French device falls to the KEY lookup, which
			// replaces the English title.
			if (!labelJson.isNull(lang)) {
				if (labelJson.has(lang)) {
					title = labelJson.getString(lang);
				}
			} else {
				if (labelJson.has("KEY")) {
					String key = labelJson.getString("KEY");
					// Fall back to the key itself when no translation is found.
					title = key;
					// The KEY is looked up first in LocStringUtil, then as an Android string
					// resource, and stays as the title when neither has it.
					String translatedTitle = LocStringUtil.getString(key);
					if (translatedTitle.equals("")) {
						int res_id = getResources().getIdentifier(key, "string", this.getPackageName());
						if (res_id != 0) {
							title = getString(res_id);
						}
					} else {
						title = translatedTitle;
					}
				}
			}
			// An icon without ".png" gets it added; for example, "icon_home" becomes
			// "icon_home.png".
			icon = menuObject.getString("icon");
			if (!icon.contains(".png")) {
				icon += ".png";
			}
			view = menuObject.getString("action");
			if (menuObject.has("subaction")) {
				subview = menuObject.getString("subaction");
			}

			// Options may be a JSON object or an array of strings; the JSON text of an array fails
			// to parse as an object, which moves to the array branch.
			if (menuObject.has("options")) {
				JSONObject jsonObject = null;
				try {
					String jsonString = menuObject.getString("options");
					jsonObject = new JSONObject(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A parsed object wins; the string array is used only when object parsing failed.
				if (jsonObject != null) {
					optionsMap = jsonObject;
				} else {
					try {
						JSONArray array = menuObject.getJSONArray("options");
						optionsArray = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							optionsArray.add(array.getString(i));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (menuObject.has("argument")) {
				argsString = menuObject.getString("argument");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		LayoutInflater layoutInflater = getLayoutInflater();
		View button = layoutInflater.inflate(R.layout.row_item_left_menu, null);

		setFontForContainer((ViewGroup) button);

		ImageView iconView = button.findViewById(R.id.leftMenuIVId);
		TextView titleView = button.findViewById(R.id.leftMenuTVId);
		TextView bubbleView = button.findViewById(R.id.chat_bubble);

		String branding_base_url = Branding.backgroundImgBaseUrl;
		String baseImageUrl = Branding.backgroundImgBaseUrl;
		String imageUrl = icon;
		boolean needConcat = false;

		if (!(baseImageUrl.charAt(baseImageUrl.length() - 1) == '/' || imageUrl.startsWith("/"))) {
			needConcat = true;
		}
		Lib.loadImage(iconView, needConcat ? branding_base_url + "/" + icon : branding_base_url + icon);
		titleView.setText(title);
		// Titles are set at one dp above the branded size, or one below for all-caps titles; with
		// size 14, "Home" gets 15 and "HOME" gets 13.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize + 1);
		if (title.equals(title.toUpperCase())) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize - 1);
		}
		titleView.setTypeface(fontBold);

		// White text, switched to black when the branded default color is white, keeps titles
		// readable.
		titleView.setTextColor(Color.WHITE);
		if (Branding.appDefaultColor == Color.WHITE) {
			titleView.setTextColor(Color.BLACK);
		}


		// Top rows show the icon, and a chat action also gets a bubble starting at "0".
		if (section == LeftMenuSection.TOP) {
			if (view.equals("chat")) {
				bubbleView.setText("0");
				bubbleView.setTextColor(Color.WHITE);
				bubbleView.setTypeface(StartupActivity.font, Typeface.NORMAL);
				bubbleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
				bubbleView.setVisibility(View.VISIBLE);
			} else {
				bubbleView.setVisibility(View.GONE);
			}
			iconView.setVisibility(View.VISIBLE);
			button.setBackgroundColor(Color.parseColor("#00000000"));
			leftMenuItemsTop.addView(button);

			// A transparent 1 dp separator follows each top row.
			View separatorView = new View(this);
			RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Lib.convertDpToPixel(this, 1));
			separatorView.setBackgroundColor(Color.parseColor("#00000000"));
			separatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, separatorView.getId());

			leftMenuItemsTop.addView(separatorView, separatorLayoutParams);
		}
		else {
			// Bottom rows are text only, with no icon or bubble.
			iconView.setVisibility(View.GONE);
			bubbleView.setVisibility(View.GONE);
			titleView.setTextColor(Color.WHITE);
			if (Branding.appDefaultColor == Color.WHITE) {
				titleView.setTextColor(Color.BLACK);
			}
			button.setBackgroundColor(Color.parseColor("#00000000"));
			leftMenuItemsBottom.addView(button);

		}


		// One of the three calls runs, passing the options object, the options list or null.
		if (optionsMap != null) {
			setIconCharacteristicForView(button, view, subview, optionsMap, title, argsString, section);
		} else if (optionsArray != null) {
			setIconCharacteristicForView(button, view, subview, optionsArray, title, argsString, section);
		} else {
			setIconCharacteristicForView(button, view, subview, null, title, argsString, section);
		}
	}

	/**
	 * Wires a menu row's tap to menuCB with its action, sub-action, options, title and argument.
	 */
	private void setIconCharacteristicForView(final View button, final String view, String subView, final Object options, final String title, final String args, final LeftMenuSection section) {
		if (button == null) {
			return;
		}
		// Action and sub-action are stored together in the view tag and split again on tap.
		button.setTag(view + "|||" + subView);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Briefly change the color of the background.
				if (v instanceof RelativeLayout) {
					// Rows that are RelativeLayouts flash the darker branded color for 100 ms as
					// touch feedback.
					v.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setBackgroundColor(Color.parseColor("#00000000"));
						}
					}, 100);
				}
				String tag = (String) v.getTag();
				// Splitting on runs of '|' drops trailing empty parts, so a tag "html3|||" gives
				// only "html3" and a null sub-action.
				String[] viewTag = tag.split("[|||]+");
				String view_ = viewTag.length > 0 ? viewTag[0] : "";
				String subView_ = null;
				if (viewTag.length > 1) {
					subView_ = viewTag[1];
				}
				menuCB(view_, subView_, options, title, args);
			}
		});
	}

	/**
	 * Rebuilds the menus in order: clear the old views, build the left menu, measure it, then
	 * build the bottom bar.
	 */
	public void setUpBottomAndLeftMenu() {
		processServerMenus();
		setLeftMenuItems();
		this.onMeasure();
		setBottomMenu();
	}

	/**
	 * Makes the status bar white with dark icons; on API levels below 23 the bar is left
	 * unchanged.
	 */
	public void changeStatusBarColor() {
		setLightStatusBar(Color.WHITE);
	}

	private void changeStatusBarColor(int color) {
		try {
			// Status bar colors can be set from API 21, once the window draws the system bar
			// backgrounds itself.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				// let the window draw the system bar background
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// finally change the color
				window.setStatusBarColor(color);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setLightStatusBar(int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The light flag is added to the existing system UI flags, so other flags stay
				// set.
				int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add LIGHT_STATUS_BAR to flag
				getWindow().getDecorView().setSystemUiVisibility(flags);
				changeStatusBarColor(color);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Public hook for other screens to go home through the same steps as the home menu entry.
	 */
	public void homeBtnCB() {
		onGoHomeClicked();
	}

	public void onMenuIconClicked(View v) {
		this.openLeftMenu();
	}

	/**
	 * Hides the keyboard, deletes the temporary photo file, then returns to the main view.
	 */
	private void onGoHomeClicked() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			try {
				if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null)
					imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		try
		{
			// A null path makes the File constructor throw, which the catch prints; the return to
			// the main view still runs.
			File f = new File(Globals.sWeightCurrentPhotoPath);
			f.delete();
			System.gc();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		Lib.returnToMainView(this);
	}

	/**
	 * Opens the help page for a screen, given its page id as an Integer or numeric String tag, but
	 * only when help exists for it.
	 */
	public void helpBtnCB(View v) {
		Object tag = v.getTag();
		if(tag == null)
			return;
		Integer pageId;
		if(tag instanceof Integer)
			pageId = (Integer)tag;
		else {
			pageId = Integer.parseInt((String)tag);
		}
		if(!Globals.helpExistsForView(v.getContext(), pageId))
			return;

		Bundle bundle = new Bundle();
		// The page name is "VIEWHELP" followed by the id, for example "VIEWHELP12" for a tag of
		// "12".
		bundle.putString("webViewPageName", "VIEWHELP" + pageId.toString());

		Fragment fragment = new WebPageFragment();
		fragment.setArguments(bundle);
		FragmentUtil.add(StartupActivity.this, fragment, true);
	}

	/**
	 * Builds the bottom bar from the "main" menu, or from bottomButton's subapp main, with one
	 * equal-width button per entry in row order.
	 */
	private void setBottomMenu() {
		try {
			LinearLayout bottomMenuLayout = findViewById(R.id.ll_bottom_menu);
			int buttonWidth = screenWidth / 6;
			JSONArray appMenusArray;

			if (Globals.hasAppMenusObjectForKey("main")) {
				appMenusArray = Globals.getAppMenusArrayForKey("main");
			}
			else {
				JSONObject buttonMenus = Globals.getAppMenusObjectForKey("bottomButton");
				JSONObject subApp = buttonMenus.getJSONObject("subapp");
				appMenusArray = subApp.getJSONArray("main");
			}

			// The menu is a list of rows; for example, [[A,B],[C]] flattens to A, B, C.
			if (appMenusArray != null && appMenusArray.length() > 0) {
				ArrayList<JSONObject> menuEntries = new ArrayList<JSONObject>();
				for (int i = 0; i < appMenusArray.length(); i++) {
					JSONArray child = appMenusArray.getJSONArray(i);
					for (int j = 0; j < child.length(); j++) {
						try {
							menuEntries.add(child.getJSONObject(j));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				for (int i = 0; i < menuEntries.size(); i++) {
					JSONObject menuObject = menuEntries.get(i);
					if (menuObject == null) {
						continue;
					}

					String title = "";
					String icon = "";
					String view = "";
					String subView = "";
					JSONObject optionsMap = null;
					ArrayList<String> optionsArray = null;
					String argsString = "";

					try {
						// 读取数据标题
						JSONObject labelJson = menuObject.getJSONObject("label");
						if (labelJson.has("en")) {
							title = labelJson.getString("en");
						}
						String lang = Lib.getLanguage();
						if (!labelJson.isNull(lang)) {
							if (labelJson.has(lang)) {
								title = labelJson.getString(lang);
							}
						} else {
							// 本地key
							if (labelJson.has("KEY")) {
								String key = labelJson.getString("KEY");
								Resources res = this.getResources();
								int res_id = res.getIdentifier(key, "string", this.getPackageName());
								// Without an Android resource, the LocStringUtil value is used
								// even when it is empty; with one, a non-empty LocStringUtil value
								// wins over the resource.
								if (res_id < 1) {
									title = LocStringUtil.getString(key);
								} else {
									String translatedTitle = LocStringUtil.getString(key);
									if (null != translatedTitle && !translatedTitle.equals("")) {
										title = translatedTitle;
									} else {
										title = this.getString(res_id);
									}
								}
							}
						}
						// 读取数据图标
						if (menuObject.has("icon")) {
							// The icon name is appended directly to the base URL, without the
							// slash check the left menu uses.
							icon = Branding.backgroundImgBaseUrl + menuObject.getString("icon");
						}
						// 读取Action
						if (menuObject.has("action")) {
							view = menuObject.getString("action");
						}
						// options
						JSONObject jsonObject = null;
						if (menuObject.has("options")) {
							try {
								jsonObject = menuObject.getJSONObject("options");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (jsonObject != null) {
							optionsMap = jsonObject;
						} else {
							try {
								JSONArray array = menuObject.getJSONArray("options");
								optionsArray = new ArrayList<String>();
								for (int j = 0; j < array.length(); j++) {
									optionsArray.add(array.getString(j));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// subaction
						if (menuObject.has("subaction")) {
							subView = menuObject.getString("subaction");
						}
						// argument
						if (menuObject.has("argument")) {
							argsString = menuObject.getString("argument");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


					View button = this.getLayoutInflater().inflate(R.layout.row_item_main_bottom_menu, null);
					setFontForContainer((ViewGroup) button);
					ImageView imageView = button.findViewById(R.id.img_icon);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						imageView.setForceDarkAllowed(false);
					}
					// Weight 1 with zero width shares the bar equally; every button but the last
					// gets a 5 dp right margin.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					if (i < menuEntries.size() - 1) {
						params.setMargins(0, 0, Lib.convertDpToPixel(this, 5), 0);
					}
					button.setLayoutParams(params);

					// 如果是消息按钮，则添加未读个数提醒。
					final String action = view;
					final String finalSubView = subView;

					// An action starting with "alert" makes the button's bubble the unread badge;
					// if several match, the last one built is kept.
					if (action.startsWith("alert")) {
                        TextView mAlert = button.findViewById(R.id.alert_bubble_bottom);
                        mAlert.setId(R.id.alert_bubble_bottom);
                        mAlert.setText("0");
                        mAlert.setTypeface(StartupActivity.fontBold);

                        mAlertBadge = mAlert;
                    }

					bottomMenuLayout.addView(button);
					Lib.loadImage(imageView, icon);
					// The tag and click handler work as in setIconCharacteristicForView, passing
					// the options object or list when present.
					button.setTag(action + "|||" + finalSubView);
					final JSONObject finalOptionsMap = optionsMap;
					final String finalTitle = title;
					final ArrayList<String> finalOptionsArray = optionsArray;
					final String finalArgsString = argsString;
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Try to process the menuCB action.
							String tag = (String) v.getTag();
							String[] viewTag = tag.split("[|||]+");
							String view_ = viewTag.length > 0 ? viewTag[0] : "";
							String subView_ = null;
							if (viewTag.length > 1) {
								subView_ = viewTag[1];
							}
							if (finalOptionsMap != null) {
								menuCB(view_, subView_, finalOptionsMap, finalTitle, finalArgsString);
							} else if (finalOptionsArray != null) {
								menuCB(view_, subView_, finalOptionsArray, finalTitle, finalArgsString);
							} else {
								menuCB(view_, subView_, null, finalTitle, finalArgsString);
							}
						}
					});
				}

			}
			// New icons and the badge get the current mode's tint once all buttons exist.
			setColorToImages((ViewGroup) bottomMenuContent);
			changeAlertBadgeColor();
		} catch (Exception e) {
			Log.e("Error", e.getLocalizedMessage());
		}
	}

	private void doAboutCB() {
		// The about dialog is shown through the fragment manager, and its instance is retained
		// across configuration changes.
		FragmentManager fm = this.getSupportFragmentManager();
		AboutDialog dialog = new AboutDialog();
		dialog.setRetainInstance(true);
		dialog.show(fm, "AboutDialog");
	}

	/**
	 * Asks for confirmation and signs out only when Yes is chosen.
	 */
	public void doLogoutCB() {
		Lib.ShowAlertDialog(this,
				LocStringUtil.getString(this, R.string.LOGOUT2_TAG),
				LocStringUtil.getString(this, R.string.LOGOUT_PROMPT_TAG),
				LocStringUtil.getString(this, R.string.YES_LBL_TAG),
				LocStringUtil.getString(this, R.string.NO_LBL_TAG),
				new OnOneClickListener() {
					@Override
					public void onOneClick(View view) {
						Dialog dialog = (Dialog) view.getTag();
						dialog.dismiss();
						// User has pressed the Logout button.
						signOut();
					}
				},
				null);
	}
    /**
     * Called by closeRightMenu when its slide-out animation ends.
     */
    public interface OnAnimationListener {
        void onAnimationEnded();
    }

    /**
     * Routes a menu action name to the screen or task it opens; most actions create a fragment
     * that is pushed at the end, while some open apps, dialogs or downloads directly.
     */
    public void menuCB(String action, String actionUrl, Object object, String title, String actionName) {
        try {
            // The left menu is closed first, so the chosen screen is not hidden behind it.
            closeLeftMenu();
            Fragment frag = null;
            JSONObject options = null;
            ArrayList optionsArray = null;
            String tag="";
            if(object != null) {
                if(object instanceof JSONObject) options = (JSONObject)object;
                else if(object instanceof ArrayList) optionsArray = (ArrayList)object;
            }
            // A preload argument with a preloaded web view wins over the action name.
            if ("preload".equals(actionName) && webView != null) frag = new WebPagePreloadedFragment();
            else if (action.equals("events")) frag = new EventListFragment();
            else if (action.equals("members")) frag = MemberListFragment.newInstance();
            else if (action.equals("threeWayCalls")) frag = new ThreeWayCallListFragment();
            else if (action.startsWith("quickpdf")) {
                // The PDF is downloaded from actionUrl under a file name taken from the URL, and
                // Lib is told to signal "msgPdfFileReady".
                Lib.ShowProgress(this);
                String pdfFile = Lib.getPdfFilenameFromUrl(this, actionUrl);
                Lib.DownloadPdfFromUrl(this, actionUrl, pdfFile, "msgPdfFileReady");
            }
            else if (action.equals("aboutApp")) doAboutCB();
            else if (action.equals("logout")) doLogoutCB();
            else if (action.equals("closemenu")) onGoHomeClicked(); // go home
            else if (action.startsWith("html")) {
                // Without a valid URL the page is fetched by name, for example "html7" as "HTML7",
                // with error alerts on.
                if (actionUrl == null || actionUrl.length()==0 || !Lib.isStringUrl(actionUrl)) {
                    getWebPage(action.toUpperCase(), true, false, optionsArray, null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("webScreenLoadUrl", actionUrl);
                    if (options != null) {
                        // The options object is converted to the string pair list the web page
                        // fragment reads.
                        if(object != null) bundle.putSerializable("options", Lib.jsonObjectToStringArray(options));
                    } else {
                        if (optionsArray != null) {
                            for (String o : (ArrayList<String>) optionsArray) {
                                if (o.equals("NOBACKBUTTON")) bundle.putBoolean("webViewDisableBack", false);
                            }
                        }
                    }
                    frag = new WebPageFragment();
                    frag.setArguments(bundle);
                    tag = action;
                }
            }
            else if (action.startsWith("exthtml")) {
                if(actionUrl != null && actionUrl.length() > 0 && Lib.isStringUrl(actionUrl)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                        startActivity(browserIntent);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Lib.ShowAlertDialog(this, "", LocStringUtil.getString(this, R.string.NO_BROWSER_LBL), LocStringUtil.getString(this, R.string.OK_LBL_TAG), null);
                    }
                } else {
                    getWebPage(action.toUpperCase(), true, false, optionsArray, null);
                }
            }
            else if (action.startsWith("alerts")) {
                Bundle bundle = new Bundle();
                bundle.putString("title",title);
                frag = new AlertListFragment();
                frag.setArguments(bundle);
            }
            else if (action.startsWith("medialist")) {
                // "medialist" alone opens list "1"; otherwise the digits of the action are the id,
                // so "medialist3" opens "3". This test must stay before the "media" test, which
                // would also match.
                frag = MediaListFragment.newInstance((action.equals("medialist") ? "1" : action.replaceAll("[^0-9]","")),title);
                tag = action;
            }
            else if (action.startsWith("media")) {
                // "media" alone opens grid "1"; "media12" opens grid "12".
                frag = MediaGridFragment.newInstance((action.equals("media") ? "1" : action.replaceAll("[^0-9]","")), null, title,null);
                tag = action;
            }
            else if (action.equals("samples")) frag = SamplesFragment.newInstance();
            else if (action.equals("startapp")) startApp(actionUrl);
            else if (action.equals("chat1")){
                frag = ChatListFragment.newInstance();
            }

            if (frag != null) {
                // HTML and media fragments are added under the action as their tag; the others are
                // added without a tag.
                if(!tag.isEmpty()) FragmentUtil.add(this, frag, tag, true);
                else FragmentUtil.add(this, frag, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the package from a '!'-separated link: the part after the first part that contains
     * "android"; for example, "ios!x!android!com.example.app" gives "com.example.app".
     */
    private void startApp(String appUrl) {
        if (appUrl == null || appUrl.isEmpty()) return;
        String[] urlPart = appUrl.split("!");
        String pack = "";
        for (int index = 0; index < urlPart.length; index++) {
            if (urlPart[index].contains("android")) {
                pack = urlPart[index + 1];
                break;
            }
        }
        startAppWithPackage(pack);
    }

    private void startAppWithPackage(String packString) {
        String theBundleType = null;
        String theBundleName = null;
        String theBundleValue = null;
        // "pkg/name/type/value" adds one extra; for example, "com.example.app/autoStart/bool/true"
        // adds autoStart set to true, and fewer than four parts throws.
        if (packString.contains("/")) {
            String[] packParts = packString.split("/");
            packString = packParts[0];
            theBundleName = packParts[1];
            theBundleType = packParts[2];
            theBundleValue = packParts[3];
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(packString);
        // If the app is not installed, its store listing is opened instead through a market link.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packString));
        }
        if (theBundleName != null) {
            // Only the "bool" type adds an extra; other types are ignored.
            if (theBundleType.equals("bool")) {
                intent.putExtra(theBundleName, theBundleValue.equals("true"));

            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes Globals.sUnreadAlerts into the badge: "0" hides it while keeping its space, and
     * counts above 99 show "99+".
     */
    public void showAlertBadgeCount() {
        if (mAlertBadge != null) {
            // Any value other than "0", including an empty string, makes the badge visible.
            if (Globals.sUnreadAlerts.equals("0")) mAlertBadge.setVisibility(View.INVISIBLE);
            else mAlertBadge.setVisibility(View.VISIBLE);
            mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // make sure to get integer from strings to compare correctly
            if (!Globals.sUnreadAlerts.isEmpty() && Integer.parseInt(Globals.sUnreadAlerts) > 99) {
                // For example, "150" shows "99+" in a 10 dp font, while "42" shows as it is at 14
                // dp.
                mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                mAlertBadge.setText("99+");
            } else {
                mAlertBadge.setText(Globals.sUnreadAlerts);
            }
        }
    }

    private void updateAlertListWhenNotificationArrives() {
        // The alert list on top at arrival time is captured and refreshed from the server two
        // seconds later.
        Fragment thisFragment = FragmentUtil.getTop(this);
        if (thisFragment instanceof AlertListFragment) {
            final AlertListFragment alertListFragment = (AlertListFragment) thisFragment;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertListFragment.applyFilterServer(false);
                }
            }, 2000);
        }
    }
    /**
     * Shows or hides the bottom bar for the fragment now on top and refreshes the badge when the
     * bar is shown.
     */
    public void onShowBottomMenu(Fragment fragment) {
        if (fragment != null) {
            try {
                if (fragment instanceof MainViewFragment || fragment instanceof LoginFragment ||
                        fragment instanceof ActivationFragment || fragment instanceof WebPageFragment ||
                        fragment instanceof WebPagePreloadedFragment) {
                    // The listed fragment types decide for themselves through isDisplayBottomMenu;
                    // all other fragments always show the bar.
                    if(((ExtFragment)fragment).isDisplayBottomMenu()) {
                        bottomMenu.setVisibility(View.VISIBLE);
                        showAlertBadgeCount();
                    } else {
                        bottomMenu.setVisibility(View.GONE);
                    }

                }else {
                    bottomMenu.setVisibility(View.VISIBLE);
                    showAlertBadgeCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public View getBottomMenu() {
        return bottomMenu;
    }

    public View getParentFrame(){
        return findViewById(R.id.rl_main_view);
    }

    /**
     * Slides the left menu in and the content aside, with a dark cover over the content that
     * closes the menu when tapped.
     */
    @SuppressLint("ObjectAnimatorBinding")
    public void openLeftMenu() {
        try {
            if (isLeftMenuClosed) {
                // The width is recomputed on each open; a 1080 px screen gives 756 px.
                leftMenuWidth = (screenWidth * PERCENTAGE_LEFT_MENU_WIDTH) / 100;
                Lib.setLayoutWidth(leftMenu, leftMenuWidth);
                Lib.hideSoftKeyboard(this, getCurrentFocus());
                mMenuCover.setBackgroundColor(Color.BLACK);
                mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
                mMenuCover.setVisibility(View.VISIBLE);

                mMenuCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeLeftMenu();
                    }
                });

                // The content moves right by the menu width while the menu moves from its hidden x
                // to 0, both over 400 ms.
                ObjectAnimator leftMoveAside = ObjectAnimator.ofFloat(mainView, "x", leftMenuWidth);
                ObjectAnimator leftMoveDown = ObjectAnimator.ofFloat(leftMenu, "x", 0);
                animateTogether(DURATION_MENU_ANIM, null, leftMoveAside, leftMoveDown);
                isLeftMenuClosed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    public void closeLeftMenu() {
        try {
            if (!isLeftMenuClosed) {
                // The cover is hidden at once, before the slide back starts.
                mMenuCover.setVisibility(View.GONE);
                ObjectAnimator rightMoveAside = ObjectAnimator.ofFloat(mainView, "x", 0);
                ObjectAnimator leftMoveDown = ObjectAnimator.ofFloat(leftMenu, "x", -leftMenuWidth);
                animateTogether(DURATION_MENU_ANIM, null, rightMoveAside, leftMoveDown);
                isLeftMenuClosed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a view into the right panel and wires the close controls and the Apply and Clear
     * buttons; it sizes the panel but does not open it.
     */
    public void setViewInRightMenu(View view, View.OnClickListener applyListener,View.OnClickListener resetListener) {
        NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
        View close = findViewById(R.id.iv_close);

        nestedScrollView.removeAllViews();
        nestedScrollView.addView(view);

        rightMenu.setBackgroundColor(Color.WHITE);
        nestedScrollView.setBackgroundColor(Color.WHITE);
        actionButtonsView.setBackgroundColor(Color.WHITE);
        mMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        // A null listener leaves that button's previous handler in place.
        if(applyListener != null)btnApply.setOnClickListener(applyListener);
        if(resetListener != null)btnClear.setOnClickListener(resetListener);

        hideClearButton(false);

        // The panel takes 80 percent of the width; a 1080 px screen gives 864 px.
        rightMenuWidth = (int)(screenWidth * 0.8);
        Lib.setLayoutWidth(rightMenu, rightMenuWidth);
    }

    /**
     * Empties the right panel and removes both button handlers.
     */
    public void clearViewInRightMenu() {
        NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
        findViewById(R.id.iv_close);

        nestedScrollView.removeAllViews();
        btnApply.setOnClickListener(null);
        btnClear.setOnClickListener(null);
    }

    public void hideClearButton (boolean shouldHide){
        View clearButton = findViewById(R.id.rl_apply);
        if(shouldHide) clearButton.setVisibility(View.GONE);
        else clearButton.setVisibility(View.VISIBLE);
    }

    public void openRightMenu() {
        try {
            mMenuCover.setBackgroundColor(Color.BLACK);
            mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
            mMenuCover.setVisibility(View.VISIBLE);
            isRightMenuClosed = false;
            // The panel slides to screenWidth minus its width, for example 1080 - 864 = 216 px.
            ObjectAnimator rightMoveDown = ObjectAnimator.ofFloat(rightMenu, View.X, (screenWidth - rightMenuWidth));
            // The cover fades to 0.8 view alpha on top of its background alpha of 200.
            ObjectAnimator coverAppear = ObjectAnimator.ofFloat(mMenuCover, View.ALPHA, 0.8f);
            animateTogether(DURATION_MENU_ANIM, null, rightMoveDown, coverAppear);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeRightMenu(final OnAnimationListener el) {
        try {
            // The panel slides to x = screenWidth, just off the right edge.
            ObjectAnimator rightMoveDown = ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth);
            animateTogether(DURATION_MENU_ANIM, new Animator.AnimatorListener(){
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation){
                }
                @Override
                public void onAnimationEnd(Animator animation){
                    // The cover is hidden and the closed flag set only when the slide ends; the
                    // listener runs after that, and its errors are printed.
                    mMenuCover.setVisibility(View.GONE);
                    isRightMenuClosed = true;
                    if(el != null) try {
                        el.onAnimationEnded();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },rightMoveDown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the given animators at once with one duration and a decelerating curve, attaching the
     * listener when given.
     */
    private void animateTogether(int duration, Animator.AnimatorListener listener, ObjectAnimator... objectAnimator) {
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(objectAnimator);
            animatorSet.setDuration(duration);
            animatorSet.setInterpolator(new LinearOutSlowInInterpolator());

            if (listener != null) animatorSet.addListener(listener);
            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree and gives every leaf view the branded face that matches its style.
     */
    public static void setFontForContainer(ViewGroup containerView) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) {
                    setFontForContainer((ViewGroup) child);
                } else setFontToView(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the view's current typeface style to the branded face; for example, a bold label gets
     * fontBold, and a missing face leaves the view as it is.
     */
    public static void setFontToView(View child) {
        try {
            if (child instanceof TextView) {  // try to apply typeface to text view
                TextView tv = (TextView) child;
                int style = tv.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        tv.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        tv.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        tv.setTypeface(fontI);
                } else {
                    if (font != null)
                        tv.setTypeface(font);
                }
            } else if (child instanceof Button) {
                Button btn = (Button) child;
                int style = btn.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        btn.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        btn.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        btn.setTypeface(fontI);
                } else {
                    if (font != null)
                        btn.setTypeface(font);
                }
            } else if (child instanceof EditText) {
                EditText et = (EditText) child;
                int style = et.getTypeface().getStyle();

                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        et.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        et.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        et.setTypeface(fontI);
                } else {
                    if (font != null)
                        et.setTypeface(font);
                }
            } else if (child instanceof CheckBox) {
                CheckBox cb = (CheckBox) child;
                int style = cb.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        cb.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        cb.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        cb.setTypeface(fontI);
                } else {
                    if (font != null)
                        cb.setTypeface(font);
                }
            } else if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                int style = rb.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        rb.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        rb.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        rb.setTypeface(fontI);
                } else {
                    if (font != null)
                        rb.setTypeface(font);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Half alpha, 127 of 255, for every image in the window while dark mode is on, and full alpha
     * otherwise.
     */
    public static void changeDarkModeImagesAlpha(Context context) {
        if(context instanceof AppCompatActivity) {
            ViewGroup rootView = (ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content).getRootView();
            if (Globals.isDarkModeEnabled) setAlphaToImages(rootView, 127);
            else setAlphaToImages(rootView, 255);
        }
    }

    public static void setAlphaToImages(ViewGroup containerView) {
        if (Globals.isDarkModeEnabled) setAlphaToImages(containerView, 127);
        else setAlphaToImages(containerView, 255);
    }

    private static void setAlphaToImages(ViewGroup containerView, int alpha) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) setAlphaToImages((ViewGroup) child, alpha);
                else setAlphaToImage(child, alpha);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAlphaToImage(View child) {
        if(child instanceof ImageView) {
            if (Globals.isDarkModeEnabled) setAlphaToImage(child, 127);
            else setAlphaToImage(child, 255);
        }
    }

    public static void setAlphaToImage(View child, int alpha) {
        // Image alpha changes only when branding enables dark mode.
        if (child instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView iv = ((ImageView) child);
            iv.setImageAlpha(alpha);
        }
    }

    public static void setColorToImages(ViewGroup containerView) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) setColorToImages((ViewGroup) child);
                else setColorToImage(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setColorToImage(View child) {
        if(child instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView iv = ((ImageView)child);
            // In dark mode images are tinted with white darkened by the branding percentage; in
            // light mode the tint is removed.
            int color = Lib.darkerColor(Color.WHITE, Branding.darkModePercentage);
            if(Globals.isDarkModeEnabled) {
                iv.setColorFilter(color);
            } else {
                iv.setColorFilter(null);
            }
        }
    }

    /**
     * Sends a login request of type 26 with error alerts off; success passes the response to
     * onLogin and then the listener, and any failure signs out through onLoginFailure.
     */
    public void login(String userName, String password, String deviceId, String token, boolean showProgress, final LoginListener listener) {
        RequestObject request = new RequestObject(LoginMessage.create(userName, password, deviceId, token), 26);
        serviceApiHelperLogin = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperLogin.enableErrorAlerts(false);
        serviceApiHelperLogin.enqueue(request, showProgress, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                onLogin(result);
                if(listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onMsgFailure(String message) {
                onLoginFailure();
            }

            @Override
            public void onHttpFailure() {
            onLoginFailure();
            }
        });
    }

    public void sendHourlyServerLog() {
            RequestObject requestObject = new RequestObject(ServerLogMessage.create( "Hourly call"), 95);

            serviceApiHelperServerLog = ServiceApiHelper.getInstance(this);
            serviceApiHelperServerLog.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
                @Override
                public void onMsgReceive(JSONObject msg) {
                        // The send time is recorded only on success, so a failed log is tried
                        // again on the next plain resume.
                        Globals.setHourlyServerLog(StartupActivity.this);
                }

                @Override
                public void onMsgFailure(String msg) {
                }

                @Override
                public void onHttpFailure() {
                }
            });
    }

    public void sendServerLog(int alertId) {
        RequestObject requestObject = new RequestObject(ServerLogMessage.create("FCM: cannot find AlertId " + alertId, true), 95);

        // A fire-and-forget log with no callback and no progress view.
        ServiceApiHelper.getInstance(this).enqueue(requestObject, false, null);
    }

    private void heartBeat() {
        RequestObject requestObject = new RequestObject(HeartBeatMessage.create(), 93);

        serviceApiHelperHeartBeat = ServiceApiHelper.getInstance(this);
        // Sent without progress view or callback; checkSession sends it when a tip is due.
        serviceApiHelperHeartBeat.enqueue(requestObject, false, null);
    }

    private void onError() {
        String errorLblTag = LocStringUtil.getString(this, R.string.ERROR_LBL_TAG);
        String errorMsg = LocStringUtil.getString(this, R.string.ERROR_MSG);
        String okLbl = LocStringUtil.getString(this, R.string.OK_LBL_TAG);
        // OK and dismissal both close the activity.
        Lib.ShowAlertDialog(this, errorLblTag, errorMsg, okLbl, new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((Dialog)v.getTag()).cancel();
                finish();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Stores the session details and settings from a login response, then either shows the EULA
     * view or clears any stored EULA.
     */
    public void onLogin(JSONObject msg) {
        Fragment topFragment = FragmentUtil.getTop(this);
        // The top fragment is read first, because later steps decide by what was showing before
        // this login.
        InstagramUtil.cleanUp(this);
        PDFUtil.cleanUp(this);

        autologinCalled = false;

        try {
            if (msg.has("REQUIRE_LOGIN_DAYS")) {
                int requireLoginDays = msg.getInt( "REQUIRE_LOGIN_DAYS");

                // A positive count sets the expiry that many days ahead, for example 30 days from
                // now; zero, a negative value or a missing key clears it.
                if (requireLoginDays > 0) {
                    Calendar autoLoginUntilDate = Calendar.getInstance();
                    autoLoginUntilDate.add(Calendar.DATE, requireLoginDays);
                    Globals.setAutoLoginUntilDate(this, autoLoginUntilDate);
                }
                else {
                    Globals.setAutoLoginUntilDate(this, null);
                }
            }
            else {
                Globals.setAutoLoginUntilDate(this, null);
            }

            // A missing login text is stored as empty, so old text does not stay.
            if (msg.has("REQUIRE_LOGIN_TEXT")) {
                String requireLoginText = msg.getString("REQUIRE_LOGIN_TEXT");
                Globals.setRequiredLoginText(this, requireLoginText);
            }
            else {
                Globals.setRequiredLoginText(this, "");
            }

            if (msg.has("GoogleAppStoreUrl")) {
                Globals.setGoogleAppStoreUrl(this, msg.getString("GoogleAppStoreUrl"));
            }

            if (msg.has("SessionId")) {
                Globals.setSessionId(this, msg.getString("SessionId"));
            }

            // The app mode is stored only when it differs from the current one.
            if (msg.has("AppMode")) {
                int appMode = msg.getInt("AppMode");
                if (appMode != Globals.appMode.getValue()) {
                    Globals.setAppMode(this, appMode);
                }
            }

            if (msg.has("VendotiShareVideoTemplateId")) {
                Globals.setVendotiShareVideoTemplateId(this, msg.getString("VendotiShareVideoTemplateId"));
            }
            if (msg.has("VendotiShareCollectionTemplateId")) {
                Globals.setVendotiShareCollectionTemplateId(this, msg.getString("VendotiShareCollectionTemplateId"));
            }
            if (msg.has("VendotiShareProductSubscriptionTemplateId")) {
                Globals.setVendotiShareProductSubscriptionTemplateId(this, msg.getString("VendotiShareProductSubscriptionTemplateId"));
            }
            if (msg.has("VendotiShareProductNoSubscriptionTemplateId")) {
                Globals.setVendotiShareProductNoSubscriptionTemplateId(this, msg.getString("VendotiShareProductNoSubscriptionTemplateId"));
            }
            if (msg.has("VendotiShareShopGroupTemplateId")) {
                Globals.setVendotiShareShopGroupTemplateId(this, msg.getString("VendotiShareShopGroupTemplateId"));
            }
            if (msg.has("VendotiShareShopNoGroupTemplateId")) {
                Globals.setVendotiShareShopNoGroupTemplateId(this, msg.getString("VendotiShareShopNoGroupTemplateId"));
            }

            // After a branding change the new session id is saved at once and a second login runs
            // with it, unless activation is on top.
            if (msg.has("DidNewBrand") && msg.has("SessionId")) {
                Globals.sessionId = msg.getString("SessionId");

                SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                editor.putString("SessionId", Globals.sessionId);
                editor.apply();

                if (!(topFragment instanceof ActivationFragment)) {
                    login(null, null, Globals.sessionId, null, false, null);
                }
            }

            if (msg.has("UnreadAlertCount")) {
                Globals.setUnreadAlertCount(this, String.valueOf(msg.getInt("UnreadAlertCount")));
            }

            if (msg.has("AcceptEULA")) {
                JSONObject AcceptEULA = msg.getJSONObject("AcceptEULA");
                Globals.eulaDict = new HashMap<>();

                // Each EULA field is required; a missing one throws, and the outer catch skips the
                // rest, including the EULA screen.
                Globals.eulaDict.put("AcceptEULAVersion", AcceptEULA.getInt("Version"));
                Globals.eulaDict.put("AcceptEULAText", AcceptEULA.getString("Text"));
                Globals.eulaDict.put("AcceptEULALabel", AcceptEULA.getString("Label"));
                Globals.eulaDict.put("AcceptEULALabelTopOffset", AcceptEULA.getInt("LabelTopOffset"));
                Globals.eulaDict.put("AcceptEULAButtonLabel", AcceptEULA.getString("ButtonLabel"));

                Globals.setAcceptEula(this, Globals.eulaDict);

                // A login fragment on top switches to its EULA view; otherwise a new login
                // fragment replaces the stack.
                if (!(topFragment instanceof LoginFragment)) {
                    LoginFragment fragment = new LoginFragment();
                    FragmentUtil.replace(this, fragment, true);
                }
                else {
                    ((LoginFragment) topFragment).changeToEULAView();
                }

                // Returning here keeps the EULA data that the two lines after this block would
                // clear.
                return;
            }

            // Reached only when no EULA is required, so any stored EULA is cleared.
            Globals.eulaDict = null;
            Globals.clearAcceptEula(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the send view for sharing media; its result is sent as an invite of request type 5 and
     * the response goes to handleInviteMessage.
     */
    public void onShare(String templateType, String selectedLanguage, String selfieMediaId, MemberItem selectedMember, boolean showGroupChat, JSONObject mediaObj, boolean showMethod, boolean shouldCloseWhenDone, MediaGridFragment.MediaGridViewListener listener) {
        Lib.showSendViewToShareMedia(this, templateType, selectedLanguage, selfieMediaId, selectedMember, showGroupChat, mediaObj, showMethod, new SendFragment.SendViewListener() {
            @Override
            public void onSendReady(HashMap<String, Object> sendInfo, Fragment sendFragment) {
                Calendar reminderScheduleDateTime = null;
                int method = -1;
                int methodApp = -1;
                InvitationItem invitationItem = null;
                int memberId = -1;
                String templateId = "-1";
                String reminderDripChoiceStr = "";
                CustomMsg mCustomMsg = null;
                // Keys missing from sendInfo keep their defaults: -1 for ids and methods, "-1" for
                // the template and empty text for the drip choice.
                if (sendInfo != null) {
                    if (sendInfo.containsKey("reminderScheduleDateTime")) {
                        reminderScheduleDateTime = (Calendar) sendInfo.get("reminderScheduleDateTime");
                    }
                    if (sendInfo.containsKey("method")) {
                        method = (int) sendInfo.get("method");
                    }
                    if (sendInfo.containsKey("methodApp")) {
                        methodApp = (int) sendInfo.get("methodApp");
                    }
                    if (sendInfo.containsKey("invitationItem")) {
                        invitationItem = (InvitationItem) sendInfo.get("invitationItem");
                    }
                    if (sendInfo.containsKey("memberId")) {
                        memberId = (int) sendInfo.get("memberId");
                    }
                    if (sendInfo.containsKey("templateId")) {
                        templateId = (String) sendInfo.get("templateId");
                    }
                    if (sendInfo.containsKey("reminderDripChoiceStr")) {
                        reminderDripChoiceStr = (String) sendInfo.get("reminderDripChoiceStr");
                    }
                    if (sendInfo.containsKey("mCustomMsg")) {
                        mCustomMsg = (CustomMsg) sendInfo.get("mCustomMsg");
                    }
                }

                RequestObject requestObject = new RequestObject(InviteMessage.create(invitationItem, memberId, reminderScheduleDateTime, method, methodApp,templateId, mCustomMsg, reminderDripChoiceStr, selfieMediaId), 5);
                serviceApiHelperInviteMessage = ServiceApiHelper.getInstance(StartupActivity.this);
                serviceApiHelperInviteMessage.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject msg) {
                        handleInviteMessage(msg, shouldCloseWhenDone, listener);
                    }

                    @Override
                    public void onMsgFailure(String msg) {
                        onShareFailure(listener, shouldCloseWhenDone);
                    }

                    @Override
                    public void onHttpFailure() {
                        onShareFailure(listener, shouldCloseWhenDone);
                    }
                });
            }
        });
    }

    private void handleInviteMessage(JSONObject msg, boolean shouldCloseWhenDone, MediaGridFragment.MediaGridViewListener listener) {
        String onFinishedAction = null;
        String text = null;
        // A malformed action or text is ignored; the rest of the message is still handled
        try {
            // An empty OnFinishedAction counts as none.
            if (msg.has("OnFinishedAction") && msg.getString("OnFinishedAction").length() > 0) {
                onFinishedAction = msg.getString("OnFinishedAction");
            }
            if (msg.has("Text")) {
                text = msg.getString("Text");
            }
        } catch (JSONException e) {
            onFinishedAction = null;
        }
        try {
            // The branches follow the response: Sms first, then Email, then a plain text alert.
            if (msg.has("Sms")) {
                try {
                    if (msg.has("MethodApp")) {
                        JSONArray sms = msg.getJSONArray("Sms");
                        if (sms.length() > 0) {
                            JSONObject obj = sms.getJSONObject(0);
                            final String smsText = obj.getString("SmsText");
                            final String smsMessage;
                            // A trailing '#' is dropped before copying and showing the text.
                            if (smsText.charAt(smsText.length() - 1) == '#') {
                                smsMessage = smsText.substring(0, smsText.length() - 1);
                            } else {
                                smsMessage = smsText;
                            }
                            final String phoneNumber = obj.getString("SmsPhoneNumbers");
                            final int methodApp = msg.getInt("MethodApp");
                            String methodAppTag = SendFragment.getStringFromSendToMethodTag(this, methodApp);
                            String SHARE_TO_LBL_MSG = LocStringUtil.getString(this, R.string.SHARE_TO_LBL_MSG);
                            String msgText = String.format(SHARE_TO_LBL_MSG, methodAppTag);
                            String START_LBL_TAG = LocStringUtil.getString(this, R.string.START_LBL_TAG);
                            String startSharingLbl = START_LBL_TAG + " " + methodAppTag;
                            String SEND_TO_CHAT_DIALOG_MSG = LocStringUtil.getString(this, R.string.SEND_TO_CHAT_DIALOG_MSG);
                            String sendToChatMsg = String.format(SEND_TO_CHAT_DIALOG_MSG, methodAppTag);

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", smsMessage);

                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                            }

                            View smsView = getLayoutInflater().inflate(R.layout.view_send_to_chat, null);

                            setFontForContainer((ViewGroup) smsView);
                            setAlphaToImages((ViewGroup) smsView);

                            TextView sendToChatMsgTV = smsView.findViewById(R.id.send_to_chat_msg_text);
                            sendToChatMsgTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            sendToChatMsgTV.setText(sendToChatMsg);

                            TextView sendToChatSmsText = smsView.findViewById(R.id.send_to_chat_sms_text);
                            sendToChatSmsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            sendToChatSmsText.setText(smsMessage);

                            Button sendToChatStartBtn = smsView.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(this, sendToChatStartBtn);
                            Lib.setDarkModeTextColor(this, sendToChatStartBtn);
                            sendToChatStartBtn.setText(startSharingLbl);
                            sendToChatStartBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        switch (methodApp) {
                                            case 4:
                                                if (FacebookMessengerUtil.exists(StartupActivity.this)) {
                                                    FacebookMessengerUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 8:
                                                if (KakaoTalkUtil.exists(StartupActivity.this)) {
                                                    KakaoTalkUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 9:
                                                if (GoogleVoiceUtil.exists(StartupActivity.this)) {
                                                    GoogleVoiceUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 5:
                                                if (LineChatUtil.exists(StartupActivity.this)) {
                                                    LineChatUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 10:
                                                if (TelegramAppUtil.exists(StartupActivity.this)) {
                                                    TelegramAppUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 6:
                                                if (WeChatUtil.exists(StartupActivity.this)) {
                                                    WeChatUtil.sendMessage(StartupActivity.this, smsMessage);
                                                }
                                                break;
                                            case 3:
                                                if (WhatsAppUtil.exists(StartupActivity.this)) {
                                                    WhatsAppUtil.sendMessage(StartupActivity.this, smsMessage, phoneNumber);
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        // The sheet is dismissed and cleared after the hand-off;
                                        // an error during it goes to onShareFailure.
                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception e) {
                                        onShareFailure(listener, shouldCloseWhenDone);
                                    }
                                }
                            });

                            Button cancelBtn = smsView.findViewById(R.id.send_to_chat_cancel_btn);
                            cancelBtn.setText(LocStringUtil.getString(this, R.string.CANCEL_SHARING_LBL_TAG));
                            Lib.setDarkModeBackgroundColor(this, cancelBtn);
                            Lib.setDarkModeTextColor(this, cancelBtn);
                            cancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            bottomSheetDialog = new CustomBottomSheetGenericView(this, msgText, smsView);
                            bottomSheetDialog.show();
                        }
                    } else {
                        // Without MethodApp the first SMS entry is sent, with the same one-time
                        // confirmation as the event invite flow.
                        JSONArray sms = msg.getJSONArray("Sms");
                        String SmsFirstTimeMsg = msg.getString("SmsFirstTimeMsg");
                        final String smsText = sms.getJSONObject(0).getString("SmsText");
                        final String phoneNumber = sms.getJSONObject(0).getString("SmsPhoneNumbers");

                        if (Globals.firstTimeSendSms) {
                            String yesLblTag = LocStringUtil.getString(this, R.string.YES_LBL_TAG);
                            String noLblTag = LocStringUtil.getString(this, R.string.NO_LBL_TAG);

                            Lib.ShowAlertDialog(this, "", SmsFirstTimeMsg, yesLblTag, noLblTag, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false;
                                    editor.apply();
                                    SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                                    ((Dialog)v.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    ((Dialog)v.getTag()).cancel();
                                }
                            });
                        } else {
                            SmsUtil.sendSmsMsg(this, phoneNumber, smsText);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.has("Email")) {
                // Address, subject and text default to empty when absent.
                try {
                    JSONObject email = msg.getJSONObject("Email");
                    String subject = "";
                    if (email.has("EmailSubject")) {
                        subject = email.getString("EmailSubject");
                    }
                    EmailUtil.sendMessageOther(this, email.has("EmailAddress") ? email.getString("EmailAddress") : "", subject, email.has("EmailText") ? email.getString("EmailText") : "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (text != null && text.length() > 0 && onFinishedAction == null) {
                String OK_LBL_TAG = LocStringUtil.getString(this, R.string.OK_LBL_TAG);

                Lib.ShowAlertDialog(this, "", text, OK_LBL_TAG, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                    }
                });
            }

            // A finished action returns home and opens it; otherwise the listener is told the view
            // closed and, if asked, a back press closes the share screen.
            if (onFinishedAction != null) {
                homeBtnCB();
                menuCB(onFinishedAction, null, null, null, null);
            } else {
                if (listener != null) {
                    listener.onClosedView();
                }
                if (shouldCloseWhenDone) {
                    onBackPressed();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFailure() {
        // Shows the generic error alert with no custom text.
        Lib.ShowErrorAlertDialog(this, null, false);
    }

    public void onLoginFailure() {
        // Any failed login, including an auto-login, shows the error and signs the user out.
        Lib.ShowErrorAlertDialog(this, LocStringUtil.getString(this, R.string.ERROR_MSG), false);
        signOut();
    }

    /** Wipes the stored state and shows the activation screen. */
    public void signOut() {
        // Stored globals are cleared first so that Branding.init and setFromSharedPreferences
        // reload the default values.
        Globals.clearAll(this);
        NmApplication.getPicassoCache().clear();
        Branding.init(this);
        Globals.setFromSharedPreferences(this);
        CacheHelper.getInstance(this).deleteAll();

        // The chat connection is closed; the disconnect callback does nothing.
        SendBird.disconnect(new SendBird.DisconnectHandler() {
            @Override
            public void onDisconnected() {
            }
        });

        Fragment topFragment = FragmentUtil.getTop(StartupActivity.this);
        // Activation replaces the whole stack unless it is already on top.
        if (!(topFragment instanceof ActivationFragment)) {
            ActivationFragment fragment = new ActivationFragment();
            FragmentUtil.replace(StartupActivity.this, fragment, true);
        }
    }

    private void onShareFailure(MediaGridFragment.MediaGridViewListener listener, boolean shouldCloseWhenDone) {
        try {
            // Errors are shown only while the activity is visible; in the background, listener and
            // back handling are skipped too.
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(this, null, false);

                if (listener != null) {
                    listener.onClosedView();
                }
                if (shouldCloseWhenDone) {
                    onBackPressed();
                }
            }
        } catch (Exception e) {
//            ignored
        }
    }

    public static void setFonts(Context context) {
        // Each face loads only when its asset path is set; otherwise its static field keeps its
        // previous value.
        if (Branding.appFont != null && !Branding.appFont.isEmpty()) {
            font = Typeface.createFromAsset(context.getAssets(), Branding.appFont);
        }

        if (Branding.appFontBold != null && !Branding.appFontBold.isEmpty()) {
            fontBold = Typeface.createFromAsset(context.getAssets(), Branding.appFontBold);
        }

        if (Branding.appFontItalic != null && !Branding.appFontItalic.isEmpty()) {
            fontI = Typeface.createFromAsset(context.getAssets(), Branding.appFontItalic);
        }

        if (Branding.appFontBoldItalic != null && !Branding.appFontBoldItalic.isEmpty()) {
            fontBoldI = Typeface.createFromAsset(context.getAssets(), Branding.appFontBoldItalic);
        }
    }
}
