package utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.synoro.satyam.controller.Configure;
import com.synoro.satyam.controller.DesignActivity;

@SuppressWarnings("deprecation")
public class ControlButton extends androidx.appcompat.widget.AppCompatButton {

	private Context context;
	
	public int buttonWidth, buttonHeight, type;
	public int textColor;
	public int keyCode;
	public String normalBackground, pressedBackground;
	public float textSize;
	public String cheatCode;
	public static boolean toolbarsShownOnDown;
	
	// Constructor for the control button
	public ControlButton(Context context){
		super(context);
		this.context = context;
		initStyle();
	}
	
	public void setBackgroundByName(String drawable){
		
		// This function gets the drawable resource from the String
		int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
		setBackgroundResource(id);
	}
	
	public void initStyle(){
		normalBackground = "round_black";
		pressedBackground = "round_black_pressed";

		setTransformationMethod(null);
		setAllCaps(false);
		textSize = 10;
		cheatCode = "";
		setTextSize(textSize);
		int id = context.getResources().getIdentifier(normalBackground, "drawable", context.getPackageName());
		setBackgroundResource(id);
		setTextColor(Color.WHITE);
		textColor = getCurrentTextColor();
		
		getBackground().setAlpha(220);
		
		this.setOnTouchListener(touchListener);

	}
	
	public void setBackgroundAlpha(int alphaValue){
		if(getBackground()!=null){
			getBackground().setAlpha(alphaValue);
		}
	}

	// This sets the background when the button is pressed
	public void setBackgroundPressed(boolean pressed){
		if(pressed){
			int id = context.getResources().getIdentifier(pressedBackground, "drawable", context.getPackageName());
			this.setBackgroundResource(id);
		}else{
			int id = context.getResources().getIdentifier(normalBackground, "drawable", context.getPackageName());
			this.setBackgroundResource(id);
		}
	}

	// This TouchListener receives the touch events on the button and perform accordingly
	
	@SuppressLint("ClickableViewAccessibility")
	public static View.OnTouchListener touchListener = new View.OnTouchListener(){

		public int grabOffsetX, grabOffsetY;
		public long downTime;
		public int longPressMs = 250;

		// pinchState = 0 if no pinch, 1 if pinching
		public int pinchState = 0;
		public int pinchSpanX, pinchSpanY;

		// On pinch get the context button's top and left and width and height
		public int startTop, startLeft, startWidth, startHeight;

		// dragEnabled = 1 while single-finger dragging is allowed, 0 during a pinch
		public int dragEnabled = 1;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			DesignActivity.instance.isSaved=false;

			// Swallow touches while the flag is set
			if (DesignActivity.isConfigureOpen) {
				return true;
			}

			// Handle touch down events
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Save the toolbar state; it is restored on ACTION_UP
				toolbarsShownOnDown =  DesignActivity.instance.toolbarsShown;

				startTop = view.getTop();
				startLeft = view.getLeft();
				startWidth = view.getWidth();
				startHeight = view.getHeight();

				downTime = System.currentTimeMillis();
				grabOffsetX = (int) event.getRawX() - view.getLeft();
				grabOffsetY = (int) event.getRawY() - view.getTop();
				DesignActivity.instance.deletePointButton.setVisibility(View.VISIBLE);
				DesignActivity.instance.addPointButton.setVisibility(View.GONE);

			}

			// Handle pinch/zoom here
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {

				pinchState = 1;	// pinch active now

				pinchSpanX = (int) (event.getX(1) - event.getX(0));
				if (pinchSpanX < 0) pinchSpanX = -pinchSpanX; // force positive

				pinchSpanY = (int) (event.getY(1) - event.getY(0));
				if (pinchSpanY < 0) pinchSpanY = -pinchSpanY;	// force positive

				dragEnabled = 0; // no dragging during pinch

				// Top and left start at current top/left of this view entity
				startTop = view.getTop();
				startLeft = view.getLeft();

				// Width and height start from current width/height of this view entity
				// Done in ACTION_DOWN
			}

			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {

				pinchState = 0;	// pinch ends now

				startTop = view.getTop(); // update top
				startLeft = view.getLeft(); // update left

				startWidth = view.getWidth();
				startHeight = view.getHeight();
				// Start from scratch offset math after pinch done, and drag with the finger left
				grabOffsetX = (int) event.getRawX() - view.getLeft();
				grabOffsetY = (int) event.getRawY() - view.getTop();
				dragEnabled = 1;

				return true;
			}

			if ((event.getPointerCount() == 2)&&(pinchState==1)) { // scale gesture in progress

				AbsoluteLayout.LayoutParams pinchParams;

				view.clearAnimation();

				int spanX, spanY;

				spanX = (int) (event.getX(1) - event.getX(0));
				if (spanX < 0) spanX = -spanX; // force positive

				spanY = (int) (event.getY(1) - event.getY(0));
				if (spanY < 0) spanY = -spanY; // force positive

				// Order is super important
				pinchParams = new AbsoluteLayout.LayoutParams(
						startWidth + ((spanX - pinchSpanX) / 2),// new width
						startHeight + ((spanY - pinchSpanY) / 2),// new height
						startLeft, // start from left
						startTop // start from top
				);

				ControlButton controlButton = ((ControlButton) view);

				int buttonType = controlButton.type;

				// Update width and height
				controlButton.buttonWidth = startWidth + ((spanX - pinchSpanX) / 2);
				controlButton.buttonHeight = startHeight + ((spanY - pinchSpanY) / 2);

				if(buttonType == 4 || buttonType == 5 ||
						buttonType == 0 || buttonType == -1 ||
						buttonType == -3 || buttonType == -16 ||
						buttonType == 2){

					int scaleValue = (spanX - pinchSpanX);
					if(scaleValue < (spanY - pinchSpanY))scaleValue = (spanY - pinchSpanY);
					controlButton.buttonWidth = startWidth + (scaleValue) / 2;
					controlButton.buttonHeight = startHeight + (scaleValue) / 2;

					pinchParams = new AbsoluteLayout.LayoutParams(
							controlButton.buttonWidth,
							controlButton.buttonHeight,
							startLeft, // start from left
							startTop // start from top
					);
				}

				view.setLayoutParams(pinchParams);
			}

			long totalPressTime = System.currentTimeMillis() - downTime;

			// Absolute finger position on screen
			int fingerX = (int) event.getRawX();
			int fingerY = (int) event.getRawY();

			// Dragging only if single touch
			if ((event.getPointerCount() == 1) && (dragEnabled == 1)) {

				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						((ControlButton) view).buttonWidth,
						((ControlButton) view).buttonHeight,
						(int) event.getRawX() - grabOffsetX, // x
						(int) event.getRawY() - grabOffsetY  // y
				);

				DesignActivity.instance.toggleToolbars(false, 500);

				if(fingerX < DesignActivity.instance.deletePointButton.getX()+DesignActivity.instance.deletePointButton.getWidth()
						&& fingerX > DesignActivity.instance.deletePointButton.getX()
						&& fingerY<DesignActivity.instance.deletePointButton.getY()+DesignActivity.instance.deletePointButton.getHeight()
						&& DesignActivity.instance.deletePointButton.getY()<fingerY){
					((ControlButton)view).setBackgroundAlpha(60);
					DesignActivity.instance.deletePointButton.setScaleX(2.5f);
					DesignActivity.instance.deletePointButton.setScaleY(2.5f);
				}
				else{
					((ControlButton)view).setBackgroundAlpha(220);
					DesignActivity.instance.deletePointButton.setScaleX(1f);
					DesignActivity.instance.deletePointButton.setScaleY(1f);
				}
				view.setLayoutParams(layoutParams);
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {

				// Pinch/zoom complete
				pinchState = 0;

				// Normal dragging mode enabled again
				dragEnabled = 1;

				view.clearAnimation();

				DesignActivity.instance.deletePointButton.setVisibility(View.GONE);
				DesignActivity.instance.addPointButton.setVisibility(View.VISIBLE);

				DesignActivity.instance.toggleToolbars(toolbarsShownOnDown, 500);

				((ControlButton)view).setBackgroundAlpha(220);
				boolean isDeleted = false;
				if(fingerX < DesignActivity.instance.deletePointButton.getX()+DesignActivity.instance.deletePointButton.getWidth()){
					if(fingerX > DesignActivity.instance.deletePointButton.getX()){
						if(fingerY<DesignActivity.instance.deletePointButton.getY()+DesignActivity.instance.deletePointButton.getHeight())
							if(DesignActivity.instance.deletePointButton.getY()<fingerY)
							{

								int controlType = ((ControlButton)view).type;

								switch(controlType){
									case 2:
									case -1:
									case 0:
									case 4:
									case 5:
									case 7:
									case 8:
										break;
									case -3:
										DesignActivity.isSensorInUse = false;
										break;
									case -5:
										DesignActivity.isGyroscopeInUse = false;
										break;
									case -16:
									case -17:
										break;
									default:

										break;
								}

								if(controlType == -17 || controlType == -16 || controlType == -3 || controlType == -1 || controlType == 2 || controlType == 0 || controlType == 4 || controlType == 5 || controlType == 7 || controlType == 8 ){
									if(controlType == 8 || controlType == 7){
										DesignActivity.isTouchpadInUse = false;
									}

									for(int i=0;i<DesignActivity.instance.canvasLayout.getChildCount();i++){
										if(DesignActivity.instance.canvasLayout.getChildAt(i) instanceof ControlButton){
											if(((ControlButton)view).getText().toString().equalsIgnoreCase(((ControlButton)DesignActivity.instance.canvasLayout.getChildAt(i)).getText().toString())){
												DesignActivity.instance.canvasLayout.removeView(DesignActivity.instance.canvasLayout.getChildAt(i));
												i--;
											}
										}
									}
								}

								DesignActivity.instance.canvasLayout.removeView(view);
								isDeleted = true;
							}
					}
				}

				// Find out how much finger traveled from finger down to finger up
				Intent intent = new Intent(view.getContext(), Configure.class);

				if ((totalPressTime < longPressMs) && (!isDeleted) && (Math.abs(view.getLeft() - startLeft) < 5) && (Math.abs(view.getTop() - startTop) < 5)) {

					int controlType = ((ControlButton)view).type;

					if(controlType == 7){
						DesignActivity.showMouseModeDialog(((ControlButton)view));
						return true;
					}

					if(controlType == 8 || controlType == -2 || controlType == -16 || controlType == -18 || controlType == -5){
						return true;
					}

					DesignActivity.editedView = view;

					intent.putExtra("TYPE", controlType);
					intent.putExtra("x", view.getLeft());
					intent.putExtra("y", view.getTop());
					intent.putExtra("w", view.getWidth());
					intent.putExtra("h", view.getHeight());
					intent.putExtra("l", ((ControlButton) view).getText().toString());
					intent.putExtra("textColor", ((ControlButton) view).textColor);
					intent.putExtra("normal",((ControlButton)view).normalBackground);
					intent.putExtra("code",((ControlButton)view).keyCode);
					intent.putExtra("chcode", ((ControlButton) view).cheatCode);
					intent.putExtra("txtSize", ((ControlButton) view).textSize);

					// Finger barely moved, so treat it as a tap and open the configuration screen,
					// unless one is already pending

					if (!DesignActivity.isConfigureOpen) {

						DesignActivity.instance.startActivityForResult(intent, 1);
					}

					DesignActivity.isConfigureOpen = true;
				}
			}

			return true;
		}	// End onTouch
	
	};
}
