package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * The document of a wall decoration (a photo on canvas, acrylic, aluminium...): one page.
 */
public class ProjectDocumentWallDeco extends ProjectDocument {
}
