/*
 * Builds and sends the broadcast and activity intents that carry requests, acknowledgements,
 * results and status between an app using the library and the payment app, through one shared
 * instance. Most methods set an action and extras on a new or caller-supplied Intent and pass it
 * to sendBroadcastImpl, which sends one explicit copy to each receiver found in the manifest, or
 * an implicit broadcast if none is found. Transaction requests also add a wake-up delay hint based
 * on process importance and power state. App updates instead start an installer activity and grant
 * it content URIs for every file in a directory.
 */
package com.brivaro.libpositive.messages;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveScheduledEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages implements IMessages {

	private final static String TAG = "Messages";
	/**
	 * Created on the first getInstance call and returned on every later call; the class holds no
	 * other state, so every method works only from its arguments.
	 */
	private static IMessages instance = null;

	public static IMessages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}

	/**
	 * Looks up receivers for the intent with queryBroadcastReceivers and sends one copy per match,
	 * each with its component set, which makes it an explicit broadcast that manifest-declared
	 * receivers still get on Android 8 and later. For example, two matching receivers mean two
	 * sends. The caller's intent is changed and keeps the last receiver's component after the
	 * call.
	 */
	private void sendBroadCastToMatchingReceivers(Context context, Intent intent) {
		List<ResolveInfo> resInfo = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		boolean sent = false;
		for(ResolveInfo r : resInfo)
		{
			ComponentName cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
			intent.setComponent(cn);
			sent = true;
			context.sendBroadcast(intent);
		}
		// queryBroadcastReceivers lists only receivers declared in manifests, so with no match the
		// intent is still sent implicitly; this lets receivers registered at runtime get it.
		if (!sent)
			context.sendBroadcast(intent);
	}

	/*
	 * A common function to send out the actual message.
	 */
	private void sendBroadcastImpl(Context context, Intent intent) {
		// All sends go through here except sendBackgroundRestartRequest and sendFilesToActivity,
		// so a change to delivery belongs here.
		sendBroadCastToMatchingReceivers(context, intent);
	}

	/******************************************************************************************************
	 * 
	 * Low Level Functions used for communication between Positive and LibPostive 
	 * 
	 ******************************************************************************************************/

	public void sendTransactionAcknowledgeCreation(Context context, Intent intent) {
		// A null intent is ignored without any log. The caller's intent is reused, so its extras
		// are kept and only the action is replaced.
		if (intent != null) {
			intent.setAction("com.brivaro.TRANSACTION_ACK");
			Log.i(TAG, "Send Transaction Acknowledgement");
			sendBroadcastImpl(context, intent);
		}
	}

	/**
	 * The two booleans are always put. Each string is put only when it is non-null and non-empty,
	 * so the receiver sees a missing key rather than an empty value.
	 */
	public void sendUserRequest(Context context, boolean userDelete, String userId, String userName, String pwd, boolean isSupervisor) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.USER_ADMIN");
		// Setting the package limits both the receiver query and any implicit fallback to that one
		// package.
		intent.setPackage("com.brivaro.positive");
		intent.putExtra("UserSupervisor", isSupervisor);
		intent.putExtra("UserDelete", userDelete);

		if (userId != null) {
			if (userId.length() > 0) { 
				intent.putExtra("UserId", userId);
			}
		}
		if (userName != null) {
			if (userName.length() > 0) { 
				intent.putExtra("Username", userName);
			}
		}
		if (pwd != null) {
			if (pwd.length() > 0) { 
				intent.putExtra("UserPassword", pwd);
			}  
		}
		Log.i(TAG, "Send User Request");
		sendBroadcastImpl(context, intent);
	}

	/**
	 * positiveTransEvent must not be null, because it is read at 106. The accessibility extra is
	 * added only when it is true, so a missing key means false. isAmex is always present.
	 */
	public void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent, String languaeEncoding, String lastPreauthCode, boolean isAmex) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.TRANSACTION_REQUEST");
		intent.putExtra("ServiceEvent", positiveTransEvent);
		if (positiveTransEvent.isAccessibilityMode()) {
			intent.putExtra("isAccessibilityMode", true);
		}
		if (languaeEncoding != null) {
			intent.putExtra("languae", languaeEncoding);
		}
		if (lastPreauthCode != null) {
			intent.putExtra("lastPreauthCode", lastPreauthCode);
		}
		intent.putExtra("isAmex", isAmex);
		Log.e(TAG, "Send Transaction Request -> "+positiveTransEvent.getType());

		// A foreground app on a device that is neither in Doze nor in battery saver gets no hint.
		// Otherwise the receiver is asked to wait 1000 ms; for example, a background caller on a
		// device with the screen awake still gets the delay extra.
		if (isAppInForeground(context) && !isDeviceInLowPowerState(context)) {
			Log.w(TAG, "device shiny");
		} else {
			Log.w(TAG, "sleepy device");
			intent.putExtra("com.brivaro.RECOVER_FROM_SLEEP_DELAY_MS", 1000);
		}

		sendBroadcastImpl(context, intent);
	}

	/**
	 * Returns true only if a running process named exactly as this package has
	 * IMPORTANCE_FOREGROUND. Processes named with a ":suffix" never match. A null process list
	 * counts as background.
	 */
	private boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		if (runningProcesses == null){
			Log.w(TAG, "isAppInForeground false can't get process list");
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
				Log.w(TAG, "isAppInForeground true");
				return true;
			}
		}
		Log.w(TAG, "isAppInForeground false");
		return false;
	}

	/**
	 * True when the device is in Doze (isDeviceIdleMode, API 23 and later) or in battery saver.
	 */
	private boolean isDeviceInLowPowerState(Context context) {
		boolean result = false;
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerManager.isDeviceIdleMode() || powerManager.isPowerSaveMode())
			result = true;
		Log.w(TAG, "isDeviceInLowPowerState "+result);
		return result;
	}


	/**
	 * The shorter overloads chain down to the full form, filling in isAmex false, then a null
	 * lastPreauthCode, then a null encoding, so those extras are left out.
	 */
	public void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent, String languaeEncoding, String lastPreauthCode) {
		sendTransactionRequest(context, positiveTransEvent, languaeEncoding, lastPreauthCode, false);
	}

	public void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent, String languaeEncoding) {
		sendTransactionRequest(context, positiveTransEvent, languaeEncoding, null);
	}

	public void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent) {
		sendTransactionRequest(context, positiveTransEvent, null);
	}

	/**
	 * bLegacy only chooses between the two result action names; the extras stay as the caller set
	 * them.
	 */
	public void sendTransactionResults(Context context, Intent intent, boolean bLegacy) {
		if (intent != null) {
			if (bLegacy) {
				intent.setAction("eft.com.TRANSACTION_RESULT");
			} else {
				intent.setAction("com.brivaro.TRANSACTION_RESULT");
			}
			sendBroadcastImpl(context,  intent);
		}
	}

	/**
	 * Event-style requests share the "com.brivaro.EVENT" action. The receiver tells them apart by
	 * the type of the PositiveEvent under "ServiceEvent".
	 */
	public void sendBatchUploadRequest(Context context) {
		PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.BATCH_UPLOAD, true);
		Intent intent = new Intent();
		intent.setAction("com.brivaro.EVENT");
		intent.putExtra("ServiceEvent", event);
		Log.i(TAG, "Send Batch Upload Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendAutoRebootRequest(Context context)
	{
		PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REBOOT, true);
		Intent intent = new Intent();
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps in the stopped state, such
		// as ones never launched or force-stopped.
		intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("com.brivaro.EVENT");
		intent.putExtra("ServiceEvent", event);
		Log.i(TAG, "Send AutoReboot Request");
		sendBroadcastImpl(context,  intent);
	}

	@Override
	public void sendAutoRecRequest(Context context)
	{
		PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_REC, true);
		Intent intent = new Intent();
		intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("com.brivaro.EVENT");
		intent.putExtra("ServiceEvent", event);
		Log.i(TAG, "Send AutoRec Request");
		sendBroadcastImpl(context, intent);
	}

	@Override
	public void sendAutoRecResponse(Context context) {
		// Carries only the action, with no extras.
		Intent intent = new Intent();
		intent.setAction("com.brivaro.REC_PERFORMED");
		Log.i(TAG, "Send Auto rec Response");
		sendBroadcastImpl(context,  intent);
	}

	public void sendAutoStartRequest(Context context) {
		PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.AUTO_START, true);
		Intent intent = new Intent();
		intent.setAction("com.brivaro.EVENT");
		intent.putExtra("ServiceEvent", event);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		Log.i(TAG, "Send Auto Start Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendDownloadRequest(Context context, boolean isForce) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.APP_DOWNLOAD");
		intent.putExtra("isForce", isForce);
		Log.i(TAG, "Send Download Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendBackgroundRestartRequest(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.BACKGROUND_START_EVENT");
		intent.setPackage("com.brivaro.positive");
		Log.i(TAG, "Send backgroundRestart Request");
		// Skips sendBroadcastImpl and sends a single package-scoped broadcast, with no lookup and
		// no per-receiver copies.
		context.sendBroadcast( intent);
	}

	public void sendServiceStartRequest(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.SVC_START");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		Log.i(TAG, "Send Service Start Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendScheduledEventTrigger(Context context, PositiveScheduledEvent positiveScheduledEvent) {
		Intent intent = new Intent();
		// The scheduled event supplies the action itself, and the intent carries no extras.
		intent.setAction(positiveScheduledEvent.getAction());
		Log.i(TAG, "Send Schedule Event Trigger Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendScheduleEventRequest(Context context, PositiveScheduledEvent positiveScheduledEvent) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.SCHEDULED_EVENT");
		// The type is sent as its enum ordinal, so sender and receiver must share the same
		// constant order; reordering the enum changes what the receiver reads.
		intent.putExtra("type", positiveScheduledEvent.getType().ordinal());
		intent.putExtra("action", positiveScheduledEvent.getAction());
		intent.putExtra("triggerTime", positiveScheduledEvent.getTriggerTime());
		Log.i(TAG, "Send Schedule Event Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendAppUpdateRequest(Context context, String sInstallPath) {
		// The caller's package name is used as the FileProvider authority, so the app's
		// FileProvider must be declared with that authority and must cover sInstallPath.
		sendFilesToActivity("com.brivaro.APP_UPDATE", context, context.getPackageName(), sInstallPath, "com.brivaro.eftinstaller", "com.brivaro.eftinstaller.MainActivity");
	}

	public void sendPaxStoreUpdateRequest(Context context) {
		Log.i(TAG, "Send Pax Store Update Request");
		// An implicit broadcast with no extras, sent through the usual per-receiver path.
		Intent intent = new Intent("com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS");
		sendBroadcastImpl(context, intent);
	}

	public void sendClearDatabaseRequest(Context context) {
		PositiveEvent event = new PositiveEvent(PositiveEvent.EventType.CLEAR_DATABASE, true);
		Intent intent = new Intent();
		intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Uses its own action rather than "com.brivaro.EVENT", though it still carries a
		// PositiveEvent.
		intent.setAction("eft.com.DEACTIVATE_CLEAR_DATABASE");
		intent.putExtra("ServiceEvent", event);
		Log.i(TAG, "Send Clear Database Request");
		sendBroadcastImpl(context,  intent);
	}


	/**
	 * Starts the named activity with a list of content URIs, one for each plain file directly
	 * inside fromPackageDir. It grants access to both packages first, then attaches the URIs and
	 * starts the activity. Both exits return false, so the result does not show whether the
	 * activity started.
	 */
	private static boolean sendFilesToActivity(String sAction, Context context, String fromPackageName, String fromPackageDir, String toPackageName, String toPackageClass)
	{
		Intent intent = new Intent();
		intent.setAction(sAction);
		intent.setComponent(new ComponentName(toPackageName, toPackageClass));
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
		// starting an activity from any other context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags( Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		File fDownloadDir = new File(fromPackageDir);
		// listFiles returns null when the path is missing, is not a directory, or cannot be read;
		// in that case nothing is sent.
		File[] files = fDownloadDir.listFiles();
		if (files == null) {
			return false;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();

		Uri uri;

		// Because the component is explicit, at most the named activity resolves. If it is not
		// installed, the list is empty, no grants are made, and startActivity throws
		// ActivityNotFoundException.
		List<ResolveInfo> resolveInfos =
				context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// grant URI access for every file to both the sender and each resolved target activity
		int countResolveInfos = resolveInfos.size();
		// Each plain file gets three grants for the sender and three for the resolved package. For
		// example, one resolved activity and a directory holding two files and one subdirectory
		// gives twelve grant calls. Subdirectories are skipped, not searched.
		for (int i = 0; i < countResolveInfos; i++) {
			ResolveInfo resolveInfo = resolveInfos.get(i);
			for (File f : files) {
				if (!f.isDirectory()) {
					// getUriForFile throws IllegalArgumentException if the file lies outside the
					// paths configured for that authority.
					uri = FileProvider.getUriForFile(context, fromPackageName, f);
					context.getApplicationContext().grantUriPermission(fromPackageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.getApplicationContext().grantUriPermission(fromPackageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					context.getApplicationContext().grantUriPermission(fromPackageName, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					context.getApplicationContext().grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.getApplicationContext().grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					context.getApplicationContext().grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				}
			}
		}
		// A second pass over the same files builds the URI list, so every attached URI has already
		// been granted above.
		for (File f : files) {
			if (!f.isDirectory()) {
				uri = FileProvider.getUriForFile(context, fromPackageName, f);
				uris.add(uri);
			}
		}
		// EXTRA_STREAM works together with the read, write and persistable flags set on the intent
		// at 298-300.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Log.i(TAG, "Send App Update Request to: " + toPackageName + " : " + toPackageClass);
		context.startActivity(intent);
		return false;
	}


	public void sendReportRequest(Context context, ReportType reportType) {
		sendReportRequest( context, reportType, false);
	}

	public void sendReportRequest(Context context, ReportType reportType, boolean bAmex) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.REPORT_REQUEST_EVENT");
		// As with scheduled events, the report type goes as an ordinal, and its meaning depends on
		// matching enum order.
		intent.putExtra("ReportType", reportType.ordinal());
		intent.putExtra("isAmex", bAmex);
		Log.i(TAG, "Send Report Request");
		sendBroadcastImpl(context,  intent);
	}

	/**
	 * All three status extras are always put, even when uti or message is null.
	 */
	public void sendTransactionStatus(Context context, String uti, String message, int level) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.TRANSACTION_STATUS");
		intent.putExtra("StatusEvent", message);
		intent.putExtra("StatusEnum", level);
		intent.putExtra("UTI", uti);
		Log.i(TAG, "Send Transaction Status");
		sendBroadcastImpl(context,  intent);
	}

	/**
	 * Works like a transaction request but adds no accessibility or wake-up hint; the encoding is
	 * added only when it is non-null.
	 */
	public void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent positiveCardAcquisitionEvent, String languaeEncoding) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.CARD_ACQUISITION_REQUEST");
		intent.putExtra("ServiceEvent", positiveCardAcquisitionEvent);
		if (languaeEncoding != null) {
			intent.putExtra("languae", languaeEncoding);
		}
		Log.i(TAG, "Send CardAcquisition Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent positiveTransEvent) {
		sendCardAcquisitionRequest(context, positiveTransEvent, null);
	}

	public void sendCardAcquisitionResults(Context context, Intent intent) {
		if (intent != null) {
			intent.setAction("com.brivaro.CARD_ACQUISITION_RESULT");
			Log.i(TAG, "Send CardAcquisition Result");
			sendBroadcastImpl(context,  intent);
		}
	}

	public void sendCardAcquisitionAcknowledgeCreation(Context context, Intent intent) {
		if (intent != null) {
			intent.setAction("com.brivaro.CARD_ACQUISITION_ACK");
			Log.i(TAG, "Send CardAcquisition Acknowledgement");
			sendBroadcastImpl(context,  intent);
		}
	}

	public void sendReprintRequest(Context context, String OriginatingAppName, String uti, String ReprintCopy) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.REPRINT");
		intent.putExtra("OriginatingApp", OriginatingAppName);
		intent.putExtra("Uti", uti);
		intent.putExtra("ReprintCopy", ReprintCopy);
		Log.i(TAG, "Send Reprint Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendReprintAcknowledge(Context context, Intent intent) {
		if (intent != null) {
			intent.setAction("com.brivaro.REPRINT_ACK");
			Log.i(TAG, "Send Reprint Acknowledgement");
			sendBroadcastImpl(context,  intent);
		}
	}

	public void sendStatusFromDbRequest(Context context, String OriginatingAppName, String uti) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.STATUS_FROM_DB_REQUEST");
		intent.putExtra("OriginatingApp", OriginatingAppName);
		intent.putExtra("Uti", uti);
		Log.i(TAG, "Send StatusFromDB Request");
		sendBroadcastImpl(context,  intent);
	}

	public void sendStatusFromDbResults(Context context, Intent intent) {
		if (intent != null) {
			intent.setAction("com.brivaro.STATUS_FROM_DB_RESULT");
			Log.i(TAG, "Send StatusFromDB Result");
			sendBroadcastImpl(context,  intent);
		}
	}

	public void sendReceiptData(Context context, Bitmap merchantBmp, Bitmap cardholderBmp) {
		Intent intent = new Intent();
		intent.setAction("eft.com.TRANSACTION_RECEIPT_EVENT");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Both bitmaps must not be null. PNG is lossless, so the quality value 50 has no effect. A
		// new stream is made for the second image so the two byte arrays stay separate.
		merchantBmp.compress(Bitmap.CompressFormat.PNG, 50, stream);
		intent.putExtra("ReceiptDataMerchant",stream.toByteArray());

		stream = new ByteArrayOutputStream();
		cardholderBmp.compress(Bitmap.CompressFormat.PNG, 50, stream);
		intent.putExtra("ReceiptDataCardholder",stream.toByteArray());

		Log.i(TAG, "Send Transaction Result");
		sendBroadcastImpl(context,  intent);
	}

	public void sendBatchTransCountResponse(Context context, Intent intent){

		if (intent != null) {
			intent.setAction("eft.com.TRANS_IN_BATCH_RESPONSE_EVENT");
			Log.i(TAG, "Send StatusFromDB Result");
			sendBroadcastImpl(context,  intent);
		}
	}

	public void sendTransactionStatusWithAdditionalFields(Context context, String uti, String message, int level, HashMap<String, String> additionalFields) {
		Intent intent = new Intent();
		intent.setAction("com.brivaro.TRANSACTION_STATUS");
		intent.putExtra("StatusEvent", message);
		intent.putExtra("StatusEnum", level);
		intent.putExtra("UTI", uti);
		// The extra fields are put after the standard ones, so a map key such as "UTI" overwrites
		// the value from the parameters. additionalFields must not be null.
		for (Map.Entry<String, String> entry : additionalFields.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		Log.i(TAG, "Send Transaction Status");
		sendBroadcastImpl(context, intent);
	}

	public void sendTransactionAcknowledgeCreationWithAdditionalFields(Context context, Intent intent, HashMap<String, String> additionalFields) {
		if (intent != null) {
			intent.setAction("com.brivaro.TRANSACTION_ACK");
			// The map entries are added to the caller's intent and replace any extras it already
			// has with the same key.
			for (Map.Entry<String, String> entry : additionalFields.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			Log.i(TAG, "Send Transaction Acknowledgement");
			sendBroadcastImpl(context, intent);
		}
	}

	public void sendTransactionResultsWithAdditionalFields(Context context, Intent intent, boolean bLegacy, HashMap<String, String> additionalFields) {
		if (intent != null) {
			if (bLegacy) {
				intent.setAction("eft.com.TRANSACTION_RESULT");
			} else {
				intent.setAction("com.brivaro.TRANSACTION_RESULT");
			}
			// The action is chosen as in sendTransactionResults, then the map entries are added on
			// top of the caller's extras.
			for (Map.Entry<String, String> entry : additionalFields.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			sendBroadcastImpl(context, intent);
		}
	}

}
