/*
 * Keeps a small string key/value map in a private app file. The constructor reads the file, parses
 * it with Util.str2Map into a static map shared by all instances, and fills in device code, model,
 * OS version, carrier and phone number where they are missing. setValue rewrites the whole file
 * through Util.map2Str whenever a value changes; getValue reads only the in-memory map.
 */
package com.calvolor.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

public class LocalFile {
	private final static String FILENAME = "noll_game_member_info";

	public static final String KEY_DEVICE_CODE="device_code";
	public static final String KEY_MEMBER_ID="member_id";
	public static final String KEY_MEMBER_USERNAME="member_username";
	public static final String KEY_MEMBER_SAFECODE="member_safecode";
	public static final String KEY_MEMBER_GAME_TOKEN="member_game_token";
	public static final String KEY_DEVICE_NAME="device_name";
	public static final String KEY_OS_VERSION="os_version";
	public static final String KEY_SERVICE_PROVIDER="service_provider";
	public static final String KEY_PHONE="phone";
	public static final String KEY_GAME_NO="game_no";
	public static final String KEY_GAME_VERSION="game_version";
	public static final String KEY_SPREAD_CHANNEL="spread_channel";
	public static final String KEY_ACTIVATE_FLAG="activate_flag";

	/**
	 * Static: constructing another LocalFile replaces the map seen by every existing instance.
	 */
	private static Map<String,String> keyValues=null;
	private Context ctx=null;
	
	
	/**
	 * Each device field is written only when absent, so values stored in earlier runs take
	 * precedence over fresh lookups.
	 */
	public LocalFile(Context ctx){
		this.ctx=ctx;
		String content=read();
		keyValues=Util.str2Map(content);
		String key=null;
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		key=getValue(KEY_DEVICE_CODE);
		if(key==null){
			key=tm.getDeviceId();
			setValue(KEY_DEVICE_CODE,key);
		}
		key=getValue(KEY_DEVICE_NAME);
		if(key==null){
			key=Build.MODEL;
			setValue(KEY_DEVICE_NAME,key);
		}
		key=getValue(KEY_OS_VERSION);
		if(key==null){
			key=Build.VERSION.RELEASE;
			setValue(KEY_OS_VERSION,key);
		}
		key=getValue(KEY_SERVICE_PROVIDER);
		if(key==null){
			key=tm.getSimOperatorName();
			setValue(KEY_SERVICE_PROVIDER,key);
		}
		key=getValue(KEY_PHONE);
		if(key==null){
			key=tm.getLine1Number();
			setValue(KEY_PHONE,key);
		}
	}
	
	/**
	 * A null value is ignored, so keys cannot be cleared this way; an unchanged value skips the
	 * file write.
	 */
	public void setValue(String key,String value)
	{
		if(value==null){
			return;
		}
		String originalValue=keyValues.get(key);
		if(originalValue==null || !originalValue.equals(value)){
			keyValues.put(key,value);
			String content=Util.map2Str(keyValues);
			write(content);
		}
	}
	
	public String getValue(String key){
		return keyValues.get(key);
	}
	
	/**
	 * Any failure, such as a missing file, yields null. The buffer is sized from available() and
	 * filled by one read, then decoded with the platform default charset.
	 */
	private String read()
	{
		String content=null;
		try
		{
			FileInputStream inStream=ctx.openFileInput(FILENAME);
			byte buffer[]=new byte[inStream.available()];
			inStream.read(buffer);
			inStream.close();
			content=new String(buffer);
		}
		catch(Exception e)
		{
		}
		return content;
	}
	
	/**
	 * MODE_PRIVATE replaces the file each time; errors are swallowed, so the in-memory map can
	 * differ from what is on disk.
	 */
	private void write(String content)
	{
		try
		{
			FileOutputStream fos=ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
		}
		catch(Exception e)
		{
		}	
	}
}
