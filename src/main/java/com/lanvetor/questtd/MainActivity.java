/*
 * Hosts the Unity player as a full-screen activity and bridges it to Android services. onCreate
 * builds the Unity view, records the instance for static access, reads a promotion code from
 * assets, starts the CalvoLor SDK with CallbackImplement and logs a first-start analytics event.
 * Lifecycle, focus, configuration and key events are forwarded to the UnityPlayer. The public
 * methods Unity calls either answer through UnitySendMessage to the "_define" object or open the
 * Demo activity for a purchase.
 */
package com.lanvetor.questtd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.aspire.demo.Demo;
import com.chinaMobile.MobileAgent;
import com.gartero.CallbackImplement;
import com.calvolor.net.CalvoLor;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mm.purchasesdk.Purchase;

public class MainActivity extends Activity
{
	private static final String	TAG   = "QuestDefense";
	public static Purchase			purchase;
	public String GarteRoCode = "G0000106";//각각 발급받은 게임별 코드 입력
	public String mEventHandler;
	/**
	 * Set in onCreate and never cleared, so instance() returns null until onCreate has run.
	 */
	private static MainActivity m_pointer;
	
	//Minha MainActivity
	public static MainActivity instance() { return m_pointer; }
	public static void SendMessage( String _function, String _value )
	{
		// Calls the method named _function on the Unity GameObject "_define" with _value as its
		// one string argument; for example, SendMessage("ErrorMessage", "x") reaches
		// _define.ErrorMessage("x").
		UnityPlayer.UnitySendMessage( "_define", _function, _value );
	}
	
	public static void PurchaseComplete() 
	{
		if( Consts.DEBUG())
		{
			Log.i(TAG, "PurchaseComplete.");
		}
	}
	
	// Setup activity layout
	@Override public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// The theme and requestWindowFeature must run before setContentView below, because Android
		// rejects window features once content has been set.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mUnityPlayer = new UnityPlayer(this);
		// When Unity's settings lack "hide_status_bar", the default of true applies and the window
		// goes full screen.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// gles_mode defaults to 1 when Unity's settings lack it.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
		
		m_pointer = this;
		
		// Runs before the first Consts.DEBUG() check below.
		Consts.SetOption( "DEBUG_FALSE","ENCRYPTION_TRUE" );
		
		
		String PromotionCode = GetPromotionCode();
		
		if( Consts.DEBUG() )
		{
			Log.i( TAG, "PromotionCode : " + PromotionCode );
		}
		
		// The init-success callback of CallbackImplement is what starts member login.
		CalvoLor.initSDK(this, GarteRoCode, "1.0", PromotionCode, new CallbackImplement(), false);
		
		CreateExternalFolder( getExternalFilesDir( null ).getAbsolutePath() );	
	}
	public String GetPromotionCode()
	{
		// Stays "-1" when the asset cannot be opened or read, and that value is then passed to
		// initSDK.
		String code = "-1";
	    try 
	    {
		 	InputStream is = getAssets().open("PromotionCode.txt");
		 	
		 	// available() is taken as the whole file size, so the file is read in one call into a
		 	// buffer of that length and then decoded as UTF-8.
		 	long   filesize = is.available();
		 	byte[] tempdata = new byte[(int)filesize];
		 	is.read( tempdata );
		    
		    code = new String(tempdata, "UTF-8");
		    
		    
		    is.close();
	    }
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    return code;
	}
	
	

	public void initActivity(String tagFromUnity, String messageFromUnity) 
	{		
		// Echoes Unity's own log back to its AndroidLog handler, so tag "Shop" and message "open"
		// arrive as "[Shop]open".
		UnityPlayer.UnitySendMessage("_define","AndroidLog","["+tagFromUnity+"]"+messageFromUnity );
	}	
	
	// To preserve the state of the Unity activit, please refer to:
	// http://developer.android.com/guide/topics/resources/runtime-changes.html
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState (outState);
		// To preserve the state of the Unity Activity, please refer to:
		// http://developer.android.com/guide/topics/resources/runtime-changes.html
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// To preserve the state of the Unity Activity, please refer to:
		// http://developer.android.com/guide/topics/resources/runtime-changes.html
	}
	
	@Override protected void onStart()
	{
		super.onStart();
		
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		super.onDestroy();
		
		if( Consts.DEBUG() )
		{
			Log.i(TAG, "call onDestroy"); 
		}
		if (mUnityPlayer != null)
			mUnityPlayer.quit();

	}

	// Pause Unity
	@Override protected void onPause()
	{
		super.onPause();
		// MobileAgent's pause and resume calls are paired in onPause and onResume, each made
		// before the matching Unity call.
		MobileAgent.onPause(this);
		if (mUnityPlayer != null)
			mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		MobileAgent.onResume(this);
		if (mUnityPlayer != null)
			mUnityPlayer.resume();
	}

	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)     { boolean res = false; if (mUnityPlayer != null) res = mUnityPlayer.onKeyDown(keyCode, event); return res; }
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)       { boolean res = false; if (mUnityPlayer != null) res = mUnityPlayer.onKeyUp(keyCode, event); return res; }
	
	
	//Unity Android Binding Functions
	
	// for mac address
	public void GetMacAddress() 	
	{
		String macAddress = getCurrentMacAddress();  // 맥 어드레스를 추출하여...
		UnityPlayer.UnitySendMessage("_define","GetMacAddress", macAddress );
	}

	public String getCurrentMacAddress() 
	{
		String macAddress = "-1";
		boolean bIsWifiOff = false;
		
		
		try 
		{
			WifiManager wfManager =  (WifiManager)this.getSystemService(Context.WIFI_SERVICE);

			// If Wi-Fi was off, it is switched on only to read the address, and bIsWifiOff has it
			// switched off again afterwards.
			if(!wfManager.isWifiEnabled())
			{
				wfManager.setWifiEnabled(true);
				bIsWifiOff = true;
			}
		
			WifiInfo wfInfo = wfManager.getConnectionInfo();
			macAddress = wfInfo.getMacAddress();

			if(bIsWifiOff) wfManager.setWifiEnabled(false);
		
		} 
		catch (Exception ex)
		{
			
		}
		// Any exception, such as a missing Wi-Fi service, leaves the "-1" default.
		return macAddress;
	}

	void CreateExternalFolder( String _path )
	{
		File folder = new File( _path, "gartero" );
		// A missing "gartero" folder marks a first start. The event is sent, then mkdir creates
		// the folder so later starts skip this block, and a failing analytics call is ignored so
		// the folder is still made.
		if( folder.isDirectory() == false )
		{
			try
			{
				
				MobileAgent.onEvent( this, "first_game_start" );
			}
			catch ( Exception e )
			{
				
			}
			
			folder.mkdir();
		}
	}

	
	
	
	public void GetCountryIso() 
	{		
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephonyMgr.getNetworkCountryIso();
	}
	
	public void GetPhoneNumber() 
	{		
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String phoneNumber = telephonyMgr.getLine1Number();
		UnityPlayer.UnitySendMessage("_define","GetPhoneNumber", phoneNumber );
	}
	
	public void Purchase(String _paycode, String _appkey, String _appid) 
	{		
		
		try
		{
			// The analytics event is best effort, and a failure here does not stop the purchase.
			MobileAgent.onEvent( this, "pay_click" );
		}
		catch ( Exception e )
		{
			
		}
		
		
		// The purchase runs in the Demo activity, which receives the app id, key and pay code as
		// intent extras under the keys APPID, APPKEY and PAYCODE.
		Intent intent= new Intent(this, Demo.class);
		
		if( Consts.DEBUG() )
		{
			Log.i(TAG, "APPID : "+_appid +", APPKEY : "+ _appkey +", PAYCODE : "+_paycode);
		}
				
		intent.putExtra("APPID", _appid);
		intent.putExtra("APPKEY", _appkey);
		intent.putExtra("PAYCODE", _paycode);
		startActivity(intent);
	}
	
	/**
	 * Created in onCreate, and the null checks in the callbacks above cover any call that arrives
	 * before that.
	 */
	private UnityPlayer mUnityPlayer;

}
