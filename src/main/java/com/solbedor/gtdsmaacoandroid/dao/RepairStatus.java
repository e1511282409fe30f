/*
 * Holds one repair order's details, with a nested Shop and a list of PhotoDTO. All of these are
 * Serializable, so the whole object can be serialized in one piece.
 */
package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The details of one repair order: status, message, projected delivery date, shop and photos. The
 * photo list starts empty, so it is never null.
 */
public class RepairStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public and also reachable through the getter and setter; both routes read and write the same
     * field.
     */
    public String repairStatus;
    /**
     * Starts as an empty list, so readers need no null check until setPhotos stores whatever list
     * it is given: the caller's own list, not a copy.
     */
    public List<PhotoDTO> photos = new ArrayList<PhotoDTO>();
    private String customRepairMessage;
    private String projectedDeliveryDate;
    private Shop shop;

    public String getRepairStatus() {
        return repairStatus;
    }

    public void setRepairStatus(String repairStatus) {
        this.repairStatus = repairStatus;
    }

    public List<PhotoDTO> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotoDTO> photos) {
        this.photos = photos;
    }

    public String getCustomRepairMessage() {
        return customRepairMessage;
    }

    public void setCustomRepairMessage(String customRepairMessage) {
        this.customRepairMessage = customRepairMessage;
    }

    public String getProjectedDeliveryDate() {
        return projectedDeliveryDate;
    }

    public void setProjectedDeliveryDate(String projectedDeliveryDate) {
        this.projectedDeliveryDate = projectedDeliveryDate;
    }

    public Shop getShop() {
        return shop;
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }
}
