/*
 * Runs a camera barcode scanner: each resume opens a camera, builds a ZBar scanner and attaches a
 * CameraPreview, and onPreviewFrame decodes frames once a three-second warm-up ends. On a hit the
 * preview stops and the first symbol is routed: QR codes go to a dialog that can save them to
 * history and open them as a web page, and other types go to a product screen, a non-UPC result
 * screen or a web search. Boolean fields shared by the frame callback, dialogs, menu and focus
 * loop are reset in onResume, and a callback and Runnable re-post each other to refocus every
 * second while cameraActive holds.
 */
package com.renritec.android.rest.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.android.R;
import com.renritec.android.rest.log.AppPreferences;
import com.renritec.android.rest.log.Logger;
import com.renritec.android.rest.ui.phone.ProductDetailActivity;
import com.renritec.android.rest.ui.phone.ScanBarcodeResultNonUPCActivity;
import com.renritec.android.rest.util.AnalyticsUtils;
import com.renritec.android.rest.util.AppProperties;
import com.renritec.android.rest.util.CameraPreview;
import com.renritec.android.rest.util.DeviceUtils;
import com.renritec.android.rest.util.HistoryHelper;
import com.renritec.android.rest.util.MainApplication;
import com.renritec.android.rest.util.ScreenReceiver;
import com.renritec.android.rest.util.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Implements Camera.PreviewCallback so the same instance can be attached again as the frame
 * callback when a result dialog restarts scanning.
 */
public class ScanBarcodeFragment extends SherlockFragment implements Camera.PreviewCallback {
	// Application Name for Logging
	static String TAG = "ScanBarcodeFragment";
	static {
		// Loads the native iconv library once, when the class is first initialized, so it is
		// present before bindViews builds any ZBar ImageScanner.
		System.loadLibrary("iconv");
	}

	// Local Class Variables
	// BroadcastReceiver - screenReceiver
	private BroadcastReceiver screenReceiver = null;

	// QR Code Type
	private final byte qrCodeType = Symbol.QRCODE;
	
	// EAN Format
	private final String eanType = "EAN";
	
	// UPC Format
	private final String upcType = "UPC";

	// Scanner Variables
	ImageScanner scanner;

	// Camera
	Camera camera;

	// View Variables
	TextView manualEntryButton;

	// Flags for scanner
	boolean handlingResult = false;
	/**
	 * True after toggleFlashlight turns the torch on; onResume sets it back to false so the next
	 * menu press tries to turn the torch on.
	 */
	boolean flashOn = false;
	/**
	 * False from a hit or releaseCamera until the next restart; autoFocusRunnable checks it, so
	 * the one-second focus loop stops along with the preview.
	 */
	boolean cameraActive = true;

	// Utility Variables
	boolean warmingUp = true;
	/**
	 * Set while the warm-up timer posted by onPreviewFrame is pending, so the frames that arrive
	 * during warm-up post only one timer between them.
	 */
	boolean delayScheduled = false;
	/**
	 * The layout inflated in onCreateView; bindViews finds the preview container and manual-entry
	 * button in it, and onDestroy unbinds views found through it.
	 */
	private ViewGroup rootView = null;

	// Handler
	Handler handler;

	// Bundle Variables
	private String alertTitle;
	/**
	 * Title and message for dialog 1, the only place that reads them.
	 */
	private String alertMessage;
	/**
	 * resultTitle and resultMessage are filled by showQRCodeResult just before dialog 6 is built
	 * from them.
	 */
	private String resultTitle;
	private String resultMessage;

	// Camera Preview
	private CameraPreview cameraPreview;

	// Tip View Display
	boolean showTip = false;

	/**
	 * Registers a ScreenReceiver for screen-off broadcasts on the host activity; onDestroy
	 * unregisters this same instance, so the two calls must stay paired.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Logger.debug(TAG, "onCreate()");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		getActivity().registerReceiver(screenReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView()");
		setHasOptionsMenu(true);
		// Inflating with a null parent drops the layout root's own parameters, so match-parent
		// parameters are set by hand before the root is kept in rootView.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_scan_barcode, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = root;
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume()");
		// Every scanner flag is reset before bindViews reopens the camera and frames can arrive;
		// the tip preference defaults to true, so the tip shows until its OK button stores false.
		handlingResult = false;
		flashOn = false;
		cameraActive = true;
		warmingUp = true;
		delayScheduled = false;
		SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
		showTip = prefs.getBoolean("DISPLAY_SCANNER_TIP_DIALOG", true);
		bindViews();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears items contributed by the activity or other fragments, then adds the flash item
		// only when the device reports a camera flash.
		menu.clear();
		PackageManager pm = getSherlockActivity().getPackageManager();
		boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (hasFlash) {
			inflater.inflate(R.menu.scan_menu_items, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_flash:
				// Repeats the feature check from onCreateOptionsMenu; without a flash a toast is
				// shown and the camera is not touched.
				PackageManager pm = getActivity().getPackageManager();
				boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
				if (hasFlash) {
					toggleFlashlight();
				} else {
					ToastUtils.show(R.string.toast_flash_not_supported, getActivity(), true);
				}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause()");
		// Undoes the portrait lock set in bindViews, then frees the camera; the next resume opens
		// a new one through bindViews.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		releaseCamera();
	}

	/**
	 * Runs on every resume. It locks portrait and creates a new handler, camera, scanner and
	 * preview. The preview replaces the last resume's one and is inserted at index 0 so the
	 * layout's other children stay on top of it.
	 */
	private void bindViews() {
		Logger.debug(TAG, "bindViews()");
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		String screenTitle = getResources().getString(R.string.lable_scan_barcode);
		DeviceUtils.setScreenTitle(screenTitle, getSherlockActivity());

		// Handler for the repeated auto-focus
		handler = new Handler();

		// Get Camera Instance for Preview
		camera = getCameraInstance();

		// Instantiate Barcode Scanner
		scanner = new ImageScanner();
		// Density 3 on both axes makes ZBar sample every third column and row of each frame; UPC-A
		// and UPC-E are then enabled explicitly.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		scanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
		scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);

		// Setup the CameraPreview
		((FrameLayout) rootView.findViewById(R.id.cameraPreview)).removeView(cameraPreview);
		// The preview receives this fragment and autoFocusCallback along with the camera, which is
		// null when getCameraInstance found no camera or failed to open one.
		cameraPreview = new CameraPreview(getActivity(), this, camera, autoFocusCallback);
		cameraPreview.setCamera(camera);
		cameraPreview.showSurface();
		FrameLayout preview = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
		preview.addView(cameraPreview, 0);

		// Init. View components
		manualEntryButton = (TextView) rootView.findViewById(R.id.ScanBarcodeButton);

		// Manual barcode entry button
		manualEntryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Manual entry opens only while no scan result is being handled; onPreviewFrame
				// sets handlingResult when a symbol is found.
				if (!handlingResult) {
					Intent in = new Intent(Intent.ACTION_VIEW);
					// This MIME type with ACTION_VIEW selects whichever activity declares that
					// type.
					in.setType("vnd.android.cursor.item/vnd.techdeals.manualbarcodeactivity");
					startActivity(in);
				}
			}
		});

		// Show tip dialog if any
		if (showTip) {
			// Dialog 43 cannot be cancelled, and showTip stays true until its OK is pressed, which
			// keeps onPreviewFrame from decoding meanwhile.
			showDialog(43);
		}
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private static Camera getCameraInstance() {
		Logger.debug(TAG, "getCameraInstance()");
		Camera c = null;
		try {
			// From API 10 up, the loop looks for the first back-facing camera: with a front camera
			// at 0 and a back camera at 1 it breaks at i = 1 and opens camera 1; with no back
			// camera, i ends equal to the count and camera 0 is opened.
			if (Build.VERSION.SDK_INT > 9) {
				Logger.debug(TAG, "openCamera()");
				int numberOfCameras = Camera.getNumberOfCameras();
				// With zero cameras nothing is opened and c stays null.
				if (numberOfCameras!=0){ 
	                // 	find the first  camera pointing BACK
	                    int i;
	                    Camera.CameraInfo info = new Camera.CameraInfo();
	
	                    for (i = 0; i < numberOfCameras; i++) {
	                        Camera.getCameraInfo(i, info);
	                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	                            break;
	                        }
	                    }
	                    if (i < numberOfCameras) {
	                        c=  Camera.open(i); // opens first back-facing camera
	                    }else {
	                        c = Camera.open(0); // opens the first  camera 
	                    }
	            }
			} else {
				c = Camera.open(); // attempt to get a Camera instance in API
									// level <= 9
			}
		} catch (Exception e) {
			// Any failure to open, such as the camera being held by another app, is logged and
			// null is returned; toggleFlashlight, releaseCamera and the focus loop check camera
			// for null.
			Logger.error("ScanBarcodefragment", "getCameraInstance()", e);
		}
		return c; // returns null if camera is unavailable
	}

	private void toggleFlashlight() {
		Logger.debug(TAG, "toggleFlashlight()");
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<String> flashFeatures = params.getSupportedFlashModes();
			// flashOn is set before the torch check; when the camera lists no torch mode, the
			// toast runnable on the UI thread sets it back to false so the next press tries again.
			if (!flashOn) {
				flashOn = true;
				if (flashFeatures.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);
				} else {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(R.string.toast_flash_not_supported, getActivity(), true);
							flashOn = false;
						}
					});
				}
			} else {
				// Turning off writes FLASH_MODE_OFF whatever mode was set before.
				flashOn = false;
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			}
		}
	}

	private void releaseCamera() {
		Logger.debug(TAG, "releaseCamera()");
		if (camera != null) {
			// Teardown order: the preview drops its camera, focus is cancelled, frame delivery is
			// removed so onPreviewFrame stops, and the preview is stopped before release;
			// cameraActive false makes any focus runnable still posted do nothing.
			cameraPreview.setCamera(null);
			camera.cancelAutoFocus();
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release(); // release the camera for other applications
			cameraPreview.hideSurface();
			cameraActive = false;
			// A null camera is how the dialogs and the focus loop detect the released state and
			// show a toast instead.
			camera = null;
		}
	}

	/**
	 * Builds one of three dialogs by ID: 1 is a plain alert whose OK restarts scanning, 6 is the
	 * QR result, 43 is the scan tip; the key listener applies to each.
	 */
	private void showDialog(int ID) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogI, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key (repeat count 0) while the dialog is
				// up; every other key falls through to the default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		switch (ID) {
		case 1:
			dialog.setIcon(R.drawable.icon).setTitle(alertTitle)
					.setMessage(alertMessage).setCancelable(true)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Restarting needs the callback attached again, the preview
									// started and autoFocus called, because the hit cancelled
									// focus and the loop only re-posts from a focus callback;
									// warmingUp true makes the next three seconds of frames be
									// skipped again.
									if (camera != null) {
										handlingResult = false;
										warmingUp = true;
										delayScheduled = false;
										camera.setPreviewCallback(ScanBarcodeFragment.this);
										camera.startPreview();
										cameraActive = true;
										camera.autoFocus(autoFocusCallback);
									} else {
										// The camera is null here after onPause released it;
										// scanning then comes back only through the next
										// bindViews.
										ToastUtils.show(R.string.camera_not_init_msg, getActivity(), true);
									}
								}
							});
			break;

		// For QR Code Info.
		case 6:
			// Cancel, or Back, resumes scanning just like dialog 1. OK saves the code to history
			// and opens it in a browser, only when scanResult is non-empty, without restarting the
			// preview.
			dialog.setIcon(R.drawable.icon)
				.setTitle(resultTitle)
				.setMessage(resultMessage)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (camera != null) {
									handlingResult = false;
									warmingUp = true;
									delayScheduled = false;
									camera.setPreviewCallback(ScanBarcodeFragment.this);
									camera.startPreview();
									cameraActive = true;
									camera.autoFocus(autoFocusCallback);
								} else {
									ToastUtils.show(R.string.camera_not_init_msg, getActivity(), true);
								}
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// A null or empty scanResult leaves the dialog open and does
								// nothing.
								if (!TextUtils.isEmpty(scanResult)) {
									dialog.dismiss();

									Logger.debug(TAG, "addToHistory()");
									// When scanned add the data to the
									// saved history
									Bundle bundle = new Bundle();
									// The entry is saved before the page opens, so it is kept even
									// when no app can show the page.
									bundle.putString("SCAN_CODE", scanResult);
									bundle.putString("CREATION_DATE", HistoryHelper.getCurrentDate());
									bundle.putString("HISTORY_TYPE", "QRCodeHistory");
									// Add the scanned code to the history preference file.
									HistoryHelper.addHistory(getActivity(), bundle);
									// Show The Web Page On Built-in Browser.
									showWebPage(scanResult);
								}
							}
						});
			break;
		// For Scan Tip
		case 43:
			String tipMessage = getResources().getString(R.string.dialog_scanner_tips);
			// Not cancelable, so pressing OK is the only way to close it and store the flag.
			dialog.setIcon(R.drawable.icon)
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(tipMessage).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									showTip = false;
									SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("DISPLAY_SCANNER_TIP_DIALOG", false);
									// commit writes synchronously, so the next onResume reads
									// false and skips the tip.
									editor.commit();
								}
							});
			break;

		}
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy()");
		getActivity().unregisterReceiver(screenReceiver);

		if (rootView != null) {
			// null out and recycle views
			DeviceUtils.unbindViews(rootView.findViewById(R.id.root_view_cameraPreview));
			System.gc();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Don't scan while the tip dialog is shown.
		if (showTip) {
			return;
		}
		// The first frame after each start posts a single 3000 ms timer, and every frame is
		// dropped until it fires; at 30 frames per second about 90 frames are skipped.
		if (warmingUp) {
			if (!delayScheduled) {
				delayScheduled = true;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						warmingUp = false;
						delayScheduled = false;
					}
				}, 3000);
			}
			return;
		}

		// The frame is read as Y800 greyscale, which works because the default NV21 preview format
		// begins with a width by height luminance plane.
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();

		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);
		// scanImage returns the number of symbols found, so 0 means no barcode in this frame.
		int result = scanner.scanImage(barcode);
		if (result != 0) {
			// Stop the preview while the result is handled
			cameraActive = false;
			// cameraActive false stops a focus run already posted, and cancelAutoFocus stops the
			// one in progress.
			this.camera.cancelAutoFocus();
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
			// The sound preference counts as on when it has never been set.
			boolean playSoundFlag = prefs.getBoolean("enable_sound", true);
			// Only the first decoded symbol is handled
			Iterator<Symbol> iterator = scanner.getResults().iterator();
			if (iterator.hasNext()) {
				Symbol sym = iterator.next();
				if (playSoundFlag) {
					// The beep plays at full volume; the user's volume is set back when it ends.
					final AudioManager audio = (AudioManager) getActivity().getSystemService(
							Context.AUDIO_SERVICE);
					final int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					audio.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							0);
					MediaPlayer mMediaPlayer = MediaPlayer.create(getActivity(),
							R.raw.scan_beep);
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						}
					});
					mMediaPlayer.start();
				}
				// handlingResult blocks the manual-entry button while the result is shown, and
				// warmingUp true with delayScheduled false re-arms the warm-up for when a dialog
				// restarts the preview.
				handlingResult = true;
				warmingUp = true;
				delayScheduled = false;
				// sym.getType() is compared with the byte Symbol.QRCODE; every other type, UPC and
				// EAN included, goes to showBarcodeResult.
				if (sym.getType() == qrCodeType) {
					showQRCodeResult(sym.getData());
					Context context = getActivity();
					// showQRCodeResult has just stored the text in scanResult, so this read
					// depends on that call coming first.
					String qrCode = scanResult;

					// Add Usage in HashMap
					HashMap<String, String> usageTracker = new HashMap<String, String>();
					// The usage map is keyed by the event's own name with the scanned text as
					// value; the hit below repeats that name as category and action and sends the
					// text as label.
					usageTracker.put(context.getResources().getString(R.string.analytics_event_scan_qr_code), qrCode);
					// Track Usage
					AnalyticsUtils.trackEvent(context, R.string.analytics_event_scan_qr_code, usageTracker);

					// Build and send an Event hit.
					Resources resources = context.getResources();
					MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
							.setCategory(resources.getString(R.string.analytics_event_scan_qr_code))
							.setAction(resources.getString(R.string.analytics_event_scan_qr_code))
							.setLabel(scanResult)
							.build());
				} else {
					showBarcodeResult(sym.getData(), sym.getType());
				}
			}
		}
	}

	/**
	 * Each check runs in turn and a type matching none of them returns "Not Found";
	 * showBarcodeResult relies on EAN13, EAN8, UPCA and UPCE yielding names that contain "EAN" or
	 * "UPC".
	 */
	private static String barcodeFormatName(int format) {
		String name = "Not Found";
		if(format == Symbol.CODABAR){
			name = "CODABAR";
		}
		if(format == Symbol.CODE128){
			name = "CODE128";
		}
		if(format == Symbol.CODE39){
			name = "CODE39";
		}
		if(format == Symbol.CODE93){
			name = "CODE93";
		}
		if(format == Symbol.DATABAR){
			name = "DATABAR";
		}
		if(format == Symbol.DATABAR_EXP){
			name = "DATABAR_EXP";
		}
		if(format == Symbol.EAN13){
			name = "EAN13";
		}
		if(format == Symbol.EAN8){
			name = "EAN8";
		}
		if(format == Symbol.I25){
			name = "I25";
		}
		if(format == Symbol.ISBN10){
			name = "ISBN10";
		}
		if(format == Symbol.ISBN13){
			name = "ISBN13";
		}
		if(format == Symbol.NONE){
			name = "NONE";
		}
		if(format == Symbol.PARTIAL){
			name = "PARTIAL";
		}
		if(format == Symbol.PDF417){
			name = "PDF417";
		}
		if(format == Symbol.QRCODE){
			name = "QRCODE";
		}
		if(format == Symbol.UPCA){
			name = "UPCA";
		}
		if(format == Symbol.UPCE){
			name = "UPCE";
		}
		return name;
	}
	
	// Will show scanbarcode results on a separate page/fragment.
	private void showBarcodeResult(final String data, final int type) {
		Logger.debug(TAG, "showBarcodeResult()" + data);
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
        StringBuilder sb = new StringBuilder();
        // Gives month/day/year without padding; Time.month counts from 0, so 1 is added.
        sb.append(today.month + 1).append("/").append(today.monthDay).append("/").append(today.year);
		final String currentDate = sb.toString();
		// %I is the 12-hour hour, so 2:05 pm is written "02:05 PM".
		final String currentTime = today.format("%I:%M %p");
		// The product path needs an EAN or UPC name and 12 or 13 characters: a 12-digit UPCA or a
		// 13-digit EAN13 passes, while an 8-character value fails even when its type matches.
		if (data != null && (barcodeFormatName(type).contains(eanType) || barcodeFormatName(type).contains(upcType)) && data.length() > 11 && data.length() < 14) {
			// Will launch a "Product Detail Screen"
			// Now Check about the Valid UPC Number.
			if (DeviceUtils.isValidUpc(data)) {
				// Show The Product View
				Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
				intent.putExtra("productdetailtext", data);
				intent.putExtra("productdetailtype", "productdetailbarcode");
				intent.putExtra("productdetaildate", currentDate);
				intent.putExtra("productdetailtime", currentTime);
				intent.putExtra("productdetailformat", barcodeFormatName(type));
				startActivity(intent);
			} else {
				String googleMissingUPCLinkStatus = AppProperties.getProperty("googleMissingUPC", getActivity());
				// googleMissingUPC equal to "false", ignoring case, opens the non-UPC result
				// screen; a missing or any other value opens a web search with the data
				// URL-encoded.
				if (googleMissingUPCLinkStatus != null && googleMissingUPCLinkStatus.equalsIgnoreCase("false")) {
					// Show The Scan Result (Non UPC) When this service available.
					Intent intent = new Intent(getActivity(), ScanBarcodeResultNonUPCActivity.class);
					intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL",data);
					intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT",barcodeFormatName(type));
					intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE",currentDate);
					intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME",currentTime);
					startActivity(intent);
				} else {
					// Uri.encode turns a space into %20, so "AB 12" is searched as AB%2012.
					showWebPage("https://www.google.com/search?q=" + Uri.encode(data));
				}
			}
		} else {
			// Data that fails the type or length test follows the same property switch as a code
			// that isValidUpc rejects.
			String googleMissingUPCLinkStatus = AppProperties.getProperty("googleMissingUPC", getActivity());
			if (googleMissingUPCLinkStatus != null && googleMissingUPCLinkStatus.equalsIgnoreCase("false")) {
				// Show The Scan Result (Non UPC) When this service available.
				Intent intent = new Intent(getActivity(), ScanBarcodeResultNonUPCActivity.class);
				intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL",data);
				intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT",barcodeFormatName(type));
				intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE",currentDate);
				intent.putExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME",currentTime);
				startActivity(intent);

			} else {
				showWebPage("https://www.google.com/search?q=" + Uri.encode(data));
			}
		}
	}

	/**
	 * Latest QR text, set by showQRCodeResult and read by dialog 6's OK button and the analytics
	 * in onPreviewFrame; it keeps its value between scans.
	 */
	String scanResult;

	/**
	 * Will show qr code scan result in a dialog.
	 * 
	 * @param objQRCodeResult
	 *            QR Code Scan Result.
	 */
	private void showQRCodeResult(String objQRCodeResult) {
		Logger.debug(TAG, "showQRCodeResult()");
		this.scanResult = objQRCodeResult;
		Resources resources = getResources();
		resultTitle = resources.getString(R.string.dialog_scan_result_qrcode_title);
		resultMessage = resources.getString(R.string.dialog_scan_result_qrcode_msg) + "\n" + objQRCodeResult;
		showDialog(6);

	}

	private void showWebPage(String link) {
		if (link != null) {
			if (!link.startsWith("http://") && !link.startsWith("https://"))
				link = "http://" + link;
			String url = "";	
			// Any link containing ".pdf" anywhere, not only at the end, is wrapped in a hosted
			// document viewer URL that carries the encoded link as its url parameter.
			if(link.contains(".pdf")) {
				url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(link);
			} else {
				url = link;
			}
			// Exceptions from startActivity, such as no app handling the URL, are logged and
			// otherwise ignored.
			try {
				Intent i = new Intent("android.intent.action.VIEW",
						Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
				Logger.error(TAG, "ShowWebBrowser()", e);
			}
		}
	}

	// Mimic Camera Continuous Auto-Focus
	Runnable autoFocusRunnable = new Runnable() {
		public void run() {
			Logger.debug(TAG, "doAutoFocus Runnable");
			// Runs one focus pass only while cameraActive; when the camera is null it shows a
			// toast instead, and the loop ends because no callback follows.
			if (cameraActive == true) {
				if (camera != null) {
					camera.autoFocus(autoFocusCallback);
				} else {
					ToastUtils.show(R.string.camera_not_init_msg, getActivity(), true);
				}
			}
		}
	};

	// Auto Focus Callback for Mimic Continuous Auto-Focus
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			Logger.debug(TAG, "onAutoFocus()");

			// Whatever success says, the next pass is posted one second later on the handler from
			// the latest bindViews, so focus repeats about once a second plus the focus time.
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};
}
