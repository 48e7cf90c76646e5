package utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical gear lever: the user drags the knob between the gear notches, lowest gear at the
 * bottom. getValue() is the chosen gear, from MIN_GEAR to MAX_GEAR; it starts at MIN_GEAR.
 */
public class GearShift extends View {

    public static final int MIN_GEAR = 1, MAX_GEAR = 7;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gear = MIN_GEAR;

    public GearShift(Context context) {
        super(context);
        // The designer shows the gear with this drawable; 0 (not found) leaves no background.
        setBackgroundResource(context.getResources().getIdentifier("gear_bg", "drawable", context.getPackageName()));
        trackPaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getValue() {
        return gear;
    }

    /**
     * The height of one gear's notch; the notches are spread evenly over the height.
     */
    private float step() {
        return getHeight() / (float) (MAX_GEAR - MIN_GEAR + 1);
    }

    /**
     * Centre y of a gear's notch.
     */
    private float notchY(int level) {
        return getHeight() - step() * (level - MIN_GEAR + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float step = step();
        float knobRadius = Math.min(getWidth() / 3f, step / 2f);
        trackPaint.setStrokeWidth(Math.max(2f, getWidth() / 12f));
        canvas.drawLine(cx, notchY(MAX_GEAR), cx, notchY(MIN_GEAR), trackPaint);
        textPaint.setTextSize(step / 2f);
        for (int level = MIN_GEAR; level <= MAX_GEAR; level++) {
            float y = notchY(level);
            canvas.drawLine(cx - getWidth() / 6f, y, cx + getWidth() / 6f, y, trackPaint);
        }
        float y = notchY(gear);
        canvas.drawCircle(cx, y, knobRadius, knobPaint);
        canvas.drawText("" + gear, cx, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    /**
     * The knob follows the finger and rests on the nearest notch.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float step = step();
                if (step <= 0)
                    return true;
                int level = MIN_GEAR + (int) ((getHeight() - event.getY()) / step);
                level = Math.max(MIN_GEAR, Math.min(MAX_GEAR, level));
                if (level != gear) {
                    gear = level;
                    invalidate();
                }
                return true;
        }
        return true;
    }
}
