/*
 * Turns text containing <a> tags and emoji codes into a styled string for a TextView.
 * buildHtmlSpannable cuts each anchor down to its link text while recording where that text lands.
 * It then adds ImageSpans for emoji matched by EmojiData's pattern and, when asked, HrefSpans over
 * the link ranges. setHtmlText replaces every HrefSpan that has a url with a UrlClickSpan that
 * opens WebActivity. insertEmojiSpans applies the same emoji spans to a given range of an
 * Editable.
 */
package com.welrovex.jdxk.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.activity.WebActivity;
import com.welrovex.jdxk.manager.EmojiData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static Pattern linkPattern = Pattern.compile("<a.*?>.*?</a>");

	public static void setHtmlText(Context context, TextView view, String source) {
		SpannableString strBuilder = buildHtmlSpannable(context, source, 0.45f, true);
		HrefSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), HrefSpan.class);

		for (final HrefSpan span : urls) {
			if (TextUtils.isEmpty(span.url)) {
				continue;
			}
			String url = TextUtils.isEmpty(Uri.parse(span.url).getScheme()) ? "http://" + span.url : span.url;
			int start = strBuilder.getSpanStart(span), end = strBuilder.getSpanEnd(span);
			// The parsed span is removed before the replacement is set, so one clickable span
			// covers the link text.
			strBuilder.removeSpan(span);
			strBuilder.setSpan(new UrlClickSpan(url, context), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// Spans get taps only through a movement method.
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
		view.setText(strBuilder);
	}

	/**
	 * Opens WebActivity from the stored context, passing the url as the 'url' extra.
	 */
	public static class UrlClickSpan extends ClickableSpan {

		private String url;
		private Context context;

		public UrlClickSpan(String url, Context context) {
			this.url = url;
			this.context = context;
		}

		@Override
		public void onClick(View widget) {
			Log.e("linkspan", "span:" + url);
			Intent i = new Intent(context, WebActivity.class);
			i.putExtra("url", url);
			context.startActivity(i);
		};
	}

	/**
	 * Inserts Emoji Spans start with position pos and length len to given editable
	 *
	 * @param context  the context
	 * @param editable given editable
	 * @param pos      start position of inerting
	 * @param len      length of Editable needing to insert Emoji Spans
	 */
	public static void insertEmojiSpans(Context context, Editable editable, int pos, int len) {
		// Matches run on the slice, so their offsets are shifted by pos, and matchedLen holds the
		// end index, not a length. Example: pos 5 and a match at 2..6 in the slice spans 7..11 in
		// the editable. A range that goes past the editable's end does nothing.
		if (len > 0 && editable.length() >= pos + len) {
			CharSequence addedText = editable.subSequence(pos, pos + len);
			Matcher matcher = EmojiData.getPattern().matcher(addedText);
			while (matcher.find()) {
				int matchedPos = matcher.start() + pos;
				int matchedLen = matcher.end() + pos;
				String sub = editable.subSequence(matchedPos, matchedLen).toString();
				Drawable drawable = getEmojiDrawable(context, sub, 0.45f);
				if (drawable != null) {
					editable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matchedPos, matchedLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	/**
	 * Bounds scale the intrinsic size and truncate: a 64x64 drawable at 0.45 becomes 28x28.
	 * Returns null when EmojiData has no drawable for the key.
	 */
	private static Drawable getEmojiDrawable(Context context, String key, float ratio) {
		Drawable src = EmojiData.getDrawable(context, key);
		if (src != null) {
			src.setBounds(0, 0, (int) (src.getIntrinsicWidth() * ratio), (int) (src.getIntrinsicHeight() * ratio));
		}
		return src;
	}

	/**
	 * Takes the first double-quoted value in the tag as the href whenever 'href' appears anywhere
	 * in it, ignoring case, and the text between the first '>' and the next '<' as the link text.
	 */
	private static HrefSpan parseLinkTag(String linkStr) {
		String txt = null, href = null;

		String ss = linkStr;
		if (ss.toLowerCase().contains("href")) {
			int f = ss.indexOf("\"");
			int t = ss.indexOf("\"", f + 1);
			if (t > f)
				href = ss.substring(f + 1, t);
		}

		int f = ss.indexOf(">");
		int t = ss.indexOf("<", f);
		if (t > f)
			txt = ss.substring(f + 1, t);

		HrefSpan result = new HrefSpan(txt, href);
		return result;
	}

	public static SpannableString buildHtmlSpannable(Context context, String source, float ratio, boolean hasLink) {
		ArrayList<HrefSpan> spans = new ArrayList<>();

		if (TextUtils.isEmpty(source)) {
			source = "";
		}

		// A fresh matcher is made after each replacement because the string has changed; each pass
		// finds the first remaining anchor, so earlier recorded ranges stay valid. Example: 'see
		// <a href="x">site</a>!' becomes 'see site!' with the range 4..8. '.' does not match line
		// breaks, so an anchor spanning lines is left in place.
		for (Matcher matcher = linkPattern.matcher(source); matcher.find(); matcher = linkPattern.matcher(source)) {
			int s = matcher.start(), t = matcher.end();
			String pattern = source.substring(s, t);
			HrefSpan span = parseLinkTag(pattern);

			// 用链接文字替换整个 <a> 标签
			String content = source.substring(0, s) + span.getText() + source.substring(t);
			t = s + span.getText().length();

			source = content;
			span.setRange(s, t);
			spans.add(span);
		}

		SpannableString strBuilder = new SpannableString(source);
		// Emoji are matched on the anchor-free text, so an emoji inside link text gets an
		// ImageSpan overlapping the link span.
		Matcher matcher = EmojiData.getPattern().matcher(source);
		while (matcher.find()) {
			int s = matcher.start(), t = matcher.end();
			String pattern = source.substring(s, t);
			Drawable src = getEmojiDrawable(context, pattern, ratio);
			if (src != null) {
				ImageSpan span = new ImageSpan(src, ImageSpan.ALIGN_BOTTOM);
				strBuilder.setSpan(span, s, t, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		if (hasLink) {
			for (HrefSpan span : spans) {
				strBuilder.setSpan(span, span.start, span.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return strBuilder;
	}

	private static class HrefSpan extends ClickableSpan {
		private String text;
		private String url;
		private int start;
		private int end;

		HrefSpan(String txt, String href) {
			text = txt;
			url = href;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
		}

		public String getText() {
			return this.text;
		}

		public void setRange(int s, int t) {
			start = s;
			end = t;
		}

		@Override
		public void onClick(View widget) {
			try {
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(url);
					if (TextUtils.isEmpty(uri.getScheme())) {
						url = "http://" + url;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
