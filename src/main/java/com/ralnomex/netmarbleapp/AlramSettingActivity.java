/*
 * Shows and edits the push-alarm settings kept in PreferenceSaver. onCreate reads the stored
 * string flags and times into the toggles and buttons. Every click then goes through the single
 * onClick switch, which writes the new value straight back; for the push toggle it also tells
 * PushRegistrationConnector to resend push info. Turning push off is routed through a confirmation
 * dialog, and its two listeners decide the final state. The two time buttons open 24-hour pickers
 * only while the stored etiquette flag is "true", and the picker callbacks format the chosen time
 * as HH:MM, show it and save it.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.ralnomex.preference.PreferenceSaver;
import com.ralnomex.push.PushRegistrationConnector;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One listener object serves every clickable view, and onClick tells them apart by view id.
 */
public class AlramSettingActivity extends Activity implements View.OnClickListener {

    private ToggleButton pushToggle;
    private ToggleButton soundToggle; //무음
    private ToggleButton etiquetteToggle; //매너방해금지 토글
    private Button muteStartButton; //방해금지 시작 시간
    private Button muteStopButton; //방해금지 끝나는 시간
    private TimePickerDialog.OnTimeSetListener startTimeSetListener;
    private TimePickerDialog.OnTimeSetListener stopTimeSetListener;
    /**
     * Hour and minute captured in onCreate; both pickers open at this time, not at the saved start
     * or stop time.
     */
    private int hour;
    private int minute;
    private RelativeLayout alramMethodLayout; //무음, 매너모드 및 방해금지 바를 감싸는 레이아웃

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_alram_main);

        //객체 생성
        alramMethodLayout = (RelativeLayout)findViewById(R.id.alram_method_layout);
        pushToggle = (ToggleButton)findViewById(R.id.alram_setting_toggle);
        soundToggle = (ToggleButton)findViewById(R.id.alram_setting_method_nosound_toggle);
        etiquetteToggle = (ToggleButton)findViewById(R.id.alram_method_eti_toggle);
        muteStartButton = (Button)findViewById(R.id.alram_method_eti_left_timepicker);
        muteStopButton = (Button)findViewById(R.id.alram_method_eti_right_timepicker);

        //이벤트 추가(리스너 주입)
        pushToggle.setOnClickListener(this);
        soundToggle.setOnClickListener(this);
        etiquetteToggle.setOnClickListener(this);
        muteStartButton.setOnClickListener(this);
        muteStopButton.setOnClickListener(this);

        
        //저장된 키값을 토대로 각각의 엘리먼트가 어떤 상태인지 바꿔줌
        if(PreferenceSaver.get().readAlram().equals("true")) {
        	pushToggle.setChecked(true);
        }
        else {
        	pushToggle.setChecked(false);
        	alramMethodLayout.setVisibility(View.INVISIBLE);
        }
        
        if(PreferenceSaver.get().getAlramMute().equals("true")){
        	soundToggle.setChecked(true);
        }
        else {
        	soundToggle.setChecked(false);
        }
        
        if(PreferenceSaver.get().getAlramEtiquette().equals("true")) {
        	etiquetteToggle.setChecked(true);
        }
        else{
        	etiquetteToggle.setChecked(false);
        }
        
        // Saved times are shown as they are; the etiquette toggle later saves the button text
        // back, and the receiver splits these values on the colon.
        String alramStartTime = PreferenceSaver.get().getAlramMuteStartTime();
        muteStartButton.setText(alramStartTime);
        
        String alramStopTime = PreferenceSaver.get().getAlramMuteStopTime();
        muteStopButton.setText(alramStopTime);
        
        GregorianCalendar calendar = new GregorianCalendar();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        
        // Zero-pads hour and minute so the saved value is always HH:MM; for example 9 and 5 become
        // "09:05", which the receiver splits on ":".
        startTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				StringBuilder setString = new StringBuilder();
				if(10 > hourOfDay){
					setString.append("0");
					setString.append(String.valueOf(hourOfDay));
				}
				else
					setString.append(String.valueOf(hourOfDay));
				
				setString.append(":");
				
				if(10 > minute){
					setString.append("0");
					setString.append(String.valueOf(minute));
				}
				else
					setString.append(String.valueOf(minute));
				
				String setTimeResultString = setString.toString();
				muteStartButton.setText(setTimeResultString);
				// The stored start time is overwritten as soon as a time is picked, without
				// waiting for any other action.
				PreferenceSaver.get().writeAlramStartTime(muteStartButton.getText().toString());
			}
        };
        
        // Same formatting as the start listener, but it shows and saves the stop time.
        stopTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				StringBuilder setString = new StringBuilder();
				if(10 > hourOfDay){
					setString.append("0");
					setString.append(String.valueOf(hourOfDay));
				}
				else
					setString.append(String.valueOf(hourOfDay));
				
				setString.append(":");
				
				if(10 > minute){
					setString.append("0");
					setString.append(String.valueOf(minute));
				}
				else
					setString.append(String.valueOf(minute));
				
				String setTimeResultString = setString.toString();
				muteStopButton.setText(setTimeResultString);
				PreferenceSaver.get().writeAlarmStopTime(muteStopButton.getText().toString());
			}
        };
    }
    
    /**
     * Asks the user to confirm turning push off; the toggle stays checked until one of the
     * listeners runs, because onClick forced it back on.
     */
    private void showDiablePushDialog() {
	    	// Keeps push on: stores "true" again, resends push info and shows the method layout.
	    	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	//푸시 알림 사용 설정되었을 경우
		            PreferenceSaver.get().writeAlram("true");
					PushRegistrationConnector.SendUpdatePushInfo();
					alramMethodLayout.setVisibility(View.VISIBLE);
	            }

	        };
	        // Completes the switch-off: unchecks the toggle, stores "false", resends push info and
	        // hides the method layout.
	        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	//푸시 설정이 해제되었을 경우
	            	pushToggle.setChecked(false);
	    			PreferenceSaver.get().writeAlram("false");
	    			PushRegistrationConnector.SendUpdatePushInfo();
    			
	    			alramMethodLayout.setVisibility(View.INVISIBLE);
	            }

	        };
	        DialogUtility.showAlertDialog(this, getResources().getString(R.string.dialog_default_title),
	        		getResources().getString(R.string.push_off_alert_message), 
	        		getResources().getString(R.string.dialog_cancel), 
	        		getResources().getString(R.string.dialog_ok), 
	        		positiveListener, 
	        		negativeListener);
    }

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.alram_setting_toggle:
				// The toggle has already flipped when the click arrives, so unchecked means the
				// user tried to turn push off; it is forced back on and the dialog decides.
				if(pushToggle.isChecked() == false){
					//설정을 끄려고 했을 경우
					pushToggle.setChecked(true);
					showDiablePushDialog();
				}
				else{
					//설정을 켰을 경우
					alramMethodLayout.setVisibility(View.VISIBLE);
					// Turning push on needs no confirmation, so it is stored and sent at once.
					PreferenceSaver.get().writeAlram("true");
					PushRegistrationConnector.SendUpdatePushInfo();
				}
				break;
			// Stores the mute choice; with it on, the receiver posts lights-only notifications.
			case R.id.alram_setting_method_nosound_toggle:
				//무음 체크
				if(soundToggle.isChecked()){
					//무음 사용
					PreferenceSaver.get().writeAlramMute(true);
				}
				else{
					//무음 사용안함
					PreferenceSaver.get().writeAlramMute(false);
				}
				break;
			case R.id.alram_method_eti_toggle:
				//매너모드 및 방해금지 선택
				if(etiquetteToggle.isChecked()){
					//매너모드 사용
					PreferenceSaver.get().writeAlramEtiquette(true);
					// Enabling etiquette also saves the times currently on the buttons, so the
					// stored window matches what the user sees even if no picker was used.
					PreferenceSaver.get().writeAlramStartTime(muteStartButton.getText().toString());
					PreferenceSaver.get().writeAlarmStopTime(muteStopButton.getText().toString());
				}else{
					//매너모드 사용안함
					PreferenceSaver.get().writeAlramEtiquette(false);
				}
				break;
			// Pickers open only while the saved etiquette flag is "true"; otherwise the click does
			// nothing.
			case R.id.alram_method_eti_left_timepicker:
				//매너모드 및 방해금지 시작 시간
				if(PreferenceSaver.get().getAlramEtiquette().equals("true"))
					new TimePickerDialog(this, startTimeSetListener, hour, minute, true).show();
				break;
			case R.id.alram_method_eti_right_timepicker:
				//매너모드 및 방해금지 끝나는 시간
				if(PreferenceSaver.get().getAlramEtiquette().equals("true"))
					new TimePickerDialog(this, stopTimeSetListener, hour, minute, true).show();
				break;
		}
	}
	
	
}
