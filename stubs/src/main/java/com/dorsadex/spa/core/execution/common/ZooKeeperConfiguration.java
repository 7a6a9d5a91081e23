// Stand-in for the platform core: the Curator client of the ZooKeeper ensemble.
package com.dorsadex.spa.core.execution.common;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ZooKeeperConfiguration {

    @Bean(destroyMethod = "close")
    CuratorFramework curatorFramework(@Value("${zookeeper.connect-string:localhost:2181}") String connectString)
            throws InterruptedException {
        CuratorFramework curator = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        curator.start();
        if (!curator.blockUntilConnected(30, TimeUnit.SECONDS)) {
            curator.close();
            throw new IllegalStateException("ZooKeeper can't be reached at " + connectString);
        }
        return curator;
    }
}
