// Stand-in for the vendor framework's CronAnalysis: turns a timed task's repeat settings into a Quartz cron expression.
package com.quaralia.basic.timetask;

public class CronAnalysis
{
    /**
     * recureType: "day", "week" or "month"; time: "HH:mm" or "HH:mm:ss"; days: for "week" the
     * weekdays (1 = Sunday … 7, comma-separated), for "month" the days of the month.
     */
    public String cronAnalysis(String recureType, String time, String days) {
        String[] t = time.trim().split(":");
        String hms = (t.length > 2 ? Integer.parseInt(t[2]) : 0) + " " + Integer.parseInt(t[1]) + " "
                + Integer.parseInt(t[0]);
        switch (recureType) {
            case "day":
                return hms + " * * ?";
            case "week":
                return hms + " ? * " + days.replace(" ", "");
            case "month":
                return hms + " " + days.replace(" ", "") + " * ?";
            default:
                throw new IllegalArgumentException("Unknown repeat type " + recureType);
        }
    }
}
