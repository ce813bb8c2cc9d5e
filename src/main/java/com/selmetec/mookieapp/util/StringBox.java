package com.selmetec.mookieapp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringBox {

    private static final Pattern URL_PATTERN = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:\\S*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})",
            Pattern.CASE_INSENSITIVE);

    /**
     * Splits at each occurrence of the literal separator; empty parts, including a trailing one,
     * are kept only when keepEmpty is true.
     */
    public static String[] split(String s, String separator, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int pos = s.indexOf(separator, start);
            String part = pos == -1 ? s.substring(start) : s.substring(start, pos);
            if (keepEmpty || part.length() > 0) {
                parts.add(part);
            }
            if (pos == -1) {
                break;
            }
            start = pos + separator.length();
        }
        return parts.toArray(new String[parts.size()]);
    }

    public static String join(String[] parts, String separator) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    // web links (http, https or www.) in the order they appear
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher m = URL_PATTERN.matcher(text);
        while (m.find()) {
            urls.add(m.group());
        }
        return urls;
    }

    // id of the first YouTube video link in the text, or null
    public static String getYoutubeVideoId(String text) {
        Matcher m = YOUTUBE_PATTERN.matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
