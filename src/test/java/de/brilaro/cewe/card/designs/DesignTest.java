package de.brilaro.cewe.card.designs;

import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DesignTest {

    /** A design whose outside front has an empty photo area and a text; there new photos are allowed. */
    private static Design.DesignDoc[] designDocs() throws Exception {
        ProjectDocument design = new ProjectDocument();
        design.addGroup(GroupId.Exterior_Front0);
        design.addSubGroup(GroupId.Exterior_Front0, SubGroupId.USER());
        design.addArea(GroupId.Exterior_Front0, SubGroupId.USER(), "design_photo", AreaType.Image).setWidth(50);
        design.addArea(GroupId.Exterior_Front0, SubGroupId.USER(), "design_text", AreaType.Html);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        design.write(out);
        String xml = out.toString("UTF-8").replace("</document>",
                "<side group=\"" + GroupId.Exterior_Front0.name() + "\" newImages=\"true\" newText=\"false\"/></document>");
        return Design.toDesignDocs(ProjectDocument.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                Design.DesignDocument.class));
    }

    @Test
    public void layOutReplacesTheSideAndKeepsItsPhoto() throws Exception {
        Design.DesignDoc[] docs = designDocs();
        // the sides are indexed by their place in the card; only the outside front allows photos
        assertTrue(docs[GroupId.Exterior_Front0.getLogicalPageNumber() % 4].allowsNewImages());
        assertFalse(docs[GroupId.Exterior_Front0.getLogicalPageNumber() % 4].allowsNewText());
        assertFalse(docs[GroupId.Exterior_Back0.getLogicalPageNumber() % 4].allowsNewImages());

        ProjectDocumentCard card = new ProjectDocumentCard();
        card.addGroup(GroupId.Exterior_Front0);
        card.addSubGroup(GroupId.Exterior_Front0, SubGroupId.USER());
        Area old = card.addArea(GroupId.Exterior_Front0, SubGroupId.USER(), "user_photo", AreaType.Image);
        Id photo = Id.create("photos", "a.jpg");
        old.getAbstraction(AreaImage.class).setImage(photo);

        Design.layOut(docs, card, new GroupId[]{GroupId.Exterior_Front0});

        List<Area> areas = card.getGroup(GroupId.Exterior_Front0).getSortedAreas();
        assertFalse(card.hasArea("user_photo"));
        assertEquals(2, areas.size());
        Area newPhoto = null;
        for (Area a : areas) {
            if (a.getType() == AreaType.Image) {
                newPhoto = a;
            }
        }
        assertEquals(50f, newPhoto.getWidth(), 0f);
        assertEquals(photo, newPhoto.getAbstraction(AreaImage.class).getImage());
    }
}
