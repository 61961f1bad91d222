/*
 * Extends the standard scrolling-view behavior so that each time the app bar moves, the child's
 * bottom padding is set to the bar's total scroll range plus its top. As the bar scrolls off and
 * its top goes negative, the padding shrinks to match. The first dependency seen is cached and
 * used for every later call.
 */
package net.albetix.siesta.ui.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.appbar.AppBarLayout;

public final class FixedScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Set from the first dependency passed in, which the cast assumes is an AppBarLayout.
     */
    private AppBarLayout appBarLayout;

    public FixedScrollingFooterBehavior() {
    }

    public FixedScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    // Space still taken by the app bar, kept free at the bottom of the scrolling child.
    private final int calculateBottomPadding(AppBarLayout layout) {
        // With a scroll range of 150 and a top of -50, the padding is 100; once the bar is fully
        // collapsed it is 0.
        return layout.getTotalScrollRange() + layout.getTop();
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Intrinsics.checkParameterIsNotNull(child, "child");
        Intrinsics.checkParameterIsNotNull(dependency, "dependency");
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        // The parent behavior positions the child first, and its result is kept for the return
        // value.
        boolean changed = super.onDependentViewChanged(parent, child, dependency);
        AppBarLayout layout = appBarLayout;
        if (layout != null) {
            int paddingBottom = calculateBottomPadding(layout);
            // Padding is only set and layout only requested when the value differs, so callbacks
            // that don't change it trigger no relayout.
            boolean paddingChanged = paddingBottom != child.getPaddingBottom();
            if (paddingChanged) {
                child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), paddingBottom);
                child.requestLayout();
            }

            // Reports a change if either the parent behavior moved the child or the padding was
            // updated.
            return changed || paddingChanged;
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }
}
