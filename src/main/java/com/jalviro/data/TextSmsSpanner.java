/*
 * Turns message text into a SpannableString with clickable links, clickable phone numbers and
 * inline emoticon images. createSpnnableString() scans from left to right, running three regex
 * searches from the current position through createSmsMatch(). Links become an HttpSpan, which
 * opens the URL with an ACTION_VIEW intent. Phone numbers become a TelSpan, which stores the
 * number on the clicked view and asks a ContextMenuOpenner to show a menu. Tokens such as "[07]"
 * become an ImageSpan built from a drawable resource named face_07.
 */
package com.jalviro.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.jalviro.R;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSmsSpanner
{
	private static class SmsMatch
	{
		public String matchString;
		public int matchStart;
		public int matchEnd;

		/**
		 * The position is found again with indexOf from start, which gives the first occurrence of
		 * the matched text at or after start.
		 */
		public SmsMatch(String inString, String matchStr, int start)
		{
			this.matchString = matchStr;
			this.matchStart = inString.indexOf(matchString, start);
			this.matchEnd = this.matchStart + matchString.length();
		}

	}

	public static interface ContextMenuOpenner
	{
		public void openMenu(View view);
	}

	public static class HttpSpan extends URLSpan
	{
		public HttpSpan(String url)
		{
			super(url);
		}

		@Override
		public void onClick(View widget)
		{
			String url = getURL();

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			widget.getContext().startActivity(intent);
		}
	}

	public static class TelSpan extends ClickableSpan
	{

		private String phone;
		/**
		 * Held weakly, so the span does not keep the opener alive; once the opener is gone, a
		 * click only sets the view's tag.
		 */
		private WeakReference<ContextMenuOpenner> openner;

		public TelSpan(String phone, ContextMenuOpenner openner)
		{
			this.phone = phone;
			this.openner = new WeakReference<TextSmsSpanner.ContextMenuOpenner>(
					openner);
		}

		@Override
		public void onClick(View widget)
		{
			// The number is placed on the view under R.id.sms_text_tel_span_phone before the menu
			// opens, so the menu code can read it back from the view.
			widget.setTag(R.id.sms_text_tel_span_phone, phone);
			ContextMenuOpenner openner = this.openner.get();
			if (openner != null)
			{
				openner.openMenu(widget);
			}
		}
	}

	private static SmsMatch createSmsMatch(String inString, int start,
			String reg)
	{
		LogManager.i("SMSX", "create sms match,str:%s,start:%d,reg:%s",
				inString, start, reg);
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(inString);

		// find(start) searches from start onward; null means that pattern has no further match in
		// the text.
		if (!matcher.find(start))
		{
			LogManager.i("SMSX", "create sms match,not found");
			return null;
		}
		else
		{
			SmsMatch match = new SmsMatch(inString, matcher.group(), start);
			LogManager.i("SMSX", "create sms matched:%s,start:%d,end:%d",
					match.matchString, match.matchStart, match.matchEnd);
			return match;
		}
	}

	public static SmsMatch matchPhone(String inString, int start)
	{
		// Matches 7 to 14 digits, optionally preceded by a bracketed 3–4 digit area code, a 3–4
		// digit code and a dash, or one whitespace character. For example, in "tel 1234567" the
		// match is " 1234567", including the space.
		return createSmsMatch(inString, start,
				"(\\(\\d{3,4}\\)|\\d{3,4}-|\\s)?\\d{7,14}");
	}

	private static SmsMatch matchURL(String inString, int start)
	{
		// Matches http, https or ftp links with a dotted host, a 2–4 letter final label, an
		// optional port and an optional path.
		return createSmsMatch(
				inString,
				start,
				"(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
	}

	private static SmsMatch matchIcon(String inString, int start)
	{
		// Matches exactly two digits in square brackets, such as "[07]".
		return createSmsMatch(inString, start, "\\[\\d{2,2}\\]");
	}

	/**
	 * Each pass spans whichever of URL, phone and icon starts first, and jumps to its end, so a
	 * later URL or phone does not skip an icon or phone before it. Without openner, only icons are
	 * spanned.
	 */
	public static SpannableString createSpnnableString(Context context,
			String inStr, ContextMenuOpenner openner)
	{
		SpannableString ret = new SpannableString(inStr);

		try
		{
			int start = 0;
			while (start < inStr.length())
			{
				LogManager.i("SMSX", "start parse:%s,start:%d", inStr, start);
				SmsMatch icon = matchIcon(inStr, start);
				// When there is no icon, it is treated as starting at the end of the text, so any
				// earlier link or phone number takes precedence.
				int iconStart = (icon != null) ? icon.matchStart : inStr.length();
				if (openner != null)
				{
					SmsMatch phone = matchPhone(inStr, start);
					int phoneStart = (phone != null) ? phone.matchStart : inStr.length();
					SmsMatch match = matchURL(inStr, start);
					// A link is chosen only when it starts strictly before both the phone match
					// and the icon match.
					if (match != null && match.matchStart >= 0 && match.matchStart < phoneStart
							&& match.matchStart < iconStart)
					{
						HttpSpan httpSpan = new HttpSpan(match.matchString);
						ret.setSpan(httpSpan, match.matchStart, match.matchEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = match.matchEnd;

						continue;
					}

					match = phone;
					if (match != null && match.matchStart >= 0 && match.matchStart < iconStart)
					{
						TelSpan telSpan = new TelSpan(match.matchString,
								openner);
						ret.setSpan(telSpan, match.matchStart, match.matchEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = match.matchEnd;
						continue;
					}
				}

				SmsMatch match = icon;
				if (match != null && match.matchStart >= 0)
				{
					ImageSpan span = createImageSpan(context, match.matchString);
					if (span == null)
					{
						// When no drawable exists for the token, start moves forward one character
						// per pass until it passes that token, which then stays plain text.
						++start;
						continue;
					}

					ret.setSpan(span, match.matchStart, match.matchEnd,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					start = match.matchEnd;
				}
				else
				{
					// No icon remains and no earlier link or phone was found, so nothing else can
					// be spanned.
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Spans already set before an exception are kept in the returned string.
			e.printStackTrace();
		}
		return ret;
	}

	public static ImageSpan createImageSpan(Context context, int index)
	{
		StringBuffer buffer = new StringBuffer("face_");
		// Indexes below 10 are zero-padded, e.g. 7 gives "face_07" and 12 gives "face_12".
		if (index < 10)
		{
			buffer.append('0');
		}
		buffer.append(index);
		ImageSpan span = null;
		try
		{
			int resId = context.getResources().getIdentifier(buffer.toString(),
					"drawable", context.getPackageName());
			// getIdentifier() returns 0 for an unknown name, and getDrawable(0) then throws; the
			// exception is caught and null is returned.
			Drawable drawable = context.getResources().getDrawable(resId);
			// The bounds must be set for the ImageSpan to draw at the drawable's natural size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return span;
	}

	private static ImageSpan createImageSpan(Context context, String matchString)
	{
		ImageSpan ret = null;
		try
		{
			if (matchString.length() >= 3 && matchString.charAt(0) == '['
					&& matchString.charAt(matchString.length() - 1) == ']')
			{
				// Strips the brackets, e.g. "[07]" gives "07", which parses to 7.
				String indexString = matchString.substring(1,
						matchString.length() - 1);
				if (TextUtils.isDigitsOnly(indexString))
				{
					ret = createImageSpan(context,
							Integer.parseInt(indexString));
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}
}
