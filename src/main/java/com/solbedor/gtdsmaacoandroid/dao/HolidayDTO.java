package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;

/**
 * A shop holiday: its date, in the appointment_holiday_format, and the occasion's name.
 */
public class HolidayDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;
    private String occasion;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }
}
