/*
 * Makes a TextView's text clickable through a ClickableSpan and LinkMovementMethod. Each
 * constructor wraps the whole current text in a span that forwards taps to the view's own click
 * handling. makeLinkable(String, String) then swaps that span for one that opens a URL in an
 * ACTION_VIEW activity.
 */
package com.syleren.extension;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LinkedTextView extends TextView {
	Context mContext;
	
	public LinkedTextView(Context context) {
		super(context);
		mContext = context;
		makeLinkable();
	}

	public LinkedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		makeLinkable();
	}

	public LinkedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		makeLinkable();
	}

	private void makeLinkable() {
		// Runs from every constructor after super has applied any XML attributes, so the span
		// covers the text set in the layout.
		SpannableString ss = SpannableString.valueOf(getText());
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				performClick();
			}
		}, 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		setText(ss);
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public void makeLinkable(String linkableText, final String url) {
		String text = this.getText().toString();
		// This is built from the plain string, so the whole-text click span from construction is
		// dropped and only the URL span remains.
		SpannableString ss = SpannableString.valueOf(text);
		// If linkableText does not occur, these defaults make the whole text the link. Otherwise
		// only its first occurrence is linked: for "Read terms" and "terms", start is 5 and end is
		// 10.
		int start = 0, end = ss.length();
		if(text.contains(linkableText)) {
			start = text.indexOf(linkableText);
			end = start + linkableText.length();
		} 
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				 mContext.startActivity(new Intent(Intent.ACTION_VIEW,  
		                    Uri.parse(url)));  
			}
		}, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		setText(ss);
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
