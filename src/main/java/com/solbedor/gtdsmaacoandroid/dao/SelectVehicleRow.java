package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;

/**
 * One row of the year, make, model and style lists: a title and subtitle, with the ids the style
 * rows carry (Edmunds style id, VIS FileID or VehicleNbr).
 */
public class SelectVehicleRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String subTitle;
    private int id;
    private String fileID;
    private int vehicleNbr;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public int getVehicleNbr() {
        return vehicleNbr;
    }

    public void setVehicleNbr(int vehicleNbr) {
        this.vehicleNbr = vehicleNbr;
    }
}
