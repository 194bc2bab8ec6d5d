/*
 * Lets an image be zoomed by pinch or double tap and dragged with one finger, by resizing the view
 * itself through its layout params rather than through an image matrix. Each touch event goes
 * first to a gesture detector, where double tap toggles maximum zoom and long press calls the
 * stored listener. Otherwise a switch turns the change in finger spacing into a scale step for
 * AddzoomTo, and single-finger moves into bound shifts via verplaats. zoomTo clamps and applies
 * the scale. setFrame recomputes the fit scale and then calls cutting, which spreads a pinch step
 * around the old bounds, clamped to the layout set with setLayout.
 */
package com.elrerel.schoolpraatayundo.viewClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaleImageView extends ImageView implements View.OnTouchListener{

	private final float MIN_SCALE=1.0f;
	private float MAX_SCALE=4.0f;
	/**
	 * Scratch buffer reused by getValue so Matrix.getValues fills the same nine-element array on
	 * every call.
	 */
	private final float[] mMatrixValues = new float[9];

	private ViewGroup layout;
	private boolean zoomed;
	/**
	 * Scale increment from the last pinch step; set by AddzoomTo and halved by cutting so the
	 * growth is split over both sides.
	 */
	private float zoomedScale;
	private float mScale;
	private float mPrevDistance, mMinScale;
	private boolean isScaling;
	private int mWidth, mHeight, mIntrinsicWidth, mIntrinsicHeight, mPrevMoveX, mPrevMoveY;
	/**
	 * Bounds captured at a pinch step; cutting expands the view around these.
	 */
	private int left, top, right, bottom;
	/**
	 * Kept here instead of being passed to the base class, so it fires only through the gesture
	 * detector's long press.
	 */
	private View.OnLongClickListener l;
	private GestureDetector mDetector;
	private Context mContext;

	public ScaleImageView(Context context) {
		super(context);
		mContext=context;
		initialize();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		initialize();
	}

	/**
	 * Registered by initialize once a drawable exists; hands the event to the base touch handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onTouchEvent(event,false);
	}

	public boolean onTouchEvent(MotionEvent event, boolean forceTranslate){
		// The detector sees every event first; when it consumes one, the pinch and drag handling
		// below is skipped.
		if(mDetector.onTouchEvent(event)){
			return true;
		}
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case 261:
			// With two fingers down, the starting finger spacing is stored so later moves can be
			// compared against it.
			if( event.getPointerCount() >= 2 ){
				mPrevDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
				isScaling = true;
			}else{
				mPrevMoveX = (int) event.getX();
				mPrevMoveY = (int) event.getY();
			}
			return true;
		case 262:
		case MotionEvent.ACTION_UP:
			if( event.getPointerCount() <= 1 ){
				isScaling = false;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if( event.getPointerCount() >= 2 && isScaling ){
				float currDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
				// Example: mWidth 300 and mHeight 400 give a diagonal of 500; fingers spreading by
				// 50 at mScale 1.0 give 0.1, so AddzoomTo gets 1.1 squared, 1.21, and adds 0.21 to
				// the scale.
				float scale = (currDistance - mPrevDistance) / dispDistance();
				scale *= mScale;
				mPrevDistance = currDistance;
				AddzoomTo((1 + scale) * (1 + scale));
				return true;
			}else if( !isScaling ){
				// Offsets are previous minus current, so dragging right gives a negative moveX,
				// which verplaats subtracts to move the view right.
				int moveX = mPrevMoveX - (int) event.getX();
				int moveY = mPrevMoveY - (int) event.getY();
				mPrevMoveX = (int) event.getX();
				mPrevMoveY = (int) event.getY();
				// verplaats reports whether the move was blocked; the event is consumed only when
				// the view could move.
				return !verplaats(moveX, moveY, forceTranslate);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Reset zoom to fit the layout, or to the minimum scale.
	 */
	public void resetZoom(){
		if( mMinScale == 0 )
			mMinScale = 1.0f;
		if( layout != null ){
			float mw = (float)layout.getWidth() / (float)mIntrinsicWidth; // set to match parent width
			float mh = (float)layout.getHeight() / (float)mIntrinsicHeight; // set to match parent height
			// The smaller ratio makes the image fit the layout both ways: a 600x800 layout with a
			// 300x200 image gives 2.0 and 4.0, so the zoom is 2.0.
			if( mw > mh )
				mw = mh;
			zoomTo( mw );
		}else
			zoomTo(mMinScale);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap){
		super.setImageBitmap(bitmap);
		if( bitmap != null ){
			ViewGroup.LayoutParams lp = getLayoutParams();
			if( lp != null ){
				// Sizes the view to the bitmap's pixel size before initialize reads the intrinsic
				// size.
				lp.width = bitmap.getWidth();
				lp.height = bitmap.getHeight();
			}
		}
		initialize();
	}

	@Override
	public void setImageResource(int res){
		super.setImageResource(res);
		initialize();
	}
	public void setLayout(ViewGroup l){
		layout=l;
	}
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l){
		this.l=l;
	}
	/**
	 * Zoom to specified scale.
	 * 
	 * @param scale
	 */
	public void zoomTo(float scale){

		// A request below mMinScale, or above MAX_SCALE, only stores the clamped value and leaves
		// the layout params unchanged.
		if( scale < mMinScale ){
			mScale = mMinScale;
			return;
		}else
		if( scale >= MIN_SCALE && scale > MAX_SCALE ){
			mScale = MAX_SCALE;
			return;
		}

		// In the layout editor preview nothing is stored or resized.
		if(!isInEditMode()){
			mScale = scale;
			ViewGroup.LayoutParams lp = getLayoutParams();
			if( lp != null ){
				// The view's size is the intrinsic size times the scale, truncated: 300 wide at
				// 1.5 gives 450.
				lp.width = (int) (mIntrinsicWidth * mScale);
				lp.height = (int) (mIntrinsicHeight * mScale);
				setLayoutParams(lp);
			}
		}
	}
	/**
	 * Get current image scale.
	 * @return current scale
	 */
	protected float getScale(){
		return mScale;
	}
	/**
	 * Get matrix values
	 * @param matrix get value form
	 * @param index matrix index
	 * @return value of specified matrix
	 */
	protected float getValue(Matrix matrix, int index){
		matrix.getValues(mMatrixValues);
		return mMatrixValues[index];
	}

	protected void maxZoomTo(){
		// Clears pending pinch state so cutting applies no stale expansion; a double tap toggles
		// between MAX_SCALE and mMinScale.
		zoomed=false;
		if( MAX_SCALE != getScale() )
			zoomTo(MAX_SCALE);
		else
			zoomTo(mMinScale);
	}
	/**
	 * Sets the initial scale so the image fits the frame width,
	 * limited by the frame height.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b){
		mWidth = r - l;
		mHeight = b - t;

		// On first layout the scale fits the frame width, then shrinks if the height overflows: a
		// 400x300 frame with a 200x200 image gives 2.0, then 400 > 300 gives 1.5.
		if( mScale == 0 )
			mScale = (float)mWidth / (float)mIntrinsicWidth;
		if( mScale * mIntrinsicHeight > mHeight )
			mScale = (float)mHeight / (float) mIntrinsicHeight;

		if( mMinScale == 0 )
			if( Float.isInfinite(mMinScale=mScale) )
				mMinScale = 1.0f;
		zoomTo( mScale );

		// The base class applies the new bounds first, then cutting adjusts them.
		boolean changed = super.setFrame(l, t, r, b);
		cutting();
		return changed;
	}
	/**
	 * Image zoom
	 * @param z
	 */
	private void AddzoomTo(float z){

		zoomed=true;
		left=getLeft();
		top= getTop();
		right=getRight();
		bottom=getBottom();
		// z is (1 + s) squared, so z - 1 is the increment added to the current scale.
		zoomedScale=z-1;
		zoomTo(getScale()+zoomedScale);
	}

	private float dispDistance(){
		return (float) Math.sqrt(mWidth * mWidth + mHeight * mHeight);
	}
	private float distance(float x0, float x1, float y0, float y1){
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * Screen initialization
	 */
	private void initialize(){
		// FIT_XY stretches the drawable to the view bounds, which is how resizing the view zooms
		// the image.
		setScaleType(ScaleType.FIT_XY);
		final Drawable d = getDrawable();

		if( d != null ){
			mIntrinsicWidth = d.getIntrinsicWidth();
			mIntrinsicHeight = d.getIntrinsicHeight();
			setOnTouchListener(this);
		}

		// A fresh detector is built on each call, including each new image set.
		mDetector = new GestureDetector(mContext,new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e)/*double tap*/{
				maxZoomTo();
				return super.onDoubleTap(e);
			}
			@Override
			public void onLongPress(MotionEvent e)/*long press*/{
				if(l!=null){
					l.onLongClick(ScaleImageView.this);
				}
				super.onLongPress(e);
			}
		});

		if( layout != null ){
			float mw = (float)layout.getWidth() / (float)mIntrinsicWidth; // set to match parent width
			float mh = (float)layout.getHeight() / (float)mIntrinsicHeight; // set to match parent height
			if( mw > mh )
				mw = mh;
			zoomTo( mw );
		}
	}

	/**
	 * 
	 * @param nleft
	 * @param ntop
	 * @param nright
	 * @param nbottom
	 * @return false if the view could move freely in the x-direction
	 */
	private boolean setLeftTopRightBottomInternal(int nleft, int ntop, int nright, int nbottom){
		int lw=0;
		int lh=0;
		if( layout != null ){
			lw = layout.getWidth();
			lh = layout.getHeight();
		}
		// Returns false only when the view is wider than the layout, the left edge needed no
		// clamping and the new right edge reaches the layout width; the vertical pass never
		// changes the result.
		boolean blocked = true;
		boolean changedX = false; // geeft aan dat we de plaats in de x-richting al hebben aangepast
		if( getWidth() > lw ){
			if( nleft > 0 ){
				nright = getRight();
				nleft = 0;
				changedX = true;
			}
			// If the right edge would fall short of the layout, the old left edge is kept and the
			// right edge is set to the layout width.
			if( nright < lw ){
				nleft = getLeft();
			}else{
				lw = nright;
				blocked = changedX;
			}
			setLeft(nleft);
			setRight(lw);
		}
		if( getHeight() > lh ){
			if( ntop > 0 ){
				nbottom = getBottom();
				ntop = 0;
			}
			if( nbottom < lh ){
				ntop = getTop();
			}else{
				lh = nbottom;
			}
			setTop(ntop);
			setBottom(lh);
		}
		return blocked;
	}
	/**
	 * Cut image.
	 * Called from setFrame.
	 */
	public void cutting(){

		if(zoomed){
			zoomedScale/=2;
			// Half the increment times the intrinsic size goes on each side: 0.21 halves to 0.105,
			// and a 300-wide image grows by floor(31.5) = 31 px per side.
			setLeft(left-(int)Math.floor(mIntrinsicWidth*zoomedScale));
			setTop(top-(int)Math.floor(mIntrinsicHeight*zoomedScale));
			setRight(right+(int)Math.floor(mIntrinsicWidth*zoomedScale));
			setBottom(bottom+(int)Math.floor(mIntrinsicHeight*zoomedScale));
			// The expanded bounds are then clamped to the layout.
			setLeftTopRightBottomScaled(
					left-(int)Math.floor(mIntrinsicWidth*zoomedScale),
					top-(int)Math.floor(mIntrinsicHeight*zoomedScale),
					right+(int)Math.floor(mIntrinsicWidth*zoomedScale),
					bottom+(int)Math.floor(mIntrinsicHeight*zoomedScale));
			zoomed=false;
		}
	}

	private void setLeftTopRightBottomScaled(int nleft, int ntop, int nright, int nbottom){

		int lw=0;
		int lh=0;
		if( layout != null ){
			lw = layout.getWidth();
			lh = layout.getHeight();
		}
		if( getWidth() > lw ){
			if( nleft > 0 ){
				// Unlike setLeftTopRightBottomInternal, a left overshoot moves the right edge by
				// the same amount: getRight 500 and nleft 20 give nright 480 and nleft 0.
				nright = getRight() - nleft;
				nleft = 0;
			}
			if( nright < lw ){
				// A right-edge shortfall is added to the left edge instead.
				nleft = getLeft()+(lw - nright);
			}else{
				lw = nright;
			}
			setLeft(nleft);
			setRight(lw);
		}
		if( getHeight() > lh ){
			if( ntop > 0 ){
				nbottom = getBottom() - ntop;
				ntop = 0;
			}
			if( nbottom < lh ){
				ntop = lh - nbottom+getTop();
			}else{
				lh = nbottom;
			}
			setTop(ntop);
			setBottom(lh);
		}
	}

	private boolean verplaats(int offsetX, int offsetY, boolean forceTranslate){
		if( !forceTranslate ){
			// onTouchEvent already set the previous point to the current one; adding the offset
			// puts it back, so the next move is measured from the same view-local point.
			mPrevMoveX += offsetX;
			mPrevMoveY += offsetY;
		}
		if(layout != null){
			// mRight holds the new left edge, mLeft the new right, mBottom the new top and mTop
			// the new bottom, passed in left, top, right, bottom order.
			int mRight=getLeft() - offsetX;
			int mLeft=getRight() - offsetX;
			int mBottom=getTop() - offsetY;
			int mTop=getBottom() - offsetY;
			return setLeftTopRightBottomInternal(mRight,mBottom,mLeft,mTop);
		}
		// Without a layout the move is reported as not blocked, so onTouchEvent consumes it.
		return false;
	}
}
