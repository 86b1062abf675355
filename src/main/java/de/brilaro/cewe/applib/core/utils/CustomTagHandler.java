/*
 * Used as an Html.TagHandler for ul, ol and li tags, turning them into indented bullet and
 * numbered items. The lists stack records list nesting and olNextIndex holds one counter per open
 * ordered list. An opening li appends a zero-length Ul or Ol marker and, for ordered lists, the
 * number. The closing li replaces that marker with margin spans whose width depends on the nesting
 * depth. Tags must arrive in document order.
 */
package de.brilaro.cewe.applib.core.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import de.brilaro.android.core.ui.UIProperties;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class CustomTagHandler implements Html.TagHandler {

    /**
     * Base indent in pixels; listItemIndent, twice this, is the step added per nesting level.
     */
    private static final int indent = UIProperties.dipToPix(10f, 10f, 10f, 5f);
    private static final int listItemIndent = indent * 2;
    /**
     * Static instance used only to read a bullet's leading margin when computing offsets.
     */
    private static final VariableSizeBulletSpan bullet = new VariableSizeBulletSpan(indent);

    /**
     * Each ol pushes its own counter, so nested ordered lists number independently.
     */
    Stack<String> lists = new Stack<String>();
    Stack<Integer> olNextIndex = new Stack<Integer>();


    @Override
    public void handleTag(final boolean opening, final String tag, Editable output, final XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {

            if (opening) {
                lists.push(tag);
            } else {
                lists.pop();
            }

        } else if (tag.equalsIgnoreCase("ol")) {

            if (opening) {
                lists.push(tag);
                olNextIndex.push(1);
            } else {
                lists.pop();
                olNextIndex.pop();
            }

        } else if (tag.equalsIgnoreCase("li")) {

            if (opening) {

                // Makes every item start on its own line.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                // An li outside any list calls peek on an empty Stack, which throws
                // EmptyStackException.
                String parentList = lists.peek();

                if (parentList.equalsIgnoreCase("ol")) {

                    start(output, new Ol());

                    output.append(olNextIndex.peek().toString() + ". ");

                    // After writing "1. " the counter on top becomes 2 for the next item of the
                    // same list.
                    olNextIndex.push(olNextIndex.pop() + 1);

                } else if (parentList.equalsIgnoreCase("ul")) {

                    start(output, new Ul());

                }

            } else {

                String list = lists.peek();

                if (list.equalsIgnoreCase("ul")) {

                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // With indent 10 and bullet margin b: depth 1 gives margin 0 and x 10; depth 2
                    // gives margin 20 and x 10-b; depth 3 gives margin 40 and x -10-b.
                    int x = indent;
                    if (lists.size() > 1) {
                        x = indent - bullet.getLeadingMargin(true);
                        if (lists.size() > 2) {
                            x -= (lists.size() - 2) * listItemIndent; //correct list indent from the 3rd level on
                        }
                    }
                    end(output, Ul.class, new LeadingMarginSpan.Standard(listItemIndent * (lists.size() - 1)),
                            createBulletSpan(x));

                } else if (list.equalsIgnoreCase("ol")) {

                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // With indent 10: depth 1 gives 0, depth 2 gives 20, depth 3 gives 40-20=20.
                    // From depth 2 on, the margin is always one listItemIndent.
                    int numberMargin = listItemIndent * (lists.size() - 1);

                    if (lists.size() > 2) {
                        numberMargin -= (lists.size() - 2) * listItemIndent;
                    }

                    end(output, Ol.class, new LeadingMarginSpan.Standard(numberMargin));

                }
            }
        }
    }

    /**
     * Subclasses can override this to supply a different bullet span.
     */
    protected Object createBulletSpan(int margin) {
        return new VariableSizeBulletSpan(margin);
    }

    private static void start(Editable text, Object mark) {
        int len = text.length();
        // A zero-length SPAN_MARK_MARK marker records where the item began while text is appended
        // after it.
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    private static void end(Editable text, Class<?> kind, Object... replaces) {
        int len = text.length();

        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        // For an empty item the marker is removed and no replacement span is set.
        if (where != len) {
            for (Object replace : replaces) {
                text.setSpan(replace, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Object getLast(Spanned text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            // Takes the last element of the array getSpans returns, or null when none exists.
            return objs[objs.length - 1];
        }
    }

    /**
     * Empty marker classes that only identify which kind of list item a marker opened.
     */
    private static class Ul {
    }

    private static class Ol {
    }


}
