/*
 * Holds the owner's details, filled through setters. The name and e-mail can be set but are not
 * read back through this class; the phone and the notify flag have getters.
 */
package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;

/**
 * The vehicle owner: name, contact phone and e-mail, and whether they want the appointment
 * reminder.
 */
public class VehicleOwnerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vehicleOwner;
    private String contactPhone;
    private String contactEmail;
    /**
     * Primitive, so it reads false until setNotifyUser(true) is called.
     */
    private boolean notifyUser;

    public void setVehicleOwner(String vehicleOwner) {
        this.vehicleOwner = vehicleOwner;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public void setNotifyUser(boolean notifyUser) {
        this.notifyUser = notifyUser;
    }
}
