package tv.justin.ui.account;

/**
 * Gets the picked date. The month is zero-based, as in Calendar, and millis is local time.
 */
public interface DatePickerFragment$DateListener
{
    public abstract void onDateSelected(long birthdateMillis, int year, int month, int day);
}
