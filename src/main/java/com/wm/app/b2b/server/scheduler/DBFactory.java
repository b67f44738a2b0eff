/*
 * Maps a numeric database type code to a new DBType; codes 1 and 3 both give Oracle, and any code
 * outside 0 to 8 gives null, so callers must check the result.
 */
package com.wm.app.b2b.server.scheduler;

public class DBFactory {
    public DBFactory() {
    }

    public static DBType create(int dbtype) {
        switch(dbtype) {
            case 0:
                return new Derby();
            case 1:
                return new Oracle();
            case 2:
                return new SQLServer();
            case 3:
                return new Oracle();
            case 4:
                return new Sybase();
            case 5:
                return new MySQLCE();
            case 6:
                return new MySQLEE();
            case 7:
                return new PostGreSQL();
            case 8:
                return new Tibero();
            default:
                return null;
        }
    }
}
