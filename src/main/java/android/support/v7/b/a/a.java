/*
 * Builds a ColorStateList from color selector XML. The public entry skips to the first start tag,
 * the next step requires that tag to be a selector, and the last loop reads only the selector's
 * direct item children. For each item it reads the color and alpha through the theme when one is
 * given, scales the color's alpha, and turns the remaining boolean attributes into a state set.
 * The colors and state sets are collected in parallel arrays, then copied to arrays sized to the
 * item count.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.c.a_2;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Versão menor e mais simples do ColorStateListInflater especificamente
 * para a biblioteca de compatibilidade.
 */
final class a {
	
    /** Modifica o alpha de uma cor usando o alpha especificado */
    private static int a(int color, float alpha) {
        int alphaBytes = Color.alpha(color);
        // For example, an opaque color has alpha 255; with alpha 0.5, 255 * 0.5 = 127.5, which
        // rounds to 128.
        alphaBytes = Math.round(alphaBytes * alpha);
        color = a_2.b(color, alphaBytes);
        return color;
    }

    public static ColorStateList a(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {        
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // The body is empty: the loop stops at the first start tag or at the end of the document.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Lê até achar a tag de início.
        }

        // Reached when the document ends before any element appears.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        
        return a(r, parser, attrs, theme);
    }

    /** Cria uma lista de estados de cor partir de um XML */
    private static ColorStateList a(Resources r, XmlPullParser parser,
            AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        final String name = parser.getName();
        // The comparison is case-sensitive, so only a root named exactly selector is accepted.
        if (!name.equals("selector")) {
            throw new XmlPullParserException(
                    parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        
        return b(r, parser, attrs, theme);
    }

    /** Obtém os atributos aplicando o theme, se houver um */
    private static TypedArray a(
            Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // With no theme, attributes come from the resources alone; with a theme, values can also
        // be resolved through it.
        if (theme == null) {
            return res.obtainAttributes(set, attrs);
        }        
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    /** Lê os itens do selector e monta a lista de estados de cor */
    private static ColorStateList b(Resources r, XmlPullParser parser,
            AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
    	
        // Depth of the selector's direct children, the only level where items are read.
        final int innerDepth = parser.getDepth()+1;
        int depth;

        int[][] states = new int[20][];
        int[] colors = new int[states.length];

        int listSize = 0;

        int type;
        // Runs until the end of the document or until an end tag above the item level, which is
        // the selector's own closing tag. For example, with the selector at depth 1 and items at
        // depth 2, the loop exits at the selector's closing tag.
        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth=parser.getDepth()) >= innerDepth
                        || type != XmlPullParser.END_TAG)) {
        	
            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            // Tags nested deeper than the items, and sibling tags with other names, are skipped.
            if (depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            TypedArray array = a(r, theme, attrs, android.support.v7.a.a.j.ColorStateListItem);
            
            // An item with no color attribute still adds an entry, using this fallback.
            int color = array.getColor(android.support.v7.a.a.j.ColorStateListItem_android_color, 0xFFFF00FF);
            float alpha = 1.0f;

            // Extrai os atributos da cor.
            if (array.hasValue(android.support.v7.a.a.j.ColorStateListItem_android_alpha)) {
                alpha = array.getFloat(android.support.v7.a.a.j.ColorStateListItem_android_alpha, 1.0f);
            } else if (array.hasValue(android.support.v7.a.a.j.ColorStateListItem_alpha)) {
                alpha = array.getFloat(android.support.v7.a.a.j.ColorStateListItem_alpha, 1.0f);
            }

            // Coleta os estados desse atributo
            array.recycle();
            int[] stateSet;
            int numAttrs = attrs.getAttributeCount();
            int j = 0;
            // Sized for every attribute, including the color and alpha ones that are skipped
            // below, and trimmed afterwards.
            stateSet = new int[numAttrs];
            for (int i = 0; i < numAttrs; i++) {
                final int stateResId = attrs.getAttributeNameResource(i);
                if (stateResId == android.R.attr.color || stateResId == android.R.attr.alpha ||
                		stateResId == android.support.v7.a.a.a_2.alpha) {
                    // Esse não é um atributo de estado :)
                } else if (attrs.getAttributeBooleanValue(i, false)) {
                    // A true state stores its id and a false state stores the negated id, meaning
                    // the item applies only when that state is absent.
                    stateSet[j++] = stateResId;
                } else {
                    stateSet[j++] = -stateResId;
                }
            }
            // For example, an item with color, state_pressed="true" and state_enabled="false" has
            // numAttrs 3 and j 2, which gives {pressed, -enabled}. An item with only a color gets
            // an empty set.
            stateSet = StateSet.trimStateSet(stateSet, j);

            // Adiciona o estado.
            color = a(color, alpha);
            if(listSize == 0 || stateSet.length == 0) {
            }
            
            // Color and state set are stored at the same index, so index i in both arrays
            // describes the same item.
            colors = c.a(colors, listSize, color);
            states = c.a(states, listSize, stateSet);
            listSize++;
        }

        // Copies only the filled slots, so a selector with no items yields empty arrays.
        int[] colorArr = new int[listSize];
        int[][] stateArr = new int[listSize][];
        System.arraycopy(colors, 0, colorArr, 0, listSize);        
        System.arraycopy(states, 0, stateArr, 0, listSize);
        
        return new ColorStateList(stateArr, colorArr);
    }
}
