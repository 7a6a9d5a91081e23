/*
 * Holds the RabbitMQ connection settings bound from properties prefixed "amqp"; each field keeps
 * its default unless a matching property is set.
 */
package com.dorsadex.connector.trigger.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ connection settings, bound from the properties under "amqp".
 */
@Component
@ConfigurationProperties(prefix = "amqp")
public class AmqpProperties {

    /**
     * Given as host:port; without amqp.addresses set, a local broker on the default AMQP port is
     * used.
     */
    private String addresses = "localhost:5672";
    private String username = "guest";
    private String password = "guest";
    /**
     * Defaults to the "/" virtual host; amqp.virtual-host overrides it through Spring's relaxed
     * binding.
     */
    private String virtualHost = "/";

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
