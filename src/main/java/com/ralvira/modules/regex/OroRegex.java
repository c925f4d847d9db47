package com.ralvira.modules.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OroRegex {

    private static final Pattern LINK = Pattern.compile("\\b(href|action)(\\s*=\\s*)([\"'])(.*?)\\3",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Appends params to the target of every link and form (href, action): after "?", or after
     * "&amp;" where the target has a query already. Anchors and javascript: or mailto: targets stay.
     */
    public static String parseWapContent(String content, String params) {
        Matcher m = LINK.matcher(content);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String target = m.group(4);
            String lower = target.trim().toLowerCase();
            if (!lower.startsWith("#") && !lower.startsWith("javascript:") && !lower.startsWith("mailto:")) {
                int hash = target.indexOf('#');
                String anchor = hash < 0 ? "" : target.substring(hash);
                String path = hash < 0 ? target : target.substring(0, hash);
                target = path + (path.contains("?") ? "&amp;" : "?") + params + anchor;
            }
            m.appendReplacement(result, Matcher.quoteReplacement(m.group(1) + m.group(2) + m.group(3) + target + m.group(3)));
        }
        m.appendTail(result);
        return result.toString();
    }
}
