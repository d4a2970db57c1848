// Stand-in for the date format bean, so the scheduler can run outside the platform.
package kd.bos.entity.format;

import java.util.Locale;

public class DateFormatObject {
    private final String dateFormat;
    private String timeArea;
    private String localeStr;

    public DateFormatObject(String dateFormat) { this.dateFormat = dateFormat; }
    public String getDateFormat() { return dateFormat; }
    public void setTimeArea(String timeArea) { this.timeArea = timeArea; }
    public void setLocaleStr(String localeStr) { this.localeStr = localeStr; }

    // "zh_CN" -> Locale zh-CN
    public Locale getLocale() {
        return localeStr == null || localeStr.isBlank() ? null : Locale.forLanguageTag(localeStr.trim().replace('_', '-'));
    }
}
