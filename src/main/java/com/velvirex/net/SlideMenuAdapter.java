/*
 * Builds the sliding menu's rows from the static Options table and shows whether queued changes
 * are waiting to sync. The constructor inflates one row per option into the slideMenuList
 * container, with its icon scaled to about 30dp and tinted white. It then looks up the sync views
 * and runs UpdateStatus. Row taps call ItemClickListener, and plus-button taps on Plusable options
 * call PlusClickListener, each with the option's index, so both listeners need setting before the
 * user taps. UpdateStatus is also called from SyncEngine.SetupRecovery whenever the unsynced queue
 * changes.
 */
package com.velvirex.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlideMenuAdapter{
	/**
	 * Title and Icon hold resource ids for a string and a drawable; Plusable adds a plus button to
	 * the row.
	 */
	public static class Option{
		public int Icon = 0;
		public int Title = 0;
		public boolean Plusable = false;
		
		public Option(int title, int icon){
			Icon = icon;
			Title = title;
		}
		
		public Option(int title, int icon, boolean plusable){
			Icon = icon;
			Title = title;
			Plusable = plusable;
		}
	}
	
	/**
	 * Array order is the row order and the position passed to both listeners, 0 for appointments
	 * through 6 for plan; only the first two rows get a plus button.
	 */
	public static Option[] Options = new Option[]{
		new Option(R.string.dashBtnAppointments, R.drawable.dashboard_appointments, true),
		new Option(R.string.dashBtnContacts, R.drawable.dashboard_contacts, true),
		new Option(R.string.dashBtnCalendar, R.drawable.dashboard_calendar),
		new Option(R.string.dashBtnProfile, R.drawable.dashboard_profile),
		new Option(R.string.dashBtnTemplates, R.drawable.dashboard_templates),
		new Option(R.string.dashBtnSettings, R.drawable.dashboard_settings),
		new Option(R.string.dashBtnPlan, R.drawable.dashboard_plan)
	};
	
    AdapterView.OnItemClickListener PlusClickListener;
    AdapterView.OnItemClickListener ItemClickListener;
    View.OnClickListener SyncClickListener;
    LinearLayout container;
    LayoutInflater inflater;
    Global global;
    View v;
    int iconWidth;
    int iconHeight;
    boolean stopMid = false;
    
    
    
    View slideMenuSyncing;
    ImageView imageRotateView;
    TextView syncingStatus;
    Drawable syncingRotating;
    Drawable syncingDone;
    
    
	public SlideMenuAdapter(Global global, View v){
		this.global = global;
		this.v = v;
		
		container = (LinearLayout)v.findViewById(R.id.slideMenuList);
		inflater = (LayoutInflater) global.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        // 30dp is converted to pixels; at a density of 2.0 that is 60, giving a 60 by 51 icon,
        // since the height is 85% of the width.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, global.getResources().getDisplayMetrics());
        iconWidth  = (int)(px);
        iconHeight = (int)(px * 0.85f);

        CreateItems();
        
        slideMenuSyncing = v.findViewById(R.id.slideMenuSyncing);
        imageRotateView  = (ImageView)v.findViewById(R.id.slidingMenuSyncingRotator);
        syncingStatus    = (TextView)v.findViewById(R.id.slideMenuSyncStatus);
        
        
        
        // Both sync drawables get the same white tint as the row icons.
        syncingRotating = global.getResources().getDrawable(R.drawable.dashboard_sync);
        overlay(syncingRotating, global.getResources().getColor(android.R.color.white));
        
        syncingDone = global.getResources().getDrawable(R.drawable.check_mark);
        overlay(syncingDone, global.getResources().getColor(android.R.color.white));

        // Tapping the sync area clears the status text and hides the rotating image.
        slideMenuSyncing.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				StopSyncingDisplay();
			}
        });
        
        
	    UpdateStatus();
	}
	
	void CreateItems(){
	    for(int i=0; i<Options.length; i++){
	    	container.addView(getView(i));
	    }
	}
	
	/**
	 * An empty unsynced queue shows the syncing area and hides the offline notice, and one or more
	 * queued posts does the reverse; GetList may read the queue from its file on first use.
	 */
	public void UpdateStatus(){
		SyncEngine.Unsynced unsynced = global.GetUnsynced();
		if(unsynced.GetList().isEmpty()){
			v.findViewById(R.id.slideMenuOffline).setVisibility(View.GONE);
			v.findViewById(R.id.slideMenuSyncing).setVisibility(View.VISIBLE);
		}
		else{
			v.findViewById(R.id.slideMenuOffline).setVisibility(View.VISIBLE);
			v.findViewById(R.id.slideMenuSyncing).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The matrix zeroes each source colour channel, keeps source alpha and adds r, g and b as
	 * constants, so every visible pixel becomes one flat colour; for the white used at each call
	 * in this class, r, g and b come to 255, 256 and 255, which the filter clamps to full white.
	 */
	private void overlay(Drawable img, int color){
	    int r = (color & 0xff0000) / 65535;
	    int g = (color & 0xff00) / 255;
	    int b = color & 0xff;
	    float[] matrix = { 0, 0, 0, 0, r,
	                       0, 0, 0, 0, g,
	                       0, 0, 0, 0, b,
	                       0, 0, 0, 1, 0 };
	    ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
	    img.setColorFilter(colorFilter);
	}
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    	ItemClickListener = listener;
    }
    
    public void setOnPlusClickListener(AdapterView.OnItemClickListener listener) {
    	PlusClickListener = listener;
    }

    
    
    
    
    
	/**
	 * Makes one full turn about the view's centre every 1500 ms, repeated without end at constant
	 * speed.
	 */
	RotateAnimation CenterPointRotate(){
		RotateAnimation r = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		r.setDuration(1500);
		r.setRepeatCount(Animation.INFINITE);
		r.setInterpolator(global, android.R.anim.linear_interpolator);
		r.cancel();
		return r;
	}
	
	/**
	 * Fades from full opacity toward 10% after a 300 ms offset, over 1000 ms with a cycle
	 * interpolator, repeated without end.
	 */
	AlphaAnimation FadePulse(){
		AlphaAnimation r = new AlphaAnimation(1, .1f);
		r.setDuration(1000);
		r.setRepeatCount(Animation.INFINITE);
		r.setStartOffset(300);
		r.setInterpolator(global, android.R.anim.cycle_interpolator);
		return r;
	}
	
	/**
	 * delay is the offset in ms before the fade to fully transparent begins.
	 */
	AlphaAnimation FadeOut(int duration, int delay){
		AlphaAnimation r = new AlphaAnimation(1, 0);
		r.setStartOffset(delay);
		r.setDuration(duration);
		return r;
	}
	
	AlphaAnimation FadeIn(int duration){
		AlphaAnimation r = new AlphaAnimation(0, 1);
		r.setDuration(duration);
		return r;
	}
	
    public void StopSyncingDisplay(){
    	syncingStatus.setText("");
    	imageRotateView.setVisibility(View.GONE);
    }
	
    /**
     * Records the view's bounds in its tag at touch-down; returning false leaves the touch
     * unconsumed, so the click listener still fires.
     */
    void SetupHighlighting(View view){
        view.setOnTouchListener(new View.OnTouchListener() {  
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // remember the view bounds at touch start
                    v.setTag(new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
                    break;
                }
                return false;
            }             
        });
    }
    
    
	public View getView(final int position) {
	    final View rowView = inflater.inflate(R.layout.slide_menu_option, null, false);
	    
	    final TextView mainButton = ((TextView)rowView.findViewById(R.id.slideMenuOptionTitle));
	    mainButton.setText(Options[position].Title);


        // The icon resource has to be a BitmapDrawable, or the cast throws; its bitmap is rescaled
        // with filtering to iconWidth by iconHeight before tinting.
        final Drawable icon = new BitmapDrawable(global.getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) global.getResources().getDrawable(Options[position].Icon)).getBitmap(), iconWidth, iconHeight, true));
        overlay(icon, global.getResources().getColor(android.R.color.white));
        mainButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	    
		SetupHighlighting( mainButton );
	    
	    mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // No AdapterView exists here, so null is passed; the row view and option index
                // identify the tap.
                ItemClickListener.onItemClick(null, rowView, position, 0);
			}
	     });
	    
	    
	    // Only plusable options reveal the plus image, which reports itself rather than the row as
	    // the view argument.
	    if(Options[position].Plusable){
		    final ImageView plusButton = ((ImageView)rowView.findViewById(R.id.slideMenuOptionPlus));
		    plusButton.setVisibility(View.VISIBLE);
		    SetupHighlighting(plusButton);
		    plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                PlusClickListener.onItemClick(null, plusButton, position, 0);
				}
		     });
	    }
	    
	    return rowView;
	}

}
