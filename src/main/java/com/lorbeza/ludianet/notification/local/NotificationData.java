/*
 * Holds one notification's content and timing and converts it to and from JSON for the backup
 * store. Times are epoch milliseconds, and a positive repeat interval marks the alarm as
 * repeating. isExpired and updateFireTimeToNextRepeat compare the fire time with the current
 * clock.
 */
package com.lorbeza.ludianet.notification.local;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData{

    public String getTitle() {return _title;}
	public void setTitle(String title) {this._title = title;}
	public String getSubTitle() {return _subTitle;}
	public void setSubTitle(String _subTitle) {this._subTitle = _subTitle;}
	public String getTicker() {return _ticker;}
	public void setTicker(String _ticker) {this._ticker = _ticker;}
	public int getAlarmId() {return _alarmId;}
	public void setAlarmId(int _alarmId) {this._alarmId = _alarmId;}
	public long getFireTime() {return _fireTime;}
	public void setFireTime(long _fireTime) {this._fireTime = _fireTime;}
	public long getRepeatInterval() {return _repeatInterval;}
	public void setRepeatInterval(long _repeatInterval) {this._repeatInterval = _repeatInterval;}
	public boolean isSoundEnabled() {return _soundEnabled;}
	public void setSoundEnabled(boolean _soundEnabled) {this._soundEnabled = _soundEnabled;}
	public String getSoundfileName() {
		return _soundfileName;
	}
	public void setSoundfileName(String _soundfileName) {
		this._soundfileName = _soundfileName;
	}
	
	private String _title;
	private String _subTitle;
	private String _ticker;
	private int    _alarmId;
	private long   _fireTime;
	private long   _repeatInterval;
	private boolean _soundEnabled;
	private String	_soundfileName;
	
	// keys are the field names written by toJsonString()
	public final boolean initializeWithJson(String json){
		try{
			JSONObject obj = new JSONObject(json);
			_title		   = obj.optString("_title");
			_subTitle 	   = obj.optString("_subTitle");
			_ticker   	   = obj.optString("_ticker");
			_alarmId  	   = obj.optInt("_alarmId");
			_fireTime 	   = obj.optLong("_fireTime");
			_repeatInterval= obj.optLong("_repeatInterval");
			_soundEnabled  = obj.optBoolean("_soundEnabled");
			// Missing keys read back as "", 0 or false; AlarmReceiver then gives an empty sound
			// name the default sound.
			_soundfileName = obj.optString("_soundfileName");
			
			return true;
		}
	    catch (JSONException ex) {
	    	return false;
	    }
	}
	

	/**
	 * Writes every declared field under its own name, so renaming or adding a field changes the
	 * JSON keys that initializeWithJson must read.
	 */
	public final String toJsonString(){
		JSONObject obj = new JSONObject();
		Field[] fields = this.getClass().getDeclaredFields();
		
		try {
			for(Field f : fields){
				obj.put(f.getName(), f.get(this));
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
		
		return obj.toString();
	}
	


	public final boolean isExpired() {
		return _fireTime < System.currentTimeMillis();
	}

	
	public final boolean isRepeating() {
		return _repeatInterval > 0;
	}
	
	public final void updateFireTimeToNextRepeat() {
		if(!isRepeating() || !isExpired()) {
			return;
		}

		long current = System.currentTimeMillis();
		// k is the number of whole intervals passed plus one, so the new time is always after now.
		// For example, fire time 1000, interval 500 and now 2200 give k = 1200/500 + 1 = 3 and a
		// new fire time of 2500.
		long k = ((current - this._fireTime) / _repeatInterval) + 1; 
		_fireTime += (k * _repeatInterval);
	}
	


}
