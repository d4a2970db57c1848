// Stand-in for the currency format bean, so the scheduler can run outside the platform.
package kd.bos.entity.format;

public class CurrencyFormatObject {
}
