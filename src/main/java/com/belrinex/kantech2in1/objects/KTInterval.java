package com.belrinex.kantech2in1.objects;

/**
 * One interval of a schedule: start and end times in minutes since midnight, the seven week days
 * from Monday and the four holidays it applies to. The arrays are kept as given, not copied.
 */
public class KTInterval {

    String intervalID;
    /**
     * Kept as text. 480 reads as 08:00 (8 × 60). Nothing here checks the range or that start comes
     * before end.
     */
    String startTime;
    String endTime;
    boolean[] days;
    boolean[] holidays;

    public KTInterval() {
    }

    public void setIntervalID(String intervalID) {
        this.intervalID = intervalID;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean[] getDays() {
        return days;
    }

    public void setDays(boolean[] days) {
        this.days = days;
    }

    public boolean[] getHolidays() {
        return holidays;
    }

    public void setHolidays(boolean[] holidays) {
        this.holidays = holidays;
    }
}
