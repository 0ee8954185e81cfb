package calvavex;

/**
 * HandlerClass's constructor creates one with a DBConfiguration and drops it; nothing opens or uses
 * a database connection. Keeping the configuration it is handed is all the code asks of it.
 */
public class ConnectionManager {

    DBConfiguration configuration;

    public ConnectionManager(DBConfiguration configuration) {
        this.configuration = configuration;
    }
}
