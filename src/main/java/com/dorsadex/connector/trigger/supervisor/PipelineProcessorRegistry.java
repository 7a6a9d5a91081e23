/*
 * Builds a map from each @PipelineProcessor id to its bean name during bean factory
 * post-processing, then resolves ids to bean instances on demand through the application context.
 * Registration happens before beans are instantiated, so only names are stored and each lookup
 * fetches the bean lazily. Duplicate ids abort context setup.
 */
package com.dorsadex.connector.trigger.supervisor;

import com.dorsadex.connector.trigger.api.IPipelineProcessor;
import com.dorsadex.connector.trigger.api.PipelineProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
class PipelineProcessorRegistry implements BeanFactoryPostProcessor , ApplicationContextAware
{

	private ApplicationContext context;
	/**
	 * Keyed by pipeline processor id and valued by bean name; filled once in
	 * postProcessBeanFactory and only read afterwards.
	 */
	private final Map<String, String> pipelineProcessors = new HashMap<>();

	/**
	 * Null, empty or whitespace-only ids throw; an id with no registered processor returns null
	 * rather than throwing.
	 */
	public IPipelineProcessor getProcessorByPipelineProcessorId(String pipelineProcessorId)
	{
		if (StringUtils.isBlank(pipelineProcessorId))
		{
			throw new IllegalArgumentException("Pipeline processor id is null or empty");
		}
		String processorName = pipelineProcessors.get(pipelineProcessorId);
		if (processorName == null)
		{
			return null;
		}

		return (IPipelineProcessor) context.getBean(processorName);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException
	{
		String[] beanNamesForAnnotation = configurableListableBeanFactory.getBeanNamesForAnnotation(PipelineProcessor.class);
		for (String beanName : beanNamesForAnnotation)
		{
			// Assumes the definitions of annotated beans carry annotation metadata, which
			// getPipelineProcessorId reads.
			AnnotatedBeanDefinition beanDefinition = (AnnotatedBeanDefinition) configurableListableBeanFactory.getBeanDefinition(beanName);
			String pipelineProcessorId = getPipelineProcessorId(beanDefinition);
			// For example, beans a and b that both declare id x fail with "Pipeline Processors: a,
			// b have same ID: x".
			if (pipelineProcessors.containsKey(pipelineProcessorId))
			{
				throw new IllegalStateException(String.format("Pipeline Processors: %s, %s have same ID: %s", pipelineProcessors.get(pipelineProcessorId), beanName, pipelineProcessorId));
			}
			pipelineProcessors.put(pipelineProcessorId, beanName);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.context = applicationContext;
	}

	private String getPipelineProcessorId(AnnotatedBeanDefinition beanDefinition)
	{
		Set<String> annotationTypes = beanDefinition.getMetadata().getAnnotationTypes();
		// Matches any annotation type whose name contains the simple name PipelineProcessor, then
		// reads that annotation's id attribute; if the attributes are absent, requireNonNull
		// throws NullPointerException.
		String pipelineProcessorAnnotation = annotationTypes.stream()
				.filter(t -> t.contains(PipelineProcessor.class.getSimpleName()))
				.findAny().orElseThrow(() -> new IllegalStateException("Could not find PipelineProcessor annotation Type!"));
		Map<String, Object> annotationAttributes = beanDefinition.getMetadata().getAnnotationAttributes(pipelineProcessorAnnotation);
		return (String) Objects.requireNonNull(annotationAttributes).get(PipelineProcessor.PIPELINE_ID_ATTRIBUTE);
	}
}
