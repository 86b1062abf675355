package de.brilaro.cewe.resources.designstyle.V2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TextTest {

    private static Text rule(String font, float size, String color) {
        Text t = new Text();
        t.setFont(font);
        t.setSize(size);
        t.setColor(color);
        return t;
    }

    /** The photo book's text bar shows a rule of the left and right page once: equal rules have equal XML, others not. */
    @Test
    public void equalRulesHaveEqualXml() {
        assertEquals(rule("Arial", 12f, "#000000").getXml(), rule("Arial", 12f, "#000000").getXml());
        assertNotEquals(rule("Arial", 12f, "#000000").getXml(), rule("Arial", 14f, "#000000").getXml());
        assertNotEquals(rule("Arial", 12f, "#000000").getXml(), rule("Arial", 12f, "#ff0000").getXml());
    }
}
