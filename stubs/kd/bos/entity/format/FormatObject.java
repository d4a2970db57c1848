// Stand-in for the user format bean, so the scheduler can run outside the platform.
package kd.bos.entity.format;

public class FormatObject {
    private NumberFormatObject numberFormat;
    private DateFormatObject dateFormat;
    private TimeFormatObject timeFormat;
    private CurrencyFormatObject currencyFormat;

    public void setNumberFormat(NumberFormatObject numberFormat) { this.numberFormat = numberFormat; }
    public DateFormatObject getDateFormat() { return dateFormat; }
    public void setDateFormat(DateFormatObject dateFormat) { this.dateFormat = dateFormat; }
    public TimeFormatObject getTimeFormat() { return timeFormat; }
    public void setTimeFormat(TimeFormatObject timeFormat) { this.timeFormat = timeFormat; }
    public void setCurrencyFormat(CurrencyFormatObject currencyFormat) { this.currencyFormat = currencyFormat; }
}
