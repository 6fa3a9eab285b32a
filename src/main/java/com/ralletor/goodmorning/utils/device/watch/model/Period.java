/*
 * Holds a period schedule as a type, a start date, a unit count, a week-status list and a list of
 * dates. The list getters build a new ArrayList on every call, so a caller that edits the returned
 * list leaves the stored list unchanged.
 */
package com.ralletor.goodmorning.utils.device.watch.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Period {
    private final List<Integer> dates;
    private final String startDate;
    private final String type;
    private final long unit;
    private final List<Integer> weekStatus;

    public Period(String type, String startDate, long unit, List<Integer> weekStatus, List<Integer> dates) {
        this.type = type;
        this.startDate = startDate;
        this.unit = unit;
        this.weekStatus = weekStatus;
        this.dates = dates;
    }

    public final String getType() {
        return this.type;
    }

    public final String getStartDate() {
        return this.startDate;
    }

    public final long getUnit() {
        return this.unit;
    }

    /**
     * Two calls return two separate copies with equal contents.
     */
    public final ArrayList<Integer> getWeekStatus() {
        List<Integer> list = this.weekStatus;
        if (list != null) {
            return new ArrayList<>((Collection<? extends Integer>) list);
        }
        // An absent list stays null, so callers must check before use.
        return null;
    }

    public final ArrayList<Integer> getDates() {
        List<Integer> list = this.dates;
        if (list != null) {
            return new ArrayList<>((Collection<? extends Integer>) list);
        }
        return null;
    }
}
