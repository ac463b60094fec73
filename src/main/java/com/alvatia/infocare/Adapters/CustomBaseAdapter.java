/*
 * Shows a list of ViewconveyanceData rows, inflating one listrow layout per visible row and
 * caching its eighteen text views in a ViewHolder stored as the view's tag. Position 0 is drawn as
 * a header: every column is bold, the three numeric columns show fixed labels and the attachment
 * column shows a string resource. Every other position uses the normal typeface, turns the numeric
 * values into text and shows the attachment as a clickable HTML link when one is set. makeLinks is
 * separate from getView and attaches caller-supplied click spans to substrings of any TextView.
 */
package com.alvatia.infocare.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvatia.infocare.R;
import com.alvatia.infocare.data.ViewconveyanceData;

import java.util.List;

public class CustomBaseAdapter extends BaseAdapter {

	/**
	 * Used only to get the LayoutInflater service in getView.
	 */
	Context context;
	/**
	 * The caller's list object itself is kept, not a copy; position 0 of it is the header row.
	 */
	List<ViewconveyanceData> rowItems;
	
	public CustomBaseAdapter(Context context, List<ViewconveyanceData> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public int getCount() {
		  // The count includes the header at position 0, so a list with only the header shows one
		  // bold row.
		  return rowItems.size();
	}

	public Object getItem(int position) {
		return rowItems.get(position);
	}

	public long getItemId(int position) {
		// indexOf returns the first equal element, so an item that appears twice gets the id of
		// its first occurrence; with items A, B, A, position 2 gets id 0.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Recycled views already carry their holder in the tag, so lookups happen only when a new
		// row is inflated.
		if (convertView == null)
		{
	
		    convertView = inflater.inflate(R.layout.listrow, null);
		    holder = new ViewHolder();
		    
		    holder.txt0 = (TextView) convertView.findViewById(R.id.tvName0);
		    holder.txt1 = (TextView) convertView.findViewById(R.id.tvName1);
		    holder.txt2 = (TextView) convertView.findViewById(R.id.tvName2);
		    holder.txt3 = (TextView) convertView.findViewById(R.id.tvName3);
		    holder.txt4 = (TextView) convertView.findViewById(R.id.tvName4);
		    holder.txt5 = (TextView) convertView.findViewById(R.id.tvName5);
		    holder.txt6 = (TextView) convertView.findViewById(R.id.tvName6);
		    holder.txt7 = (TextView) convertView.findViewById(R.id.tvName7);
		    holder.txt8 = (TextView) convertView.findViewById(R.id.tvName8);
		    holder.txt9 = (TextView) convertView.findViewById(R.id.tvName9);
		    holder.txt10 = (TextView) convertView.findViewById(R.id.tvName10);
		    holder.txt11 = (TextView) convertView.findViewById(R.id.tvName11);
		    holder.txt12 = (TextView) convertView.findViewById(R.id.tvName12);
		    holder.txt13 = (TextView) convertView.findViewById(R.id.tvName13);
		    holder.txt14 = (TextView) convertView.findViewById(R.id.tvName14);
		    holder.txt15 = (TextView) convertView.findViewById(R.id.tvName15);
		    holder.txt16 = (TextView) convertView.findViewById(R.id.tvName16);
		    holder.txt17 = (TextView) convertView.findViewById(R.id.tvName17);

		    // Storing the holder lets later calls for a recycled view skip all eighteen
		    // findViewById lookups.
		    convertView.setTag(holder);
		}else
            holder = (ViewHolder) convertView.getTag();

		ViewconveyanceData row_pos = (ViewconveyanceData) getItem(position);

		// A recycled view may have been a header or a data row before, so each branch sets the
		// typeface on every column rather than only where it differs from the default.
		if (position == 0)
		{
		    holder.txt0.setTypeface(null, Typeface.BOLD);
		    holder.txt1.setTypeface(null, Typeface.BOLD);
		    holder.txt2.setTypeface(null, Typeface.BOLD);
		    holder.txt3.setTypeface(null, Typeface.BOLD);
		    holder.txt4.setTypeface(null, Typeface.BOLD);
		    holder.txt5.setTypeface(null, Typeface.BOLD);
		    holder.txt6.setTypeface(null, Typeface.BOLD);
		    holder.txt7.setTypeface(null, Typeface.BOLD);
		    holder.txt8.setTypeface(null, Typeface.BOLD);
		    holder.txt9.setTypeface(null, Typeface.BOLD);
		    holder.txt10.setTypeface(null, Typeface.BOLD);
		    holder.txt11.setTypeface(null, Typeface.BOLD);
		    holder.txt12.setTypeface(null, Typeface.BOLD);
		    holder.txt13.setTypeface(null, Typeface.BOLD);
		    holder.txt14.setTypeface(null, Typeface.BOLD);
		    holder.txt15.setTypeface(null, Typeface.BOLD);
		    holder.txt16.setTypeface(null, Typeface.BOLD);
		    holder.txt17.setTypeface(null, Typeface.BOLD);

		    holder.txt0.setText(row_pos.getId());
		    holder.txt1.setText(row_pos.getEntry_Date());
		    holder.txt2.setText(row_pos.getCall_Type());
		    holder.txt3.setText(row_pos.getCall_Number());
		    holder.txt4.setText(row_pos.getCustomer_Name());
		    holder.txt5.setText(row_pos.getStartTime());
		    holder.txt6.setText(row_pos.getFinishTime());
		    holder.txt7.setText(row_pos.getLocationFrom());
		    holder.txt8.setText(row_pos.getLocationTO());
		    holder.txt9.setText(row_pos.getMode());
		    // The header shows column titles here instead of the first item's numeric values.
		    holder.txt10.setText("Point");
		    holder.txt11.setText("Distance");
		    holder.txt12.setText("CLAmount");
		    holder.txt13.setText(row_pos.getType());
		    holder.txt14.setText(row_pos.getComments());
		    holder.txt15.setText(row_pos.getSupporting());
		    holder.txt16.setText(row_pos.getRemark());
            // This overload takes a string resource id and shows that resource's text.
            holder.txt17.setText(R.string.str_Attachment);

		}
		else
		{
		    holder.txt0.setTypeface(null, Typeface.NORMAL);
		    holder.txt1.setTypeface(null, Typeface.NORMAL);
		    holder.txt2.setTypeface(null, Typeface.NORMAL);
		    holder.txt3.setTypeface(null, Typeface.NORMAL);
		    holder.txt4.setTypeface(null, Typeface.NORMAL);
		    holder.txt5.setTypeface(null, Typeface.NORMAL);
		    holder.txt6.setTypeface(null, Typeface.NORMAL);
		    holder.txt7.setTypeface(null, Typeface.NORMAL);
		    holder.txt8.setTypeface(null, Typeface.NORMAL);
		    holder.txt9.setTypeface(null, Typeface.NORMAL);
		    holder.txt10.setTypeface(null, Typeface.NORMAL);
		    holder.txt11.setTypeface(null, Typeface.NORMAL);
		    holder.txt12.setTypeface(null, Typeface.NORMAL);
		    holder.txt13.setTypeface(null, Typeface.NORMAL);
		    holder.txt14.setTypeface(null, Typeface.NORMAL);
		    holder.txt15.setTypeface(null, Typeface.NORMAL);
		    holder.txt16.setTypeface(null, Typeface.NORMAL);
		    holder.txt17.setTypeface(null, Typeface.NORMAL);

		    holder.txt0.setText(row_pos.getId());
		    holder.txt1.setText(row_pos.getEntry_Date());
		    holder.txt2.setText(row_pos.getCall_Type());
		    holder.txt3.setText(row_pos.getCall_Number());
		    holder.txt4.setText(row_pos.getCustomer_Name());
		    holder.txt5.setText(row_pos.getStartTime());
		    holder.txt6.setText(row_pos.getFinishTime());
		    holder.txt7.setText(row_pos.getLocationFrom());
		    holder.txt8.setText(row_pos.getLocationTO());
		    holder.txt9.setText(row_pos.getMode());
		    // Concatenating with an empty string makes the value a String, so a numeric value is
		    // shown as text and does not go to the setText(int) overload that treats its argument
		    // as a resource id.
		    holder.txt10.setText(""+row_pos.getPoin());
		    holder.txt11.setText(""+row_pos.getDistance());
		    holder.txt12.setText(""+row_pos.getClAmount());
		    holder.txt13.setText(row_pos.getType());
		    holder.txt14.setText(row_pos.getComments());
		    holder.txt15.setText(row_pos.getSupporting());
		    holder.txt16.setText(row_pos.getRemark());

            // TextUtils.isEmpty is true for both null and an empty string, so either leaves the
            // column blank.
            if(TextUtils.isEmpty(row_pos.getAttachment())){
                holder.txt17.setText("");
            }else {
                // Html.fromHtml turns the anchor into a link span whose visible text is "View" and
                // whose target is the attachment value; for an attachment of report.pdf the anchor
                // is built as href=report.pdf.
                holder.txt17.setText(Html.fromHtml("<html><body><a href="+row_pos.getAttachment()+">View</a></body></html>"));
                // Without LinkMovementMethod the link span is drawn but touches on it are not
                // handled.
                holder.txt17.setMovementMethod(LinkMovementMethod.getInstance());
            }
		}
		return convertView;
	}

	/**
	 * Holds the eighteen column views of one inflated row so getView can refill them by field.
	 */
	private class ViewHolder 
	{
	    TextView txt1, txt2, txt3, txt4, txt5, txt6,txt0,txt7,txt8,txt9,txt10,txt11,txt12,txt13,txt14,txt15,txt16,txt17;
	}
	

	/** Makes each given substring of the text view's text clickable with the matching span. **/
	public void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans){
	    // The span string starts from the view's current text; each link must occur in it and
	    // clickableSpans must be at least as long as links.
	    SpannableString spannableString = new SpannableString(textView.getText());
	    for (int i = 0; i < links.length; i++) {
	        ClickableSpan clickableSpan = clickableSpans[i];
	        String link = links[i];

	        // Only the first occurrence of each link gets a span; for the text "Terms and Privacy"
	        // and the link "Privacy", the start is 10 and the span covers 10 to 17.
	        int startIndexOfLink = textView.getText().toString().indexOf(link);
	        spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	            	
	    }
	    // The movement method routes touches to the clickable spans; without it they do not
	    // respond.
	    textView.setMovementMethod(LinkMovementMethod.getInstance());
	    // SPANNABLE keeps the text as a Spannable so the spans stay in effect.
	    textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }	        	
}
