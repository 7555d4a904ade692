package com.wellaren.entity;

/** One shown statistic. */
public final class StatisticRow {
    /**
     * Both are shown as given; value holds text, not a number.
     */
    public String label;
    public String value;
}
