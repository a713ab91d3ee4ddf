package com.pridalor.nm.view;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.custom.CustomColor;
import com.sendbird.android.SendBird;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the left and bottom menus built from server menu JSON, and the shared handlers for home,
 * help, about and logout.
 */
public class StartupActivity extends AppCompatActivity {
	public static Typeface font;
	public static Typeface fontBold;
	private View bottomMenuContent;
	private LinearLayout leftMenuItemsBottom;
	private LinearLayout leftMenuItemsTop;
	private TextView mAlertBadge;
	private int screenWidth = 0;

	/**
	 * Builds one left-menu row from a server menu entry and appends it to the top or bottom list.
	 * A JSONException stops parsing at that field, and fields not yet read keep their empty
	 * defaults.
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
			if (labelJson.has("en")) {
				title = labelJson.getString("en");
			}
			String lang = Lib.getLanguage();
			// isNull is true when the language entry is missing or JSON null. A usable language
			// entry overrides the "en" title, and only without one is KEY consulted.
			if (!labelJson.isNull(lang)) {
				if (labelJson.has(lang)) {
					title = labelJson.getString(lang);
				}
			} else {
				if (labelJson.has("KEY")) {
					String key = labelJson.getString("KEY");
					// Fall back to the key itself when no translation is found.
					title = key;
					// The translation table is tried first, then a string resource named by the
					// key, and the raw key is kept when neither yields text.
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
			icon = menuObject.getString("icon");
			// A bare icon name gets the extension, so "home" becomes "home.png" and "home.png" is
			// unchanged.
			if (!icon.contains(".png")) {
				icon += ".png";
			}
			view = menuObject.getString("action");
			if (menuObject.has("subaction")) {
				subview = menuObject.getString("subaction");
			}

			if (menuObject.has("options")) {
				JSONObject jsonObject = null;
				try {
					// getString also returns a nested object as its JSON text, so "options" works
					// both as an object and as a string holding one. If neither parses, it is read
					// as an array of strings. If both fail, the options stay null.
					String jsonString = menuObject.getString("options");
					jsonObject = new JSONObject(jsonString);
				} catch (Exception e) {
					e.printStackTrace();
				}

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

		// A separator is added only when neither side has one, so base "img" with icon "a.png"
		// gives "img/a.png".
		if (!(baseImageUrl.charAt(baseImageUrl.length() - 1) == '/' || imageUrl.charAt(0) == '/')) {
			needConcat = true;
		}
		Lib.loadImage(iconView, needConcat ? branding_base_url + "/" + icon : branding_base_url + icon);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize + 1);
		// All-caps titles are drawn two dip smaller than mixed-case ones (font size -1 against
		// +1).
		if (title.equals(title.toUpperCase())) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize - 1);
		}
		titleView.setTypeface(fontBold);

		titleView.setTextColor(Color.WHITE);
		// Text is white unless the brand color is itself white.
		if (Branding.appDefaultColor == Color.WHITE) {
			titleView.setTextColor(Color.BLACK);
		}


		// Top rows show the icon, and the chat row gets an unread bubble starting at "0". Bottom
		// rows are text only.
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

			View seperatorLineView = new View(this);
			// This is a 1 dp transparent spacer, not a visible line.
			RelativeLayout.LayoutParams recreationCategoryImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Lib.converDpToPixel(this, 1));
			seperatorLineView.setBackgroundColor(Color.parseColor("#00000000"));
			recreationCategoryImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, seperatorLineView.getId());

			leftMenuItemsTop.addView(seperatorLineView, recreationCategoryImageViewLayoutParams);
		}
		else {
			iconView.setVisibility(View.GONE);
			bubbleView.setVisibility(View.GONE);
			titleView.setTextColor(Color.WHITE);
			if (Branding.appDefaultColor == Color.WHITE) {
				titleView.setTextColor(Color.BLACK);
			}
			button.setBackgroundColor(Color.parseColor("#00000000"));
			leftMenuItemsBottom.addView(button);

		}


		// The options map wins over the options array when both could apply.
		if (optionsMap != null) {
			setIconCharacteristicForView(button, view, subview, optionsMap, title, argsString, section);
		} else if (optionsArray != null) {
			setIconCharacteristicForView(button, view, subview, optionsArray, title, argsString, section);
		} else {
			setIconCharacteristicForView(button, view, subview, null, title, argsString, section);
		}
	}

	private void setIconCharacteristicForView(final View button, final String view, String subView, final Object options, final String title, final String args, final LeftMenuSection section) {
		if (button == null) {
			return;
		}
		// The action and subaction are packed into the tag and split again on click. Neither may
		// contain '|'.
		button.setTag(view + "|||" + subView);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Briefly change the color of the background.
				if (v instanceof RelativeLayout) {
					v.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setBackgroundColor(Color.parseColor("#00000000"));
						}
					}, 100);
				}
				String tag = (String) v.getTag();
				// "[|||]+" is a character class matching runs of '|'. "chat|||sub" gives
				// ["chat","sub"], while "chat|||" drops the trailing empty part, so the subview
				// stays null.
				String[] viewTag = tag.split("[|||]+");
				String view_ = viewTag[0];
				String subView_ = null;
				if (viewTag.length > 1) {
					subView_ = viewTag[1];
				}
				menuCB(view_, subView_, options, title, args);
			}
		});
	}

	/**
	 * Server menus are processed before either menu is built from them.
	 */
	public void setUpBottomAndLeftMenu() {
		processServerMenus();
		setLeftMenuItems();
		this.onMeasure();
		setBottomMenu();
	}

	public void changeStatusBarColor() {
		setLightStatusBar(Color.WHITE);
	}

	private void changeStatusBarColor(int color) {
		try {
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

	/**
	 * The light flag and the color are both applied only from API 23. On older versions the status
	 * bar is left unchanged.
	 */
	private void setLightStatusBar(int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag
				// OR keeps the other system UI flags already set.
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;   // add LIGHT_STATUS_BAR to flag
				getWindow().getDecorView().setSystemUiVisibility(flags);
				changeStatusBarColor(color);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void homeBtnCB() {
		onGoHomeClicked();
	}

	public void onMenuIconClicked(View v) {
		this.openLeftMenu();
	}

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
			// The weight photo is discarded when going home. A missing file or a failed delete is
			// ignored.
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
	 * The tag must be an Integer or a numeric String. Any other string throws
	 * NumberFormatException here.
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
		// Page id 12 opens the page named "VIEWHELP12".
		bundle.putString("webViewPageName", "VIEWHELP" + pageId.toString());

		Fragment fragment = new WebPageFragment();
		fragment.setArguments(bundle);
		FragmentUtil.add(StartupActivity.this, fragment, true);
	}

	private void setBottomMenu() {
		try {
			LinearLayout bottomMenuLayout = findViewById(R.id.ll_bottom_menu);
			int buttonWidth = screenWidth / 6;
			JSONArray appMenusArray;

			// A top-level "main" menu takes precedence over bottomButton.subapp.main.
			if (Globals.hasAppMenusObjectForKey("main")) {
				appMenusArray = Globals.getAppMenusArrayForKey("main");
			}
			else {
				JSONObject buttonMenus = Globals.getAppMenusObjectForKey("bottomButton");
				JSONObject subApp = buttonMenus.getJSONObject("subapp");
				appMenusArray = subApp.getJSONArray("main");
			}

			if (appMenusArray != null && appMenusArray.length() > 0) {
				ArrayList<JSONObject> temp = new ArrayList<JSONObject>();
				// Rows of entries are flattened in order, so [[a,b],[c]] yields a, b, c. Entries
				// that are not objects are skipped.
				for (int i = 0; i < appMenusArray.length(); i++) {
					JSONArray child = appMenusArray.getJSONArray(i);
					for (int j = 0; j < child.length(); j++) {
						try {
							temp.add(child.getJSONObject(j));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				for (int i = 0; i < temp.size(); i++) {
					JSONObject menuObject = temp.get(i);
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
								// With no matching resource, the translation-table result is used
								// even when it is empty.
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
							// Unlike the left menu, the bottom icon URL is a plain concatenation
							// with no separator check.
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
					ImageView imageView = (ImageView) button.findViewById(R.id.img_icon);
					// Force dark is disabled so that icons keep their branded colors in dark mode.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						imageView.setForceDarkAllowed(false);
					}
					// Weight 1 with zero width splits the bar evenly. Every button except the last
					// gets a 5 dp right gap.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					if (i < temp.size() - 1) {
						params.setMargins(0, 0, Lib.converDpToPixel(this, 5), 0);
					}
					button.setLayoutParams(params);

					// 如果是消息按钮，则添加未读个数提醒。
					final String action = view;
					final String finalSubView = subView;

					// Any action starting with "alert" gets the unread badge. When several match,
					// the last one built is the one kept in mAlertBadge.
					if (action.startsWith("alert")) {
                        TextView mAlert = button.findViewById(R.id.alert_bubble_bottom);
                        mAlert.setId(R.id.alert_bubble_bottom);
                        mAlert.setText("0");
                        mAlert.setTypeface(StartupActivity.fontBold);

                        mAlertBadge = mAlert;
                    }

					bottomMenuLayout.addView(button);
					Lib.loadImage(imageView, icon);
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
							String view_ = viewTag[0];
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
			// Colors and the badge are styled only after all buttons exist. An exception earlier
			// in this method skips both.
			setColorToImages((ViewGroup) bottomMenuContent);
			changeAlertBadgeColor();
		} catch (Exception e) {
			Log.e("Error", e.getLocalizedMessage());
		}
	}

	private enum LeftMenuSection {
		TOP,
		BOTTOM,
	}

	private void doAboutCB() {
		FragmentManager fm = this.getSupportFragmentManager();
		AboutDialog dialog = new AboutDialog();
		// The dialog is retained across configuration changes.
		dialog.setRetainInstance(true);
		dialog.show(fm, "AboutDialog");
	}

	public void doLogoutCB() {
		Lib.ShowAlertDialog(this,
				LocStringUtil.getString(this, R.string.LOGOUT2_TAG),
				LocStringUtil.getString(this, R.string.LOGOUT_PROMPT_TAG),
				LocStringUtil.getString(this, R.string.YES_LBL_TAG),
				LocStringUtil.getString(this, R.string.NO_LBL_TAG),
				new OnOneClickListener() {
					@Override
					public void onOneClick(View view) {
						// The dialog instance travels in the clicked view's tag.
						Dialog dialog = (Dialog) view.getTag();
						dialog.dismiss();
						// User has pressed the Logout button.
						Globals.clearAll(StartupActivity.this);
						// Clear the cached images.
						NmApplication.getPicassoCache().clear();
						// Reset the branding properties.
						Branding.init(StartupActivity.this);
						// Load the default values from SharedPreferences for activation.
						Globals.setFromSharedPreferences(StartupActivity.this);
						// Clear all cached or stored files.
						CacheHelper.getInstance(StartupActivity.this).deleteAll();
						// Disconnect from chat server.
						SendBird.disconnect(new SendBird.DisconnectHandler() {
							@Override
							public void onDisconnected() {
							}
						});
						// Go to the activation fragment.
						if (!(FragmentUtil.getTop(StartupActivity.this) instanceof ActivationFragment)) {
							Fragment fr = new ActivationFragment();
							FragmentUtil.replace(StartupActivity.this, fr, true);
						}
					}
				},
				null);
	}

}
