/*
 * Shows one event's details: a colour icon, the date as title, the description, and up to four
 * elements joined by commas. setContent stores the event and fills the views at once, so it needs
 * the view built by onCreateView. The colour number is turned into a drawable by
 * imgRessourceFromColorNumber, which other classes can call as well.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.kantech2in1.objects.KTEvent;

public class EventDetailFragment extends Fragment {
    
    KTEvent event;
    View mContentView;
    
    public EventDetailFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        mContentView = inflater.inflate(R.layout.event_detail_view, null);
        TextView title = (TextView)mContentView.findViewById(R.id.tv_navbar_fav);
        title.setText(getResources().getString(R.string.event));
        
        // This screen has no toggle action, so the navbar toggle is hidden.
        ToggleButton button = (ToggleButton)mContentView.findViewById(R.id.tgbtn_navbar_right);
        button.setVisibility(View.INVISIBLE);

        return mContentView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Replaces the shown event and redraws at once; mContentView must already exist.
     */
    public void setContent(KTEvent aEvent) {
        event = aEvent;
        refreshEvent();
    }
    
    private void refreshEvent() {
        
        ImageView imgColor = (ImageView)mContentView.findViewById(R.id.iv_detailevent_colorstate);
        
        imgColor.setImageResource(imgRessourceFromColorNumber(event.getColor()));
        
        TextView topic = (TextView)mContentView.findViewById(R.id.tv_detailevent_title);
        // The event's date is used as the title line.
        topic.setText(event.getDate());
        
        TextView description = (TextView)mContentView.findViewById(R.id.tv_detailevent_subtitle);
        description.setText(event.getDescription());
        
        TextView subDescription = (TextView)mContentView.findViewById(R.id.tv_detailevent_description);
        // Empty elements are skipped so separators appear only between present values, for example
        // "A, C" when the second element is empty, and "B" when only the second is present.
        String elements = (event.getFirstElement().equalsIgnoreCase("") ? "" : event.getFirstElement())
                +(event.getSecondElement().equalsIgnoreCase("") ? "" : (", "+event.getSecondElement()))
                +(event.getThirdElement().equalsIgnoreCase("") ? "" : (", "+event.getThirdElement()))
                +(event.getFourthElement().equalsIgnoreCase("") ? "" : (", "+event.getFourthElement()));
        // Only an empty first element leaves a leading separator, which is cut here, so ", B, C"
        // becomes "B, C".
        subDescription.setText(elements.startsWith(", ") ? elements.substring(2) : elements);
    }
    
    /**
     * Maps the exact strings "0" to "11" to their colour drawables. Any other string, such as "01"
     * or " 3", falls through to 0, and a null colorNo throws at the first equals call.
     */
    public static int imgRessourceFromColorNumber(String colorNo) {
        if (colorNo.equals("0"))
            return R.drawable.ic_color_0;
        else if (colorNo.equals("1"))
            return R.drawable.ic_color_1;
        else if (colorNo.equals("2"))
            return R.drawable.ic_color_2;
        else if (colorNo.equals("3"))
            return R.drawable.ic_color_3;
        else if (colorNo.equals("4"))
            return R.drawable.ic_color_4;
        else if (colorNo.equals("5"))
            return R.drawable.ic_color_5;
        else if (colorNo.equals("6"))
            return R.drawable.ic_color_6;
        else if (colorNo.equals("7"))
            return R.drawable.ic_color_7;
        else if (colorNo.equals("8"))
            return R.drawable.ic_color_8;
        else if (colorNo.equals("9"))
            return R.drawable.ic_color_9;
        else if (colorNo.equals("10"))
            return R.drawable.ic_color_10;
        else if (colorNo.equals("11"))
            return R.drawable.ic_color_11;
        // 0 is returned instead of a drawable when no colour number matches.
        return 0;
    }
}
