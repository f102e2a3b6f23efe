/*
 * Mutable holder for one paging position: start and end date strings plus an untyped next value,
 * filled either through setters after the no-argument constructor or all at once.
 */
package com.lanretro.dx.icdmedr;

public class Cursor {
    private String startDate;
    private String endDate;
    private Object next;

    public Cursor() {
    }

    public Cursor(Object next, String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.next = next;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setNext(Object next) {
        this.next = next;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Object getNext() {
        return next;
    }
}
