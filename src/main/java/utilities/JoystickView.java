/*
 * Draws a square on-screen joystick whose knob follows one tracked finger and turns its direction
 * into up, down, left and right values in an int array supplied by the caller. onTouch picks the
 * pointer, updateTouch turns its position into an angle and one of nine sectors, and reset clears
 * everything when the finger lifts or the gesture ends. onMeasure must run before any touch, since
 * it sets size and the center that all of the geometry uses. Output is written only after
 * enableOutput has supplied the array, press value, runnable and handler, and the runnable is
 * posted after each write.
 */
package utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.synoro.satyam.controller.AppUtils;
import com.synoro.satyam.controller.R;

public class JoystickView extends View implements View.OnTouchListener {

	private Context context;
	private Paint paint;
	private boolean pressed = false, enabled = false, hapticFeedback = true;
	/**
	 * angle is in radians, from 0 to 2pi counter-clockwise from the right; r is the finger's
	 * distance from the center in pixels, not clamped; theta is angle in degrees.
	 */
	private double angle, r, theta;
	private long lastChangeTime;
	/**
	 * The four *Ind fields are positions in outputArray and stay 0 until their setters run;
	 * pointerId is the finger followed since ACTION_DOWN.
	 */
	private int size, centerX, centerY, posX, posY, rightInd, leftInd, upInd, downInd, pressValue, pointerId;
	/**
	 * Holds -1 after reset, otherwise the last sector from updateTouch, 0 to 8, where 0 and 8 both
	 * mean right.
	 */
	public int state;
	private Handler handler;
	private Runnable runnable;
	private Bitmap knobBitmap;
	private int[] outputArray;

	public JoystickView(Context context) {
		super(context);
		this.context = context;
		setup();
	}

	/**
	 * Pointer indices can shift between events while ids stay fixed, so the tracked id is searched
	 * for; -1 means that finger is not in this event.
	 */
	private int findPointerIndex(MotionEvent event) {
		for (int i = 0; i < event.getPointerCount(); i++)
			if (event.getPointerId(i) == pointerId)
				return i;
		return -1;
	}

	private void setup() {
		this.setHapticFeedbackEnabled(true);
		int[] loc = new int[2];
		this.getLocationOnScreen(loc);
		this.setBackgroundResource(R.drawable.joystic_button_bgd);
		knobBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bluesphere);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		
		paint.setStrokeWidth(15);
        paint.setAlpha(100);
		
		this.setOnTouchListener(this);
	}

	private boolean updateTouch(int x, int y) {
		posX = x;
		posY = y;
		r = Math.sqrt(Math.pow((posX - centerX), 2) + Math.pow((posY - centerY), 2));
		// Screen y grows downward, so the y difference is negated to make up positive. When posX
		// equals centerX, the float division gives an infinity, so atan returns pi/2 for a touch
		// above the center and -pi/2, later 3pi/2, for one below.
		float m = (float) (-(posY - centerY)) / (posX - centerX);
		angle = Math.atan(m);
		// atan only covers -pi/2 to pi/2, so the left half is shifted by pi and negative
		// right-half angles by 2pi, which gives the full 0 to 2pi.
		if (posX < centerX)
			angle = Math.PI + angle;
		else if (angle < 0)
			angle = (Math.PI * 2) + angle;
		// Inside this dead zone, whose radius equals the knob's half-width, the knob follows the
		// finger and no direction is output.
		if (r < size / 4) {
			pressed = false;
		}

		else {
			pressed = true;
			// Outside the dead zone the knob is pinned to the circle of radius size/4 in the
			// direction of the touch.
			posX = (int) (centerX + size * Math.cos(angle) / 4);
			posY = (int) (centerY - size * Math.sin(angle) / 4);
			theta = angle * 180 / Math.PI;
			// Sectors are 45 degrees wide and centered on the eight directions. For theta 100,
			// (100-22.5)/45 is 1.72, which rounds up to 2, up; theta 10 gives 0 and theta 350
			// gives 8, both right.
			int newState = (int) Math.ceil(((theta - 22.5) / 45));

			{
				long curr = System.currentTimeMillis();
				long timeDiff;
				int lastState = state;
				if (state != newState) {
					// A jump of exactly 8 is the 0 and 8 wrap around 0 degrees, which is the same
					// direction, so it gets no vibration; from the reset state -1 every press does.
					if (hapticFeedback && (lastState < 0 || Math.abs(newState - lastState) != 8))
						performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// A change within 50 ms of the previous one blocks this thread for the rest of
					// that time, so direction changes reach the output at least 50 ms apart.
					timeDiff = curr - lastChangeTime;
					if (timeDiff < 50) {
						try {
							if (!AppUtils.isReleaseBuild(context)) {
								Log.d("joysticButton", " Sleep for " + (60 - timeDiff));
							}
							Thread.sleep(50 - timeDiff);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					lastChangeTime = System.currentTimeMillis();
					state = newState;
				}
				// Diagonal sectors set two outputs to pressValue, and every case clears the
				// outputs it does not set, so a previous direction does not linger.
				if (enabled) {
					switch (state) {
					case 0:
						outputArray[rightInd] = pressValue;
						outputArray[leftInd] = 0;
						outputArray[upInd] = 0;
						outputArray[downInd] = 0;
						break;
					case 1:
						outputArray[upInd] = outputArray[rightInd] = pressValue;
						outputArray[leftInd] = 0;
						outputArray[downInd] = 0;
						break;
					case 2:
						outputArray[upInd] = pressValue;
						outputArray[leftInd] = 0;
						outputArray[rightInd] = 0;
						outputArray[downInd] = 0;
						break;
					case 3:
						outputArray[leftInd] = outputArray[upInd] = pressValue;
						outputArray[rightInd] = 0;
						outputArray[downInd] = 0;
						break;
					case 4:
						outputArray[leftInd] = pressValue;
						outputArray[upInd] = 0;
						outputArray[rightInd] = 0;
						outputArray[downInd] = 0;
						break;
					case 5:
						outputArray[downInd] = outputArray[leftInd] = pressValue;
						outputArray[upInd] = 0;
						outputArray[rightInd] = 0;
						break;
					case 6:
						outputArray[downInd] = pressValue;
						outputArray[upInd] = 0;
						outputArray[leftInd] = 0;
						outputArray[rightInd] = 0;
						break;
					case 7:
						outputArray[rightInd] = outputArray[downInd] = pressValue;
						outputArray[upInd] = 0;
						outputArray[leftInd] = 0;
						break;
					case 8:
						outputArray[rightInd] = pressValue;
						outputArray[leftInd] = 0;
						outputArray[upInd] = 0;
						outputArray[downInd] = 0;
						break;

					}
					// The runnable is posted after the writes, so it sees the whole updated array.
					handler.post(runnable);
				}
			}
		}
		if (!AppUtils.isReleaseBuild(context)) {
			Log.d("angle", " theta=" + theta + " r=" + r + " slope=" + m + " state=" + state);
		}
		invalidate();

		return true;
	}

	/**
	 * Restores the resting state; the -1 makes the next press count as a change, so it vibrates.
	 */
	public boolean reset() {
		pressed = false;
		posX = centerX;
		posY = centerY;
		state = -1;
		if (enabled) {
			outputArray[leftInd] = outputArray[rightInd] = outputArray[upInd] = outputArray[downInd] = 0;
		}
		invalidate();
		return true;
	}

	/**
	 * The array is kept by reference and the caller reads values from it; before this call no
	 * output is written at all.
	 */
	public void enableOutput(int[] outputArray, int pressValue, Runnable runnable, Handler handler) {
		this.handler = handler;
		this.runnable = runnable;
		this.outputArray = outputArray;
		enabled = true;
		this.pressValue = pressValue;

	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Unlike posX and posY, this distance is not clamped to the knob circle.
	 */
	public double getDisplacement() {
		return r;
	}

	public int getSize() {
		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The gradient runs from transparent at the center to green at size/3 and mirrors beyond
		// that; the circle is drawn only while pressed.
		Shader shader = new RadialGradient(centerX, centerY, size/3, Color.TRANSPARENT, Color.GREEN, Shader.TileMode.MIRROR);
		paint.setShader(shader);
		if (pressed)
			canvas.drawCircle(centerX, centerY, size / 2, paint);
		// The knob bitmap is scaled into a square of side size/2, centered on the clamped
		// position.
		canvas.drawBitmap(knobBitmap, null, new Rect(posX - size / 4, posY - size / 4, posX + size / 4, posY + size / 4),null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// 250 is used only when a dimension is UNSPECIFIED. The view is then made square on the
		// smaller side, and the center and knob position are reset from it.
		int chosenWidth = 250;
		int chosenHeight = 250;

		if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
			chosenWidth = widthSize;
		if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
			chosenHeight = heightSize;
		size = chosenWidth > chosenHeight ? chosenHeight : chosenWidth;
		setMeasuredDimension(size, size);
		centerX = size / 2;
		centerY = size / 2;
		posX = centerX;
		posY = centerY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// We retrieve the ID of the first touch point

			pointerId = event.getPointerId(0);
		}

		// We retrieve the index of the touch point associated with the ID of the first touch point (note that we don't blindly rely on getActionIndex() here)

		int index = findPointerIndex(event);

		// When the followed pointer is missing or lifted, or the gesture is cancelled, the joystick
		// resets and the outputs are cleared.
		if (index >= 0 && event.getActionMasked() != MotionEvent.ACTION_UP
				&& event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
			// We can advance, knowing that we have a valid pointer index
			return updateTouch((int) event.getX(index), (int) event.getY(index));
		}

		else {
			// No valid pointer index (or the touch ended), so reset the joystick
			return reset();
		}
	}

	public void setDownInd(int downInd) {
		this.downInd = downInd;
	}

	public void setHapticFeedback(boolean hapticFeedback) {
		this.hapticFeedback = hapticFeedback;
	}

	public void setLeftInd(int leftInd) {
		this.leftInd = leftInd;
	}

	public void setRightInd(int rightInd) {
		this.rightInd = rightInd;
	}

	public void setUpInd(int upInd) {
		this.upInd = upInd;
	}
}
