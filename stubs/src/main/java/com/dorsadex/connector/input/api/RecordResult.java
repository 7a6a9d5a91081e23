// Stand-in for the input connector's API (another program of the platform): the answer to a record or a status check.
package com.dorsadex.connector.input.api;

public class RecordResult {

    private String requestId;
    private RecordProcessingStatus status;
    private String statusDetails;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public RecordProcessingStatus getStatus() {
        return status;
    }

    public void setStatus(RecordProcessingStatus status) {
        this.status = status;
    }

    public String getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }
}
