/*
 * Shows one image from a URL passed in the "ImageUrl" extra in a zoomable view and lets the user
 * share it. Picasso loads the image into the PhotoView while a tinted progress bar spins; success
 * reveals the post button, and failure shows an error dialog that closes the screen. The post
 * button writes the displayed bitmap to a cache PNG and opens a chooser of share targets plus an
 * entry that opens DownloadImageActivity with the file's URI. progressBar is shared by onCreate,
 * the load callback and onDestroy, which nulls it, so the callback checks it first.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlImageActivity extends AppCompatActivity {
	private ProgressBar progressBar;
	/**
	 * Starts empty so that, with no extras, the length check below skips loading and just fades
	 * the view in.
	 */
	private String imageUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_url_image);

		progressBar = findViewById(R.id.progressbar);
		final PhotoView photoView = findViewById(R.id.photo_view);
		final ImageView closeButton = findViewById(R.id.btn_close);
		final ImageView postButton = findViewById(R.id.iv_post);

		// The view stays hidden until loading ends; the success callback, the error callback and
		// the empty-URL branch all fade it back in.
		Lib.fadeOut(photoView);
		Picasso.get().load(R.drawable.ic_close_border).into(closeButton);

		try {
			// If the brand's dark colour is unset (0) or equals ltGray6, the spinner is tinted
			// white instead.
			int color = Branding.appDefaultColorDark;
			if (color == ContextCompat.getColor(this, R.color.ltGray6) || color == 0) {
				color = Color.WHITE;
			}
			// Before Lollipop the tint goes through a DrawableCompat wrapper; from Lollipop on, a
			// SRC_IN colour filter recolours the drawable directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
				DrawableCompat.setTint(wrapDrawable, color);
				progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
			} else {
				progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle b = this.getIntent().getExtras();
		if(b != null) {
			// getString gives null when the key is missing, which the null check before loading
			// covers.
			imageUrl = b.getString("ImageUrl");
			b.clear();
		}

		// Hidden until the image loads, so sharing is offered only once the load has succeeded.
		postButton.setVisibility(View.GONE);
		if(imageUrl != null && imageUrl.length() > 0) {
			progressBar.setVisibility(View.VISIBLE);

			Picasso.get().load(imageUrl).into(photoView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					// progressBar is null if onDestroy ran before Picasso called back.
					if(progressBar != null) progressBar.setVisibility(View.GONE);
					postButton.setVisibility(View.VISIBLE);
					Lib.fadeIn(photoView);
				}

				@Override
				public void onError(Exception e) {
					if(progressBar != null) progressBar.setVisibility(View.GONE);
					onErrorLoadingImage();
					Lib.fadeIn(photoView);
				}
			});
		} else {
			Lib.fadeIn(photoView);
		}

		closeButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				onBackPressed();
			}
		});

		postButton.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				// Shares the bitmap behind the drawable Picasso set, not the URL, so no second
				// download happens.
				onPostContinue(((BitmapDrawable) photoView.getDrawable()).getBitmap());
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared so a late Picasso callback skips the spinner.
		progressBar = null;
	}

	@Override
	public void finish() {
		super.finish();
		try {
			// Applies the same animation pair as onCreate, so closing is animated as well.
			overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The OK button carries its Dialog in its tag; cancelling it and then going back closes this
	 * screen.
	 */
	private void onErrorLoadingImage() {
		//show alert
		Lib.ShowAlertDialog(this,
				null,
				LocStringUtil.getString(this,R.string.ERROR_MSG),
				LocStringUtil.getString(this,R.string.OK_LBL_TAG),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Dialog) v.getTag()).cancel();
						onBackPressed();
					}
				});
	}

	/**
	 * Lists every activity that handles the original's action and type, sorts them by label and
	 * makes an explicit clone of the original for each, then appends the save entry. The first
	 * intent becomes the chooser's target and the rest go into EXTRA_INITIAL_INTENTS. Example:
	 * labels "B" and "A" sort to A, B; A is the target, and B and the save entry are initial
	 * intents. With no matching activities, a plain chooser without the save entry is returned.
	 */
	private Intent customChooserIntentLegacy(Uri uri, Intent original, String shareMessage) {
		List<Intent> received = new ArrayList<>();
		List<HashMap<String, String>> sorted = new ArrayList<>();

		Intent targetShareIntent = new Intent(original.getAction());
		targetShareIntent.setType(original.getType());
		List<ResolveInfo> resolutionInfoList = getPackageManager().queryIntentActivities(targetShareIntent, 0);

		if (!resolutionInfoList.isEmpty()) {
			for (ResolveInfo info : resolutionInfoList) {
				if(info.activityInfo == null) continue;

				HashMap<String, String> infos = new HashMap<>();
				infos.put("packageName", info.activityInfo.packageName);
				infos.put("className", info.activityInfo.name);
				infos.put("simpleName", String.valueOf(info.activityInfo.loadLabel(getPackageManager())));
				sorted.add(infos);
			}

			if (!sorted.isEmpty()) {
				//sort list
				Collections.sort(sorted, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
						// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
						return lhs.get("simpleName").compareTo(rhs.get("simpleName"));
					}
				});


				for (Map<String, String> info : sorted) {
					//share intent
					Intent intent = (Intent) original.clone();
					intent.setPackage(info.get("packageName"));
					intent.setClassName(info.get("packageName"), info.get("className"));
					received.add(intent);
				}

				//receiving save image
				received.add(getSaveToGalleryIntent(uri));

				//build chooser
				Intent chooserIntent = Intent.createChooser(received.remove(0), shareMessage);

				//add the rest as extra initial intents
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, received.toArray(new Parcelable[]{}));

				return chooserIntent;
			}
		}

		//in case the activities list is empty
		return Intent.createChooser(original, shareMessage);
	}

	private Intent getSaveToGalleryIntent(Uri uri) {
		Intent intent = new Intent(this, DownloadImageActivity.class);
		intent.putExtra("downloadImagen", uri);
		// The LabeledIntent makes the chooser show the localized download label and icon for this
		// entry.
		return new LabeledIntent(intent, "com.idlife.mobileapp", LocStringUtil.getString(this, R.string.DOWNLOAD_IMAGE_LBL), R.drawable.ic_download);
	}


	/**
	 * From N on, the system chooser resolves share targets itself; only the save entry is added as
	 * an initial intent.
	 */
	private Intent customChooserIntent(Uri uri, Intent intentShared, String title) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final List<Intent> receiving = new ArrayList<>();

			//shared intent
			receiving.add(intentShared);
			//receiving save image
			receiving.add(getSaveToGalleryIntent(uri));

			//build chooser
			Intent chooserIntent = Intent.createChooser(receiving.remove(0), title);
			//add the rest as extra initial intents
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, receiving.toArray(new Parcelable[]{}));

			return chooserIntent;
		}

		return customChooserIntentLegacy(uri, intentShared, title);
	}


	/**
	 * Saves the bitmap as a PNG in the cache and shares it, from N on through the FileProvider with
	 * read permission granted, before as a file URI. If saving fails, savebitmap returns null and
	 * building the URI throws. The catch only logs this, so no chooser opens.
	 */
	private void onPostContinue(Bitmap bm) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/png");
			File file = savebitmap(bm);
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file) : Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(customChooserIntent(uri, intent, LocStringUtil.getString(this, R.string.CHOOSE_APP_TO_SHARE_MSG)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File savebitmap(Bitmap bmp) {
		String filePath = getApplicationContext().getCacheDir().toString();
		// The fixed name means each share overwrites the previous cached image.
		File imageFile = new File(filePath, "temp.png");
		try (OutputStream fOut = new FileOutputStream(imageFile)) {
			// PNG is lossless, so the quality value 100 has no effect; on any failure the method
			// returns null.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			imageFile = null;
			e.printStackTrace();
		}
		return imageFile;
	}

}
