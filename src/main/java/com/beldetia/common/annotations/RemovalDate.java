/*
 * Fixed first-of-month cutoffs, each turned into a LocalDate once and checked against the
 * system-clock date.
 */
package com.beldetia.common.annotations;

import java.time.LocalDate;
import java.time.Month;

@PublicApi
public enum RemovalDate {
    JAN_01_2025(2025, Month.JANUARY),
    JUL_01_2025(2025, Month.JULY),
    JAN_01_2026(2026, Month.JANUARY),
    JUL_01_2026(2026, Month.JULY);
    private final LocalDate date;

    RemovalDate(int year, Month month) {
        date = LocalDate.of(year, month, 1);
    }

    public boolean isPassed() {
        // Not-after means the cutoff counts as passed on its own day too.
        return !date.isAfter(LocalDate.now());
    }
}
