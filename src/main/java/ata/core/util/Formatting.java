/*
 * Turns message strings with bracketed tags, such as [b]...[/b] or [colorName]...[/colorName],
 * into plain or styled text and fills MessageFormat placeholders from the arguments.
 * plainFormattedString drops every tag and formats once. richFormattedString walks the text tag by
 * tag, formats each stretch, and turns each closed tag into a bold or color span. Color names
 * resolve to color resources through a cache.
 */
package ata.core.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import ata.core.ATAApplication;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

public class Formatting {
    /**
     * Caches resolved colors by resource name, so each name is looked up in the resources only
     * once.
     */
    private static Map<String, Integer> colors = new HashMap<String, Integer>();
    
    public static int getColorValue(String name) {
        Context context = ATAApplication.sharedApplication;
        Integer result = colors.get(name);
        if (result == null) {
            
            int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
            if (id != 0) {
                result = context.getResources().getColor(id);
            } else {
                // An unknown color name throws instead of falling back, so a misspelled tag in
                // rich text fails at its closing tag.
                throw new RuntimeException("No such color resource: " + name);
            }
            colors.put(name, result);
        }
        return result;
    }
    /**
     * Matches one opening or closing tag made of word characters in square brackets, e.g. "[b]" or
     * "[/red]".
     */
    private static Pattern tagPattern = Pattern.compile("(\\[/?\\w+\\])");
    
    public static String plainFormattedString(String message, Object... args) {
        // Splitting on tags and rejoining the parts removes the tags. For example, "Hi [b]{0}[/b]"
        // becomes "Hi {0}", then "Hi Ann" for the argument "Ann".
        String[] parts = tagPattern.split(message);
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return MessageFormat.format(builder.toString(), args);
    }
    
    private static class Style {
        final String tag;
        final int start;
        Style(String tag, int start) {
            this.tag = tag;
            this.start = start;
        }
    }
    
    public static Spannable richFormattedString(String message, Object... args) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        LinkedList<Style> styles = new LinkedList<Style>();

        while(true) {
            // A limit of 2 splits only at the first tag and keeps an empty trailing part, so the
            // tag can be cut out between the two parts even when it ends the message.
            String[] parts = tagPattern.split(message, 2);
            
            if (parts.length > 0) {
                result.append(MessageFormat.format(parts[0],args));
            }
            if (parts.length < 2) {
                break;
            } else {
                // Drops the brackets, leaving e.g. "b" or "/b".
                String tag = message.substring(parts[0].length()+1, message.length()-parts[1].length()-1);
                if (tag.startsWith("/")) {
                    // A closing tag pops the most recently opened style whatever name follows the
                    // slash, so tags must nest in order. For "[b]Hi {0}[/b]" with "Ann", "b" is
                    // pushed at offset 0, "Hi Ann" is appended, and "/b" sets bold from 0 to 6. A
                    // closing tag with nothing open throws NoSuchElementException.
                    Style style = styles.removeFirst();
                    String tagName = style.tag;
                    CharacterStyle span;
                    if (tagName.equals("b")) {
                        span = new StyleSpan(android.graphics.Typeface.BOLD);
                    } else {
                        span = new ForegroundColorSpan(getColorValue(tagName));
                    }
                    result.setSpan(span, style.start, result.length(), 0);
                } else {
                    styles.addFirst(new Style(tag, result.length()));
                }
                message = parts[1];
            }
        }
        
        return result;
    }
}
