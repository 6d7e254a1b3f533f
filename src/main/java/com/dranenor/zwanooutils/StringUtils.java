package com.dranenor.zwanooutils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class StringUtils {
	/**
	 * Removes the first two occurrences of token and applies the styles to the text between them:
	 * "42##ms##" gives "42ms" with "ms" styled. Text without a pair of tokens comes back as it is.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... styles) {
		String plain = text.toString();
		int start = plain.indexOf(token);
		int end = start < 0 ? -1 : plain.indexOf(token, start + token.length());
		if (end < 0) {
			return text;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		builder.delete(end, end + token.length());
		builder.delete(start, start + token.length());
		end -= token.length();
		for (CharacterStyle style : styles) {
			builder.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
