/*
 * Stand-in for the cardslib library, which no registry here serves: only the members that the
 * app's cards call, written from those callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

/** A card's header: a layout that CardViewNative inflates and setupInnerViewElements fills, and its title. */
public class CardHeader {
    public final int layoutResId;
    /** The title. */
    protected String mTitle;

    /**
     * Unlike cardslib, this stub drops the context.
     */
    public CardHeader(Context context, int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the inflated header layout; subclasses bind their views here. */
    public void setupInnerViewElements(View view) {
    }
}
