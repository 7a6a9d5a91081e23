// Stand-in for the input connector's API (another program of the platform): a record sent to the input connector.
package com.dorsadex.connector.input.api;

import java.util.Map;

public class InputRecord {

    private String signalId;
    private String requestId;
    private boolean synchronous;
    private Map<String, Object> data;
    private String recordGroupId;
    private boolean withRetry;

    public InputRecord() {
    }

    /**
     * @param signalId the business process uuid.
     */
    public InputRecord(String signalId, String requestId, boolean synchronous, Map<String, Object> data) {
        this.signalId = signalId;
        this.requestId = requestId;
        this.synchronous = synchronous;
        this.data = data;
    }

    public String getSignalId() {
        return signalId;
    }

    public void setSignalId(String signalId) {
        this.signalId = signalId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getRecordGroupId() {
        return recordGroupId;
    }

    public void setRecordGroupId(String recordGroupId) {
        this.recordGroupId = recordGroupId;
    }

    public boolean isWithRetry() {
        return withRetry;
    }

    public void setWithRetry(boolean withRetry) {
        this.withRetry = withRetry;
    }
}
