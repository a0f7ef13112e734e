/*
 * Runs the phone-number login dialog for a client app, and every later step is started by the
 * callback of the step before it. onCreate checks the intent, builds the dialog and starts an
 * AppMetadataTask. Its callback requests the app's permissions, and that callback stores the
 * authorized app and calls authenticate when a phone number is already present. The server answer
 * either carries a verification token, which switches the same dialog to a 4 digit code form sent
 * through submitVerificationCode, or carries credentials that go straight to
 * completeAuthentication. The activity finishes with a result only from authResultReceiver or
 * failAuthentication, and its public fields are the state that all the listeners and callbacks
 * share.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.Permission;
import com.garrotix.R;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.wtf.DeviceUtils;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.SessionManager;
import com.lorvivel.wtf.VerificationCodeData;
import com.lorvivel.wtf.SdkInitHelper;
import com.lorvivel.wtf.AppMetadataResponse;
import com.lorvivel.wtf.PermissionsRequester;
import com.lorvivel.wtf.LocationHelper;
import com.lorvivel.wtf.RequestConfig;
import com.lorvivel.wtf.AppMetadataTask;
import com.lorvivel.wtf.AuthenticateTask;
import com.lorvivel.wtf.AuthenticateRequestData;
import com.lorvivel.wtf.VerifyCodeTask;
import com.lorvivel.wtf.CacheManager;
import com.lorvivel.wtf.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class AppAuthenticationLightActivity extends Activity
{
  /*UI*/  
  public TextInputLayout phoneInputLayout;
  /**
   * Holds the phone number first; once a verification token arrives, AuthenticateCallback reuses
   * the same field for the 4 digit SMS code.
   */
  public EditText phoneNumberField;
  /**
   * Shows the dialog message; the two fade animations set in onCreate play whenever its text is
   * replaced.
   */
  public TextSwitcher linkSwitcher;
  /**
   * Built in onCreate and shown there only when no phone number was passed in; otherwise
   * AuthenticateCallback shows it when a code is needed.
   */
  public AlertDialog dialog;
  public ProgressBar progressBar; 
	
  /*Data*/  
  public AuthorizedAppData authorizedApp;
  /**
   * Filled by PermissionsRequestCallback.onSuccess; authenticate and authResultReceiver read it,
   * so they must run after that callback.
   */
  public ArrayList<Permission> permissions;
  /**
   * Set when an SMS code arrives before verificationToken is known; AuthenticateCallback submits
   * the code and clears the flag once the token is stored.
   */
  public boolean pendingCodeSubmit;
  /**
   * Stays null until AuthenticateCallback stores the server's token; submitVerificationCode sends
   * it together with the code.
   */
  public String verificationToken = null;
  public String appId;	

  // Finishes with the authentication data once the event definitions of this app are done.
  public BroadcastReceiver authResultReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // The receiver is registered for two actions but reacts only to this one, compared without
      // regard to case.
      if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE"))
      {
        AuthorizedAppData app = AppAuthenticationLightActivity.this.authorizedApp;
        // authorizedApp stays null until permissions are fetched, so an earlier broadcast, or one
        // naming another package, is ignored.
        if (app != null && app.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE")))
        {
          AppAuthenticationLightActivity activity = AppAuthenticationLightActivity.this;
          // Each Permission is serialized to its JSON string for AuthenticateData.
          ArrayList<String> permissionsJson = new ArrayList<>();
          for (int i = 0; i < activity.permissions.size(); i++)
          {
            permissionsJson.add(activity.permissions.get(i).toJson().toString());
          }
          // Token and user id are read back from PreferenceStore, where completeAuthentication
          // stored them.
          AuthenticateData data = new AuthenticateData(
              PreferenceStore.getInstance(activity).getAccessToken(),
              PreferenceStore.getInstance(activity).getLorvivelUserId(), permissionsJson);
          // This broadcast is limited to this app's own package by setPackage.
          Intent phoneAuthIntent = new Intent("com.lorvivel.android.SDK_PHONE_BASED_AUTHENTICATE_SUCCESSFUL");
          phoneAuthIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", data);
          phoneAuthIntent.setPackage(activity.getPackageName());
          activity.sendBroadcast(phoneAuthIntent);
          // This intent is not broadcast; it becomes the activity result and is addressed
          // explicitly to LorvivelReceiver.
          Intent resultIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
          resultIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN", data.getAccessToken());
          resultIntent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", data.getLorvivelUserId());
          resultIntent.setComponent(new ComponentName(activity, LorvivelReceiver.class));
          PreferenceStore.getInstance(activity).setLastAuthTime(System.currentTimeMillis());
          activity.setResult(RESULT_OK, resultIntent);
          activity.finish();
        }
      }
    }
  };

  // Takes a 4 digit code out of an incoming SMS and submits it once the verification token is known.
  public BroadcastReceiver smsReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // Telephony.Sms.Intents.getMessagesFromIntent needs API 19, hence the KITKAT check.
      if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        for (SmsMessage message : messages)
        {
          String messageBody = message.getMessageBody();
          String code = "";
          // Only bodies that mention "lorvivel" in any case are used, and every non-digit is
          // stripped: "Your lorvivel code: 1234." gives "1234", while "lorvivel code 1234, valid
          // 10 min" gives "123410" and is rejected below.
          if (messageBody != null && messageBody.length() != 0 && messageBody.toLowerCase().contains("lorvivel"))
          {
            code = messageBody.replaceAll("[^0-9]+", "");
          }
          // Exactly 4 digits are required, the same length as the LengthFilter set on the field in
          // code mode.
          if (!TextUtils.isEmpty(code) && code.length() == 4)
          {
            AppAuthenticationLightActivity.this.phoneNumberField.setText(code);
            SdkInitHelper.trace();
            AppAuthenticationLightActivity activity = AppAuthenticationLightActivity.this;
            // The code can only be verified together with the token, so without a token the
            // submission is deferred to AuthenticateCallback.
            if (activity.verificationToken != null)
            {
              AppAuthenticationLightActivity.submitVerificationCode(activity);
            }
            else
            {
              activity.pendingCodeSubmit = true;
            }
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {	
    	Bundle bundle = null;
    	Intent intent = getIntent();
    	// Both extras are required; otherwise the activity finishes without calling setResult, so
    	// the caller gets the default RESULT_CANCELED.
    	if(intent == null || 
    	   !intent.hasExtra("com.lorvivel.android.EXTRA_APP_ID") ||
    	   !intent.hasExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))
    	{
    		Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.EXCEPTION, CLASS_NAME, "onCreate()", "Malformed Intent");
    		finish();
    		return; 
    	}
	    appId = intent.getExtras().getString("com.lorvivel.android.EXTRA_APP_ID");

    	/* Initialize the UI elements */
    	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LorvivelAlertDialogCustom);
    	LayoutInflater inflater = LayoutInflater.from(this);
    	// Inflated with no parent because the view is handed to the dialog builder.
    	View v = inflater.inflate(R.layout.lorvivel_sdk_custom_dialog, null);
    	builder.setView(v);
    	progressBar = (ProgressBar) v.findViewById(R.id.progress);
    	phoneNumberField = (EditText) v.findViewById(R.id.phone_number);
    	phoneInputLayout = (TextInputLayout) v.findViewById(R.id.text_input_layout_phone_number);
    	linkSwitcher = (TextSwitcher) v.findViewById(R.id.switcher_link);
    	linkSwitcher.setInAnimation(
        		AnimationUtils.loadAnimation(this, R.anim.lorvivel_sdk_fade_in_long));
        	linkSwitcher.setOutAnimation(
        		AnimationUtils.loadAnimation(this, R.anim.lorvivel_sdk_fade_out_long));
        	// The factory creates the text views that the switcher alternates between.
        	linkSwitcher.setFactory(new LinkTextViewFactory(this));
        	linkSwitcher.setText(getString(
            	R.string.lorvivel_sdk_phone_message,
            	getApplicationInfo().loadLabel(getPackageManager()).toString()));
    	
    	/*Empty click listeners for the dialog actions - the real click listeners
    	are set later on the dialog buttons.*/
        DialogDismissListener emptyClickListener = new DialogDismissListener(this);
        // No-op listeners are given so that both buttons exist. getButton returns the buttons only
        // after show, and a listener set directly on a button replaces the dialog's own click
        // handling, which would dismiss the dialog.
        builder.setCancelable(false).
            setPositiveButton(
                getString(R.string.lorvivel_sdk_link_my_phone),
                emptyClickListener).
            setNegativeButton(
                getString(R.string.lorvivel_sdk_dialog_cancel),
                emptyClickListener);
    	this.dialog = builder.create();
    	
    	/* Validate optional phone number */
    	String inputPhoneNumber = null;
        bundle = getIntent().getExtras();
        inputPhoneNumber = bundle.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        // Only a non-empty number that passes isGlobalPhoneNumber is prefilled, yet the check
        // further down uses the raw extra to decide whether the dialog is shown.
        if((!TextUtils.isEmpty(inputPhoneNumber) 
        		&& PhoneNumberUtils.isGlobalPhoneNumber(inputPhoneNumber)))
        {
        	phoneNumberField.setText(inputPhoneNumber);
        }

        /* Register the receiver */
        IntentFilter filter = new IntentFilter(new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
        filter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        this.registerReceiver(authResultReceiver, filter);
        
        /* Retrieve the app metadata */
    	new AppMetadataTask(
    		new RequestConfig(
    			this, 
    			EnvironmentHolder.getEnvironment(getApplicationContext()), 
    			0, null, 
    			new AppMetadataCallback(this)), 
    		appId).execute();
    	
        /* Register broadcast receiver for automatically retrieving OTP only in Build >= 19 */
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        	&& (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED))
        {
        	// Registered only on API 19+ and only when RECEIVE_SMS is granted; onDestroy repeats
        	// the permission check before unregistering.
        	this.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));  
        }
        
    	// With a phone number the dialog stays hidden, and PermissionsRequestCallback starts
    	// authenticate on its own once the permissions arrive.
    	if(!TextUtils.isEmpty(inputPhoneNumber))
    	{
    		// If a phone number is specified - then prepare the initial authentication.
            SdkInitHelper.trace();
    		return;
    	}

    	//Otherwise, present the phone number dialog:
    	SdkInitHelper.trace();
    	// Lets a long title, which includes the app label, wrap onto several lines.
    	TextView textView = (TextView)this.dialog.findViewById(android.R.id.title);
    	if (textView != null)
    	{
    		textView.setSingleLine(false);
    	}
    	// show must come before the getButton calls below, which return null until the dialog is
    	// shown.
    	this.dialog.show();
    	this.dialog.setTitle(getString(
    		R.string.lorvivel_sdk_link_phone,
    		getApplicationInfo().loadLabel(getPackageManager()).toString()));
    	this.phoneInputLayout.setHint(getString(R.string.lorvivel_sdk_phone));
    	this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).
    		setOnClickListener(new PhoneSubmitClickListener(this));
    	// Keeps the field and buttons disabled until PermissionsRequestCallback calls
    	// setLoading(false), so nothing can be submitted before permissions are known.
    	setLoading(true);
    	this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).
    		setOnClickListener(new CancelPhoneClickListener(this));
    	this.phoneNumberField.setOnEditorActionListener(new PhoneEditorActionListener(this));
    }
    catch (Exception e)
    {
    	// Any exception during setup ends the activity after logging it.
    	Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.EXCEPTION, CLASS_NAME, "onCreate()", e.toString());
    	finish();
    	return;
    }
  }
   
 
  /**
   * Puts the error code into the broadcast, under the same key the success broadcast uses for
   * AuthenticateData, and sets it as the activity result code before finishing.
   */
  public final void failAuthentication(int errorCode)
  {
      Intent failedIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
      failedIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", errorCode);
      sendBroadcast(failedIntent);
      setResult(errorCode);
      AppAuthenticationLightActivity.this.finish();      
  }
  
  /**
   * Toggles the progress bar, the field and both buttons together. The null checks cover calls
   * made while the dialog has not been shown, when getButton returns null, for example in the
   * prefilled-number path.
   */
  public final void setLoading(boolean isloading)
  {
    this.progressBar.setVisibility(isloading ? ProgressBar.VISIBLE : ProgressBar.GONE);
    this.phoneNumberField.setEnabled(!isloading);

    if (this.dialog != null)
    {
      Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      if (positiveButton != null)
      {
          positiveButton.setEnabled(!isloading);
      }
  
      Button negativeButton = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      if (negativeButton != null)
      {
          negativeButton.setEnabled(!isloading);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    try
    {
        // If onCreate returned early, dialog is null or the receiver was never registered; the
        // catch absorbs either case.
        this.dialog.dismiss();
        this.unregisterReceiver(this.authResultReceiver);
    }
    catch (Exception e)
    {
      // Silent catch - Unregister receiver didn't succeed
    }
    
    // The SMS receiver may not be registered, for example below API 19, in which case
    // unregisterReceiver throws and the exception is swallowed.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED)
    {
    	try
        {
    		this.unregisterReceiver(this.smsReceiver);
    	}
    	catch (Exception e)
        {
    		// Silent catch - Unregister receiver didn't succeed
    	}
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    // Only results for request code 1789 are examined; a granted fine-location permission starts
    // location updates and removes its state alert notification.
    if(requestCode == 1789)
    {
      for (int i = 0; i < permissions.length; i++)
      {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
            Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]))
        {
          LocationHelper.getInstance();
          BasePriority.PriorityLevel priorityLevel;
          priorityLevel = BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY;
          LocationHelper.startLocationUpdates(this);
          StateAlertManager.getInstance().removeNotification(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
      }
    }
    // The session starts here after any permission result; this is the path completeAuthentication
    // does not take itself when a permission dialog opened.
    SessionManager.getInstance();
    SessionManager.startSession(getApplicationContext(), this.authorizedApp.mAppId);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private final static String CLASS_NAME = "AppAuthenticationLightActivity"; 

  /**
   * The app id is read again from the intent, and the metadata is passed on so that
   * PermissionsRequestCallback can compare package names.
   */
  public static void fetchPermissions(AppAuthenticationLightActivity activity, AppMetadataResponse appData)
  {
    new PermissionsRequester(activity).requestPermissions(
    		activity.getIntent().getExtras().getString
    			("com.lorvivel.android.EXTRA_APP_ID"),
    		new PermissionsRequestCallback(activity, appData));    
  }
    
  // Sends the phone number together with the app credentials to start the authentication.
  public static void authenticate(AppAuthenticationLightActivity activity)
  {
    // An empty field shows an error and sends no request.
    if (TextUtils.isEmpty(activity.phoneNumberField.getText()))
    {
      activity.phoneInputLayout.setError(activity.getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
        return;
    }
    SdkInitHelper.trace();
    activity.phoneInputLayout.setError(null);
    // Inputs stay disabled until AuthenticateCallback answers.
    activity.setLoading(true);
    
    final String andoridDeviceId = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    final String timezoneId = TimeZone.getDefault().getID();
    Bundle bundle = activity.getIntent().getExtras();
    // Without extras the request cannot be built, so authentication fails with code 28.
    if (bundle == null)
    {
      Logger.getInstance(activity).write(Logger.Level.ERROR, Logger.Category.AUTHENTICATION, 
                                    Logger.Type.DEFAULT, CLASS_NAME, "authenticate()", 
                                    "Intent.getExtras return null - no Bundle is associated with this Activity - cannot complete login process.");
      SDKUtils.errorCodeToString(28);
      activity.failAuthentication(28);
      return;
    }
    
    AuthenticateRequestData requestData = new AuthenticateRequestData(andoridDeviceId,
                                                                   activity.phoneNumberField.getText().toString(), 
                                                                   timezoneId,
                                                                   bundle.getString("com.lorvivel.android.EXTRA_APP_ID"),
                                                                   bundle.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                                                                   Permission.getPermissionArrayForAuthentication(activity.permissions),
                                                                   DeviceUtils.getDeviceData(activity),
                                                                   bundle.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null));
    // USER_METADATA keys are reduced to their last dot-separated segment, so
    // "com.example.user.age" becomes "age". Keys sharing that segment overwrite each other, and
    // values are read with getString, which gives null for non-string values.
    Bundle userMetadata = bundle.getBundle("USER_METADATA");
    
    HashMap<String, String> userMetadataProperties = new HashMap<String, String>();
    if(userMetadata != null)
    {
      Set<String> keys = userMetadata.keySet();
      if(keys != null && !keys.isEmpty())
      {
        for(String key : keys)
        {
          String keyLocalName = null;
          String[] keySplit = key.split("\\.");
          if(keySplit.length > 0)
          {
            keyLocalName = keySplit[keySplit.length - 1];
            } else
            {
            keyLocalName = keySplit[0];
          }
          userMetadataProperties.put(keyLocalName, userMetadata.getString(key));
        }
      }
      // The map is attached only when a USER_METADATA bundle exists.
      requestData.userMetadata = userMetadataProperties;
    }
    
    // The server's answer is handled by AuthenticateCallback.
    new AuthenticateTask(new RequestConfig(activity, EnvironmentHolder.getEnvironment(activity.getApplicationContext()), 1, null, new AuthenticateCallback(activity)), requestData).execute();
  }
  
  public static void resetPendingState()
  {
    SdkInitHelper.trace();
  }
    
  /**
   * Stores the credentials that authResultReceiver later reads, clears the cache and keeps the
   * inputs disabled. If openPermissionDialog returns false the session starts here; otherwise
   * starting it is left to onRequestPermissionsResult.
   */
  public static void completeAuthentication(AppAuthenticationLightActivity activity, final String lorvivelUserId, final String accessToken)
  {
    PreferenceStore.getInstance(activity.getApplicationContext()).setAccessToken(accessToken);
    PreferenceStore.getInstance(activity.getApplicationContext()).setLorvivelUserId(lorvivelUserId);
    CacheManager.getInstance(activity.getApplicationContext()).clear();
    activity.setLoading(true);
    final Intent commandServiceIntent = new Intent(activity, CommandService.class);
    // The command service is started with command value 51 as its only extra.
    commandServiceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
    activity.startService(commandServiceIntent);
    final boolean alertOpened = StateAlertManager.getInstance().openPermissionDialog(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION});
    if (!alertOpened)
    {
      SessionManager.getInstance();
      SessionManager.startSession(activity.getApplicationContext(), activity.authorizedApp.mAppId);
    }
  }
  
  
  	/**
  	 * Reads the code from the field that the user or smsReceiver filled. An empty code shows an
  	 * error and returns; otherwise the code is sent with verificationToken and the answer goes to
  	 * SendCodeCallback.
  	 */
  	public static void submitVerificationCode(AppAuthenticationLightActivity activity)
	{
		SdkInitHelper.trace();
		String code = activity.phoneNumberField.getText().toString();
		if(TextUtils.isEmpty(code))
		{
			activity.phoneInputLayout.setError(activity.getString(R.string.lorvivel_sdk_phone_code_missing));
	        	return;    	
		}
		activity.setLoading(true);
		activity.phoneInputLayout.setError(null);

		final VerifyCodeTask task = new VerifyCodeTask(
			new RequestConfig(
				activity, 
				EnvironmentHolder.getEnvironment(activity.getApplicationContext()), 
				1, null, 
				new SendCodeCallback(activity)), 
			new VerificationCodeData(code), 
			activity.verificationToken);
		task.execute();
	}
  
  }
