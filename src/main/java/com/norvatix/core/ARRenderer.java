/*
 * Renders an augmented-reality view with OpenGL ES 1.x: each frame loads the smoothed sensor
 * rotation as the model-view matrix, raises the eye to ground or bird's-eye height, and draws a
 * ground grid. It then draws the POIs from poisContainer, either as 3D models or as textured
 * icons, and projects each one to window coordinates. Those projected positions and sizes are
 * stored on each POIRenderer. onTouchEvent hit-tests them to change the container's focus, and
 * drawFocusArrow uses them to pin an arrow to the screen edge beside the focused POI. Icon
 * textures are uploaded lazily on the GL thread, so setPoisContainer must run before the first
 * frame, and the GL passed in must be a MatrixTrackingGL because onDrawFrame casts it.
 */
package com.norvatix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.Surface;

import com.norvatix.R;
import com.norvatix.data.POI;
import com.norvatix.util.MyConfig;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = Util.generateTAG(ARRenderer.class);
	protected static final float ZNEAR = 0.5f;
	protected static final float FOV = 30.0f;
	protected static final float ZFARMIN = 20000;
	protected static final float EYE_MIN = 50;
	protected static final float EYE_MAX = 1000;
	protected static final float EYE_ALT_FACTOR = 0.05f; // 5% of scope 
	/**
	 * Height of the view frustum at distance 1 for the 30 degree vertical field of view:
	 * 2*tan(15°) ≈ 0.536; getPixelSize divides by it.
	 */
	protected static final float VIEW_PLANE = (float) (2*Math.tan(FOV*Math.PI/180*0.5));
	protected static final float EYE_ANIM_TIME = 1000.0f; // 1000ms
	public static boolean HIDE_GRID = false;
	/**
	 * Static and set only by onSurfaceChanged, so getPixelSize returns 0 until the first surface
	 * size is known, and the value is shared by every instance.
	 */
	protected static int VIEW_HEIGHT = 0;
	protected POIsContainer poisContainer;
	protected int frameCount = 0;
	protected long frameStart = 0;
	protected Context mContext;	
	protected IconRenderer iconRenderer = new IconRenderer();
	protected int rotation = (MyConfig.FORCE_LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_0); // 0: portrait, 1: landscape-left, 2: portrait (upside down), 3: landscape-right
	ScreenshotListener screenshotListener = null;
	protected float density; // pixel density (based on baseline 160dpi = 1dp = 1px)
	/**
	 * These three starting values are replaced in the constructor by density-scaled pixel values.
	 */
	protected int biwMargin = 17; // BIW horizontal margin in pixels
	protected int biwWidthLandscape = 49; // BIW width in landscape orientation, in pixels
	protected int biwWidthPortrait = 86; // BIW width in portrait orientation, in pixels
	public POIRenderer[] poiRenderers; // 3D Models and drawables
	protected boolean birdseye;  //is the bird-eye view active?
	/**
	 * Row 0 holds the default spot icon built by createSpotBitmap; row k > 0 is filled lazily in
	 * initTexture from the container's custom ciws[k-1].
	 */
	protected Bitmap[][] icons; // default icon images for current channel [ciw type][channel part index]
	protected int[][] textureIds; // texture ids for POI-icons [ciw type][channel part index]
	/**
	 * A false flag makes onDrawFrame call initTexture for that slot before binding
	 * textureIds[type][part].
	 */
	protected boolean[][] textureReady; // default icon textures ready for each channel part [type][channel part index]
	protected final IntBuffer mVertexBuffer;	
	protected final IntBuffer mArrowTextureBuffer;
	protected int[] view = new int[4];
	protected float aspect;
	protected MatrixGrabber matrixGrabber = new MatrixGrabber();
	protected Grid grid = new Grid(); 
	protected SensorHelper mSensor;
	boolean arrowVisible = true;

	protected float[] lightAmbient = new float[] {0.5f, 0.5f, 0.5f, 1.0f};
	protected float[] lightDiffuse = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	protected float[] lightPosition = new float[] {0.0f, 0.0f, 1.0f, 0.0f};
	protected float[] lightSpecular = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * Start time in ms of the eye-height animation; 0 means no animation is running.
	 */
	protected long eyeAnimTime = 0;
	boolean arrowInitialized = false;
	private int arrowTextureId = -1;
	
	private FloatBuffer lineBuffer;

	public ARRenderer(Context c) {
		mContext = c;
		mSensor = SensorHelper.getInstance(c);
		density = c.getResources().getDisplayMetrics().density;
		biwMargin = (int) (17 * density + 0.5f);
		biwWidthLandscape = (int) (53 * density + 0.5f);
		biwWidthPortrait = (int) (90 * density + 0.5f);
		
		// Vertex and texture data use 16.16 fixed point, so one = 1.0. The arrow quad spans x from
		// -16 to 16 and y from 0 to 32, with its base on the origin, so translating to an anchor
		// puts the arrow's base at that anchor.
		final int one = 0x10000;
		final int s = one * 16;
		final int t = one * 16;
		final int vertices[] = {
			-s, 0, 0,
			s, 0, 0,
			-s, t*2, 0,
			s, t*2, 0
		};
		// The v coordinates are inverted so the bitmap's first row, uploaded at v = 0, lands at y
		// = 32, the tip end of the quad.
		final int texCoords[] =
		{
			0, one,
			one, one,
			0, 0,
			one, 0
		};
		// GL pointer calls need direct buffers in native byte order; position is reset to 0 after
		// filling so GL reads from the start.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asIntBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);
		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mArrowTextureBuffer = tbb.asIntBuffer();
		mArrowTextureBuffer.put(texCoords);
		mArrowTextureBuffer.position(0);
		
	}

	/**
	 * Projected on-screen height in pixels of an object of the given size at the given distance.
	 * For example, with a view height of 800, size 32 and distance 200: 32/200/0.536 ≈ 0.2985, and
	 * 0.2985 × 800 ≈ 239 px.
	 */
	public static float getPixelSize(float size, float distance) {
		return VIEW_HEIGHT * (size /distance / VIEW_PLANE);
	}

	/**
	 * Tints the fill image with color through SRC_ATOP, so the color appears only where the fill
	 * is opaque. It then draws the outline over it, unchanged because of the DST filter, and
	 * stores a 64x64 copy in the default row icons[0][part]. Clearing textureReady makes the next
	 * frame upload the new bitmap.
	 */
	protected void createSpotBitmap(int part, int color) {
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.spot_d1_fill);
	    Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmResult);
	    Paint paint = new Paint();
	    paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
	    c.drawBitmap(bm, 0, 0, paint);
	    bm.recycle();
	    bm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.spot_d1_outline);
	    paint.setColorFilter(new PorterDuffColorFilter(0x00000000, PorterDuff.Mode.DST));
	    c.drawBitmap(bm, 0, 0, paint);
	    bm.recycle();
	    icons[0][part] = Bitmap.createScaledBitmap(bmResult, 64, 64, true);
		bmResult.recycle();
		textureReady[0][part] = false;
		
	}

	/**
	 * Builds and uploads the GL texture for one [type][part] slot. It first fills a missing bitmap
	 * from the container's custom icons. Type 0 has no custom source, so a missing default bitmap
	 * leaves the slot unready, and onDrawFrame then binds whatever id textureIds holds.
	 */
	void initTexture(GL10 gl, int type, int part) {
		if (icons[type][part] == null) {
			if (type == 0)
				return;
			Bitmap[][] ciws = poisContainer.getCustomCiws();
			// ciws has one row per custom type starting at type 1, so type k needs ciws.length >=
			// k.
			if (ciws == null || ciws.length < type) return;
			if (ciws[type-1][part] == null) 
				return;
			icons[type][part] = Bitmap.createScaledBitmap(ciws[type-1][part], 64, 64, true);
		}
		// Writes the generated name straight into textureIds[type][part]. part is not
		// range-checked here, and an out-of-range index surfaces as the
		// ArrayIndexOutOfBoundsException caught in onDrawFrame.
		gl.glGenTextures(1, textureIds[type], part);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[type][part]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,icons[type][part], 0);
		int error = gl.glGetError();
		if (error > 0) {
			Util.debug(TAG, "GL error string: " + GLU.gluErrorString(error));
			Util.debug(TAG, "GL error code: " + error);
		}
		textureReady[type][part] = true;
	}

	/**
	 * view[0] and view[1] stay 0, so view is the viewport rectangle used by gluProject, gluOrtho2D
	 * and savePixels; aspect feeds gluPerspective on the next frame.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
		view[2] = w;
		view[3] = h;
		VIEW_HEIGHT = h;
		aspect = (float) w / h;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // Black Background
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_POINT_SMOOTH);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void onDrawFrame(GL10 gl) {
		
		((MatrixTrackingGL) gl).startTracking();
		POI focus = poisContainer.getFocus();
		int scope = poisContainer.getScope();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The far plane grows with the scope but never drops below ZFARMIN: scope 50000 gives
		// 55000, while scope 1000 gives 20000.
		GLU.gluPerspective(gl, FOV, aspect, ZNEAR, Math.max(1.1f * scope, ZFARMIN));
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		if (MyConfig.OPENGL_LIGHTING) {
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
			gl.glEnable(GL10.GL_LIGHT0);
		}		
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		// Starts from the sensor's smoothed rotation matrix, so the scene follows the device
		// orientation.
		gl.glLoadMatrixf(mSensor.Rsmooth, 0);

		float eyeAltNorm = 1.75f; // eye height above ground
		// Bird's-eye height is 5% of scope, clamped to 50..1000: scope 5000 gives 250, scope 500
		// gives 50, and scope 40000 gives 1000.
		float eyeAltBirds = scope * EYE_ALT_FACTOR;
		eyeAltBirds = eyeAltBirds < EYE_MIN ? EYE_MIN : eyeAltBirds > EYE_MAX ? EYE_MAX : eyeAltBirds;
		float eyeAlt = birdseye ? eyeAltBirds : eyeAltNorm;
		
		if (eyeAnimTime > 0) {
			// Fraction of the 1000 ms animation elapsed. Past 1.0 the animation ends, and eyeAlt
			// keeps the target value chosen above.
			float curAnimTime = (System.currentTimeMillis() - eyeAnimTime)/EYE_ANIM_TIME;
			if ( curAnimTime > 1.0f) {
				eyeAnimTime = 0;
			} else {
				// Exponent 2(3-2t) makes the start slow: t=0.25 gives 0.25^5 ≈ 0.001, t=0.5 gives
				// 0.5^4 = 0.0625, and t=1 gives 1.
				float alt_fraction = (float) Math.pow(curAnimTime, 2.0f * (3.0f - 2 * curAnimTime)); // easing curve
				if(birdseye) eyeAlt = eyeAltNorm + (eyeAltBirds - eyeAltNorm)* alt_fraction;
				else eyeAlt = eyeAltBirds - (eyeAltBirds - eyeAltNorm)* alt_fraction;
			}
		}
		// Applied after the rotation, so the shift runs along the world z axis and the ground sits
		// eyeAlt units below the eye.
		gl.glTranslatef(0, 0, -eyeAlt);

		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);
		gl.glDisable(GL10.GL_BLEND);

		if (!HIDE_GRID)
			grid.draw(gl, eyeAlt);
		// Grabbed after the eye transform and before any POI is drawn; both loops below project
		// with these matrices.
		matrixGrabber.getCurrentProjection(gl);
		matrixGrabber.getCurrentModelView(gl);

		POIRenderer[] poiRenderers = this.poiRenderers;
		if (poiRenderers != null && poiRenderers.length != 0) {
			float altitudeNorm = 0;
			boolean enableAltitude = false;
			// Without a fix altitude, altitudeNorm stays 0 and the renderers are told altitude is
			// disabled.
			Location curLoc = mSensor.getCurrentLocation();
			if( curLoc != null ) { 
				if (curLoc.hasAltitude()) {
					altitudeNorm = (float) curLoc.getAltitude();
					enableAltitude = true;
				}
			}
			
			// 3D Objects, no texture required
			((MatrixTrackingGL) gl).stopTracking();				
			// First pass draws 3D models only for POIs inside the scope. Each model that reports
			// drawn gets its center projected into win as window x, y and depth.
			for (int i = poiRenderers.length - 1; i >= 0; i--){
				if (poiRenderers[i].mPoi.geodistance <= scope) {
					poiRenderers[i].draw(gl, enableAltitude, altitudeNorm, poiRenderers[i].mPoi == focus);
					if (poiRenderers[i].drawn)  {
						GLU.gluProject(poiRenderers[i].mPoi.x, poiRenderers[i].mPoi.y, poiRenderers[i].centerAltitude, 
								matrixGrabber.mModelView, 0, matrixGrabber.mProjection, 0, 
								view, 0, poiRenderers[i].win, 0);
					}
				}
			}		
			
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
			
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL10.GL_GREATER, 0.3f);
			gl.glDisable(GL10.GL_BLEND);
			
			// 2D/Drawable icons on models
			
			for (int i = poiRenderers.length - 1; i >= 0; i--){
				if (!poiRenderers[i].drawn) {
					// The focused POI always uses part 3. Other POIs use the part for the current
					// scope, and a negative part hides the icon.
					int j = poiRenderers[i].mPoi == focus ? 3 : poiRenderers[i].mPoi.getDisplayPart(scope);
					if (j < 0) continue;
					// A renderer-specific texture wins; otherwise the shared per-type texture is
					// used.
					if (poiRenderers[i].getIconTextureId() > 0) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, poiRenderers[i].getIconTextureId());
					} else {
						int type = poiRenderers[i].mPoi.type;
						try {
							if (textureReady == null ) {Util.error(TAG, "texturesReady not defined for current channel"); continue;} 
							if (!textureReady[type][j])	initTexture(gl, type, j);
							// If the type's texture could not be built, the default type-0 icon
							// for the same part is used instead.
							if (!textureReady[type][j]) {
								type = 0;
								if (!textureReady[type][j])	initTexture(gl, type, j);
							}
							gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[type][j]);
						} catch (ArrayIndexOutOfBoundsException e ) {
							Util.error(TAG, "out of bounds: type=" + poiRenderers[i].mPoi.type+ " part=" + j + " scope=" + scope + " distance=" + poiRenderers[i].mPoi.geodistance); 
							continue; 
						}					
					}
					
					float iconScale = iconRenderer.draw(gl, poiRenderers[i], scope, enableAltitude, altitudeNorm, poiRenderers[i].getIconScale());				
					// Non-focused icons are shown at 80% of the renderer's scale.
					if (poiRenderers[i].mPoi != focus) iconScale *= 0.8;
					// Hit-box side for onTouchEvent. For example, scale 1 on a non-focused POI
					// gives 0.8, so 32 units at distance 200 on an 800 px view is about 239 px.
					poiRenderers[i].winSize = getPixelSize(40 * iconScale, poiRenderers[i].mPoi.geodistance); //+/- 20 pixels from center 
					
					// Projects a point 20×iconScale above the center altitude, which is the icon's
					// middle for a 40-unit icon, so touches are tested against the icon rather
					// than its base.
					GLU.gluProject(poiRenderers[i].mPoi.x,
							poiRenderers[i].mPoi.y, poiRenderers[i].centerAltitude +  20 * iconScale, 
							matrixGrabber.mModelView, 0, matrixGrabber.mProjection, 0, 
							view, 0, poiRenderers[i].win, 0);
				} 
				// The arrow is drawn for the focused POI whether it was shown as a model or an
				// icon.
				if (poiRenderers[i].mPoi == focus &&  arrowVisible)	drawFocusArrow(gl, poiRenderers[i]);
			}

			gl.glDisable(GL10.GL_BLEND);
			
			((MatrixTrackingGL) gl).startTracking();
		}
		
		// One-shot: the pixels are read after the whole frame is drawn, and the listener is
		// cleared so later frames are not captured.
		if (screenshotListener != null) {
			screenshotListener.screenshotReady(savePixels(view[0], view[1], view[2], view[3],gl));
			screenshotListener = null;
		}
		
	}

	/**
	 * Acts only on ACTION_UP. It returns true when a POI was hit and becomes the focus, and false
	 * otherwise.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		 if(event.getAction() == MotionEvent.ACTION_UP) {
			 //Let's see what was clicked
			 long time = System.currentTimeMillis();
			 POI result = null; 
			 POIRenderer[] poiRenderers = this.poiRenderers;
			 if (poiRenderers == null || poiRenderers.length==0) return false;
			 float x = event.getX();
        	 // Touch y runs top-down, while gluProject window y runs bottom-up from view[1] = 0,
        	 // so y is flipped.
        	 float y = view[3] - event.getY();
        	 float dist = view[2];
             for (int i = 0; i < poiRenderers.length; i++){
            	 // A depth above 1 means the projected point lies outside the depth range, so it
            	 // cannot be touched.
            	 if (poiRenderers[i].win[2] <= 1) {
					if (Math.abs(poiRenderers[i].win[0] - x) <= poiRenderers[i].winSize / 2
							&& Math.abs(poiRenderers[i].win[1] - y) <= poiRenderers[i].winSize / 2) {
						// Among overlapping hit boxes, the smallest Manhattan distance to the
						// center wins. The starting value, the view width, bounds it.
						float d = (Math.abs(x - poiRenderers[i].win[0]) + Math.abs(y - poiRenderers[i].win[1]));
						if (d < dist) {
							dist = d;
							result = poiRenderers[i].mPoi;
						}
					}
        		}
             }
             // A tap on empty space releases any focus lock instead of keeping the current focus.
             if (result == null ) {
            	 poisContainer.clearFocusLock();
            	 return false;
             }
             poisContainer.setFocus(result);    	
             return true;
	     } else {
	    	 return false;
	     }
	}
	
	public void preparePOIs() {
		
	}

	public interface ScreenshotListener {
		public void screenshotReady(Bitmap screenshot);
	}

	public void requestScreenshot(ScreenshotListener l) {
		this.screenshotListener = l;
	}
	
	/**
	 * Only clears ready flags, so every texture is uploaded again on the next frame. The inner
	 * loop assumes four parts per type, matching part 3 used for the focus.
	 */
	public void resetTextures() {
		if (textureReady != null)
			for (int i = 0; i < textureReady.length; i++)
				for (int j = 0; j < 4; j++)
					textureReady[i][j] = false;
		// poiRenderers must be non-null here, unlike in onDrawFrame, where it is checked.
		for (int i = 0; i < poiRenderers.length; i++) 
			poiRenderers[i].resetTextures();
		arrowInitialized = false;
	}
	
	public void setArrowVisible(boolean arrowVisible) {
		this.arrowVisible = arrowVisible;
	}

	/**
	 * Stamping the time starts the eye-height animation, which onDrawFrame interpolates toward the
	 * new mode over EYE_ANIM_TIME.
	 */
	public void setBirdseye(boolean birdseye) {
		this.birdseye = birdseye;
    	eyeAnimTime = System.currentTimeMillis();
	}
	
	protected void setPoisContainer(POIsContainer container) {
		this.poisContainer = container;
	}

	public void setRotation(int rotation) {
		// When landscape is forced, the rotation stays at ROTATION_90 from the field initializer.
		if (!MyConfig.FORCE_LANDSCAPE) 
			this.rotation = rotation;
    }
	
	public boolean isBirdseye() {
		return birdseye;
	}
	
	/**
	 * Reads the GL framebuffer into a bitmap
	 */
	public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
		Util.debug(TAG, "saving pixeld to bitmap");
		// glReadPixels packs each pixel's four bytes into one int of b; bt receives the reordered
		// result for the bitmap.
		int b[] = new int[h * w];
		int bt[] = new int[h * w];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		int pix, pb, pr;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// rows are flipped vertically
				pix = b[i * w + j];
				if (MyConfig.OPENGL_SCREENSHOT_SWAPCOLORS) {
					bt[(h - i - 1) * w + j] = pix;
				} else {
					// swap red and blue channels
					pb = (pix >> 16) & 0xFF;
					pr = ((pix << 16) & 0xFF0000);
					// Keeps bytes 1 and 3 through the 0xFF00FF00 mask and exchanges bytes 0 and 2
					// via pr and pb.
					pix = (pix & 0xFF00FF00) | pr;
					pix = pix | pb;
					bt[(h - i - 1) * w + j] = pix;
				}
			}
		}
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}
	
		  /**
		   * Draws the BIW arrow at the screen edge for the focused POI in 2D pixel space. On the
		   * first call it also builds the arrow texture, coloring the mask bitmap. It returns
		   * without drawing when the POI is out of depth range or outside the edge band for the
		   * current rotation.
		   */
		  void drawFocusArrow(GL10 gl, POIRenderer poi) {			  
				if (!arrowInitialized) {
					int[] ids = new int[1];
					gl.glGenTextures(1, ids , 0);
					arrowTextureId = ids[0];
					gl.glActiveTexture(GL10.GL_TEXTURE0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, arrowTextureId);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
					if (!poisContainer.hasContent()) return;
					// color the bitmap with background-color for BIW
					Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.biw_arrow_mask);
				    Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),Bitmap.Config.ARGB_8888);
				    Canvas c = new Canvas(bmResult);
				    Paint paint = new Paint();
				    // SRC_IN keeps the mask's alpha and replaces its color with the BIW background
				    // color.
				    paint.setColorFilter(new PorterDuffColorFilter(poisContainer.getBIWBackgroundColor(), PorterDuff.Mode.SRC_IN));
				    c.drawBitmap(bm, 0, 0, paint);
				    bm.recycle();
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,bmResult, 0);
					bmResult.recycle();
					arrowInitialized = true;
				}
				
		        float x = 0, y = 0, angle = 0;
				// Same depth rule as onTouchEvent: points outside the depth range get no arrow.
				if (poi.win[2]>1) return;
					// In ROTATION_90 the arrow sits on the bottom strip, pointing up at the POI's
					// x. For example, at density 2 on a 1280 px wide view, x must lie in 34..1246
					// and y must be at least 106.
					if (rotation == Surface.ROTATION_90) {
						if (poi.win[0] >= biwMargin && poi.win[0] <= view[2] - biwMargin
								&& poi.win[1] >= biwWidthLandscape) {                       
							x = poi.win[0];
							y = biwWidthLandscape; 
							angle = 0;
			            } else {
			            	return;
			            }  
					} else if (rotation == Surface.ROTATION_270) {
						if (poi.win[0] >= biwMargin && poi.win[0] <= view[2] - biwMargin
								&& poi.win[1] <= view[3] - biwWidthLandscape) { 
							x = poi.win[0];
							y = view[3]-biwWidthLandscape;  
							angle = 180;
			             } else {
							 	return;
			             }
					} else if (rotation == Surface.ROTATION_0) {
						if (poi.win[1] >= biwMargin && poi.win[1] <= view[3] - biwMargin
								&& poi.win[0] <= view[2] - biwWidthPortrait) {  
							x = view[2]-biwWidthPortrait;                        
				            y = poi.win[1]; 
							angle = 90;
			            } else {
							 	return;
			            }
					} else if (rotation == Surface.ROTATION_180) {
						if (poi.win[1] >= biwMargin && poi.win[1] <= view[3] - biwMargin
								&& poi.win[0] >= biwWidthPortrait) {                        
				            x = biwWidthPortrait;                        
				            y = poi.win[1]; 
							angle = -90;
			            } else {
							 	return;
			            }
					}
		        // Saves both matrices and switches to a pixel-sized orthographic projection, so
		        // the translation below is in window coordinates. Both are restored at the end so
		        // the 3D pass is unaffected.
		        gl.glPushMatrix();
		    	gl.glLoadIdentity();
	            gl.glMatrixMode(GL10.GL_PROJECTION); 
	            gl.glPushMatrix();           
		    	gl.glLoadIdentity();
		    	GLU.gluOrtho2D(gl, 0, view[2], 0, view[3]);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity(); 
		    	gl.glTranslatef(x, y, 0);
		    	gl.glRotatef(angle, 0, 0, 1);
		    	// Scales the 32-unit quad to 0.6 dp per unit, so at density 2 the arrow is 38.4 px
		    	// tall and wide.
		    	gl.glScalef(density * 0.6f, density * 0.6f, density * 0.6f);
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, arrowTextureId);
				gl.glEnable(GL10.GL_TEXTURE_2D);
	            gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mArrowTextureBuffer);
	            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

	            gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glPopMatrix();
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glPopMatrix();
				
			}
		  
		  
		  private void drawFocusLine(GL10 gl, POIRenderer poi) {			  
			  	if (lineBuffer == null ){			  		
				    ByteBuffer byteBuf = ByteBuffer.allocateDirect(3 * 2 * 4);
				    byteBuf.order(ByteOrder.nativeOrder());
				    lineBuffer = byteBuf.asFloatBuffer();
			  	}
				lineBuffer.put(0, poi.win[0]);
				lineBuffer.put(1, poi.win[1]);
				lineBuffer.put(2, poi.win[2]);

				if (rotation == Surface.ROTATION_90) {
					if (poi.win[0] >= 17 && poi.win[0] <= view[2] - 17) {
						lineBuffer.put(3, poi.win[0]);
						lineBuffer.put(4, 30);
						lineBuffer.put(5, poi.win[2]);
					} else {
						return;
					}				
				} else if (rotation == Surface.ROTATION_270) {
						if (poi.win[0] >= 17 && poi.win[0] <= view[2] - 17) { 
						lineBuffer.put(3, poi.win[0]);
						lineBuffer.put(4, view[3] - 30);
						lineBuffer.put(5, poi.win[2]);
					} else {
						 	return;
					}
				} else if (rotation == Surface.ROTATION_0) {
					if (poi.win[1] >= 17 && poi.win[1] <= view[3] - 17) {
						lineBuffer.put(3, view[2] - 30);
						lineBuffer.put(4, poi.win[1]);
						lineBuffer.put(5, poi.win[2]);
					} else {
						 	return;
					}
				} else if (rotation == Surface.ROTATION_180) {
					if (poi.win[1] >= 17 && poi.win[1] <= view[3] - 17) {
						lineBuffer.put(3, 30);
						lineBuffer.put(4, poi.win[1]);
						lineBuffer.put(5, poi.win[2]);
					} else {
						return;
					}
				}				
				lineBuffer.position(0);
				
				gl.glPushMatrix();
		    	gl.glLoadIdentity();
	            gl.glMatrixMode(GL10.GL_PROJECTION); 
	            gl.glPushMatrix();           
		    	gl.glLoadIdentity();
		    	GLU.gluOrtho2D(gl, 0, view[2], 0, view[3]);
	        
				gl.glDisable(GL10.GL_TEXTURE_2D);							
				gl.glLineWidthx(0x20000);
				gl.glColor4x(0x10000, 0x10000, 0x10000, 0xCCCC);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lineBuffer);
				gl.glDrawArrays(GL10.GL_LINES, 0, 2);
				
				gl.glPopMatrix();
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glPopMatrix();
			}
}
