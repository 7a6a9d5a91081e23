// Stand-in for the platform core: the connectors' configuration service (the trigger calls none of it).
package com.dorsadex.spa.core.execution.connectors.impl;

import org.springframework.stereotype.Service;

@Service
public class ZookeeperExternalConnectorConfigService {
}
