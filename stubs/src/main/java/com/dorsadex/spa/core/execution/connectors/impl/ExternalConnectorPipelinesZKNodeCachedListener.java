// Stand-in for the platform core: a Curator cache of a connector's pipeline nodes, telling its clients of their changes.
package com.dorsadex.spa.core.execution.connectors.impl;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.utils.ZKPaths;

public class ExternalConnectorPipelinesZKNodeCachedListener {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String pipelinesPath;
    private final CuratorCache cache;
    private final List<ExternalConnectorPipelineListener> clientListeners = new CopyOnWriteArrayList<>();

    public ExternalConnectorPipelinesZKNodeCachedListener(ZooKeeperPathService pathService, CuratorFramework curator,
                                                           String connectorUuid) {
        this.pipelinesPath = pathService.getConnectorPipelinesPath(connectorUuid);
        this.cache = CuratorCache.build(curator, pipelinesPath);
    }

    public void start() {
        CountDownLatch initialized = new CountDownLatch(1);
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forInitialized(initialized::countDown)
                .forCreates(node -> tell(node, ExternalConnectorPipelineListener::pipelineCreated))
                .forChanges((oldNode, node) -> tell(node, (listener, pipeline) -> tellChange(listener, pipeline, parse(oldNode))))
                .forDeletes(oldNode -> tell(oldNode, (listener, pipeline) -> listener.pipelineRemoved(pipeline.getPipelineUuid())))
                .afterInitialized()
                .build());
        cache.start();
        try {
            initialized.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while loading " + pipelinesPath, e);
        }
    }

    public void close() {
        cache.close();
    }

    public Map<String, ExternalConnectorPipeline> getFullCacheRepresentation() {
        return cache.stream().filter(this::isPipeline).map(this::parse)
                .collect(Collectors.toMap(ExternalConnectorPipeline::getPipelineUuid, Function.identity()));
    }

    public void addClientListener(ExternalConnectorPipelineListener listener) {
        clientListeners.add(listener);
    }

    private void tellChange(ExternalConnectorPipelineListener listener, ExternalConnectorPipeline pipeline,
                            ExternalConnectorPipeline old) {
        if (old.getPipelineStatus() != pipeline.getPipelineStatus()) {
            listener.pipelineStateChanged(pipeline.getPipelineUuid(), pipeline.getPipelineStatus());
        }
        if (!Objects.equals(old.getPipelineConfig(), pipeline.getPipelineConfig())) {
            listener.pipelineConfigChanged(pipeline.getPipelineUuid(), pipeline.getPipelineConfig());
        }
    }

    private void tell(ChildData node, BiConsumer<ExternalConnectorPipelineListener, ExternalConnectorPipeline> call) {
        if (isPipeline(node)) {
            clientListeners.forEach(listener -> call.accept(listener, parse(node)));
        }
    }

    private boolean isPipeline(ChildData node) {
        return pipelinesPath.equals(ZKPaths.getPathAndNode(node.getPath()).getPath())
                && node.getData() != null && node.getData().length > 0;
    }

    private ExternalConnectorPipeline parse(ChildData node) {
        try {
            return MAPPER.readValue(node.getData(), ExternalConnectorPipeline.class);
        } catch (IOException e) {
            throw new IllegalStateException("Pipeline node " + node.getPath() + " is not a pipeline", e);
        }
    }
}
