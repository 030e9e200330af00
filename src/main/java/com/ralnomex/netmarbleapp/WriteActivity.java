/*
 * Runs the screen for composing a board post in one of three modes (new, modify or reply), chosen
 * by the "type" extra. On create it sends a GET request with the login cookies for the board's
 * settings, and in modify or reply mode also for the existing article. parse then fills the
 * categories, the image requirement, the prefilled text and any earlier image URLs, and
 * displayBoard shows the category picker and sets up keyboard-driven layout changes. Each gallery
 * or camera image is decoded, uploaded to the image server and recorded in one of ten fixed slots,
 * kept packed from slot 0 and counted by m_imageNum. Submitting validates the form, posts every
 * field plus all ten slot URLs, and on success hands the returned URL back through the result
 * intent.
 */
package com.ralnomex.netmarbleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnomex.imagedownloader.ImageDownloader;
import com.ralnomex.imageuploader.MImgHttpUploader;
import com.ralnomex.login.HttpConnector;
import com.ralnomex.login.HttpConnectorForGet;
import com.ralnomex.login.HttpResponseHandler;
import com.ralnomex.login.LoginToWeb;
import com.ralnomex.preference.PreferenceSaver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves two kinds of view: layout buttons, matched by identity, and the generated
 * slot buttons, matched by their id range.
 */
public class WriteActivity extends Activity implements View.OnClickListener {
	/**
	 * Stored in PreferenceSaver.curPath on every resume.
	 */
	private static final String PATH = "com.ralnomex.netmarbleapp.WriteActivity";
	/**
	 * Title limit in characters, enforced by a LengthFilter and checked again before upload.
	 */
	private static final int MAX_TITLE = 50;
	/**
	 * Content limit of 51200 characters, enforced by a LengthFilter.
	 */
	private static final int MAX_CONTENT = 1024*50;
	/**
	 * Byte budget of 10485760, compared against the estimate width*height*4 for a decoded image,
	 * to decide whether to downsample.
	 */
	private static final double MAX_IMG_SIZE = 1024*1024*10;
	
	/**
	 * Mode values read from the "type" extra; they select both the data-loading URL and the upload
	 * URL.
	 */
	private static final int BOARD_WRITE = 0;
	private static final int BOARD_MODIFY = 1;
	private static final int BOARD_REPLY = 2;

	/**
	 * Id bases for generated slot views: slot i gets image id 100+i, delete id 110+i and add id
	 * 120+i. With ten slots the ranges 100–109, 110–119 and 120–129 never overlap, and onClick
	 * depends on that.
	 */
	private static final int IMG_VIEW = 100;
	private static final int DELET_BTN = 110;
	private static final int ADD_IMG_BTN = 120;
	/**
	 * Board ids for which every image-adding control stays hidden.
	 */
	private static final String NO_IMAGE_HUNTER_FREE = "2556";
	private static final String NO_IMAGE_HUNTER_CLASS = "2557";
	private static final String NO_IMAGE_SF2 = "2584";
	
	/**
	 * These start from the intent extras, and parse overwrites them when the reply contains an
	 * "article".
	 */
	private int m_viewtype;
	private String m_seqkey;
	private String m_boardId;
	
	private Button m_category;  
	private Button m_imageAddBtn;
	private Button m_imageAddSmallBtn;
	private Button m_okayBtn;
	private EditText m_title;
	private EditText m_contents;
	private Button m_closeKeyboardBtn;

	private FrameLayout m_uploadAddBtnView;
	private FrameLayout m_uploadAddBtnSmallView;
	private FrameLayout m_uploaderView; 
	private ProgressDialog m_dialog;
    private RelativeLayout m_titleBackView;
    private RelativeLayout m_titleEditView;
    private RelativeLayout m_categoryView;

    /**
     * Filled from the server's "imageAttachRequired"; when true, validation refuses a post with no
     * images.
     */
    private boolean m_imageReqired; 
	/**
	 * Add button of the slot being filled; it is disabled once that upload succeeds.
	 */
	private Button m_clickedBtn;
	/**
	 * Set when the user agrees to log in, so that onResume can check the login state on return.
	 */
	private boolean m_reqLogin;
	/**
	 * Category name mapped to its server seq. m_categorySeq holds the chosen seq as a string, and
	 * "0" means none is chosen.
	 */
	private Map<String,Integer> m_categories;
	private String m_categorySeq;
	private String m_titleText;
	private String m_contentText;
	
	/**
	 * Thread that animates the progress bar inside the upload dialog.
	 */
	private Thread m_progressThread;
	private Dialog m_uploadAlert;
	private ProgressBar m_alertProgress;

	/**
	 * True while the contents field has focus; it decides which views the keyboard listeners hide
	 * and which field hideKeyboard uses.
	 */
	private boolean m_isContentsTyping;
	/**
	 * m_imageViews and m_imageUrls are parallel ten-entry lists indexed by slot, and an empty
	 * string marks an empty slot.
	 */
	private List<ImageView> m_imageViews;
	private List<String> m_imageUrls; // key로 image server에 upload된image path
	/**
	 * Number of filled slots, which is also the index of the next free slot.
	 */
	private int m_imageNum;
	
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private int TAKE_CAMERA = 1;
	private int TAKE_GALLERY = 2;
	/**
	 * Screen density in dpi, used by dpiToInt.
	 */
	private int m_dpi;  // 해상도
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write);

		// Reset the per-screen state before the board request can deliver anything.
		m_imageReqired = false;
		m_imageNum = 0;
		m_reqLogin = false;
		m_isContentsTyping = false;
		m_titleBackView = (RelativeLayout)findViewById(R.id.write_title_back);
		m_titleEditView = (RelativeLayout)findViewById(R.id.write_title_edit_view);
		m_categoryView = (RelativeLayout)findViewById(R.id.write_category_view);
		m_categories = new HashMap<String, Integer>();
		m_categoryView.setVisibility(View.GONE);
		
		Intent bIntent = getIntent();
		m_viewtype = bIntent.getIntExtra("type", BOARD_WRITE);    
		m_seqkey = bIntent.getStringExtra("seq");
		m_boardId = bIntent.getStringExtra("boardId");
		
		// Each mode requests different board data; the reply is handled later through the Handler
		// built in send.
		switch(m_viewtype) {
		case BOARD_WRITE:
			getBoardData(m_boardId);
			break;
		case BOARD_MODIFY:
			getBoardDataOnModify(m_boardId,m_seqkey);
			break;
		case BOARD_REPLY:
			getBoardDataOnReply(m_boardId,m_seqkey);
			break;
		}
		
		m_category = (Button)findViewById(R.id.write_category);
		m_imageAddBtn = (Button)findViewById(R.id.image_add_btn);
		m_imageAddSmallBtn = (Button)findViewById(R.id.image_add_small_btn);
		
		m_okayBtn = (Button)findViewById(R.id.write_okay_btn);
		m_title = (EditText)findViewById(R.id.write_title);
		m_contents = (EditText)findViewById(R.id.write_contents);
		m_closeKeyboardBtn = (Button)findViewById(R.id.write_close_btn);
		

		m_uploadAddBtnView = (FrameLayout)findViewById(R.id.image_upload_btn_view);
		m_uploadAddBtnSmallView = (FrameLayout)findViewById(R.id.image_upload_btn_small_view);
		m_uploaderView = (FrameLayout)findViewById(R.id.image_upload_view);
		
		/* 이미지 추가가 없는 게시판 */
		if(m_boardId.equals(NO_IMAGE_SF2) || m_boardId.equals(NO_IMAGE_HUNTER_FREE) || m_boardId.equals(NO_IMAGE_HUNTER_CLASS)) {
			m_uploaderView.setVisibility(View.GONE);
			m_uploadAddBtnView.setVisibility(View.GONE);
			m_imageAddSmallBtn.setVisibility(View.GONE);
		}
		
		// Shown while one image uploads. It cannot be cancelled, so the user waits for the upload
		// handler to dismiss it.
		m_dialog = new ProgressDialog(this);
		m_dialog.setMessage("Loading...");  
		m_dialog.setCancelable(false);
    	
		// Without these extras the text fields stay null and setText shows an empty field.
		if(bIntent.hasExtra("title")) {m_titleText = bIntent.getStringExtra("title");}
		m_title.setText(m_titleText);
		
		if(bIntent.hasExtra("contents")) {m_contentText = bIntent.getStringExtra("contents");}
		m_contents.setText(m_contentText);

		/* 제목 글자수 제한 */
		InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(MAX_TITLE)}; 
		m_title.setFilters(filters);
		m_title.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// Fires for any insertion at position 49 or later that does not replace exactly
				// one character. For example, typing at the end of a 49-character title gives
				// start 49, count 0, after 1, so the alert shows.
				if(start >= 49 && count != 1 && after != 0) {  // 제목 글자수 초과 알림
					showAlert(WriteActivity.this.getResources().getString(R.string.write_over_title));
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// While the contents field is focused, the category, title header and title input are
		// hidden to give the text area room.
		m_contents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					m_isContentsTyping = true;
					
					// contents에 focus가 가면 나머지 edit view들은 전부 안보이게
					m_categoryView.setVisibility(View.GONE);
					m_titleBackView.setVisibility(View.GONE);
					m_titleEditView.setVisibility(View.GONE);
				}
				else {
					m_isContentsTyping = false;
				}
			}
		});

		/* 내용 글자수 제한 */
		filters = new InputFilter[]{new InputFilter.LengthFilter(MAX_CONTENT)}; 
		m_contents.setFilters(filters);

		// Read before the loop below, because dpiToInt uses it to size each slot.
		m_dpi = getResources().getDisplayMetrics().densityDpi;
		
		/* image view 만들어두기 */
		m_uploaderView.setVisibility(View.GONE);
		m_imageViews = new ArrayList<ImageView>();
		m_imageUrls = new ArrayList<String>();
		
		LinearLayout imageViews = (LinearLayout)findViewById(R.id.image_views);

		// Builds the ten fixed slots. Each frame stacks a background, the image, a transparent add
		// button and a delete button, in that order.
		for(int i=0; i<10; i++) {
			/* upload frame */
			RelativeLayout frame = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(dpiToInt(127), RelativeLayout.LayoutParams.MATCH_PARENT);

			frame.setLayoutParams(params);
			
			/* 뒤의 배경 이미지 */
			ImageView back = new ImageView(this);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.RIGHT_OF);
			back.setLayoutParams(params);
			int padding = dpiToInt(15);
			back.setPadding(0, padding, padding, padding);
			back.setImageResource(R.drawable.img_back);
			
			/*  이미지 뷰 */
			ImageView imageView = new ImageView(this);
			// The image and the add button reuse the background's params, so all three fill the
			// frame, and the add button, added later, sits on top and takes taps on the slot.
			imageView.setLayoutParams(params);
			padding = dpiToInt(16);
			imageView.setPadding(0, padding, padding, padding);
			imageView.setId(i+IMG_VIEW);
			imageView.setImageResource(R.drawable.camerabox);
			
		
			/* 이미지 추가하기 위한 버튼 */
			Button imageBtn = new Button(this);
			imageBtn.setLayoutParams(params);
			imageBtn.setPadding(0, padding, padding, padding);
			imageBtn.setOnClickListener(this);
			imageBtn.setId(i+ADD_IMG_BTN);
			// Fully transparent background, so the camera placeholder or the uploaded image shows
			// through the add button.
			imageBtn.setBackgroundColor(0x00FFFFFF);
			
			/* 업로드 된 이미지 삭제 버튼 */
			Button btn = new Button(this);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			padding = dpiToInt(7);
			btn.setPadding(0, padding, padding, 0);
			btn.setLayoutParams(params);
			btn.setBackgroundResource(R.drawable.image_delete_btn);
			btn.setGravity(Gravity.RIGHT);
			btn.setOnClickListener(this);
			btn.setId(i+DELET_BTN);
			// Hidden until the slot holds an image.
			btn.setVisibility(View.INVISIBLE);

			frame.addView(back);
			frame.addView(imageView);
			frame.addView(imageBtn);
			frame.addView(btn);
			// The list index equals the slot number i used in the view ids.
			m_imageViews.add(imageView); 
			m_imageUrls.add("");
			imageViews.addView(frame);
		}
	}
	
	@Override
	protected void onResume() {
		PreferenceSaver.get().isShowActivity(PreferenceSaver.kWriteView);
		PreferenceSaver.get().curPath = PATH;
		
		// Handles the return from the login screen: still logged out closes the screen, logged in
		// clears the flag so this check runs only once.
		if(m_reqLogin) {
			if(!LoginToWeb.get().isLogined()) {
				PreferenceSaver.get().removeHistory();
				this.finish();
			}
			else {
				m_reqLogin = false;	
			}	
		}
		
		super.onResume();
		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled or failed picks are ignored.
		if (resultCode == Activity.RESULT_OK) {
			/* 카메라로 찍은 것 */
			if(requestCode == TAKE_CAMERA) {
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				if(photo != null) uploadBitmap(photo);
			}
			else { /* 갤러리 선택한 image 얻어오기 */
					Uri curImgUri = data.getData();
					
					/* 이미지 포맷 체크(jpeg, png, gif) */
					String type = getImageType(this, curImgUri);
					// A missing MIME type is rejected. Matching uses contains, so "image/jpeg"
					// passes, for example.
					if(type == null || !(type.contains("png") || type.contains("jpeg") || type.contains("gif") )) {
						showAlert(getResources().getString(R.string.write_fail_disable_format));
					}
					else {
						// Gallery images are reloaded from their file path so that uploadImageUri
						// can measure and downsample them.
						String imagePath = getRealPathFromURI(curImgUri);
						uploadImageUri(imagePath);
					}
					

			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {

		// Leaving asks first; only the confirm button clears the history and finishes.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(this.getResources().getString(R.string.write_cancel));
		alert.setNegativeButton("취소",null);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				PreferenceSaver.get().removeHistory();
				WriteActivity.this.finish();
			}
		});
		alert.show();
	}
	
	@Override
	 protected void onStop() {
	  PreferenceSaver.get().isStop();
	  super.onStop();
	 }
	
	/**
	 * Scales a size given for 240 dpi to this screen. For example, 127 at 160 dpi gives
	 * 127*160/240f = 84.67, which rounds to 85, and at 480 dpi it gives 254.
	 */
	private int dpiToInt(int dpi) {
		return Math.round(dpi*m_dpi/240f);
	}
	
	/**
	 * The query string is appended directly to the URL string resource.
	 */
	public void getBoardData(String boardId) {
		String url = getResources().getString(R.string.url_write_board_data) +
				"boardId=" + boardId;

		this.send(url);
	}
	
	public void getBoardDataOnModify(String boardId, String seq) {
		String url = getResources().getString(R.string.url_modify_board_data) +
				"boardId=" + boardId + "&seq=" + seq;

		this.send(url);
	}
	
	public void getBoardDataOnReply(String boardId, String seq) {
		String url = getResources().getString(R.string.url_reply_board_data) +
				"boardId=" + boardId + "&seq=" + seq;

		this.send(url);
	}
	
	
	/**
	 * Every board-data request goes through here. When getCookies returns null no request is sent
	 * and the form stays without board data.
	 */
	public void send(String url) {
		
		Handler cookieHandler = new Handler(){}; // 쿠키 얻기 위한 핸들러
		String cookies = LoginToWeb.get().getCookies(cookieHandler);
		
		if(cookies != null){
			// handler
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String result = msg.getData().getString("result");
					
					// parse must run first because displayBoard reads the m_categories and
					// m_categorySeq it fills.
					WriteActivity.this.parse(result);
					WriteActivity.this.displayBoard();
				}
			};	

			HttpConnectorForGet con = new HttpConnectorForGet(url);
			con.addHeader("Cookie", cookies);
			con.setHandler(handler);
			con.execute();
		}
	}

	private void parse(String data) {
		try {
			JSONObject obj = new JSONObject(data);
			
			// Reset first, so a reply without an "article" leaves no category selected.
			m_categorySeq = "0";
			
			Iterator<String> iter = obj.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				
				// A "logResponse" key stops the walk at once, and keys not yet visited are
				// ignored.
				if(key.equals("logResponse")) {
					pleaseLogin();
					return;
				} 
				else if(key.equals("isSignIn")) {
					boolean isSignIn = obj.getBoolean("isSignIn");
					// Unlike "logResponse", a false "isSignIn" prompts for login but keeps
					// parsing.
					if(!isSignIn) pleaseLogin();
				}
				else if(key.equals("successYn")) {
					String result = obj.getString(key);
					if(result.equals("false")) {
						// The alert shows only if the answer has a "message", wherever it stands.
						if(obj.has("message")) {
							String msg = obj.getString("message");
					
							AlertDialog.Builder alert = new AlertDialog.Builder(this);
							alert.setMessage(URLDecoder.decode(msg));
							alert.setNegativeButton("확인",null);
							alert.show();
						}
					}
				}
				else if(key.equals("imageAttachRequired")) {
					m_imageReqired = obj.getBoolean("imageAttachRequired");
				}
				else if(key.equals("categories")) {
					// The array is read as a string and re-parsed, and each entry is re-parsed the
					// same way. A repeated categoryName keeps the last seq.
					JSONArray obj2 = new JSONArray(obj.getString(key));
					
					for(int i=0; i<obj2.length(); i++) {
						JSONObject mem = new JSONObject(obj2.getString(i));
						Integer seq = mem.getInt("seq");
						String name = mem.getString("categoryName");
						
						m_categories.put(name, seq);
					}
				}
				else if(key.equals("article")) {
					// The reply's article ids replace the ones from the intent and are used by the
					// later upload.
					JSONObject obj2 = new JSONObject(obj.getString(key));
					
					m_seqkey = obj2.getString("seq");
					m_categorySeq= obj2.getString("categorySeq");
					m_boardId = obj2.getString("boardId");
					
					// Only modify mode prefills the fields, with the title and contents
					// URL-decoded and then stripped of HTML.
					if(m_viewtype == BOARD_MODIFY) {
						m_titleText = Html.fromHtml(URLDecoder.decode(obj2.getString("title"))).toString();
						m_contentText = Html.fromHtml(URLDecoder.decode(obj2.getString("contents"))).toString();
						m_title.setText(m_titleText);
						m_contents.setText(m_contentText);
					}
				}
				else if(key.equals("imgUrls")) {
					if(m_viewtype == BOARD_MODIFY) {
						JSONObject obj2 = obj.getJSONObject(key);
						Iterator<String> iter2 = obj2.keys();
						while(iter2.hasNext()) {
							String key2 = iter2.next();
							if(key2.contains("imgUrl")) {
								// The key carries a 1-based slot number after six characters, so
								// "imgUrl2" gives 2 and fills slot 1.
								int num = Integer.parseInt(key2.substring(6));  // key에 num이 붙음(imgUrl2)	
								String url = obj2.getString(key2);
								m_imageUrls.set(num-1, url);
								
								// Runs as each download finishes. It reveals the delete button at
								// the current count, disables that slot's add button, then raises
								// the count and updates the label.
								Handler downloadhandler = new Handler(){
									@Override
									public void handleMessage(Message msg) {
										if(m_imageNum == 0) {
											m_uploadAddBtnView.setVisibility(View.GONE);
											m_uploaderView.setVisibility(View.VISIBLE);
										}
															
										Button delete = (Button)findViewById(m_imageNum+DELET_BTN);
										delete.setVisibility(View.VISIBLE);
		                    			Button clicked = (Button)findViewById(m_imageNum+ADD_IMG_BTN);
		                    			clicked.setEnabled(false);

										m_imageNum++;
	
										m_imageAddSmallBtn.setText(WriteActivity.this.getResources()
												.getString(R.string.write_image_add)+"("+m_imageNum + ")");
									}
								};

								ImageDownloader.download(url,1, m_imageViews.get(num-1), downloadhandler);
							}
						}
					}
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
			
			Intent intent = getIntent();
			intent.putExtra("error", "네트워크 상태가 불안정하여 게시판 정보를 가지고 올 수 없습니다. 잠시 후에 다시 시도해 주시기 바랍니다.");
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}
	
	private void displayBoard() {
		// The picker appears only for boards with categories, and its label shows the name whose
		// seq matches the article's category.
		if(m_categories.size() > 0) {
			m_categoryView.setVisibility(View.VISIBLE);
			
			if(!(m_categorySeq == null || m_categorySeq.equals("0"))) {
				Set<String> keys = m_categories.keySet();
				for(String key:keys) {
					String value = m_categories.get(key).toString();
					if(value.equals(m_categorySeq)) m_category.setText(key);
				}
			}
		}

		/* keyboardDecectorView 생성 */
		SoftKeyboardDectectorView softKeyboardDecector = new SoftKeyboardDectectorView(this);
		addContentView(softKeyboardDecector, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Created on the UI thread, so the Runnables posted from the keyboard callbacks change
		// views on that thread.
		final Handler mainHandler = new Handler();

		/* 키보드가 올라온 이벤트 정의 */
		softKeyboardDecector.setOnShownKeyboard(new SoftKeyboardDectectorView.OnShownKeyboardListener() {

			@Override
			public void onShowSoftKeyboard() {
				/* ui를 조작하는 이벤트의 경우 Runnable객체를 mainhander의 포스팅 처리를 반드시 해야한다. */

					if(m_isContentsTyping) { // contents typing 중일 때				
						// While the contents field is being typed in, the header views are hidden
						// as well; in both branches the slot strip gives way to the small add
						// button.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								m_categoryView.setVisibility(View.GONE);
								m_titleBackView.setVisibility(View.GONE);
								m_titleEditView.setVisibility(View.GONE);
								m_uploaderView.setVisibility(View.GONE);
								m_uploadAddBtnView.setVisibility(View.GONE);
								m_uploadAddBtnSmallView.setVisibility(View.VISIBLE);
							}
						});
					}
					else {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								m_uploaderView.setVisibility(View.GONE);
								m_uploadAddBtnView.setVisibility(View.GONE);
								m_uploadAddBtnSmallView.setVisibility(View.VISIBLE);
							}
						});
						
					}
			}
		});

		/* 키보드 사라진 이벤트 정의 */
		softKeyboardDecector.setOnHiddenKeyboard(new SoftKeyboardDectectorView.OnHiddenKeyboardListener() {

			@Override
			public void onHiddenSoftKeyboard() {
				/* ui를 조작하는 이벤트의 경우 Runnable객체를 mainhander의 포스팅 처리를 반드시 해야한다. */
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						// Restores the header and shows either the slot strip, when images exist,
						// or the large add button, except on the image-free boards.
						if(m_categories.size() > 0) m_categoryView.setVisibility(View.VISIBLE);
						
						m_titleBackView.setVisibility(View.VISIBLE);
						m_titleEditView.setVisibility(View.VISIBLE);
						if(m_imageNum > 0)  m_uploaderView.setVisibility(View.VISIBLE);
						else if(m_boardId.equals(NO_IMAGE_SF2) || m_boardId.equals(NO_IMAGE_HUNTER_FREE) ||
								m_boardId.equals(NO_IMAGE_HUNTER_CLASS)) {}
						else m_uploadAddBtnView.setVisibility(View.VISIBLE);
						
						m_uploadAddBtnSmallView.setVisibility(View.GONE);
					}});
			}
		});
	}

	private void showCategoryList() {
		// Items come from the HashMap key set, so their order is not defined; "which" indexes this
		// same array, which keeps the name and seq together.
		final CharSequence[] items = m_categories.keySet().toArray(new CharSequence[m_categories.size()]);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// set the dialog title
		alert.setTitle("Select File");
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_category.setText(items[which]);
				m_categorySeq = m_categories.get(items[which]).toString();
			}
			
		});

		alert.show();
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token of whichever field is active is used to close the keyboard.
		if(m_isContentsTyping) imm.hideSoftInputFromWindow(m_contents.getWindowToken(), 0);
		else imm.hideSoftInputFromWindow(m_title.getWindowToken(), 0);
	}


	/**
	 * Checks run in order and only the first failure is shown, then false is returned.
	 */
	public boolean checkingEnableToUpload() {
		boolean enable = false;
		int titleLength = m_title.getText().toString().length();
		String contentStr = m_contents.getText().toString();
		int contentsLength = contentStr.length();
		
		if(titleLength < 1) { // 제목없음
			showAlert(getResources().getString(R.string.write_put_title_plz));
		}
		else if(titleLength > MAX_TITLE) { // 제목초과
			showAlert(getResources().getString(R.string.write_over_title));
		}
		else if(contentsLength < 1) { // 내용없음
			showAlert(getResources().getString(R.string.write_put_content_plz));
		}
		else if(contentsLength < 10) { // 내용 10자 미만
			showAlert(getResources().getString(R.string.write_put_content_10_plz));
		}
		else if(m_imageReqired && m_imageNum == 0) { // 사진첨부 해야하는데 없음
			showAlert(getResources().getString(R.string.write_add_image_plz));
		}
		else if(!(m_categories.size() <= 0 || !m_categorySeq.equals("0"))) { // 카테고리 선택하지 않음
			showAlert(getResources().getString(R.string.write_select_categoty_plz));
		}

		else enable = true; // 게시물 업로드 가능
			
		return enable;
	}
	
	public void uploadBoardData() {
		// Nothing is sent unless validation passes; the upload URL depends on the mode.
		if(checkingEnableToUpload()) {
			/* 쿠키 얻기 */
			Handler cookieHandler = new Handler(){}; 
			String cookies = LoginToWeb.get().getCookies(cookieHandler);
			
			String url = null;
			switch(m_viewtype) {
			case BOARD_WRITE :
				url = getResources().getString(R.string.url_write_upload_data);
				break;
			case BOARD_MODIFY :
				url = getResources().getString(R.string.url_modify_upload_data);
				break;
			case BOARD_REPLY :
				url = getResources().getString(R.string.url_reply_upload_data);
				break;
			}
			
			HttpConnector con = new HttpConnector(url); 
			
			con.addHeader("Cookie", cookies);
			con.addEntity("boardId", m_boardId);
			
			// seq identifies the article for modify and reply. categorySeq is sent in every mode,
			// "0" when no category applies.
			if(m_viewtype != BOARD_WRITE) { // WRITE가 아닐때는 seq 전송 추가해야함
				 con.addEntity("seq", m_seqkey);
				 con.addEntity("categorySeq", m_categorySeq);
			}
			else con.addEntity("categorySeq", m_categorySeq);
			
			/* image url upload */
			int index = 1;
			for(String imgUrl : m_imageUrls) { 
				String key = "boardScreenshotUrl"+index++;
				con.addEntity(key, Uri.encode(imgUrl));
				
				// index is already 2 after the first entry, so the thumbnail is always slot 0's
				// URL.
				if(index == 2) con.addEntity("imageThumbNail", Uri.encode(imgUrl));
			}
	
			con.addEntity("title", Uri.encode(m_title.getText().toString()));
			con.addEntity("contents", Uri.encode(m_contents.getText().toString()));
			
			// handler
			HttpResponseHandler handler = new HttpResponseHandler(){
				@Override
				public void handleMessage(Message msg) {
					
					// A zero errorCode means a reply arrived. getErrorMsg returns "" for success,
					// and then a non-empty "returnUrl" is still needed to count as posted.
					if(errorCode == 0) {
						String error = getErrorMsg(responseString);
						// The "limitedWriteTime" code is replaced by a fixed message.
						if(error.equals("limitedWriteTime")) error = "20초 이내에 다시 글을 쓸 수 없습니다.";
						if(error.equals(""))
						{
							String url = getReturnUrl(responseString);
							if(url == null || url.equals("")){ // 전송 실패
								failToUploadBoardData("");
							}
							else { // 전송 성공 
								// The result extra is set before finish, so the caller receives
								// the new post's URL.
								setReturnUrl(url);
								
								m_uploadAlert.dismiss();
								PreferenceSaver.get().removeHistory();
								WriteActivity.this.finish();
							}
						}
						else failToUploadBoardData(error);
					}
					else failToUploadBoardData("");
				}
			};
			con.setHandler(handler);
			// The dialog and progress thread start after the request is queued; failure and
			// success paths both dismiss the dialog.
			con.execute(0);

			m_uploadAlert = getUploadAlert();
			m_progressThread = new Thread(m_run_progress);
			m_progressThread.start();
			m_uploadAlert.show();
		}
	}
	
	/**
	 * Returns "" for success, the server's decoded message for a failure that has one, and
	 * "Unknown Error" otherwise, including unparsable JSON.
	 */
	private String getErrorMsg(String data) {
		String error = "Unknown Error";

		try{
			JSONObject obj = new JSONObject(data);
			
			Iterator<String> iter = obj.keys();

			while(iter.hasNext()) {
				String key = iter.next();

				// One answer shape wraps "logResponse" inside "articleSeqResponse", and that
				// branch always returns.
				if(key.equals("articleSeqResponse")) {
					JSONObject obj2 = obj.getJSONObject(key);

					if(obj2.has("logResponse")){
						obj2 = obj2.getJSONObject("logResponse");
					}
					else return "Unknown Error";
					
					if(obj2.has("successYn")) {
						boolean yn = obj2.getBoolean("successYn");
						if(yn == false) {
							if(obj2.has("message")){
								error = URLDecoder.decode(obj2.getString("message"));
								// Replaces the two-character sequence backslash-n with a space, so
								// "a\\nb" becomes "a b".
								error = error.replace("\\n", " ");
							}
							return error;
						} else return ""; // error가 없다.
					}
					else return error;
				}		
				
				if(key.equals("logResponse")) {
					JSONObject obj2 = obj.getJSONObject(key);
					
					if(obj2.has("successYn")) {
						boolean yn = obj2.getBoolean("successYn");
						
						// A false "successYn" without "message" does not return here and ends as
						// "Unknown Error".
						if(yn == true) return "";  // error가 없다.
						else if(obj2.has("message")){
							error = URLDecoder.decode(obj2.getString("message"));
							error = error.replace("\\n", " ");
							return error;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return error;
	}
	
	/**
	 * Returns "" when "returnUrl" is absent or the JSON fails to parse, and uploadBoardData treats
	 * that as a failure.
	 */
	private String getReturnUrl(String data) {
		String url = "";
		try{
			JSONObject obj = new JSONObject(data);
			
			Iterator<String> iter = obj.keys();
			
			while(iter.hasNext()) {
				String key = iter.next();
				if(key.equals("returnUrl")) url = obj.getString(key);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return url;
	}
	
	private void setReturnUrl(String url) { 
		Intent intent = getIntent();
		intent.putExtra("url", url);
		// Success is reported with RESULT_CANCELED and a "url" extra, while the parse-error path
		// uses RESULT_OK and "error", so callers tell them apart by the extras.
		setResult(Activity.RESULT_CANCELED, intent);
	}

	private void imageUploadAction() { // add 버튼 클릭 후 갤러리, 카메라 선택으로 넘어가는 화면을 위한
		// Position 0 opens the gallery and position 1 the camera, as handled in the dialog's click
		// listener.
		final Item[] items = { new Item("갤러리",R.drawable.image_gallery),
				new Item("카메라", R.drawable.image_camera) };

		ListAdapter adapter = new ArrayAdapter<Item>( this,
			android.R.layout.select_dialog_item, android.R.id.text1, items){
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);

				// Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

				// Add margin between image and text (support various screen densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		// Once all ten slots are full, an alert is shown instead of the picker.
		if(m_imageNum < 10) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getResources().getString(R.string.write_image_add));

			alert.setAdapter(adapter,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
			    			Intent intent = new Intent();
			    			intent.setAction(Intent.ACTION_GET_CONTENT);
			    			intent.setType("image/*");
			    			WriteActivity.this.startActivityForResult(intent, TAKE_GALLERY);
						}
						else {
							Intent cameraIntent = new
							Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        startActivityForResult(cameraIntent, TAKE_CAMERA);
						}
					}
				});

			alert.show();
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.image_upload_over_num));
			alert.setNegativeButton("확인",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alert.show();
		}
	}
	
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the file path column from the first row of the content query.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
	
	/* image upload하는 부분 함수 */
	private void uploadBitmap(final Bitmap img) {
		MImgHttpUploader uploader = new MImgHttpUploader();

		// The reply carries the uploaded image's URL, or the literal "Error".
		Handler handler = new Handler(){  // http 연결 과정에서 이미지 서버에 업로드 끝나면 수행
			@Override
			public void handleMessage(Message msg) {
				m_dialog.dismiss();
				String url = msg.getData().getString("result");
				
				if(url.equals("Error")){
					showAlert(WriteActivity.this.getResources().getString(R.string.write_fail_upload_image));
				}
				else {
					// Fills the next free slot, so slots stay packed from index 0.
					m_imageUrls.set(m_imageNum, url);
					m_imageViews.get(m_imageNum).setImageBitmap(img);
					
					if(m_imageNum == 0) {
						m_uploadAddBtnView.setVisibility(View.GONE);
						m_uploaderView.setVisibility(View.VISIBLE);
					}
						
					Button delete = (Button)findViewById(m_imageNum+DELET_BTN);
					delete.setVisibility(View.VISIBLE);
					
					if(m_clickedBtn != null) {
						m_clickedBtn.setEnabled(false);
					}
					
					m_imageNum++;

					// The label shows the count, for example "(3)" after the third image.
					m_imageAddSmallBtn.setText(WriteActivity.this.getResources()
							.getString(R.string.write_image_add)+"("+m_imageNum + ")");
				}
			}
		};

		uploader.setHandler(handler);
		// Shown before the upload starts and dismissed in the handler for either outcome.
		m_dialog.show();
		uploader.execute(img);  // 비동기형식으로 보내지게 되고
	}
	
	/* bitmap 형식으로 변환하고 WriteActivity의 uploadBitmap() 호출 */
	private void uploadImageUri(String fileName) {
		Bitmap resizedBmp ;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// The first decode reads only the dimensions, so the full bitmap is never loaded just to
		// measure it.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName,options);
		
		int width = options.outWidth;
		int height = options.outHeight;
		long size = width*height *4;
		options.inJustDecodeBounds = false;
		
		if(size < MAX_IMG_SIZE) { // image size 제한
			resizedBmp = BitmapFactory.decodeFile(fileName,options);
			}
		else { // image size제한을 넘었을 때
			// Picks the sample size from the linear overshoot. Example: 4000x3000 gives 48000000
			// bytes and val = sqrt(48000000/10485760) ≈ 2.14. The loop stops at i=2 with sample 4,
			// so inSampleSize is 8. When val is 2 or less, sample stays 2 and inSampleSize is 4.
			double val = Math.sqrt(size/MAX_IMG_SIZE);

			int sample = 2;
			for(int i = 32; i > 1; i/=2) {
				if(val > i){
					sample = i*2;
					break;
				}
			}
			options.inSampleSize = sample*2;
			resizedBmp = BitmapFactory.decodeFile(fileName,options);/* image draw */
		}
		
		// A null bitmap means the file could not be decoded, and an alert is shown instead of
		// uploading.
		if(resizedBmp!= null) uploadBitmap(resizedBmp);
		else {
			showAlert(getResources().getString(R.string.write_fail_unknown_format));
		}
	}
	
	/**
	 * Returns the first row's MIME type, or null when the query gives no cursor or no row.
	 */
	private static String getImageType(Context context, Uri uriImage) {
		  String strMimeType = null;
		 
		  Cursor cursor = context.getContentResolver().query(uriImage,
		    new String[] { MediaStore.Images.ImageColumns.MIME_TYPE },
		    null, null, null);
		  
		  if (cursor != null && cursor.moveToNext()) {			  
		   strMimeType = cursor.getString(0);
		  }
		  if (cursor != null) {
		   cursor.close();
		  }
		  
		  return strMimeType;
	}
	
	/**
	 * Here the negative button ("확인") deletes and the positive one ("취소") only closes.
	 */
	private void showDeleteImage(final int btnId) {  // 이미지 삭제 버튼 클릭
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setMessage(getResources().getString(R.string.write_delete_image));
		alert.setNegativeButton("확인", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Shifts every image after the deleted slot one place left and clears the last
				// filled slot. Example: with three images, deleting slot 0 moves slot 1 to 0 and
				// slot 2 to 1, clears slot 2 and leaves a count of 2.
				int selectedBtn = btnId-DELET_BTN;
				for(int i=0; i<m_imageNum; i++) {
					if(i == m_imageNum-1) {  // 마지막 image 삭제한 경우
						m_imageViews.get(i).setImageResource(R.drawable.camerabox);
						findViewById(i+DELET_BTN).setVisibility(View.INVISIBLE);
						findViewById(i+ADD_IMG_BTN).setEnabled(true);
						m_imageUrls.set(i, "");
					}
					else {
						if(i >= selectedBtn) {
							m_imageViews.get(i).setImageDrawable(m_imageViews.get(i+1).getDrawable());
							m_imageUrls.set(i, m_imageUrls.get(i+1));
						} 
					}
				}
				
				m_imageNum--;
				
				if(m_imageNum == 0) m_imageAddSmallBtn.setText(WriteActivity.this.getResources()
						.getString(R.string.write_image_add));
				else 
					m_imageAddSmallBtn.setText(WriteActivity.this.getResources()
							.getString(R.string.write_image_add)+"("+m_imageNum + ")");
				
				// When the last image goes, the strip is hidden and the large add button comes
				// back, except on the image-free boards.
				if(m_imageNum == 0) {
					if(m_boardId.equals(NO_IMAGE_SF2) || m_boardId.equals(NO_IMAGE_HUNTER_FREE) ||
							m_boardId.equals(NO_IMAGE_HUNTER_CLASS)) {}
					else m_uploadAddBtnView.setVisibility(View.VISIBLE);
					m_uploaderView.setVisibility(View.GONE);
				}
			}
		});
		
		alert.setPositiveButton("취소",null);
		alert.show();
	}
	
	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setNegativeButton("확인",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alert.show();
	}
	
	/**
	 * Confirming sets m_reqLogin and opens the login screen, and onResume checks the result;
	 * cancelling closes this screen.
	 */
	private void pleaseLogin() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.write_login_please));
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_reqLogin = true;
				
				Intent LoginActivity = new Intent(WriteActivity.this,
						LoginActivity.class);
				startActivity(LoginActivity);
			}
		});
		
		alert.setNegativeButton("취소", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceSaver.get().removeHistory();
				WriteActivity.this.finish();
			}
		});
		
		alert.show();
	}

	/**
	 * Dismisses and drops the progress dialog, then shows the server message or, when it is empty,
	 * the default failure text.
	 */
	private void failToUploadBoardData(String msg) {
		if(m_uploadAlert != null) {
			m_uploadAlert.dismiss();
			m_uploadAlert = null;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("게시물 등록 실패");
		if(msg.equals("")) alert.setMessage(getResources().getString(R.string.write_fail_upload_data));
		else alert.setMessage(msg);
		alert.setNegativeButton("확인",null);
		alert.show();
	}
	
    /**
     * Runs on its own thread, moving the bar from 1 to 101 in steps of 5, 10 ms apart: 20 steps,
     * about 200 ms. num is reset at the start so the same Runnable can run again.
     */
    private Runnable m_run_progress = new Runnable() {
        int num = 1;
		 
        @Override
        public void run() {
        	num = 1;
        	while(num < 101){
                m_alertProgress.setProgress(num+=5);
                SystemClock.sleep(10);
        	}
        }
    };
 
    /**
     * Also sets m_alertProgress, which m_run_progress uses, so it must be called before the
     * progress thread starts.
     */
    protected Dialog getUploadAlert() {
        final Dialog dialog = new Dialog(this,R.style.Theme_Dialog);
        View view = getLayoutInflater().inflate(R.layout.write_alert, null);
        dialog.setContentView(view);

        m_alertProgress= (ProgressBar)view.findViewById(R.id.write_progress);
        m_alertProgress.setMax(100);
        m_alertProgress.setProgress(1);
         
        return dialog;
    }

	@Override
	public void onClick(View v) {
		int btnId = v.getId();

		// Tapping a text field hides the keyboard of the focused view.
		if(v.equals(m_title) || v.equals(m_contents)) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		if(v.equals(m_category)) {
			showCategoryList();
		}
		else if(v.equals(m_closeKeyboardBtn)) {
			hideKeyboard();
		}
		else if(v.equals(m_imageAddBtn)) {
			// The large add button targets slot 0's add button, whose id is ADD_IMG_BTN itself.
			m_clickedBtn = (Button)findViewById(ADD_IMG_BTN);
			imageUploadAction();
		}
		else if(v.equals(m_imageAddSmallBtn)) {
			hideKeyboard();
			m_clickedBtn = (Button)findViewById(m_imageNum+ADD_IMG_BTN);
			imageUploadAction();
		}
		else if(v.equals(m_okayBtn)) {
			uploadBoardData();
		}

		// Generated buttons are matched by id range. Tapping any empty slot fills the next free
		// slot rather than the one tapped; for example, tapping slot 5 with two images records
		// slot 2's button.
		if(btnId >= DELET_BTN && btnId < ADD_IMG_BTN) showDeleteImage(btnId);
		else if(btnId >= ADD_IMG_BTN && btnId < (ADD_IMG_BTN+10)) {
			m_clickedBtn = (Button)findViewById(m_imageNum+ADD_IMG_BTN);
			imageUploadAction();
		}
	}

	/**
	 * Dialog row model: ArrayAdapter shows toString's text, and getView adds the icon beside it.
	 */
	public static class Item {
		public final String text;
		public final int icon;
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			return text;
		}
	}
}
