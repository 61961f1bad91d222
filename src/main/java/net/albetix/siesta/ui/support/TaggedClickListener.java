/*
 * Abstract click listener that holds one tag value, fixed at construction, for subclasses to read
 * when handling a click.
 */
package net.albetix.siesta.ui.support;

import android.view.View;

public abstract class TaggedClickListener<TagType> implements View.OnClickListener {

    private final TagType tag;

    protected final TagType getTag() {
        return tag;
    }

    public TaggedClickListener(TagType tag) {
        super();
        this.tag = tag;
    }
}
