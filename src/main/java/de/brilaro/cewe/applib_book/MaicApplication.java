package de.brilaro.cewe.applib_book;

import de.brilaro.cewe.applib_book.maic.model.MaicService;

/**
 * An app that holds a MAIC service for the photo book parts.
 */
public interface MaicApplication {

    /**
     * Blocks until the service is set.
     */
    MaicService getMaicService() throws InterruptedException;

    void setMaicService(MaicService service);
}
