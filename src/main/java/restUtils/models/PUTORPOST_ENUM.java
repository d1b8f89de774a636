/*
 * The two HTTP methods RestApiPUTorPOST.create can send, by constant name.
 */
package restUtils.models;

public enum PUTORPOST_ENUM {
    PUT,
    POST
}
