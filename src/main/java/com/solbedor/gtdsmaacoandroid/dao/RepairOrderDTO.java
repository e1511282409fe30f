/*
 * Holds one repair order's number, claim number, shop name, vehicle make, model, year and color,
 * and a nested owner. The claim number, color and owner can be set but are not read back through
 * this class.
 */
package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;

/**
 * One repair order found for an owner's phone by the repair-order service.
 */
public class RepairOrderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, so an order without this number holds null rather than 0; unboxing it into an
     * int would then throw.
     */
    private Integer awid;
    private String claimNumber;
    private String shopName;
    private String vehicleMake;
    private String vehicleModel;
    private String vehicleYear;
    private String vehicleColor;
    /**
     * VehicleOwnerDTO is Serializable too, so the whole order, owner included, can be serialized
     * together.
     */
    private VehicleOwnerDTO vehicleOwner;

    public Integer getAwid() {
        return awid;
    }

    public void setAwid(Integer awid) {
        this.awid = awid;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public void setVehicleYear(String vehicleYear) {
        this.vehicleYear = vehicleYear;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public void setVehicleOwner(VehicleOwnerDTO vehicleOwner) {
        this.vehicleOwner = vehicleOwner;
    }
}
