// Stand-in for the number format bean, so the scheduler can run outside the platform.
package kd.bos.entity.format;

public class NumberFormatObject {
}
