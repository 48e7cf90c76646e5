/*
 * Draws a steering wheel bitmap that rotates as one finger drags around the view's center, and
 * turns the rotation into left or right values in an array supplied by the caller. onTouch adds
 * each change in touch angle to steeringAngle, kept within the open range -pi to pi, and resets it
 * to 0 when the finger lifts; onDraw rotates the bitmap by that angle. Output needs enableOutput,
 * plus the index, maxVal and sensitivity setters, to have run first.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.synoro.satyam.controller.R;

public class SteeringWheelView extends View implements View.OnTouchListener {

	private Bitmap bitmap;
	private Runnable runnable;
	private int steeringImageRes=R.drawable.steering_wheel, rightInd, leftInd, maxVal, size;
	/**
	 * steeringAngle is the summed rotation in radians, positive counter-clockwise; angle and
	 * lastAngle are touch directions around the center, from 0 to 2pi.
	 */
	private double steeringAngle = 0, angle, lastAngle, angleDelta;
	private float sensitivity;
	private int pointerId;
	private Handler handler;
	private boolean enabled=false;
	private int[] outputArray;

	public SteeringWheelView(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setOnTouchListener(this);
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), steeringImageRes);
	}

	public void enableOutput(int[] outputArray, Runnable runnable, Handler handler) {
		this.outputArray = outputArray;
		this.runnable = runnable;
		this.handler = handler;
		enabled=true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Positive canvas rotation turns clockwise on screen, so the counter-clockwise steering
		// angle is negated.
		canvas.rotate((float) -(steeringAngle * 180 / Math.PI), size / 2, size / 2);
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), null);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth = 250;
		int chosenHeight = 250;

		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
			chosenWidth = widthSize;
		if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
			chosenHeight = heightSize;
		size = chosenWidth > chosenHeight ? chosenHeight : chosenWidth;
		setMeasuredDimension(size, size);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pointerId = event.getPointerId(event.getActionIndex());
		}
		// An event whose acting pointer is not the tracked one is ignored and returned as
		// unhandled.
		if (pointerId != event.getPointerId(event.getActionIndex()))
			return false;
		
		// The same angle math as the joystick, measured around the view's center with y negated so
		// that up is positive.
		angle = Math.atan((float) ((size / 2 - y)) / (x - size / 2));
		if (x < size / 2)
			angle = (Math.PI) + angle;
		else if (angle < 0)
			angle = (Math.PI * 2) + angle;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastAngle = angle;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// A delta larger than pi means the touch crossed the 0/2pi seam, so the delta is taken
			// the short way round.
			angleDelta = angle - lastAngle;
			// For example, moving from 350 to 10 degrees gives a raw delta of -340, which becomes
			// +20.
			if (angleDelta > Math.PI || angleDelta < -Math.PI)
				angleDelta -= Math.signum(angleDelta) * Math.PI * 2;
			// A move that would reach plus or minus pi is dropped whole rather than clamped, and
			// lastAngle still advances.
			if (steeringAngle + angleDelta < Math.PI && steeringAngle + angleDelta > -Math.PI) {
				steeringAngle += angleDelta;
				invalidate();
			}
			lastAngle = angle;
			Log.d("steering Angle", " " + steeringAngle * 180 / Math.PI);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			steeringAngle = 0;
			invalidate();
		}
		if (enabled) {
			if (steeringAngle > 0) {
				// Counter-clockwise turns drive the left output and clockwise turns the right,
				// scaled by a sine. With sensitivity 1 and steeringAngle pi/2, a maxVal of 100
				// gives 100*sin(pi/4), cast to 70.
				outputArray[leftInd] = (int) (maxVal * Math.sin(steeringAngle / (2 * sensitivity)));
				outputArray[rightInd] = 0;
			} else {
				outputArray[leftInd] = 0;
				outputArray[rightInd] = (int) (maxVal * Math.sin(-steeringAngle / (2 * sensitivity)));
			}
			handler.post(runnable);
		}
		return true;
	}

	/**
	 * This setter does not call invalidate, so the new angle shows only at the next redraw.
	 */
	public void setAngle(double steeringAngle) {
		this.steeringAngle = steeringAngle;
	}

	public void setLeftInd(int leftInd) {
		this.leftInd = leftInd;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public void setRightInd(int rightInd) {
		this.rightInd = rightInd;
	}

	public void setSensitivity(float sensitivity) {
		this.sensitivity = sensitivity;
	}

	/**
	 * The bitmap is decoded again right away, and the new image shows at the next redraw.
	 */
	public void setSteeringImage(int steeringImageRes) {
		this.steeringImageRes = steeringImageRes;
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), this.steeringImageRes);
	}
}
