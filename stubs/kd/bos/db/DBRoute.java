// Stand-in for the database routes, so the scheduler can run outside the platform.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String name;

    private DBRoute(String name) { this.name = name; }
}
