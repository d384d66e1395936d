/*
 * Pads a header, a footer and two side strips by inset amounts passed to apply. The constructor
 * records the views' original padding and the header's fixed height, then adds two zero-width
 * views at the start and end of the root layout. Each apply call adds the insets to those saved
 * values, so repeated calls replace earlier insets rather than stack them. The header must already
 * have layout params when constructed.
 */
package ru.syvilor.player;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class CutoutPanels {
    private final View header;
    private final View footer;
    private final int[] headerPadding;
    private final int[] footerPadding;
    private final int headerHeight;
    private final View leftEdge;
    private final View rightEdge;

    CutoutPanels(View header, LinearLayout root, View footer, Drawable leftBackground, Drawable rightBackground) {
        this.header = header;
        this.footer = footer;
        headerPadding = padding(header);
        footerPadding = padding(footer);
        // Base height that apply grows by the top inset only when it is a fixed size, since
        // MATCH_PARENT and WRAP_CONTENT are negative.
        headerHeight = header.getLayoutParams().height;
        leftEdge = new View(root.getContext());
        leftEdge.setBackground(leftBackground);
        root.addView(leftEdge, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        rightEdge = new View(root.getContext());
        rightEdge.setBackground(rightBackground);
        root.addView(rightEdge, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The header takes the top inset and the footer the bottom one, both take the side insets, and
     * the side strips are sized to left and right; a top of 40 on a 56-pixel header makes it 96.
     */
    void apply(int left, int top, int right, int bottom) {
        header.setPadding(headerPadding[0] + left, headerPadding[1] + top,
                headerPadding[2] + right, headerPadding[3]);
        if (headerHeight >= 0) {
            ViewGroup.LayoutParams params = header.getLayoutParams();
            if (params.height != headerHeight + top) {
                params.height = headerHeight + top;
                header.setLayoutParams(params);
            }
        }
        footer.setPadding(footerPadding[0] + left, footerPadding[1],
                footerPadding[2] + right, footerPadding[3] + bottom);
        setWidth(leftEdge, left);
        setWidth(rightEdge, right);
    }

    private static int[] padding(View view) {
        return new int[]{
                view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                view.getPaddingBottom()
        };
    }

    /**
     * Skips setLayoutParams when the width is unchanged, so a call with the same insets requests
     * no new layout.
     */
    private static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width == width) {
            return;
        }
        params.width = width;
        view.setLayoutParams(params);
    }
}
