// Stand-in for the time format bean, so the scheduler can run outside the platform.
package kd.bos.entity.format;

public class TimeFormatObject {
    private String timeFormat;
    private String timeArea;
    private String localeStr;

    public String getTimeFormat() { return timeFormat; }
    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }
    public void setTimeArea(String timeArea) { this.timeArea = timeArea; }
    public void setLocaleStr(String localeStr) { this.localeStr = localeStr; }
}
