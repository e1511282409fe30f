/*
 * Holds one shop's contact, location, hours and rating data. createFromParseObject fills it from a
 * Parse record, reading each key name from string resources through the given Context. Other code
 * fills it through the setters, and both paths end in the same plain fields. getFullAddress joins
 * the address parts on demand, and callers store distance through setDistance.
 */
package com.solbedor.gtdsmaacoandroid.dao;

import android.content.Context;

import com.parse.ParseObject;
import com.solbedor.gtdsmaacoandroid.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A repair shop, read from a Parse shop record or filled from the repair-order service. Plain
 * fields only, so it is Serializable and gson can store it in preferences. A distance of -1 means
 * unknown.
 */
public class Shop implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The Parse record's object id when the shop is built from Parse.
     */
    private String objectIDStr;
    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    private String email;
    private String photoURL;
    private String mobileURL;
    /**
     * Boxed so that null marks a record without a reviewCount key. lat and lon are boxed too, but
     * createFromParseObject always sets them, since getDouble returns a primitive that is then
     * boxed.
     */
    private Double reviewCount;
    private Double lat;
    private Double lon;
    /**
     * Holds -1 until setDistance is called; the float passed there is widened to double.
     */
    private double distance = -1;
    /**
     * createFromParseObject leaves this false; only setAWShop changes it.
     */
    private boolean awShop;
    /**
     * Null when the record has no list under the hours key; otherwise it holds each value turned
     * to text.
     */
    private List<String> weekDayHours;
    private List<String> saturdayHours;

    /**
     * Copies the fields of a Parse shop record, under the keys named by the pf_shop_* strings.
     */
    public static Shop createFromParseObject(Context context, ParseObject parseShop) {
        Shop shop = new Shop();
        shop.objectIDStr = parseShop.getObjectId();
        shop.name = parseShop.getString(context.getString(R.string.pf_shop_name_key));
        shop.address = parseShop.getString(context.getString(R.string.pf_shop_address_key));
        shop.city = parseShop.getString(context.getString(R.string.pf_shop_city_key));
        shop.state = parseShop.getString(context.getString(R.string.pf_shop_state_key));
        shop.zip = parseShop.getString(context.getString(R.string.pf_shop_zipcode_key));
        shop.phone = parseShop.getString(context.getString(R.string.pf_shop_phone_key));
        shop.email = parseShop.getString(context.getString(R.string.pf_email_key));
        shop.photoURL = parseShop.getString(context.getString(R.string.pf_image_url));
        shop.mobileURL = parseShop.getString(context.getString(R.string.pf_shop_zalbero_shop_url));
        shop.lat = parseShop.getDouble(context.getString(R.string.pf_shop_latitude_key));
        shop.lon = parseShop.getDouble(context.getString(R.string.pf_shop_longitude_key));
        shop.weekDayHours = stringList(parseShop.getList(context.getString(R.string.pf_shop_hours_key)));
        shop.saturdayHours = stringList(parseShop.getList(context.getString(R.string.pf_shop_saturday_hours_key)));
        // has() is checked first so that a missing key yields null instead of a number.
        shop.reviewCount = parseShop.has("reviewCount") ? parseShop.getDouble("reviewCount") : null;
        return shop;
    }

    /**
     * A null list stays null. Each element goes through String.valueOf, so a null element becomes
     * the text "null" and a number becomes its decimal text.
     */
    private static List<String> stringList(List<Object> values) {
        if (values == null)
            return null;
        List<String> strings = new ArrayList<String>();
        for (Object value : values)
            strings.add(String.valueOf(value));
        return strings;
    }

    /** The street, then city, state and zip, leaving out the parts that are missing. */
    public String getFullAddress() {
        // Example: street missing, city "X", state "Y", zip "Z". cityState becomes "X", then "X,
        // Y", then "X, Y Z", and full has no street, so no separator is added and the result is
        // "X, Y Z". With street "S" the result is "S, X, Y Z". With every part missing the result
        // is "".
        StringBuilder full = new StringBuilder();
        if (address != null && !address.isEmpty())
            full.append(address);
        String cityState = city != null && !city.isEmpty() ? city : "";
        // A state without a city stands alone, with no leading comma.
        if (state != null && !state.isEmpty())
            cityState = cityState.isEmpty() ? state : cityState + ", " + state;
        if (zip != null && !zip.isEmpty())
            cityState = cityState.isEmpty() ? zip : cityState + " " + zip;
        if (!cityState.isEmpty())
            full.append(full.length() > 0 ? ", " : "").append(cityState);
        return full.toString();
    }

    public String getObjectIDStr() {
        return objectIDStr;
    }

    public void setObjectIDStr(String objectIDStr) {
        this.objectIDStr = objectIDStr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getMobileURL() {
        return mobileURL;
    }

    public Double getReviewCount() {
        return reviewCount;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public boolean isAWShop() {
        return awShop;
    }

    public void setAWShop(boolean awShop) {
        this.awShop = awShop;
    }

    public List<String> getWeekDayHours() {
        return weekDayHours;
    }

    public List<String> getSaturdayHours() {
        return saturdayHours;
    }
}
