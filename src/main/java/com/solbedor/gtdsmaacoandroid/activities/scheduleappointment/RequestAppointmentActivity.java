/*
 * Lets the user pick an appointment day on a one-month calendar and then a time slot from the
 * current shop's hours, and passes the choice on to the user information screen. The picked date,
 * slot, slot index and the month offsets are kept in activity fields. setGlobalDate copies them
 * into GlobalVariables before leaving for shop info or for confirmation, and initCalendarView
 * reads them back when the "workFlow" preference marks a return from shop info. nextMonth and
 * prevMonth move the shown month as an offset from today's month and re-init the calendar each
 * time. A valid date pick builds the slot list and opens the hidden spinner's dialog, and the
 * spinner's listener records the chosen slot.
 */
package com.solbedor.gtdsmaacoandroid.activities.scheduleappointment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.activities.baseactivities.BaseActivity;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.activities.userinfo.UserInformationActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.util.AppConstants;
import com.solbedor.gtdsmaacoandroid.util.GTDUtility;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;
import com.solbedor.gtdsmaacoandroid.util.SharedPrefUtil;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RequestAppointmentActivity extends BaseActivity implements
        CalendarPickerView.OnDateSelectedListener {
    private Spinner spinner;
    private Date selectedDate = null;
    private String selectedTime = null;
    private ArrayAdapter<CharSequence> adapter;
    /**
     * Month offset of the month in which selectedDate was picked. Paging compares it with
     * currentMonth to decide whether to highlight selectedDate again.
     */
    protected int selectedMonth;
    /**
     * Position of the last chosen slot. It is applied again when a new date rebuilds the slot
     * list, but only if the new list is long enough.
     */
    private int timeIndex;
    private SimpleDateFormat monthNameFormat;
    /**
     * Offset of the shown month from today's month. For example, 2 on a day in March shows May.
     */
    private int currentMonth;
    /**
     * Highest offset nextMonth accepts, so five months (offsets 0 to 4) can be shown.
     */
    private static final int MAX_MONTHS = 4;

    private CalendarPickerView calendarView;
    private List<HolidayDTO> holidaysList;
    private Button confirmAppointmentBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_appointment_activity);
        GTDUtility.saveMetrics(getString(R.string.pm_requestappointmentviewload));
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing the saved offsets makes the next opening of this screen start at today's
                // month.
                GlobalVariables.selectedMonth = 0;
                GlobalVariables.currentMonth = 0;
                // Puts back the workflow value saved before the first trip to shop info, so a
                // later onCreate does not treat the next opening as a return from shop info.
                SharedPrefUtil.putValues(RequestAppointmentActivity.this,
                        "workFlow",
                        SharedPrefUtil.getIntValue(
                                RequestAppointmentActivity.this, "preWorkFlow"));
                RequestAppointmentActivity.this.onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.btnLeft))
                .setText(getString(R.string.button_back));

        // An empty default lets both holiday loops run with no entries when the extra is absent.
        holidaysList = new ArrayList<HolidayDTO>();
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("holidaysList")) {
            holidaysList = (ArrayList<HolidayDTO>) b.getSerializable("holidaysList");
        }

        confirmAppointmentBtn = (Button) findViewById(R.id.confirmAppointmentBtn);

        // The date filter and the slot lists read currentShop's hours, so currentShop falls back
        // to the preferred shop before the calendar is set up.
        if (GlobalVariables.currentShop == null) {
            GlobalVariables.getPreferredShop(this);
            GlobalVariables.currentShop = GlobalVariables.preferredShop;
        }

        initCalendarView();

        // Hidden spinner used only to show the time picker dialog
        spinner = new Spinner(this, Spinner.MODE_DIALOG);
        // Zero width and height keep the spinner out of sight, while performClick can still open
        // its dialog.
        LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(0, 0);
        addContentView(spinner, prm);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The time-selected metric is saved only once a date has been picked.
                if (selectedDate != null) {
                    GTDUtility.saveMetrics(getString(R.string.pm_appointmenttimeselected));
                }
                // The slot text is read by confirmClicked and setGlobalDate, and the position is
                // kept in timeIndex so it can be selected again.
                selectedTime = (String) parent.getItemAtPosition(position);
                timeIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("Spinner", "Not Selected");
            }
        });
    }

    private void initCalendarView() {

        calendarView = (CalendarPickerView) findViewById(R.id.calendar);
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The range runs from day 1 of the month at the saved offset to day 1 of the month after
        // it. For example, on 15 March with offset 1 the range is 1 April to 1 May, at the current
        // time of day.
        startDate.add(Calendar.MONTH, GlobalVariables.selectedMonth);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.add(Calendar.MONTH, GlobalVariables.selectedMonth + 1);
        endDate.set(Calendar.DAY_OF_MONTH, 1);
        // The calendar opens at GlobalVariables.selectedMonth, while paging continues from
        // GlobalVariables.currentMonth.
        selectedMonth = GlobalVariables.selectedMonth;
        currentMonth = GlobalVariables.currentMonth;

        // The filter and the invalid-date alerts are installed only when the isAvailableOnWeekends
        // resource is false. Otherwise no filter is set here.
        if (!getResources().getBoolean(R.bool.isAvailableOnWeekends)) {
            calendarView
                    .setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
                        @Override
                        public boolean isDateSelectable(Date date) {
                            // Checks run in this order: a holiday match rejects at once, Sunday is
                            // always rejected, Saturday is accepted only when the shop has
                            // Saturday hours, and every other day is accepted.
                            boolean isDateSelectable = true;
                            String holidayDate;
                            for (int i = 0; i < holidaysList.size(); i++) {
                                try {

                                    // The candidate day is formatted with the holiday format and
                                    // compared as text with each HolidayDTO date. If one
                                    // comparison throws, it is logged and the loop goes on.
                                    holidayDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(date, null, getString(R.string.appointment_holiday_format));
                                    if (holidayDate.equals(holidaysList.get(i).getDate())) {
                                        isDateSelectable = false;
                                        return isDateSelectable;
                                    }
                                } catch (Exception e) {
                                    Log.d("Maaco", "Error in Parsing date " + e.getMessage());
                                }
                            }

                            // These comparisons work only while the weekday format and the
                            // Saturday and Sunday strings come from the same resources and produce
                            // matching text.
                            String dateOfWeek = (String) DateFormat.format(getString(R.string.appointment_week_day_format), date);
                            if (dateOfWeek.equals(getString(R.string.appointment_sunday))) {
                                isDateSelectable = false;
                            } else if (dateOfWeek.equals(getString(R.string.appointment_saturday))) {
                                isDateSelectable = true;
                                if (GlobalVariables.currentShop.getSaturdayHours() == null || GlobalVariables.currentShop.getSaturdayHours().size() <= 0) {
                                    isDateSelectable = false;
                                }
                            }
                            return isDateSelectable;
                        }
                    });

            calendarView
                    .setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
                        @Override
                        public void onInvalidDateSelected(Date date) {
                            // No alert is shown while mProcessingBtnClick is set.
                            if (!mProcessingBtnClick) {

                                // A past day gets the after-today message. Any other rejected day
                                // is explained in the same order the filter uses: weekend rules
                                // first, then holidays.
                                if (date.before(new Date())) {

                                    GTDUtility.showSimpleAlert(
                                            RequestAppointmentActivity.this,
                                            getString(R.string.calendar_cannot_select_date_title),
                                            getString(R.string.calendar_select_date_after_today_message),
                                            getString(R.string.alert_button_ok));
                                } else {

                                    String dateOfWeek = (String) DateFormat
                                            .format(getString(R.string.appointment_week_day_format), date);

                                    // Sunday is never selectable. The wording depends on whether
                                    // the shop is open on Saturdays at all.
                                    if (dateOfWeek.equals(getString(R.string.appointment_sunday))) {
                                        // A shop without Saturday hours is closed on weekends.
                                        if (GlobalVariables.currentShop.getSaturdayHours() == null || GlobalVariables.currentShop.getSaturdayHours().size() <= 0) {
                                            GTDUtility.showSimpleAlert(RequestAppointmentActivity.this,
                                                    getString(R.string.calendar_cannot_select_date_title),
                                                    getString(R.string.appointment_alert_weekend),
                                                    getString(R.string.alert_button_ok));
                                        } else {
                                            GTDUtility.showSimpleAlert(RequestAppointmentActivity.this,
                                                    getString(R.string.calendar_cannot_select_date_title),
                                                    getString(R.string.appointment_alert_sunday),
                                                    getString(R.string.alert_button_ok));
                                        }


                                    } else if (dateOfWeek.equals(getString(R.string.appointment_saturday))
                                            && (GlobalVariables.currentShop.getSaturdayHours() == null || GlobalVariables.currentShop.getSaturdayHours().size() <= 0)) {
                                        GTDUtility.showSimpleAlert(
                                                RequestAppointmentActivity.this,
                                                getString(R.string.calendar_cannot_select_date_title),
                                                getString(R.string.appointment_alert_weekend),
                                                getString(R.string.alert_button_ok));
                                    } else {

                                        // The only reason left is a holiday. The alert names the
                                        // occasion of the first matching entry, and break stops
                                        // any further alerts.
                                        String holidayDate;

                                        for (int i = 0; i < holidaysList.size(); i++) {
                                            try {

                                                holidayDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(date, null, getString(R.string.appointment_holiday_format));
                                                if (holidayDate.equals(holidaysList
                                                        .get(i).getDate())) {
                                                    GTDUtility.showSimpleAlert(
                                                            RequestAppointmentActivity.this,
                                                            getString(R.string.calendar_cannot_select_date_title),
                                                            getString(R.string.appointment_alert_occasion)
                                                                    + " "
                                                                    + holidaysList.get(i).getOccasion()
                                                                    + ".",
                                                            getString(R.string.alert_button_ok));
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                Log.d("Maaco", "Error in Parsing date "
                                                        + e.getMessage());
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    });
        }
        // The filter is set before init so it applies to the days built here. SINGLE mode allows
        // one highlighted day.
        calendarView.init(startDate.getTime(), endDate.getTime())
                .inMode(CalendarPickerView.SelectionMode.SINGLE);

        calendarView.setOnDateSelectedListener(this);

        // The month label follows startDate, so it names the month the range begins in.
        monthNameFormat = new SimpleDateFormat(
                getString(R.string.month_name_format), Locale.getDefault());
        ((TextView) findViewById(R.id.txtMonth)).setText(monthNameFormat
                .format(startDate.getTime()));

        // This workflow marks a return from the shop info screen. The earlier selection is
        // restored only if it falls inside the month now shown.
        if (SharedPrefUtil.getIntValue(this, "workFlow") == AppConstants.APPOINTMENT_SHOP_WF) {
            // Only restored for this month. If the date lies outside [startDate, endDate],
            // selectedDate keeps the global value but is not highlighted.
            selectedDate = GlobalVariables.selectedDate;

            if (selectedDate != null) {
                // The bounds are inclusive. For example, with a range of 1 April to 1 May, a saved
                // date of 20 April is highlighted and its saved slot is restored.
                if (!selectedDate.after(endDate.getTime()) && !selectedDate.before(startDate.getTime())) {
                    if (GlobalVariables.selectedTime != null)
                        selectedTime = GlobalVariables.selectedTime;
                    calendarView.selectDate(selectedDate);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferred shop is reloaded on every resume, but currentShop is replaced only when it
        // is null.
        GlobalVariables.getPreferredShop(this);
        if (GlobalVariables.currentShop == null) {
            GlobalVariables.currentShop = GlobalVariables.preferredShop;
        }
        // The shop row is filled in only when there is a shop to show.
        if (GlobalVariables.currentShop != null) {
            findViewById(R.id.listShopRow).setVisibility(View.VISIBLE);
            TextView txtShopName = (TextView) findViewById(R.id.txtShopName);
            TextView txtShopAddressLine1 = (TextView) findViewById(R.id.txtShopAddressLine1);
            TextView txtShopAddressLine2 = (TextView) findViewById(R.id.txtShopAddressLine2);

            // AQuery loads the shop photo from its URL, or the default drawable when the URL is
            // null or empty.
            AQuery imgShop = new AQuery(findViewById(R.id.imgShop));
            if (GlobalVariables.currentShop.getPhotoURL() != null
                    && !GlobalVariables.currentShop.getPhotoURL().isEmpty()) {
                imgShop.image(GlobalVariables.currentShop.getPhotoURL());
            } else
                imgShop.image(R.drawable.shop_default);

            txtShopName.setText(GlobalVariables.currentShop.getName());
            txtShopAddressLine1.setText(GlobalVariables.currentShop.getAddress());
            txtShopAddressLine2.setText(GlobalVariables.currentShop.getCity()
                    + ", "
                    + GlobalVariables.currentShop.getState()
                    + " "
                    + GlobalVariables.currentShop.getZip());

            LatLng latlng = GlobalVariables
                    .getUserLocation(this);
            // Distance is shown only when a user location exists and the distance is not -1.0. For
            // example, 3.46 is shown as "3.5 mi".
            if (latlng != null) {
                if (GlobalVariables.currentShop.getDistance() != -1.0) {
                    TextView txtShopDistance = (TextView) findViewById(R.id.txtShopDistance);
                    txtShopDistance.setText(String.format("%.1f mi",
                            GlobalVariables.currentShop.getDistance()));
                }
            }
            // The shop info button is shown only when a preferred shop exists.
            if (GlobalVariables.preferredShop != null) {
                findViewById(R.id.imgRight).setVisibility(View.VISIBLE);
                findViewById(R.id.imgRight).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(
                                        RequestAppointmentActivity.this,
                                        PreferredShopInfoAtivity.class);
                                // Tells the shop info screen which screen opened it and which
                                // workflow it belongs to.
                                i.putExtra("isFrom",
                                        RequestAppointmentActivity.class
                                                .getName());
                                i.putExtra("workFlow", AppConstants.APPOINTMENT_SHOP_WF);
                                // Saves the current choice so it can be restored on return through
                                // the APPOINTMENT_SHOP_WF path.
                                setGlobalDate();
                                // preWorkFlow is written only on entering this workflow. Repeat
                                // visits keep the value from before, which the back button
                                // restores.
                                if (SharedPrefUtil.getIntValue(
                                        RequestAppointmentActivity.this,
                                        "workFlow") != AppConstants.APPOINTMENT_SHOP_WF)
                                    SharedPrefUtil.putValues(
                                            RequestAppointmentActivity.this,
                                            "preWorkFlow",
                                            SharedPrefUtil
                                                    .getIntValue(
                                                            RequestAppointmentActivity.this,
                                                            "workFlow"));

                                // This write comes after the preWorkFlow check, so that check
                                // still sees the value from before this visit.
                                SharedPrefUtil.putValues(
                                        RequestAppointmentActivity.this,
                                        "workFlow", AppConstants.APPOINTMENT_SHOP_WF);
                                startActivity(i);
                            }
                        });
            } else {
                findViewById(R.id.imgRight).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Required by the listener interface. Unselecting a day leaves selectedDate and selectedTime
     * as they were.
     */
    public void onDateUnselected(Date date) {
    }

    @Override
    public void onDateSelected(Date date) {

        // Today and every earlier day are rejected, so a stored selection is always after today.
        if (DateUtils.isToday(date.getTime()) || date.before(new Date())) {

            GTDUtility.showSimpleAlert(this,
                    getString(R.string.calendar_cannot_select_date_title),
                    getString(R.string.calendar_select_date_after_today_message),
                    getString(R.string.alert_button_ok));

        } else {

            GTDUtility.saveMetrics(getString(R.string.pm_appointmentdateselected));

            selectedDate = date;
            // Records which month offset the date was picked in, so paging back to it highlights
            // the date again.
            selectedMonth = currentMonth;
            // The slot list is rebuilt for every date because Saturday and weekday hours can
            // differ.
            refreshTimeAdapter();
            adapter.setDropDownViewResource(R.layout.time_spinner_dropdown);
            spinner.setAdapter(adapter);

            spinner.performClick();
            // The earlier slot is kept only if it exists in the new list. For example, index 5 is
            // kept only when there are six or more slots.
            if (timeIndex < adapter.getCount())
                spinner.setSelection(timeIndex);
        }
    }

    private void refreshTimeAdapter() {
        // Saturday hours are used only on a Saturday when the shop has them. Every other case uses
        // the weekday hours.
        String dateOfWeek = (String) DateFormat.format(getString(R.string.appointment_week_day_format), selectedDate);
        if (dateOfWeek.equals(getString(R.string.appointment_saturday)) && GlobalVariables.currentShop.getSaturdayHours() != null && GlobalVariables.currentShop.getSaturdayHours().size() > 0) {

            String[] saturdayHoursArray = new String[GlobalVariables.currentShop.getSaturdayHours().size()];
            GlobalVariables.currentShop.getSaturdayHours().toArray(saturdayHoursArray);

            adapter = new ArrayAdapter<CharSequence>(this,
                    R.layout.time_spinner, saturdayHoursArray);
        } else {

            String[] weekDayHoursArray = new String[GlobalVariables.currentShop.getWeekDayHours().size()];
            GlobalVariables.currentShop.getWeekDayHours().toArray(weekDayHoursArray);

            adapter = new ArrayAdapter<CharSequence>(this, R.layout.time_spinner, weekDayHoursArray);
        }
    }

    /**
     * Checks run in this order: today is rejected, then a missing date or slot is rejected, then
     * network availability. Only after those does it save the choice and open the user information
     * screen.
     */
    public void confirmClicked(View v) {

        if (selectedDate != null && DateUtils.isToday(selectedDate.getTime())) {
            GTDUtility.showSimpleAlert(this,
                    getResources().getString(R.string.calendar_alert_title),
                    getResources()
                            .getString(
                                    R.string.calendar_enter_date_other_than_today),
                    getResources().getString(R.string.alert_button_ok));
        } else if (selectedDate == null || selectedTime == null) {
            GTDUtility.showSimpleAlert(this,
                    getResources().getString(R.string.calendar_alert_title),
                    getResources()
                            .getString(
                                    R.string.calendar_enter_date_other_than_today),
                    getResources().getString(R.string.alert_button_ok));
        } else {
            if (!GTDUtility.isNetworkAvailable(this)) {
                GTDUtility.showSimpleAlert(this, getString(R.string.alert_title_error_saving),
                        getString(R.string.alert_msg_error_saving),
                        getString(R.string.alert_button_ok));
            } else {

                // The choice is copied to GlobalVariables before the next screen starts.
                setGlobalDate();
                if (!GTDUtility.isNetworkAvailable(this)) {
                    GTDUtility.showSimpleAlert(
                            this,
                            getString(R.string.no_network_title),
                            getString(R.string.no_network_message),
                            getString(R.string.alert_button_close));

                } else {
                    Log.d("RequestAptActivity", "Date: " + selectedDate + " Time: " + selectedTime);
                    GTDUtility.saveMetrics(getString(R.string.pm_confirmappointmentclicked));
                    Intent i = new Intent(this, UserInformationActivity.class);
                    startActivity(i);
                    // The offsets are zeroed after leaving, so the next opening of the calendar
                    // starts at today's month.
                    GlobalVariables.selectedMonth = 0;
                    GlobalVariables.currentMonth = 0;
                }
            }
        }
    }

    /**
     * Joins the date, formatted with the appointment date format, to the slot text with a space
     * between them. The result is parsed with the long date-time format in the US locale. Because
     * all four assignments follow the parse, an exception from formatting or parsing leaves every
     * global unchanged.
     */
    private void setGlobalDate() {
        try {

            String appointmentDate = GTDUtility.getDateInSpecifiedTimeZoneAndFormat(selectedDate, null, getString(R.string.appointment_date_format));

            appointmentDate = appointmentDate + " " + selectedTime;
            SimpleDateFormat df = new SimpleDateFormat(
                    getString(R.string.appointment_date_time_format_big),
                    Locale.US);
            GlobalVariables.selectedDate = df.parse(appointmentDate);
            GlobalVariables.selectedMonth = selectedMonth;
            GlobalVariables.currentMonth = currentMonth;
            GlobalVariables.selectedTime = selectedTime;
        } catch (Exception e) {
        }
    }

    public void nextMonth(View view) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        // Offsets 0 through MAX_MONTHS are reachable. A step past MAX_MONTHS leaves the calendar
        // range, label and offset as they were.
        currentMonth++;
        // At the limit the offset is held at MAX_MONTHS and nothing is redrawn.
        if(currentMonth > MAX_MONTHS)
            currentMonth = MAX_MONTHS;
        else {

            // Same range rule as initCalendarView: day 1 of the offset month up to day 1 of the
            // next month.
            startDate.add(Calendar.MONTH, currentMonth);
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate.add(Calendar.MONTH, currentMonth + 1);
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            calendarView.init(startDate.getTime(), endDate.getTime())
                    .inMode(CalendarPickerView.SelectionMode.SINGLE);

            // The stored date is highlighted only while its own month is shown.
            if (selectedDate != null && currentMonth == selectedMonth)
                calendarView.selectDate(selectedDate);

            ((TextView) findViewById(R.id.txtMonth)).setText(monthNameFormat
                    .format(startDate.getTime()));
            // The date listener is set again after each re-init of the calendar.
            calendarView.setOnDateSelectedListener(this);
        }
    }

    public void prevMonth(View view) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        currentMonth--;

        // At offset 0 the range starts now instead of on day 1. For example, on 15 March the range
        // runs from 15 March to 1 April, and the label still reads March.
        if(currentMonth <= 0) {
            currentMonth = 0;
            endDate.add(Calendar.MONTH, currentMonth + 1);
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            calendarView.init(startDate.getTime(), endDate.getTime())
                    .inMode(CalendarPickerView.SelectionMode.SINGLE);
        } else {
            startDate.add(Calendar.MONTH, currentMonth);
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate.add(Calendar.MONTH, currentMonth + 1);
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            calendarView.init(startDate.getTime(), endDate.getTime())
                    .inMode(CalendarPickerView.SelectionMode.SINGLE);
        }

        // If the user pages back into the month where the date was picked, that date is
        // highlighted again.
        if (selectedDate != null && currentMonth == selectedMonth)
            calendarView.selectDate(selectedDate);

        ((TextView) findViewById(R.id.txtMonth)).setText(monthNameFormat
                .format(startDate.getTime()));
        calendarView.setOnDateSelectedListener(this);
    }
}
