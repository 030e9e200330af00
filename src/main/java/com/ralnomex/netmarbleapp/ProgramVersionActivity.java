/*
 * Shows the installed and latest app versions with two buttons: one opens the mobile site in a
 * browser, the other opens the store update page, each after sending an RD code. The update button
 * is disabled and dimmed when the two versions match. It is also disabled when no store URL is
 * known. Lifecycle hooks report showing, Back and stopping to PreferenceSaver.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnomex.preference.PreferenceSaver;

public class ProgramVersionActivity extends Activity {
	
	TextView m_curVer = null;
    Button m_goToWeb = null;
    Button m_update = null;
    private String m_url = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.version);
        
        m_curVer = (TextView) findViewById(R.id.textView1);
        m_curVer.setText("현재버전 "+PreferenceSaver.get().getCurVersion());
        
        m_goToWeb =(Button)findViewById(R.id.version_btn_visit_web);
        
        m_goToWeb.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			//RD-생성, RDCode 전송
    		    PreferenceSaver.get().sendRDCode(PreferenceSaver.kVisitMobileRDCode);
    		    
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.gameportal.example"));
    			startActivity(browserIntent);
    		}
            
     	});
        
        m_update =(Button)findViewById(R.id.version_btn_update);
        
        String versionStr = "최신버전 "+PreferenceSaver.get().getNewVersion()+" 업데이트";
        
        m_update.setText(versionStr);
        
        // Versions are compared as exact strings, so any difference, even in formatting, keeps the
        // update enabled.
        if(PreferenceSaver.get().getNewVersion().equals(PreferenceSaver.get().getCurVersion())){
        	m_update.setEnabled(false);
        	
        	Drawable updateButtonDrawable = m_update.getBackground();
        	// MULTIPLY with black darkens the background, and alpha 20 out of 255 makes it nearly
        	// transparent, marking the button as unavailable.
        	updateButtonDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        	updateButtonDrawable.setAlpha(20);
        	
        	m_update.setBackgroundDrawable(updateButtonDrawable);
        }
        
        m_url = PreferenceSaver.get().getCurStoreUrl();       
        // An empty store URL disables the button even when a newer version exists, so m_url is
        // never empty when the click handler runs.
        if(m_url.equals(""))
        	m_update.setEnabled(false);
        
        m_update.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    		    
    		    //RD-생성, RDCode 전송
                PreferenceSaver.get().sendRDCode(PreferenceSaver.kAppUpdateRDCode);
                
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_url));
    			startActivity(browserIntent);
    		}
    	});
        
        setTitle("프로그램 정보");
    }

    
    @Override
    public void onResume() {
        // Reports this screen as shown each time it comes to the front.
        PreferenceSaver.get().isShowActivity(PreferenceSaver.kVersionView);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // History is removed before super finishes the activity.
        PreferenceSaver.get().removeHistory();
    
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        PreferenceSaver.get().isStop();
        super.onStop();
    }
    
}
