// Stand-in for the platform core: the states of a connector's pipeline.
package com.dorsadex.spa.core.execution.connectors.api;

public enum ExternalConnectorPipelineStatus {
    ACTIVE, STOPPED, COMPLETED
}
