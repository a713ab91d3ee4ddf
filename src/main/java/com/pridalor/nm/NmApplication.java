/*
 * Sets up process-wide state once at start-up. It updates the security provider, installs a
 * Picasso singleton backed by a shared LruCache, enables vector resources, and initialises the
 * SendBird UI kit with an adapter that reads the user from Globals. A static flag records whether
 * an activity is visible, but only when activities call activityResumed and activityPaused.
 */
package com.pridalor.nm;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.pridalor.nm.helper.Globals;
import com.sendbird.uikit.SendBirdUIKit;
import com.sendbird.uikit.adapter.SendBirdUIKitAdapter;
import com.sendbird.uikit.interfaces.UserInfo;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class NmApplication extends MultiDexApplication  {
	
	//tracks whether an activity is in the foreground
    private static boolean activityVisible;
    /**
     * Stays null if building Picasso fails, so getPicassoCache may return null.
     */
    private static LruCache picassoCache;

	@Override
	public void onCreate() {
		super.onCreate();
		//update the security provider
		try {
			// A failure is only printed, and start-up continues with the existing provider.
			ProviderInstaller.installIfNeeded(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//save cache memory for picasso
		setCacheObjectForPicasso();

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		//initialize sendbird
		initializeSendBird();
	}
	
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	
	public static void activityResumed() {
		activityVisible = true;
	}
	
	public static void activityPaused() {
		activityVisible = false;
	}

	private void setCacheObjectForPicasso(){
		try{
			Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
			picassoCache = new LruCache(getApplicationContext());
			builder.memoryCache(picassoCache);
			// Picasso rejects a second singleton with an exception, and that exception is caught
			// here.
			Picasso.setSingletonInstance(builder.build());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static LruCache getPicassoCache(){
		return picassoCache;
	}

	private void initializeSendBird(){
		SendBirdUIKitAdapter adapter = new SendBirdUIKitAdapter() {
			@Override
			public String getAppId() {
				return getString(R.string.sendbird_key);
			}

			@Override
			public String getAccessToken() {
				return "";
			}

			@Override
			public UserInfo getUserInfo() {
				return new UserInfo() {
					@Override
					public String getUserId() {
						// These values are read from Globals each time SendBird asks, so they
						// reflect the current login rather than the values at init.
						return Globals.loginId;
					}

					@Override
					public String getNickname() {
						return Globals.userName;
					}

					@Override
					public String getProfileUrl() {
						return "";
					}
				};
			}
		};
		// Initialize UIKit with SendBirdUIKitAdapter.
		SendBirdUIKit.init(adapter, this);
	}
}
