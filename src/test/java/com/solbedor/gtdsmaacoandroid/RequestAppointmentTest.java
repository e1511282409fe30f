/*
 * Tests the appointment calendar: which days it refuses and with which alert, the hours it offers
 * on an accepted day, confirming into the owner form, keeping the choice across a trip to the
 * preferred-shop screen, and how far the months page. Days are tapped by searching the calendar's
 * view tree for the cell whose MonthCellDescriptor tag holds the wanted date. Alerts are read from
 * the latest AlertDialog, and the chosen date and time end up in GlobalVariables, where the
 * assertions read them.
 */
package com.solbedor.gtdsmaacoandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.solbedor.gtdsmaacoandroid.activities.preferredshop.PreferredShopInfoAtivity;
import com.solbedor.gtdsmaacoandroid.activities.scheduleappointment.RequestAppointmentActivity;
import com.solbedor.gtdsmaacoandroid.activities.userinfo.UserInformationActivity;
import com.solbedor.gtdsmaacoandroid.dao.HolidayDTO;
import com.solbedor.gtdsmaacoandroid.dao.Shop;
import com.solbedor.gtdsmaacoandroid.support.AppTest;
import com.solbedor.gtdsmaacoandroid.util.GlobalVariables;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J12: choosing the day and time of an appointment. */
public class RequestAppointmentTest extends AppTest {

    private static RequestAppointmentActivity open(String shopId, HolidayDTO... holidays) throws Exception {
        // Both month counters live in GlobalVariables, so they are reset here to keep an earlier
        // test's paging from carrying over.
        GlobalVariables.selectedMonth = 0;
        GlobalVariables.currentMonth = 0;
        GlobalVariables.currentShop = Shop.createFromParseObject(RuntimeEnvironment.getApplication(),
                ParseQuery.getQuery("Shop").get(shopId));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestAppointmentActivity.class);
        ArrayList<HolidayDTO> list = new ArrayList<HolidayDTO>();
        for (HolidayDTO holiday : holidays)
            list.add(holiday);
        // The holidays extra is added only when at least one holiday is given, so a launch without
        // holidays has no such extra at all.
        if (!list.isEmpty())
            intent.putExtra("holidaysList", list);
        return launch(RequestAppointmentActivity.class, intent);
    }

    /** The first day of next month with the given weekday (Calendar.SUNDAY ...). */
    private static Calendar nextMonthDay(int weekday) {
        // Example: if next month starts on a Friday and SUNDAY is asked for, the loop steps from
        // the 1st to the 3rd; it always stops within the first seven days.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday)
            day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    /** Taps the calendar's cell of the given day, as a finger would. */
    private static void tap(View root, Calendar day) throws Exception {
        // Pending main-thread work is run first so the calendar cells exist before the search.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View cell = cellOf(root, new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()));
        assertTrue("no cell for " + day.getTime(), cell != null);
        cell.performClick();
    }

    /**
     * A depth-first search of the view tree. A view matches when its tag's class is simply named
     * MonthCellDescriptor and the tag's getDate, called through reflection, formats to the wanted
     * yyyyMMdd. The first match is returned, or null if there is none.
     */
    private static View cellOf(View view, String yyyyMMdd) throws Exception {
        Object tag = view.getTag();
        if (tag != null && tag.getClass().getSimpleName().equals("MonthCellDescriptor")) {
            Method getDate = tag.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (new SimpleDateFormat("yyyyMMdd", Locale.US).format((Date) getDate.invoke(tag)).equals(yyyyMMdd))
                return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cellOf(((ViewGroup) view).getChildAt(i), yyyyMMdd);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Expects an alert to have been shown, and reads the message view of the latest one.
     */
    private static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(R.id.alertMessageText)).getText().toString();
    }

    @Test
    public void todaySundaysSaturdaysWithoutHoursAndHolidaysAreRefused() throws Exception {
        // A Wednesday of next month is declared a holiday, so it is refused for its occasion and
        // not as a weekend.
        Calendar holiday = nextMonthDay(Calendar.WEDNESDAY);
        HolidayDTO closed = new HolidayDTO();
        closed.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(holiday.getTime()));
        closed.setOccasion("Founders Day");
        RequestAppointmentActivity screen = open("shop02", closed);
        View calendar = screen.findViewById(R.id.calendar);

        // Today itself is refused with an alert of its own.
        tap(calendar, Calendar.getInstance());
        assertEquals(screen.getString(R.string.calendar_select_date_after_today_message), lastAlert());
        // Days of next month are on the grid only after paging forward.
        screen.nextMonth(null);
        tap(calendar, nextMonthDay(Calendar.SUNDAY));
        assertEquals(screen.getString(R.string.appointment_alert_weekend), lastAlert());
        tap(calendar, nextMonthDay(Calendar.SATURDAY));
        assertEquals(screen.getString(R.string.appointment_alert_weekend), lastAlert());
        tap(calendar, holiday);
        // The holiday alert is the general message followed by a space, the occasion's name and a
        // full stop.
        assertEquals(screen.getString(R.string.appointment_alert_occasion) + " Founders Day.", lastAlert());
    }

    @Test
    public void aChosenWeekdayOffersTheShopsHoursAndConfirmOpensTheOwnerForm() throws Exception {
        RequestAppointmentActivity screen = open("shop01");
        // Confirming before any day is chosen gives the alert asking for a day other than today.
        screen.confirmClicked(null);
        assertEquals(screen.getString(R.string.calendar_enter_date_other_than_today), lastAlert());

        screen.nextMonth(null);
        Calendar tuesday = nextMonthDay(Calendar.TUESDAY);
        tap(screen.findViewById(R.id.calendar), tuesday);
        // Tapping a day only selects it; nothing starts until confirm.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        screen.confirmClicked(null);
        Intent next = nextStarted(screen);

        assertEquals(UserInformationActivity.class.getName(), next.getComponent().getClassName());
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(GlobalVariables.selectedDate);
        assertEquals(tuesday.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
        // On a weekday, the first of the shop's weekday hours is the time chosen by default.
        assertEquals(GlobalVariables.currentShop.getWeekDayHours().get(0), GlobalVariables.selectedTime);
    }

    @Test
    public void aShopOpenOnSaturdaysRefusesSundaysAndOffersTheSaturdayHours() throws Exception {
        RequestAppointmentActivity screen = open("shop01");
        screen.nextMonth(null);
        tap(screen.findViewById(R.id.calendar), nextMonthDay(Calendar.SUNDAY));
        // For this shop, which keeps Saturday hours, a Sunday gets the Sunday alert rather than
        // the weekend one.
        assertEquals(screen.getString(R.string.appointment_alert_sunday), lastAlert());
        tap(screen.findViewById(R.id.calendar), nextMonthDay(Calendar.SATURDAY));
        screen.confirmClicked(null);
        nextStarted(screen);

        // On a Saturday, the default time is the first of the Saturday hours.
        assertEquals(GlobalVariables.currentShop.getSaturdayHours().get(0), GlobalVariables.selectedTime);
    }

    @Test
    public void thePreferredShopArrowKeepsTheChoiceAcrossTheRoundTrip() throws Exception {
        RequestAppointmentActivity screen = open("shop01");
        GlobalVariables.setPreferredShop(screen, GlobalVariables.currentShop);
        // Relaunched after the shop is made preferred, so the screen shows the arrow to the
        // preferred-shop screen.
        screen = launch(RequestAppointmentActivity.class);
        screen.nextMonth(null);
        Calendar thursday = nextMonthDay(Calendar.THURSDAY);
        tap(screen.findViewById(R.id.calendar), thursday);
        screen.findViewById(R.id.imgRight).performClick();
        assertEquals(PreferredShopInfoAtivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        // A fresh screen, as when coming back, can confirm at once because the earlier choice is
        // kept.
        RequestAppointmentActivity back = launch(RequestAppointmentActivity.class);
        back.confirmClicked(null);
        assertEquals(UserInformationActivity.class.getName(), nextStarted(back).getComponent().getClassName());
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(GlobalVariables.selectedDate);
        assertEquals(thursday.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void pagingStopsFourMonthsAheadAndStepsBackOneMonth() throws Exception {
        RequestAppointmentActivity screen = open("shop01");
        // Five presses forward stop at four months ahead; the extra press changes nothing.
        for (int i = 0; i < 5; i++)
            screen.nextMonth(null);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 4);
        // Formatted with the default locale, the same locale in which the label is compared.
        SimpleDateFormat label = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        assertEquals(label.format(month.getTime()), ((TextView) screen.findViewById(R.id.txtMonth)).getText().toString());

        screen.prevMonth(null);
        month.add(Calendar.MONTH, -1);
        assertEquals(label.format(month.getTime()), ((TextView) screen.findViewById(R.id.txtMonth)).getText().toString());
    }
}
