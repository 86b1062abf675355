package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * The document of a poster: one page.
 */
public class ProjectDocumentPoster extends ProjectDocument {
}
