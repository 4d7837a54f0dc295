/*
 * Supplies color ints from three sources: a fixed table of named swatches, theme attributes of a
 * Context, and color resources. A themed variant picks a light or a dark resource according to
 * ThemeManager. A single lazily created instance fills the swatch table in its constructor.
 * Resource lookups branch on the platform level because Resources.getColor gained a theme
 * parameter in Android M (API 23), and below that the older one-argument form is used.
 */
package com.lanvarex.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;

import com.lanvarex.feedtimer.util.ThemeManager;

import java.util.HashMap;
import java.util.Map;

public class ColorHelper {
    private static ColorHelper instance = null;
    /**
     * Though static, the map is created and filled only in the constructor, so it exists once
     * getInstance has run.
     */
    private static Map<String, Integer> holoColors;

    public static ColorHelper getInstance() {
        if (instance == null)
            instance = new ColorHelper();

        return instance;
    }

    private ColorHelper() {
        holoColors = new HashMap<String, Integer>();

        // Five hues with fourteen steps each, keyed by the hue name plus a number; 14 is the
        // lightest and 1 the deepest, for example blue14 is (226, 244, 251) and blue1 is (0, 153,
        // 204).
        holoColors.put("blue14", Color.rgb(226, 244, 251));
        holoColors.put("blue13", Color.rgb(197, 234, 248));
        holoColors.put("blue12", Color.rgb(168, 223, 244));
        holoColors.put("blue11", Color.rgb(138, 213, 240));
        holoColors.put("blue10", Color.rgb(109, 202, 236));
        holoColors.put("blue9", Color.rgb(80, 192, 233));
        holoColors.put("blue8", Color.rgb(51, 181, 229));
        holoColors.put("blue7", Color.rgb(44, 177, 225));
        holoColors.put("blue6", Color.rgb(36, 173, 222));
        holoColors.put("blue5", Color.rgb(29, 169, 218));
        holoColors.put("blue4", Color.rgb(22, 165, 215));
        holoColors.put("blue3", Color.rgb(15, 161, 211));
        holoColors.put("blue2", Color.rgb(7, 157, 208));
        holoColors.put("blue1", Color.rgb(0, 153, 204));

        holoColors.put("purple14", Color.rgb(245, 234, 250));
        holoColors.put("purple13", Color.rgb(229, 202, 242));
        holoColors.put("purple12", Color.rgb(221, 188, 238));
        holoColors.put("purple11", Color.rgb(214, 173, 235));
        holoColors.put("purple10", Color.rgb(207, 159, 231));
        holoColors.put("purple9", Color.rgb(203, 151, 229));
        holoColors.put("purple8", Color.rgb(197, 139, 226));
        holoColors.put("purple7", Color.rgb(193, 130, 224));
        holoColors.put("purple6", Color.rgb(186, 117, 220));
        holoColors.put("purple5", Color.rgb(179, 104, 217));
        holoColors.put("purple4", Color.rgb(172, 89, 214));
        holoColors.put("purple3", Color.rgb(167, 80, 211));
        holoColors.put("purple2", Color.rgb(160, 65, 208));
        holoColors.put("purple1", Color.rgb(153, 51, 204));

        holoColors.put("green14", Color.rgb(240, 248, 219));
        holoColors.put("green13", Color.rgb(226, 240, 182));
        holoColors.put("green12", Color.rgb(211, 233, 146));
        holoColors.put("green11", Color.rgb(197, 226, 109));
        holoColors.put("green10", Color.rgb(182, 219, 73));
        holoColors.put("green9", Color.rgb(168, 211, 36));
        holoColors.put("green8", Color.rgb(153, 204, 0));
        holoColors.put("green7", Color.rgb(146, 197, 0));
        holoColors.put("green6", Color.rgb(138, 189, 0));
        holoColors.put("green5", Color.rgb(131, 182, 0));
        holoColors.put("green4", Color.rgb(124, 175, 0));
        holoColors.put("green3", Color.rgb(117, 168, 0));
        holoColors.put("green2", Color.rgb(109, 160, 0));
        holoColors.put("green1", Color.rgb(102, 153, 0));

        holoColors.put("orange14", Color.rgb(255, 246, 223));
        holoColors.put("orange13", Color.rgb(255, 236, 192));
        holoColors.put("orange12", Color.rgb(255, 227, 160));
        holoColors.put("orange11", Color.rgb(255, 217, 128));
        holoColors.put("orange10", Color.rgb(255, 208, 96));
        holoColors.put("orange9", Color.rgb(255, 198, 65));
        holoColors.put("orange8", Color.rgb(255, 189, 33));
        holoColors.put("orange7", Color.rgb(255, 182, 28));
        holoColors.put("orange6", Color.rgb(255, 174, 24));
        holoColors.put("orange5", Color.rgb(255, 167, 19));
        holoColors.put("orange4", Color.rgb(255, 160, 14));
        holoColors.put("orange3", Color.rgb(255, 153, 9));
        holoColors.put("orange2", Color.rgb(255, 145, 5));
        holoColors.put("orange1", Color.rgb(255, 138, 0));

        holoColors.put("red14", Color.rgb(255, 228, 228));
        holoColors.put("red13", Color.rgb(255, 202, 202));
        holoColors.put("red12", Color.rgb(255, 175, 175));
        holoColors.put("red11", Color.rgb(255, 148, 148));
        holoColors.put("red10", Color.rgb(255, 121, 121));
        holoColors.put("red9", Color.rgb(255, 95, 95));
        holoColors.put("red8", Color.rgb(255, 68, 68));
        holoColors.put("red7", Color.rgb(248, 58, 58));
        holoColors.put("red6", Color.rgb(240, 49, 49));
        holoColors.put("red5", Color.rgb(233, 39, 39));
        holoColors.put("red4", Color.rgb(226, 29, 29));
        holoColors.put("red3", Color.rgb(219, 19, 19));
        holoColors.put("red2", Color.rgb(211, 10, 10));
        holoColors.put("red1", Color.rgb(204, 0, 0));
    }

    /**
     * Unknown names, including null and a different case such as Blue8, return Color.DKGRAY
     * instead of failing.
     */
    public int getHoloColor(String holoColorName) {
        if (holoColors.containsKey(holoColorName))
            return holoColors.get(holoColorName);
        else
            return Color.DKGRAY;
    }


    /**
     * Resolves each attribute against the context's theme and returns the colors in the same order
     * as attributes; an attribute the theme does not define yields 0.
     */
    public int[] getAttrColors(Context context, int[] attributes) {
        final TypedValue value = new TypedValue();
        // value.data is still 0 on a fresh TypedValue, so no style resource is passed and the
        // values come from the context's theme.
        final TypedArray arr = context.obtainStyledAttributes(value.data, attributes);
        final int[] colors = new int[attributes.length];

        try {
            // Index i of the typed array corresponds to attributes[i], and 0 is the fallback when
            // that entry has no value.
            for (int i = 0; i < colors.length; i++)
                colors[i] = arr.getColor(i, 0);
        }
        finally {
            // Recycling in finally returns the typed array to the system even when a lookup
            // throws, so arr must not be used after this.
            arr.recycle();
        }

        return colors;
    }

    public int getAttrColor(Context context, int attrColor) {
        // Wraps the single attribute in a one-element array and takes element 0 of the result.
        return getAttrColors(context, new int[] { attrColor })[0];
    }

    /**
     * On M and above a null theme reads the plain resource color, matching what the one-argument
     * form returns on older levels.
     */
    public int getColor(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorId, null);
        } else {
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * Both resources are resolved before ThemeManager picks one, for example the darkColorId color
     * when the dark theme is selected; an unknown id of either kind throws even if it would not be
     * chosen.
     */
    public int getThemedColor(Context context, int lightColorId, int darkColorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ThemeManager.getInstance().lightOrDark(
                    context.getResources().getColor(lightColorId, null),
                    context.getResources().getColor(darkColorId, null));
        } else {
            return ThemeManager.getInstance().lightOrDark(
                    context.getResources().getColor(lightColorId),
                    context.getResources().getColor(darkColorId));
        }
    }

}
