-- Scheduler tables, only the columns the code reads or writes. Run on each connection, so it is idempotent.
CREATE TABLE IF NOT EXISTS t_sch_job (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
  fappid VARCHAR(50), ftaskclassname VARCHAR(300), fjobtype VARCHAR(20), froutemode VARCHAR(30), fparams CLOB,
  ftimeout INT, fretrytime INT, fretrycode VARCHAR(100), fcanstop CHAR(1), fgroupid VARCHAR(50),
  fstrategy VARCHAR(20), fconcurrent CHAR(1), ftaskdefineid VARCHAR(36), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sch_task (fid VARCHAR(36) PRIMARY KEY, fjobid VARCHAR(36), fscheduleid VARCHAR(36),
  fstatus VARCHAR(20), fstatusdesc VARCHAR(2000), fdata CLOB, fdispatchtime TIMESTAMP, fendtime TIMESTAMP,
  fruntime TIMESTAMP, fscheduletime TIMESTAMP, fprogress INT, frunat VARCHAR(100), finstanceid VARCHAR(100),
  ftimeout INT, fretrytime INT, fretrycode VARCHAR(100), fgroupid VARCHAR(50), fexcutetime INT,
  froutemode VARCHAR(30), fcanstop CHAR(1), fappid VARCHAR(50), fjobtype VARCHAR(20), fmessageid VARCHAR(36),
  fstop CHAR(1));
CREATE TABLE IF NOT EXISTS t_sch_schedule (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fplan VARCHAR(200),
  fstarttime TIMESTAMP, fendtime TIMESTAMP, fjobid VARCHAR(36), ftimezoneid BIGINT, fworkingplanid BIGINT,
  fworkdayexestrategy VARCHAR(10), fscheduletype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_sch_schedule_entry (fid VARCHAR(36), fjobnumber VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_sch_taskdefine (fid VARCHAR(36) PRIMARY KEY, frescheduled CHAR(1));
CREATE TABLE IF NOT EXISTS t_sch_errorjob (ftaskid VARCHAR(36), fexecutetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sch_tasktrace (fid BIGINT PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sch_lock (fid VARCHAR(36) PRIMARY KEY, fenable CHAR(1), funlocktime TIMESTAMP);
