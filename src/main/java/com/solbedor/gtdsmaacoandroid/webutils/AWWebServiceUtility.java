/*
 * Sends SOAP 1.1 requests with ksoap2 to look up repair orders, one repair order's details and
 * shop records, and copies the answers into the shared fields of GlobalVariables. findRO,
 * getRODetails and getShopInfo each call authenticateApp first. That call reloads the org ID, app
 * token, password, service URL and insurer contacts from SharedPrefUtil and refreshes
 * zalbeRoToken, so the request built next always carries current values. Each call then nests
 * SoapObjects into one request element, posts it to GlobalVariables.serviceURL under an action
 * made of a shared prefix and the method name, and walks the response tree by property name or
 * index. useDefaultSslSocketFactory runs right before every call, and failures are logged rather
 * than thrown to callers.
 */
package com.solbedor.gtdsmaacoandroid.webutils;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.dao.PhotoDTO;
import com.solbedor.gtdsmaacoandroid.dao.RepairOrderDTO;
import com.solbedor.gtdsmaacoandroid.dao.RepairStatus;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.dao.VehicleOwnerDTO;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds only static methods and no fields of its own, so every input and result passes through
 * GlobalVariables, SharedPrefUtil and the string resources.
 */
public class AWWebServiceUtility
{
    /**
     * Obtains a fresh auth token for the app and stores it in GlobalVariables.zalbeRoToken. It
     * returns nothing and catches every exception, so callers go on with whatever token is set and
     * cannot see whether this call worked.
     */
    public static void authenticateApp(Context inContext)
    {
        try
        {
            // permitAll lets network I/O run on the calling thread without a StrictMode violation,
            // so the blocking SOAP call below can run on whatever thread calls this. A failure to
            // set the policy is ignored and authentication still goes ahead.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        catch (Exception e)
        {

        }

        // Reloads six stored settings into globals on every call, so a changed preference takes
        // effect the next time any service method runs. Each request built later in this class
        // reads these globals, not the preferences directly.
        GlobalVariables.orgID = SharedPrefUtil.getStringValue(inContext, "orgID");
        GlobalVariables.appToken = SharedPrefUtil.getStringValue(inContext, "appToken");
        GlobalVariables.appPassword = SharedPrefUtil.getStringValue(inContext, "appPassword");
        GlobalVariables.serviceURL = SharedPrefUtil.getStringValue(inContext, "serviceURL");
        GlobalVariables.insurerPhone = SharedPrefUtil.getStringValue(inContext, "insurerPhone");
        GlobalVariables.insurerEmail = SharedPrefUtil.getStringValue(inContext, "insurerEmail");

        // The request element takes its name from the authenticate method resource in the API
        // namespace, and its two children are the stored app token and app password.
        SoapObject request = new SoapObject(inContext.getString(R.string.aw_api_namespace), inContext.getString(R.string.aw_authenticate_method));

        PropertyInfo appToken = new PropertyInfo();
        appToken.setName(inContext.getString(R.string.aw_authenticate_apptoken_key));
        appToken.setValue(GlobalVariables.appToken);
        appToken.setType(String.class);
        request.addProperty(appToken);

        PropertyInfo appPassword = new PropertyInfo();
        appPassword.setName(inContext.getString(R.string.aw_authenticate_apppassword_key));
        appPassword.setValue(GlobalVariables.appPassword);
        appPassword.setType(String.class);
        request.addProperty(appPassword);

        //Without SOAP enabled webservice it will not work.
        //In case of SOAP 1.1 -> VERSION11 and in case of SOAP 1.2 -> VERSION12
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Tells ksoap2 to serialize the body in the form it uses for .NET services. Every request
        // in this class sets this flag the same way.
        envelope.dotNet = true;

        // The endpoint is the serviceURL loaded just above, so every call in this class goes to
        // whatever address the preferences hold at that moment.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(GlobalVariables.serviceURL);

        try
        {
            // Resets the process-wide HTTPS socket factory right before the call, so a connection
            // opened for an https serviceURL uses the default TLS setup.
            useDefaultSslSocketFactory();
            // The SOAP action is the shared soapaction prefix with the method name appended.
            // findRO, getRODetails and getShopInfo build theirs the same way with their own method
            // names.
            androidHttpTransport.call(inContext.getString(R.string.aw_authenticate_soapaction) + inContext.getString(R.string.aw_authenticate_method), envelope);
            // getResponse gives the first child of the body. If that child is a primitive, this
            // cast fails and the catch below handles it.
            SoapObject respObject = (SoapObject) envelope.getResponse();
            if (respObject != null)
            {
                SoapPrimitive authTokenObject = (SoapPrimitive) respObject.getProperty(inContext.getString(R.string.aw_authtoken_result_key));
                // When the response lacks a token, the previous zalbeRoToken is kept and sent by
                // the later calls.
                if (authTokenObject != null)
                {
                    GlobalVariables.zalbeRoToken = authTokenObject.toString();
                }
            }
            String s = respObject.toString();
            Log.d("Authentication", s);
        }
        catch (Exception e)
        {
            // On any failure, zalbeRoToken keeps the value from the last call that worked, and
            // only the message is logged.
            Log.d("error", e.getMessage());
        }
    }

    /**
     * Searches for repair orders by the vehicle owner's phone and appends one RepairOrderDTO per
     * order found to GlobalVariables.repairOrdersList. The method never clears that list, so
     * repeated calls add to what it already holds. It returns false only when an exception is
     * caught. Otherwise it returns true, even when no order came back.
     */
    public static boolean findRO(Context context, String inPhone)
    {
        //Authenticate the Application First
        authenticateApp(context);

        // Built only after authenticateApp, because it reads the appToken, zalbeRoToken and
        // orgID that call refreshes.
        SoapObject request = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_findro_method));

        // The app token and the refreshed auth token identify the caller. The search itself
        // travels in the nested RO request added after them.
        PropertyInfo appToken = new PropertyInfo();
        appToken.setName(context.getString(R.string.aw_authenticate_apptoken_key));
        appToken.setValue(GlobalVariables.appToken);
        appToken.setType(String.class);
        request.addProperty(appToken);

        PropertyInfo authToken = new PropertyInfo();
        authToken.setName(context.getString(R.string.aw_authtoken_request_key));
        authToken.setValue(GlobalVariables.zalbeRoToken);
        authToken.setType(String.class);
        request.addProperty(authToken);

        /*Construct properties for query string*/
        /*1. SearchQuery Object which further constitutes on or more SearchParameter Object which will hold Type and Value of the search parameter*/
        SoapObject sq = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchquery_key));

        // Builds one SearchParameter whose type is the owner-phone resource string and whose value
        // is inPhone. The nesting is request, then RO request, then SearchQueries, then
        // SearchQuery, then this parameter.
        SoapObject sp3 = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchparameter_key));

        PropertyInfo st3 = new PropertyInfo();
        PropertyInfo sv3 = new PropertyInfo();

        st3.setName(context.getString(R.string.aw_type_key));
        sv3.setName(context.getString(R.string.aw_value_key));

        st3.setValue(context.getString(R.string.aw_vehicle_owner_phone));
        sv3.setValue(inPhone);
        st3.setType(String.class);
        sv3.setType(String.class);
        sp3.addProperty(st3);
        sp3.addProperty(sv3);

        sq.addSoapObject(sp3);

        SoapObject queries = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchqueries_key));
        queries.addSoapObject(sq);

        /*2. RO request which holds OrgID property and the SearchQueries Object referred above*/
        SoapObject rorRequest = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_rorequest_key));

        // OrgID is added as a plain property before the queries child, so it is serialized ahead
        // of the SearchQueries element.
        rorRequest.addProperty(context.getString(R.string.aw_orgid_key), GlobalVariables.orgID);
        rorRequest.addSoapObject(queries);

        request.addSoapObject(rorRequest);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(GlobalVariables.serviceURL);

        try
        {
            // The SOAP action here is the shared prefix plus the find-RO method name. The endpoint
            // and envelope settings match authenticateApp.
            useDefaultSslSocketFactory();
            androidHttpTransport.call(context.getString(R.string.aw_authenticate_soapaction) + context.getString(R.string.aw_findro_method), envelope);
            SoapObject respObject = (SoapObject) envelope.getResponse();
            if (respObject != null)
            {
                SoapObject roObject;
                // The RO data element holds one child per repair order, and each child is read by
                // index below.
                SoapObject roDataObject = (SoapObject) respObject.getPropertySafely(context.getString(R.string.aw_prop_rodata));
                if (roDataObject != null)
                {
                    // Get the number of web service properties
                    int propertyCount = roDataObject.getPropertyCount();
                    // Each child yields one DTO that is added to the global list as soon as it is
                    // filled. If a later child fails, the orders already added stay in the list
                    // while the method returns false.
                    for (int i = 0; i < propertyCount; i++)
                    {
                        RepairOrderDTO repairOrderDTO = new RepairOrderDTO();
                        // A child that is not a SoapObject fails this cast. The loop then stops in
                        // the outer catch, and the method returns false.
                        roObject = (SoapObject) roDataObject.getProperty(i);
                        if (roObject != null)
                        {
                            SoapPrimitive awID = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_id_key));
                            if (awID != null)
                            {
                                // Integer.valueOf throws NumberFormatException for an id that is
                                // not a decimal integer, which also ends the loop through the
                                // outer catch. For example, "17" becomes 17.
                                repairOrderDTO.setAwid(Integer.valueOf(awID.toString()));
                            }

                            Object claimNumberStr = roObject.getPropertySafely(context.getString(R.string.aw_claim_number));
                            // The instanceof test skips a claim number that is not a primitive, so
                            // the cast below cannot fail and the order is still kept.
                            if (claimNumberStr != null && claimNumberStr instanceof SoapPrimitive)
                            {
                                SoapPrimitive claimNumber = (SoapPrimitive) claimNumberStr;
                                if (claimNumber != null)
                                {
                                    repairOrderDTO.setClaimNumber(claimNumber.toString());
                                }
                            }

                            // Unlike the claim number and the color, the shop name, make, model
                            // and year casts have no guard. A non-primitive value in any of them
                            // sends the whole call to the outer catch.
                            SoapPrimitive shopName = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_shop_name_key));
                            if (shopName != null)
                            {
                                repairOrderDTO.setShopName(shopName.toString());
                            }

                            SoapPrimitive vehicleMake = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_vehicle_make));
                            if (vehicleMake != null)
                            {
                                repairOrderDTO.setVehicleMake(vehicleMake.toString());
                            }

                            SoapPrimitive vehicleModelCode = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_vehicle_model));
                            if (vehicleModelCode != null)
                            {
                                repairOrderDTO.setVehicleModel(vehicleModelCode.toString());
                            }

                            SoapPrimitive vehicleYearCode = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_vehicle_year));
                            if (vehicleYearCode != null)
                            {
                                repairOrderDTO.setVehicleYear(vehicleYearCode.toString());
                            }

                            try
                            {
                                SoapPrimitive vehicleColor = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_vehicle_color));
                                if (vehicleColor != null)
                                {
                                    repairOrderDTO.setVehicleColor(vehicleColor.toString());
                                }
                            }
                            catch (Exception ex)
                            {
                                //A color that is not a primitive value is ignored
                            }

                            // Owner data is parsed only when the owner element has at least one
                            // child. Otherwise the DTO is added with no owner set.
                            SoapObject vehicleOwnerObject = (SoapObject) roObject.getPropertySafely(context.getString(R.string.aw_vehicle_owner));
                            if (vehicleOwnerObject != null)
                            {
                                int ownerPropertyCount = vehicleOwnerObject.getPropertyCount();
                                if (ownerPropertyCount > 0)
                                {
                                    VehicleOwnerDTO vehicleOwnerDTO = new VehicleOwnerDTO();

                                    SoapPrimitive vehicleOwnerName = (SoapPrimitive) vehicleOwnerObject.getPropertySafely(context.getString(R.string.aw_name_key));
                                    if (vehicleOwnerName != null)
                                    {
                                        vehicleOwnerDTO.setVehicleOwner(vehicleOwnerName.toString());
                                    }

                                    // The contact phone is the phone that was searched for, not a
                                    // value read from the response.
                                    vehicleOwnerDTO.setContactPhone(inPhone);

                                    SoapObject contactInfoObject = (SoapObject) vehicleOwnerObject.getPropertySafely(context.getString(R.string.aw_contacts));

                                    if (contactInfoObject != null)
                                    {
                                        int contactsCount = contactInfoObject.getPropertyCount();

                                        if (contactsCount > 0)
                                        {
                                            for (int k = 0; k < contactsCount; ++k)
                                            {
                                                // Each contact holds its type at index 0 and its
                                                // value at index 1, and both are read by position,
                                                // not by name.
                                                SoapObject soapContact = (SoapObject) contactInfoObject.getProperty(k);

                                                if (soapContact != null)
                                                {
                                                    SoapPrimitive contactType = (SoapPrimitive) soapContact.getProperty(0);
                                                    // Only contacts whose type equals the email resource
                                                    // string are used. Each match overwrites the last,
                                                    // so with two email contacts the second one wins,
                                                    // and other contact types are ignored.
                                                    if (contactType != null && contactType.toString().equals(context.getString(R.string.aw_shop_email)))
                                                    {
                                                        vehicleOwnerDTO.setContactEmail(soapContact.getProperty(1).toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    repairOrderDTO.setVehicleOwner(vehicleOwnerDTO);
                                }
                            }
                            // The DTO is added even when every optional field was missing, so each
                            // readable child adds exactly one list entry.
                            GlobalVariables.repairOrdersList.add(repairOrderDTO);
                        }
                    }
                }
            }

            String s = respObject.toString();
            Log.d("FindRO", s);
        }
        catch (Exception e)
        {
            // This is the only path that returns false. It is reached by network failures, bad
            // casts and bad ids alike.
            Log.d("error", e.getMessage());
            return false;
        }
        // Reached when the call succeeds, including when the response has no RO data and the list
        // is left unchanged.
        return true;
    }

    /**
     * Fetches the full details of the repair order whose id is in GlobalVariables.awId. It builds
     * a RepairStatus with the status, message, projected delivery date, shop and photos, and
     * publishes it as GlobalVariables.currRepairStatus.
     */
    public static boolean getRODetails(Context context)
    {
        try
        {
            // Repeats the thread policy change that authenticateApp also makes, so network calls
            // are permitted on the calling thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        catch (Exception e)
        {

        }
        //Authenticate the Application First
        authenticateApp(context);

        SoapObject request = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_getrodetails_method));

        PropertyInfo appToken = new PropertyInfo();
        appToken.setName(context.getString(R.string.aw_authenticate_apptoken_key));
        appToken.setValue(GlobalVariables.appToken);
        appToken.setType(String.class);
        request.addProperty(appToken);

        PropertyInfo authToken = new PropertyInfo();
        authToken.setName(context.getString(R.string.aw_authtoken_request_key));
        authToken.setValue(GlobalVariables.zalbeRoToken);
        authToken.setType(String.class);
        request.addProperty(authToken);

        // Unlike the search calls, this method sends orgID and the RO id as top-level properties
        // with no nested request object. The RO id comes from GlobalVariables.awId, so that field
        // must hold the wanted order before this call.
        PropertyInfo orgIDObj = new PropertyInfo();
        orgIDObj.setName(context.getString(R.string.aw_orgid_key));
        orgIDObj.setValue(GlobalVariables.orgID);
        orgIDObj.setType(String.class);
        request.addProperty(orgIDObj);

        PropertyInfo zalbeRoIDObj = new PropertyInfo();
        zalbeRoIDObj.setName(context.getString(R.string.aw_id_key));
        zalbeRoIDObj.setValue(GlobalVariables.awId);
        zalbeRoIDObj.setType(String.class);
        request.addProperty(zalbeRoIDObj);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(GlobalVariables.serviceURL);

        try
        {
            useDefaultSslSocketFactory();
            androidHttpTransport.call(context.getString(R.string.aw_authenticate_soapaction) + context.getString(R.string.aw_getrodetails_method), envelope);
            SoapObject respObject = (SoapObject) envelope.getResponse();
            if (respObject != null)
            {
                // The RO element carries the status, message, delivery date, shop and photos that
                // are read below.
                SoapObject roObject = (SoapObject) respObject.getPropertySafely(context.getString(R.string.aw_prop_ro));
                if (roObject != null)
                {
                    SoapPrimitive statusStr = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_repair_status));

                    // The global is first reset to an empty status and only replaced at the end.
                    // An exception anywhere in between leaves this empty object in place instead
                    // of the previous order's data.
                    GlobalVariables.currRepairStatus = new RepairStatus();

                    // The status is built locally and published in one assignment, so readers
                    // never see a half-filled object from this call.
                    RepairStatus currentRepairStatus = new RepairStatus();

                    if (statusStr != null)
                    {
                        currentRepairStatus.setRepairStatus(statusStr.toString());
                    }

                    // The cast to SoapPrimitive fails when the message is a complex element. The
                    // catch then reads it as a SoapObject and leaves the message null. If that
                    // second cast also fails, the exception reaches the outer catch.
                    try
                    {
                        SoapPrimitive repairMessageObject = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_repair_message));
                        if (repairMessageObject != null)
                        {
                            currentRepairStatus.setCustomRepairMessage(repairMessageObject.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        SoapObject messageObject = (SoapObject) roObject.getPropertySafely(context.getString(R.string.aw_repair_message));
                        if (messageObject != null)
                        {
                            currentRepairStatus.setCustomRepairMessage(null);
                        }
                    }

                    // Uses the same two-step pattern as the message. A primitive date is stored as
                    // text, and a complex element leaves the date null.
                    try
                    {
                        SoapPrimitive projDelDateObject = (SoapPrimitive) roObject.getPropertySafely(context.getString(R.string.aw_projected_delivery_date));
                        if (projDelDateObject != null)
                        {
                            currentRepairStatus.setProjectedDeliveryDate(projDelDateObject.toString());
                        }
                    }
                    catch (Exception e)
                    {
                        SoapObject projDelObject = (SoapObject) roObject.getPropertySafely(context.getString(R.string.aw_projected_delivery_date));
                        if (projDelObject != null)
                        {
                            currentRepairStatus.setProjectedDeliveryDate(null);
                        }
                    }

                    // A Shop is always created, but it is attached to the status only when the
                    // response has a shop element. Otherwise the status carries no shop.
                    SoapObject shopObj = (SoapObject) roObject.getPropertySafely(context.getString(R.string.aw_shop));
                    Shop shop = new Shop();
                    if (shopObj != null)
                    {
                        //Set all the fields from the shop object into the  shop variable
                        SoapPrimitive objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_id));
                        // The six primitive shop fields share objPrimitive and are read with
                        // getProperty by name, unlike the getPropertySafely lookups elsewhere.
                        // Each is null-checked before its setter.
                        if (objPrimitive != null)
                        {
                            shop.setObjectIDStr(objPrimitive.toString());
                        }

                        objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_name));
                        if (objPrimitive != null)
                        {
                            shop.setName(objPrimitive.toString());
                        }

                        objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_address1));
                        if (objPrimitive != null)
                        {
                            shop.setAddress(objPrimitive.toString());
                        }

                        objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_city));
                        if (objPrimitive != null)
                        {
                            shop.setCity(objPrimitive.toString());
                        }

                        objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_state));
                        if (objPrimitive != null)
                        {
                            shop.setState(objPrimitive.toString());
                        }

                        objPrimitive = (SoapPrimitive) shopObj.getProperty(context.getString(R.string.aw_shop_zip));
                        if (objPrimitive != null)
                        {
                            shop.setZip(objPrimitive.toString());
                        }

                        // Contacts are nested as shop contacts, then the entry at index 0 only,
                        // then its Contacts list. Entries after the first are never read.
                        SoapObject shopContactInfoObject = (SoapObject) shopObj.getPropertySafely(context.getString(R.string.aw_shop_contacts));

                        if (shopContactInfoObject != null)
                        {
                            SoapObject contactInfoObject = (SoapObject) shopContactInfoObject.getProperty(0);
                            if (contactInfoObject != null)
                            {
                                SoapObject contactsObject = (SoapObject) contactInfoObject.getPropertySafely(context.getString(R.string.aw_contacts));
                                if (contactsObject != null)
                                {
                                    int propertyCount = contactsObject.getPropertyCount();

                                    if (propertyCount > 0)
                                    {
                                        // Each contact is read by position, with the type at index
                                        // 0 and the value at index 1. It is matched against the
                                        // phone and email resource strings, so a later contact of
                                        // the same type overwrites an earlier one.
                                        for (int k = 0; k < propertyCount; ++k)
                                        {
                                            SoapObject soapContact = (SoapObject) contactsObject.getProperty(k);

                                            if (soapContact != null)
                                            {
                                                SoapPrimitive contactType = (SoapPrimitive) soapContact.getProperty(0);
                                                if (contactType != null)
                                                {
                                                    if (contactType.toString().equals(context.getString(R.string.aw_shop_phone)))
                                                    {
                                                        shop.setPhone(soapContact.getProperty(1).toString());
                                                    }
                                                    else if (contactType.toString().equals(context.getString(R.string.aw_shop_email)))
                                                    {
                                                        shop.setEmail(soapContact.getProperty(1).toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        currentRepairStatus.setShop(shop);
                    }

                    // Photos are parsed only when the element exists and has at least one child.
                    // Otherwise the status keeps no photo list.
                    SoapObject photosObject = (SoapObject) roObject.getPropertySafely(context.getString(R.string.aw_photos));

                    if (photosObject != null)
                    {
                        int propertyCount = photosObject.getPropertyCount();

                        if (propertyCount > 0)
                        {
                            List<PhotoDTO> photoList = new ArrayList<PhotoDTO>();
                            PhotoDTO photoDTO;

                            for (int i = 0; i < propertyCount; ++i)
                            {
                                // A new DTO is made for every index and added below even when the
                                // child is null, so the list length always equals the child count.
                                photoDTO = new PhotoDTO();

                                SoapObject photoObject = (SoapObject) photosObject.getProperty(i);

                                if (photoObject != null)
                                {
                                    // The photo id is read under the same key resource as the shop
                                    // id.
                                    SoapPrimitive strPrimitive = (SoapPrimitive) photoObject.getProperty(context.getString(R.string.aw_shop_id));
                                    if (strPrimitive != null)
                                    {
                                        photoDTO.setId(strPrimitive.toString());
                                    }

                                    strPrimitive = (SoapPrimitive) photoObject.getProperty(context.getString(R.string.aw_url));
                                    if (strPrimitive != null)
                                    {
                                        photoDTO.setUrl(strPrimitive.toString());
                                    }

                                    strPrimitive = (SoapPrimitive) photoObject.getProperty(context.getString(R.string.aw_repair_status));
                                    if (strPrimitive != null)
                                    {
                                        photoDTO.setRepairStatus(strPrimitive.toString());
                                    }

                                    strPrimitive = (SoapPrimitive) photoObject.getProperty(context.getString(R.string.aw_upload_ts));
                                    if (strPrimitive != null)
                                    {
                                        photoDTO.setUploadTs(strPrimitive.toString());
                                    }

                                    strPrimitive = (SoapPrimitive) photoObject.getProperty(context.getString(R.string.aw_order));
                                    if (strPrimitive != null)
                                    {
                                        // Integer.parseInt throws for an order that is not
                                        // numeric. The outer catch then takes over, and
                                        // currRepairStatus stays the empty object set earlier.
                                        photoDTO.setOrder(Integer.parseInt(strPrimitive.toString()));
                                    }
                                }

                                photoList.add(photoDTO);
                            }

                            // Descending by order; photos without an order come last
                            Collections.sort(photoList, new Comparator <PhotoDTO>()
                            {
                                // Example: photos with orders 2, 0 and 5 end up as 5, 2, 0. An
                                // order of 0 sorts below every set order, and Collections.sort is
                                // stable, so such photos keep their relative input order.
                                public int compare(PhotoDTO photoDTO1, PhotoDTO photoDTO2)
                                {
                                    int sort = 0;
                                    if (photoDTO1 != null && photoDTO2 != null)
                                    {
                                        int order1 = photoDTO1.getOrder();
                                        int order2 = photoDTO2.getOrder();

                                        // Swapping the operands reverses the natural order. For
                                        // example, with order1 = 2 and order2 = 5,
                                        // Integer.valueOf(5).compareTo(2) is positive, so the
                                        // first photo sorts after the second. A null argument
                                        // returns 0 and counts as equal.
                                        sort = (Integer.valueOf(order2)).compareTo(order1);
                                    }
                                    return sort;
                                }
                            });

                            // The sorted list becomes the status's photos, highest order first.
                            currentRepairStatus.setPhotos(photoList);
                        }
                    }
                    // This assignment publishes the fully built status and replaces the empty
                    // placeholder set above.
                    GlobalVariables.currRepairStatus = currentRepairStatus;
                }
            }

            // The raw response is logged only after parsing is done, so it is not logged when
            // parsing throws.
            String s = respObject.toString();
            Log.d("GetRODetails", s);
        }
        catch (Exception e) {
            // Failures are logged with their message before this method returns.
            Log.d("error", e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Asks the service whether a shop matches the phone, state and city of
     * GlobalVariables.currentShop. It returns true only when the response's ShopData contains a
     * Shop or SdList child, and false both on failure and when nothing matches.
     */
    public static boolean getShopInfo(Context context)
    {
        //Authenticate the Application First
        authenticateApp(context);

        SoapObject request = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_getshopinfo_method));

        PropertyInfo appToken = new PropertyInfo();
        appToken.setName(context.getString(R.string.aw_authenticate_apptoken_key));
        appToken.setValue(GlobalVariables.appToken);
        appToken.setType(String.class);
        request.addProperty(appToken);

        PropertyInfo authToken = new PropertyInfo();
        authToken.setName(context.getString(R.string.aw_authtoken_request_key));
        authToken.setValue(GlobalVariables.zalbeRoToken);
        authToken.setType(String.class);
        request.addProperty(authToken);

        /*Construct properties for query string*/
        /************************************ Creating search queries object **********************************/
        /*1. SearchQuery Object which further constitutes on or more SearchParameter Object which will hold Type and Value of the search parameter*/

        PropertyInfo orgID = new PropertyInfo();
        orgID.setName(context.getString(R.string.aw_orgid_key));
        orgID.setValue(GlobalVariables.orgID);
        orgID.setType(String.class);

        // All three search parameters go into one SearchQuery. Their values come from currentShop,
        // which must be set before the call, because these reads run outside the try and a null
        // there is not caught by this method.
        SoapObject sq = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchquery_key));
        SoapObject sp = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchparameter_key));

        PropertyInfo st = new PropertyInfo();
        PropertyInfo sv = new PropertyInfo();

        st.setName(context.getString(R.string.aw_type_key));
        sv.setName(context.getString(R.string.aw_value_key));
        // The parameter types here are literal strings, while findRO takes its type from a string
        // resource.
        st.setValue("Phone");
        sv.setValue(GlobalVariables.currentShop.getPhone());
        st.setType(String.class);
        sv.setType(String.class);

        sp.addProperty(st);
        sp.addProperty(sv);
        sq.addSoapObject(sp);

        SoapObject sp2 = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchparameter_key));
        PropertyInfo st2 = new PropertyInfo();
        PropertyInfo sv2 = new PropertyInfo();

        st2.setName(context.getString(R.string.aw_type_key));
        sv2.setName(context.getString(R.string.aw_value_key));
        st2.setValue("State");
        sv2.setValue(GlobalVariables.currentShop.getState());
        st2.setType(String.class);
        sv2.setType(String.class);

        sp2.addProperty(st2);
        sp2.addProperty(sv2);
        sq.addSoapObject(sp2);

        SoapObject sp3 = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchparameter_key));
        PropertyInfo st3 = new PropertyInfo();
        PropertyInfo sv3 = new PropertyInfo();

        st3.setName(context.getString(R.string.aw_type_key));
        sv3.setName(context.getString(R.string.aw_value_key));
        st3.setValue("City");
        sv3.setValue(GlobalVariables.currentShop.getCity());
        st3.setType(String.class);
        sv3.setType(String.class);

        sp3.addProperty(st3);
        sp3.addProperty(sv3);
        sq.addSoapObject(sp3);

        SoapObject queries = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_searchqueries_key));
            // One SearchQuery is wrapped in the SearchQueries element, matching the nesting used
            // by findRO.
            queries.addSoapObject(sq);

        SoapObject getShopInfoRequest = new SoapObject(context.getString(R.string.aw_api_namespace), context.getString(R.string.aw_getshoprequest_key));
        // OrgID is added as a plain property on the shop request, ahead of the queries, as in
        // findRO.
        getShopInfoRequest.addProperty(context.getString(R.string.aw_orgid_key), GlobalVariables.orgID);
        getShopInfoRequest.addSoapObject(queries);

        request.addSoapObject(getShopInfoRequest);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(GlobalVariables.serviceURL);

        try
        {
            useDefaultSslSocketFactory();
            androidHttpTransport.call(context.getString(R.string.aw_authenticate_soapaction) + context.getString(R.string.aw_getshopinfo_method), envelope);
            SoapObject respObject = (SoapObject) envelope.getResponse();
            if (respObject != null)
            {
                // Only the presence of child names is checked. The contents of Shop and SdList are
                // neither parsed nor stored.
                SoapObject shopInfoDataObject = (SoapObject) respObject.getPropertySafely("ShopData");
                if (shopInfoDataObject != null)
                {
                    if (shopInfoDataObject.hasProperty("Shop") || shopInfoDataObject.hasProperty("SdList"))
                    {
                        // Returns before the logging below, so a found shop leaves no response in
                        // the log.
                        return true;
                    }
                }
            }

            String s = respObject.toString();
            Log.d("GetShopInfo", s);
        }
        catch (Exception e)
        {
            Log.d("error", e.getMessage());
            // Both a failure and a response without a match give false, so callers cannot tell
            // these two outcomes apart.
            return false;
        }
        // Reached when the call works but ShopData is missing or has neither child.
        return false;
    }

    // Installs a TLS socket factory that uses the platform's default certificate and hostname checks
    public static void useDefaultSslSocketFactory()
    {
        // Called before each SOAP call in this class.
        try
        {
            // Initialising with null key managers and null trust managers makes the context use
            // the default ones from the installed providers, with a new SecureRandom as the random
            // source.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            // This default is process-wide. It applies to every HttpsURLConnection created
            // afterwards in the app, not only to the calls in this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        }
        catch (Exception e)
        {
            // If creating or installing the context fails, the message is logged and the earlier
            // default factory stays in use.
            Log.d("error", e.getMessage());
        }
    }


}
