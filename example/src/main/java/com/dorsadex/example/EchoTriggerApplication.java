package com.dorsadex.example;

import com.dorsadex.connector.trigger.TriggerApplication;

import org.springframework.context.annotation.ComponentScan;

/**
 * An example trigger application: its processors are the components of this package.
 */
@ComponentScan
public class EchoTriggerApplication {

    public static void main(String[] args) {
        TriggerApplication.run(EchoTriggerApplication.class, args);
    }
}
