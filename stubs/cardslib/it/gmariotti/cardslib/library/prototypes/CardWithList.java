/*
 * Stand-in for the cardslib library, which no registry here serves: only the members that the
 * app's cards call, written from those callers.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card with a header and one row layout per list object. */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> listObjects;

    public CardWithList(Context context) {
        super(context);
    }

    /** Initialises the card: the header, the card setup, then the rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        listObjects = initChildren();
    }

    /** Builds the header. */
    protected abstract CardHeader initCardHeader();

    /** Sets the card up. */
    protected abstract void initCard();

    /** Builds the rows. */
    protected abstract List<ListObject> initChildren();

    /** Fills one row's inflated layout. */
    public abstract View setupChildView(ListObject object, View view);

    /** The row layout. */
    public abstract int getChildLayoutId();

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * This stub ignores the parent card; cardslib's DefaultListObject keeps it as the row's
         * parent.
         */
        public DefaultListObject(Card parent) {
        }

        /** Sets the listener a tap on this row calls. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
