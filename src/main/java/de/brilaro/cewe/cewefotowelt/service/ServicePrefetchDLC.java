package de.brilaro.cewe.cewefotowelt.service;

/**
 * The prefetch of downloadable content as this app runs it.
 */
public class ServicePrefetchDLC extends de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC {
}
