/*
 * Stand-in for the cardslib library, which no registry here serves: only the members that the
 * app's cards call, written from those callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card: the context it was made in, and whether the whole card takes clicks. */
public class Card {
    private final Context context;
    public boolean clickable = true;

    public Card(Context context) {
        this.context = context;
    }

    /** The context the card was made in. */
    public Context getContext() {
        return context;
    }

    /** Sets whether the card as a whole is clickable (its rows keep their own listeners). */
    protected void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
