/*
 * Exercises WriteActivity, reached the way a user would reach it: main routes a board URL into
 * WebActivity, and that browser routes a write, modify or reply link into WriteActivity. setUp
 * logs in first, because without login a write link only asks to log in. Results are read from the
 * JSON that App.stubState returns. It starts with one article at index 0 with seq 1, so new posts
 * land at index 1. Background work is waited on with App.await and App.settle, including after
 * every test.
 */
package com.ralnomex.netmarbleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Board posts: write, modify and reply from the in-app browser, their checks, and the deep link. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteTest {
	/**
	 * The trailing slash matters: links are built as BOARD + "write?..." and the expected result
	 * as BOARD + "view?seq=2".
	 */
	private static final String BOARD = "http://m.gameportal.example/community/free/";

	private NetmarbleAppActivity main;
	private WebActivity browser;

	@Before
	public void setUp() throws Exception {
		App.fresh();
		App.launchedBefore();
		main = App.launch(new Intent()).get();
		App.logIn(main, "tester", "pass1234");
	}

	@After
	public void finishBackgroundWork() {
		// Runs after every test, failed ones included, so pending work is settled before the next
		// setUp resets the app.
		App.settle();
	}

	/** Opens the in-app browser on a board page, then follows a board link in it. */
	private WriteActivity openWrite(String board, String link) {
		WebView mainWeb = main.findViewById(R.id.webview);
		shadowOf(mainWeb).getWebViewClient().shouldOverrideUrlLoading(mainWeb, board);
		// The board link is settled before App.next picks up the browser; the write link is
		// settled only once the WriteActivity exists.
		App.settle();
		browser = App.next(main, WebActivity.class);
		WebView web = browser.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		WriteActivity write = App.next(browser, WriteActivity.class);
		App.settle();
		return write;
	}

	private static void type(Activity activity, String title, String contents) {
		((EditText) activity.findViewById(R.id.write_title)).setText(title);
		((EditText) activity.findViewById(R.id.write_contents)).setText(contents);
	}

	private static void chooseCategory(WriteActivity write, int index) {
		write.findViewById(R.id.write_category).performClick();
		// The index picks a list position, not a name, so callers that care which category was
		// chosen read the button's text afterwards.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Taps the big add button and picks the gallery (0) or the camera (1); returns the request. */
	private static Intent pickImageSource(WriteActivity write, int source) {
		write.findViewById(R.id.image_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// The chosen source can only be seen through the intent started for a result; callers
		// answer it with receiveResult on that intent.
		return shadowOf(write).getNextStartedActivityForResult().intent;
	}

	private static void submit(WriteActivity write) {
		write.findViewById(R.id.write_okay_btn).performClick();
		// Waits for either outcome, the screen finishing or an alert appearing, so callers can
		// assert whichever one they expect.
		App.await(() -> write.isFinishing() || alert() != null);
	}

	/** Picks the first category, types title and contents, and submits. */
	private static void post(WriteActivity write, String title, String contents) {
		chooseCategory(write, 0);
		type(write, title, contents);
		submit(write);
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing dialog with a message counts; anything else gives null, which submit's
		// wait treats as no alert yet.
		if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
			return null;
		}
		return shadowOf(dialog).getMessage().toString();
	}

	private static JSONArray articles() throws Exception {
		return App.stubState().getJSONArray("articles");
	}

	@Test
	public void postWithCategoryAndCameraImageLandsAndReturnsItsUrl() throws Exception {
		WriteActivity write = openWrite(BOARD, BOARD + "write?boardId=101");
		assertEquals(View.VISIBLE, write.findViewById(R.id.write_category_view).getVisibility());
		chooseCategory(write, 0);
		type(write, "새 글 제목", "카메라로 찍은 사진을 올립니다.");

		Intent camera = pickImageSource(write, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers with a 40x30 bitmap in the "data" extra. It gets uploaded, so uploads
		// grows to 1, and the await holds until view id 110 is visible.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		App.await(() -> write.findViewById(110).getVisibility() == View.VISIBLE);
		assertEquals(1, App.stubState().getJSONArray("uploads").length());

		submit(write);

		JSONObject posted = articles().getJSONObject(1);
		String category = ((android.widget.Button) write.findViewById(R.id.write_category)).getText().toString();
		// Index 0 maps to seq 1 when its label is the one checked here and to 2 otherwise, so the
		// test does not depend on the list order.
		assertEquals("잡담".equals(category) ? 1 : 2, posted.getInt("categorySeq"));
		assertEquals("새 글 제목", posted.getString("title"));
		assertEquals("카메라로 찍은 사진을 올립니다.", posted.getString("contents"));
		// The first upload is file 1, and the new post follows the existing seq 1 as seq 2, hence
		// the result URL ending in view?seq=2.
		assertEquals("http://fileup.example/upload/files/1.jpg", posted.getJSONArray("imgUrls").getString(0));
		assertTrue(write.isFinishing());
		assertEquals(BOARD + "view?seq=2", shadowOf(write).getResultIntent().getStringExtra("url"));
	}

	/** Modify shows the stored post (its seq followed by more parameters); a missing post shows the server's message. */
	@Test
	public void modifyShowsTheStoredTitleContentsAndImages() throws Exception {
		// seq 99 is not stored, so the server's message appears and the screen is closed by hand
		// before the next open.
		WriteActivity missing = openWrite(BOARD, BOARD + "modify?boardId=101&seq=99");
		assertEquals("없는 글입니다.", alert());
		missing.finish();

		WriteActivity write = openWrite(BOARD, BOARD + "modify?boardId=101&seq=1&page=2");
		// Only the seq value is taken; page=2 after it must not become part of the extra.
		assertEquals("1", write.getIntent().getStringExtra("seq"));
		App.await(() -> write.findViewById(110).getVisibility() == View.VISIBLE);

		assertEquals("첫 질문 있어요", App.text(write, R.id.write_title));
		assertEquals("이 게임은 어떻게 시작하나요?", App.text(write, R.id.write_contents));
		assertEquals("질문", App.text(write, R.id.write_category));
		assertTrue(((ImageView) write.findViewById(100)).getDrawable() instanceof BitmapDrawable);

		type(write, "고친 제목", "고친 내용은 열 글자가 넘습니다.");
		submit(write);
		assertEquals("고친 제목", articles().getJSONObject(0).getString("title"));
		// Modify replaces article 0 in place, so the count stays at 1.
		assertEquals(1, articles().length());
	}

	@Test
	public void replyIsPostedUnderItsParent() throws Exception {
		WriteActivity write = openWrite(BOARD, BOARD + "reply?parentSeq=1&boardId=101");
		post(write, "답글입니다", "처음에는 튜토리얼을 따라가세요.");

		JSONObject reply = articles().getJSONObject(1);
		// The parentSeq from the reply link is stored with the new article.
		assertEquals(1, reply.getInt("parentSeq"));
		assertEquals("답글입니다", reply.getString("title"));
	}

	@Test
	public void checksAlertAndPostNothing() throws Exception {
		WriteActivity write = openWrite(BOARD, BOARD + "write?boardId=101");
		// Checks run in order: title, then contents length ("짧은 내용" fails, the longer text
		// passes), then category. Each failing submit shows one alert and posts nothing.
		submit(write);
		assertEquals(write.getString(R.string.write_put_title_plz), alert());
		type(write, "제목", "짧은 내용");
		submit(write);
		assertEquals(write.getString(R.string.write_put_content_10_plz), alert());
		type(write, "제목", "열 글자가 넘는 내용입니다.");
		submit(write);
		assertEquals(write.getString(R.string.write_select_categoty_plz), alert());

		// On the photo board, with no image and no category chosen, the alert that appears asks
		// for an image.
		WriteActivity photo = openWrite("http://m.gameportal.example/community/photo/",
				"http://m.gameportal.example/community/photo/write?boardId=102");
		type(photo, "사진 게시판", "사진 없이 올려 봅니다.");
		submit(photo);
		assertEquals(photo.getString(R.string.write_add_image_plz), alert());
		assertFalse(write.isFinishing() || photo.isFinishing());
		assertEquals(1, articles().length());
	}

	/** A gallery whose every image is a bitmap (BMP) file. */
	public static class BmpGallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.MIME_TYPE});
			cursor.addRow(new Object[] {"image/bmp"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/bmp";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryImageOfAnotherFormatAlerts() {
		// Registered under the authority test.gallery, so the content URI passed back below
		// resolves to BmpGallery.
		Robolectric.setupContentProvider(BmpGallery.class, "test.gallery");
		WriteActivity write = openWrite(BOARD, BOARD + "write?boardId=101");
		Intent gallery = pickImageSource(write, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

		shadowOf(write).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/images/1")));

		// The format is rejected with an alert, and view id 110 stays invisible because nothing
		// was added.
		assertEquals(write.getString(R.string.write_fail_disable_format), alert());
		assertEquals(View.INVISIBLE, write.findViewById(110).getVisibility());
	}

	@Test
	public void secondPostWithin20SecondsShowsTheFixedMessage() throws Exception {
		WriteActivity first = openWrite(BOARD, BOARD + "write?boardId=101");
		post(first, "첫 번째 글", "첫 번째 글의 내용입니다.");
		assertTrue(first.isFinishing());

		WriteActivity second = openWrite(BOARD, BOARD + "write?boardId=101");
		post(second, "두 번째 글", "곧바로 쓰는 두 번째 글입니다.");
		// The second post is refused with the server's fixed message, so the count is 2: the
		// original article plus the first post.
		assertEquals("20초 이내에 다시 글을 쓸 수 없습니다.", alert());
		assertEquals(2, articles().length());
	}

	/** Starts the app afresh with a write link on the board, as another app would; returns the write screen. */
	private static WriteActivity followWriteLink(Uri.Builder link) throws Exception {
		link.scheme("ralnomexapp").authority("write").appendQueryParameter("boardId", "101").appendQueryParameter("url", BOARD);
		App.newProcess();
		// The link arrives as ACTION_VIEW data; the launcher is expected to open url in
		// WebActivity, which then opens WriteActivity.
		NetmarbleAppActivity linked = App.launch(new Intent(Intent.ACTION_VIEW, link.build())).get();

		WebActivity web = App.next(linked, WebActivity.class);
		assertEquals(BOARD, App.loadedUrl(web));
		return App.next(web, WriteActivity.class);
	}

	@Test
	public void writeDeepLinkOpensTheWriteScreenWithItsExtras() throws Exception {
		WriteActivity write = followWriteLink(new Uri.Builder()
				.appendQueryParameter("title", "공유한 제목")
				.appendQueryParameter("contents", "다른 앱에서 공유한 내용입니다."));
		assertEquals("101", write.getIntent().getStringExtra("boardId"));
		assertEquals("공유한 제목", App.text(write, R.id.write_title));
		assertEquals("다른 앱에서 공유한 내용입니다.", App.text(write, R.id.write_contents));

		// type=1 with seq=1 opens the stored post for modification; its title fills in later, so
		// the await waits for it to be non-empty.
		WriteActivity modify = followWriteLink(new Uri.Builder().appendQueryParameter("type", "1").appendQueryParameter("seq", "1"));
		App.await(() -> !App.text(modify, R.id.write_title).isEmpty());
		assertEquals("첫 질문 있어요", App.text(modify, R.id.write_title));
		assertEquals("이 게임은 어떻게 시작하나요?", App.text(modify, R.id.write_contents));
	}
}
