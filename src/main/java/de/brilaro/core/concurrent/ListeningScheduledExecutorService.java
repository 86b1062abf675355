package de.brilaro.core.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * a scheduled executor service
 */
public interface ListeningScheduledExecutorService
	extends ScheduledExecutorService, ListeningExecutorService {
    
}
