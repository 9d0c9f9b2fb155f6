/*
 * Wraps a title text and a progress wheel from one inflated layout and sends the title, wheel
 * text, progress and bar color setters to them. In the layout editor it inflates a different
 * layout and leaves both fields null, so the setters only work at runtime.
 */
package ir.pellavo.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ir.pellavo.R;

public class ProfileWheel extends FrameLayout {
   private TextView title;
	private ProgressWheel pwheel;

	public ProfileWheel(Context context) {
		super(context);
		init();
	}
	
	public ProfileWheel(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}

    public ProfileWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		// The editor preview shows another layout, so title and pwheel stay null in edit mode.
		if(!isInEditMode()){
			View customView=inflate(getContext(), R.layout.custom_profile_wheel, null);
			title=(TextView) customView.findViewById(R.id.customProfile_title);
			pwheel=(ProgressWheel) customView.findViewById(R.id.customProfile_wheel);
			addView(customView);
		}else{
			addView(inflate(getContext(), R.layout.custom_pic_holder, null));
		}
		
	}
	
	public void setTitle(String txtTitle){
		title.setText(txtTitle);
	}
	
	public void setWheelText(String txtWheel){
		pwheel.setText(txtWheel);
	}

	public void setWheelProgress(int progress){
		pwheel.setProgress(progress);
	}
 public void setWheelColor(int color){
	 pwheel.setBarColor(color);
 }
}
