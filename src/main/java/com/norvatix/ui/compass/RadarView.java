/*
 * Draws a circular radar: a mask bitmap, then one dot per displayable POI from a POIsContainer,
 * with the canvas rotated by the negated heading from a SensorHelper so the points turn as the
 * heading changes. Nothing is drawn until initRadar supplies both objects.
 */
package com.norvatix.ui.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norvatix.R;
import com.norvatix.core.POIsContainer;
import com.norvatix.data.POI;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

public class RadarView extends View {

	private static final String TAG = Util.generateTAG(RadarView.class);
	
	private float size = 2;
	private float sizeFocus = 3;

	private final Bitmap mMask;

	private final Paint mPaint = new Paint();

	private static final int SPOT_COLOR = 255;
	private SensorHelper sensor;
	private POIsContainer mPOIsContainer;

	public RadarView(Context context) {
		this(context, null);
	}

	public RadarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);

		mMask = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.radar_72px);

		// Dot radii are given in dp; at density 1.5 a size of 2 becomes 3 px.
		float scale = context.getResources().getDisplayMetrics().density;

		size *= scale;
		sizeFocus *= scale;
	};

	public void initRadar(POIsContainer poisContainer, SensorHelper sensorHelper) {
		mPOIsContainer = poisContainer;
		sensor = sensorHelper;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPOIsContainer != null) {
			float border = 5; // 5px
			// Both centre coordinates come from the width, so the radar is centred in a
			// width-by-width square; integer division turns a 73 px width into 36.
			float x = getWidth() / 2;
			float y = getWidth() / 2;
			float radius = x - border;

			canvas.drawBitmap(mMask, 0, 0, mPaint);

			POI[] datalist = mPOIsContainer.getPOIs();

			float curAngle = sensor.getCurrentDirection();
			
			// Radar Direction
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(-curAngle, x, y);

			if (datalist != null) {
				mPOIsContainer.getFocus(curAngle);
				mPOIsContainer.isFocusLock();
				int scope = mPOIsContainer.getScope();

				int length = datalist.length;
				for (int i = 0; i < length; i++) {
					POI data = datalist[i];
					// A negative display part excludes the POI at the current scope.
					if (data.getDisplayPart(scope) >= 0) {

						float diff = data.bearing - curAngle;
						if (diff > 180) {
							diff = diff - 360;
						} else if (diff <= -180) {
							diff = 360 + diff;
						}

						// POI offsets are scaled so that one scope equals the radius: with radius
						// 31 and scope 1000, x=500 lands 15.5 px right of centre. y is flipped
						// because screen y grows downward.
						float pX = data.x * radius / scope + x;
						float pY = y - (data.y * radius / scope);

						canvas.drawCircle(pX, pY, size, mPaint);
					}
				}
			}
			
			// Pairs with save so the rotation does not carry into later drawing.
			canvas.restore();
		}
	}

}
