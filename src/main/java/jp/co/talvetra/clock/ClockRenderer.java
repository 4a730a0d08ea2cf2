/*
 * Draws an eight-character time string as bitmap glyphs into a 250×70 buffer, then scales that
 * buffer onto a screen-sized bitmap shown in the imageViewDraw view. drawTime must run before
 * display, since drawTime creates srcRect, dstRect and paint. Each display clears the screen
 * bitmap before drawing.
 */
package jp.co.talvetra.clock;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.talvetra.core.AppState;

public final class ClockRenderer {
	private int baseWidth = 0;
	private int baseHeight = 0;

	private Rect srcRect;
	private Rect dstRect;
	private Paint paint;

	/**
	 * Unscaled size of the glyph buffer; drawTime lays out glyphs in these pixels, and srcRect
	 * covers all of it.
	 */
	private static int clockWidth = 250;
	private static int clockHeight = 70;

	/**
	 * Holds one glyph per character; "-" reuses the zero image.
	 */
	private Map digitBitmaps;

	private Bitmap digitBuffer;
	private Bitmap clockBitmap;

	private Canvas digitCanvas;
	private Canvas clockCanvas;

	private Activity activity;
	private AssetManager assets;
	private ImageView imageView;

	/**
	 * Reads the display size and activity from AppState and decodes the eleven images. An
	 * IOException on any image leaves digitBitmaps null, because the map is filled only after all
	 * of them are decoded.
	 */
	public ClockRenderer() {
		this.baseWidth = AppState.displayWidth;
		this.baseHeight = AppState.displayHeight;
		this.activity = AppState.mainActivity;

		this.assets = this.activity.getResources().getAssets();

		int id = this.activity.getResources().getIdentifier("imageViewDraw", "id", this.activity.getPackageName());
		this.imageView = (ImageView) this.activity.findViewById(id);

		this.clockBitmap = Bitmap.createBitmap(AppState.displayWidth, AppState.displayHeight,
				Bitmap.Config.ARGB_8888);
		this.clockCanvas = new Canvas(this.clockBitmap);
		this.clockCanvas.drawColor(Color.TRANSPARENT);
		try {
			Bitmap b1 = BitmapFactory.decodeStream(this.assets.open("clock/1.png"));
			Bitmap b2 = BitmapFactory.decodeStream(this.assets.open("clock/2.png"));
			Bitmap b3 = BitmapFactory.decodeStream(this.assets.open("clock/3.png"));
			Bitmap b4 = BitmapFactory.decodeStream(this.assets.open("clock/4.png"));
			Bitmap b5 = BitmapFactory.decodeStream(this.assets.open("clock/5.png"));
			Bitmap b6 = BitmapFactory.decodeStream(this.assets.open("clock/6.png"));
			Bitmap b7 = BitmapFactory.decodeStream(this.assets.open("clock/7.png"));
			Bitmap b8 = BitmapFactory.decodeStream(this.assets.open("clock/8.png"));
			Bitmap b9 = BitmapFactory.decodeStream(this.assets.open("clock/9.png"));
			Bitmap b0 = BitmapFactory.decodeStream(this.assets.open("clock/0.png"));
			Bitmap bc = BitmapFactory.decodeStream(this.assets.open("clock/colon.png"));

			this.digitBitmaps = new HashMap();
			this.digitBitmaps.put("1", b1);
			this.digitBitmaps.put("2", b2);
			this.digitBitmaps.put("3", b3);
			this.digitBitmaps.put("4", b4);
			this.digitBitmaps.put("5", b5);
			this.digitBitmaps.put("6", b6);
			this.digitBitmaps.put("7", b7);
			this.digitBitmaps.put("8", b8);
			this.digitBitmaps.put("9", b9);
			this.digitBitmaps.put("0", b0);
			this.digitBitmaps.put("-", b0);
			this.digitBitmaps.put(":", bc);
		} catch( IOException e ) {
			e.printStackTrace();
		}
		this.digitBuffer = Bitmap.createBitmap(clockWidth, clockHeight, Bitmap.Config.ARGB_8888);
		this.digitCanvas = new Canvas(this.digitBuffer);
		this.digitCanvas.drawColor(Color.TRANSPARENT);
	}

	public void display() {
		// CLEAR mode erases the previous frame; a plain transparent fill would blend over it and
		// leave it visible.
		clockCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		clockCanvas.drawBitmap(digitBuffer, srcRect, dstRect, paint);

		imageView.setImageBitmap(clockBitmap);
	}

	/**
	 * Reads characters 0, 1, 3, 4, 6 and 7, so the string needs at least eight, as in "12:34:56".
	 * Positions 2 and 5 are skipped, and colons are drawn in their place. Digits sit 12 pixels
	 * lower than colons and 35 pixels apart.
	 */
	public void drawTime( String time ) {
		digitCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(0))), 0, 12, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(1))), 35, 12, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(":"), 70, 0, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(3))), 90, 12, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(4))), 125, 12, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(":"), 160, 0, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(6))), 180, 12, new Paint());
		digitCanvas.drawBitmap((Bitmap) this.digitBitmaps.get(Character.toString(time.charAt(7))), 215, 12, new Paint());

		// Scales the clock to 30% of the display width and keeps the buffer's aspect ratio. At
		// 1080 wide, 324 / 250 = 1.296, and 70 × 1.296 = 90.72, cut to 90.
		int responsiveClockWidth = AppState.displayWidth * 30 / 100;
		int responsiveClockHeight;
		double ratio = (double) responsiveClockWidth / clockWidth;
		responsiveClockHeight = (int) (clockHeight * ratio);

		this.srcRect = new Rect(0, 0, clockWidth, clockHeight);
		// Starting at 35% of the width and spanning 30% places the clock between 35% and 65%, so
		// it is centred. The top sits 2% down, for example 38 on a 1920-high screen.
		int position = this.baseWidth * 35 / 100;
		int top = (this.baseHeight * 2) / 100;
		this.dstRect = new Rect(position, top, position + responsiveClockWidth, top + responsiveClockHeight);

		// Filtering and anti-aliasing smooth the glyphs when display scales them.
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setFilterBitmap(true);
		this.paint.setDither(true);
	}
}
