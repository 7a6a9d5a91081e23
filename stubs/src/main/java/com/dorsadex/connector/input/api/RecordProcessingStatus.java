// Stand-in for the input connector's API (another program of the platform): the statuses of a record.
package com.dorsadex.connector.input.api;

public enum RecordProcessingStatus {
    IN_PROGRESS, COMPLETED, FAILED
}
