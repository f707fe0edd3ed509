/*
 * Supplies the rows of the dial-pad search results, one per matched call record or contact from
 * DialDisplayManager. Each row shows a title and an info line, and the characters that matched the
 * dialled input are drawn in a different colour. getView reuses a convertView when it is a
 * ViewGroup and otherwise inflates a new row. In both cases setContactViewInfo fills the row from
 * the MatchedResult at that position.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.DialDisplayManager;
import com.jalviro.data.PhoneNumberMatch;
import com.jalviro.data.UserLocationManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialFindAdapter extends BaseAdapter {

	/**
	 * Held weakly so the adapter does not keep a closed activity alive. If the activity is gone,
	 * createContactView returns null.
	 */
	private WeakReference<Activity> owner;
	
	public DialFindAdapter(Activity activity){
		owner = new WeakReference<Activity>(activity);
	}
	
	@Override
	public int getCount() {
		return DialDisplayManager.sharedManager().count();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("Main","dial contact,get view:"+position);
		
		// share layout
		
		if(convertView != null && convertView instanceof ViewGroup){
			setContactViewInfo(position,(ViewGroup)convertView);
		}else {
			convertView = createContactView(position);
		}
		
		return convertView;
	}

	private View createContactView(int position) {
		View view = null;
		Activity activity = owner.get();
		if(activity!= null){
			view = activity.getLayoutInflater().inflate(R.layout.layout_dial_find_item, null);
			// Rows from this adapter are tagged 2, while DialMenuAdapter tags its rows 1.
			view.setTag(Integer.valueOf(2));
			
			if(view instanceof ViewGroup){
				setContactViewInfo(position,(ViewGroup)view);
			}
			
		}
		return view;
	}

	/**
	 * Removes all whitespace from the string, so "ab c\n" becomes "abc". A null string gives "".
	 */
	private static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
	/**
	 * Colours the whole string with the "unfit" colour, then recolours each listed index with the
	 * "fit" colour, one character per index. For "Alice" with indexes [0, 2], 'A' and 'i' are
	 * recoloured. Indexes past the end are skipped. A null list leaves the string unstyled.
	 */
	private  void setSpanStringHighlighted(SpannableString spanString,List<Integer> highlightedIndexes){		
		
		if(highlightedIndexes != null){
			Activity activity = owner.get();
			if(activity != null){
				spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dial_contact_unfit)),0 , spanString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				for (int highlightedIndex : highlightedIndexes) {
					if(highlightedIndex < spanString.length() ){
						spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.dial_contact_fit)),
								highlightedIndex, highlightedIndex + 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}
	
	private void setContactViewInfo(int position, ViewGroup viewGroup) {
		PhoneNumberMatch.MatchedResult matchedResult = DialDisplayManager.sharedManager().getMatchedResult(position);
		
		TextView textView = (TextView)viewGroup.findViewById(R.id.dialContactUserName);
		TextView infoTextView = (TextView)viewGroup.findViewById(R.id.dialContactInfo);
		
		
		SpannableString spanString = null;
		
		// A call-record row shows its number, with matched digits highlighted, and the location
		// looked up from that number.
		if(matchedResult.isCallRecord){
			spanString = new SpannableString(matchedResult.callRecord.phoneNumber);
			setSpanStringHighlighted(spanString,matchedResult.highlightIndexesForNumberOrPinyin);
			textView.setText(spanString);
			
			infoTextView.setText(UserLocationManager.sharedManager().parseLocation(matchedResult.callRecord.phoneNumber));
		}else {

			spanString = new SpannableString(matchedResult.phoneContact.name);
			setSpanStringHighlighted(spanString,matchedResult.highlightIndexesForName);
			textView.setText(spanString);
			// Type 1 shows the top phone without highlights. Type 2 highlights the matched phone.
			// Type 3 highlights the pinyin with blanks removed, so its indexes count positions in
			// that blank-free string. Any other type leaves spanString as the name, so the info
			// line repeats the name.
			switch (matchedResult.matchedType) {
			case 1:
			{
				spanString = new SpannableString(matchedResult.phoneContact.topPhone());
				break;
			}
			case 2:
			{
				spanString = new SpannableString(matchedResult.matchedPhone);
				setSpanStringHighlighted(spanString,matchedResult.highlightIndexesForNumberOrPinyin);

				break;
			}
			case 3:
			{
				spanString = new SpannableString(replaceBlank(matchedResult.phoneContact.totalpy));
				setSpanStringHighlighted(spanString,matchedResult.highlightIndexesForNumberOrPinyin);
				break;
			}
			default:
				break;
			}
			infoTextView.setText(spanString);
		}
	}

}
