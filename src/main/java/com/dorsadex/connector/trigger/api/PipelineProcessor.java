package com.dorsadex.connector.trigger.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Used to mark trigger component classes, which implement pipeline processing logic.
 *
 * Marked component will have prototype scope by default.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
@Scope("prototype")
public @interface PipelineProcessor {

    /**
     * Name of the id() attribute, kept as a constant so code reading the annotation by attribute
     * name stays in step with the method below.
     */
    String PIPELINE_ID_ATTRIBUTE = "id";

    /**
     * Element ID attribute - the value of attribute should be equal to the pipeline ID of
     * the appropriate trigger pipeline configuration element.
     *
     * @return Pipeline id assigned to the pipeline processor class.
     */
    String id();
}
