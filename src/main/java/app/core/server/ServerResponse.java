/*
 * A bare holder with two public fields and no parsing of its own.
 */
package app.core.server;

/**
 * Body of the API server's plain answers, e.g. {"status":1}.
 */
public class ServerResponse {
    public int status;
    public String msg;
}
