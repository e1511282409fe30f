/*
 * Holds one photo's id, address, repair status, upload timestamp and order, filled through
 * setters. The id has a setter but no getter here.
 */
package com.solbedor.gtdsmaacoandroid.dao;

import java.io.Serializable;

/**
 * A repair photo from the repair-order service. An order of 0 means unset.
 */
public class PhotoDTO implements Serializable {

    /**
     * Kept fixed so stored photos still deserialize after fields change.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    private String repairStatus;
    private String uploadTs;
    /**
     * A primitive int, so a photo whose order was never set reads 0.
     */
    private int order;

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRepairStatus() {
        return repairStatus;
    }

    public void setRepairStatus(String repairStatus) {
        this.repairStatus = repairStatus;
    }

    public String getUploadTs() {
        return uploadTs;
    }

    public void setUploadTs(String uploadTs) {
        this.uploadTs = uploadTs;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
