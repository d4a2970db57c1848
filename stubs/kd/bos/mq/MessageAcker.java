// Stand-in for the MQ acker, so the scheduler can run outside the platform.
package kd.bos.mq;

public interface MessageAcker { }
