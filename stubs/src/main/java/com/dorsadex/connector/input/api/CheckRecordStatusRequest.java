// Stand-in for the input connector's API (another program of the platform): asks for the status of a record.
package com.dorsadex.connector.input.api;

public class CheckRecordStatusRequest {

    private String requestId;

    public CheckRecordStatusRequest() {
    }

    public CheckRecordStatusRequest(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
