/*
 * Walks a view tree depth first, clearing every view's background and every ImageView's drawable
 * so the tree no longer refers to them.
 */
package com.almero.filemanager_extend;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the drawables and bitmaps that a view tree holds, so they can be collected once the
 * screen or row is gone. The bitmaps are shared with Global's icon cache, so they are released,
 * not recycled.
 */
public class RecycleUtils {

    public static void recursiveRecycle(View root) {
        if (root == null)
            return;

        // Every view is cleared, ViewGroups included, before its children are visited.
        root.setBackground(null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // The recursion is as deep as the view tree; a null child is skipped by the check at
            // the top.
            for (int i = 0; i < group.getChildCount(); i++)
                recursiveRecycle(group.getChildAt(i));
        }
        // An ImageView can also be a ViewGroup's child, so it is reached through the loop above.
        if (root instanceof ImageView)
            ((ImageView) root).setImageDrawable(null);
    }
}
