package com.solbedor.gtdsmaacoandroid.dao;

import android.content.Context;

import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.parse.ParseObject;

import java.io.Serializable;

/**
 * Wraps a Parse appointment record and caches its date and type. Serializable, so it can be stored
 * in a Bundle or Intent extra; the Parse record itself is not carried.
 */
public class Appointment implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient ParseObject parseObject;

    private String appointmentDate;
    private int appointmentType;

    public Appointment() {

    }

    /**
     * Call this before the getters; until then the date is null and the type is 0. The context
     * argument is not used.
     */
    public void initWithParseObject(Context context, ParseObject parseObj) {

        parseObject = parseObj;

        // AppConstants.APPOINTMENT_DATE is also the preference key read by
        // GlobalVariables.getExistingAppointmentDate.
        appointmentDate = parseObject.getString(AppConstants.APPOINTMENT_DATE);
        appointmentType = parseObject.getInt("appointmentType");
    }

    /**
     * @return the appointmentDate
     */
    public String getAppointmentDate() {
        return appointmentDate;
    }

    /**
     * @return the appointmentType
     */
    public int getAppointmentType() {
        return appointmentType;
    }

    /**
     * @return the ParseObject
     */
    public ParseObject getParseObject() {
        return parseObject;
    }
}
