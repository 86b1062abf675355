package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * The document of creative prints: one page per print.
 */
public class ProjectDocumentCreativePrint extends ProjectDocument {
}
