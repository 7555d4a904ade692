/*
 * Stand-in for the cardslib library, which no registry here serves: only the members that the
 * app's cards call, written from those callers.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/** Shows a card: its header's layout, then one row layout per list object. */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        setClickable(card.clickable);
        if (!(card instanceof CardWithList)) {
            return;
        }
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (list.header != null) {
            View headerView = inflater.inflate(list.header.layoutResId, this, false);
            list.header.setupInnerViewElements(headerView);
            addView(headerView);
        }
        for (final CardWithList.ListObject object : list.listObjects) {
            View row = list.setupChildView(object, inflater.inflate(list.getChildLayoutId(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(object);
                    }
                }
            });
            addView(row);
        }
    }

    /** Replaces the shown card. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
