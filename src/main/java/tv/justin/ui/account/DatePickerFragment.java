/*
 * Shows a date picker dialog that opens on a stored timestamp, or on today when that timestamp is
 * zero. The picked date goes back to a registered DateListener as epoch milliseconds plus year,
 * zero-based month and day. The timestamp travels in the arguments Bundle, while the listener is a
 * plain field, so SignupFragment attaches it again in onStart.
 */
package tv.justin.ui.account;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateListener listener;   

    public DatePickerFragment() {}

    /**
     * Putting the value in the arguments instead of a field lets it survive when the framework
     * re-creates the fragment through the no-arg constructor.
     */
    public DatePickerFragment(long birthdateMillis) {
        Bundle args = new Bundle();
        args.putLong("timestamp", birthdateMillis);
        this.setArguments(args);
    }

    public void setDateListener(DateListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects arguments set by the one-argument constructor; a stored value of zero means no
        // date has been chosen yet.
        long birthdateMillis = this.getArguments().getLong("timestamp");

        // Create a new instance of DatePickerDialog and return it.
        Calendar c = Calendar.getInstance();
        // On zero the Calendar keeps the current time, so the picker opens on today.
        if (birthdateMillis != 0) c.setTimeInMillis(birthdateMillis);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener attached, the picked date is dropped.
        if (listener != null) {
            Calendar c = Calendar.getInstance();
            // Calendar.set changes only year, month and day and keeps the current time of day, so
            // the millis are not midnight.
            c.set(year, month, day);
            long millis = c.getTimeInMillis();
            listener.onDateSelected(millis, year, month, day);
        }
    }

    public interface DateListener
    {
        public void onDateSelected(long birthdateMillis, int year, int month, int day);
    }
}
