package calvavex;

/**
 * HandlerClass creates one and hands it to ConnectionManager; no line of the code reads anything
 * from it, so it holds nothing. That is all the code asks of it.
 */
public class DBConfiguration {

    public DBConfiguration() {
    }
}
