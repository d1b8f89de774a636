/*
 * Status code and message of one HTTP call, fixed at construction; -1 marks a call that threw.
 */
package restUtils.models;

public class ResponsePojo {
    private final int responseCode;
    private final String responseMessage;

    public ResponsePojo(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
