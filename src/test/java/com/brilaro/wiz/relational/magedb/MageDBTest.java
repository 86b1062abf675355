/*
 * Creates a relational table in a stage through WizDBTransaction and inserts three rows. A second
 * transaction queries them by equality on string, multi-valued and long columns, combined with and
 * and union. The rows live under the "tables" path of a UnionStage that wraps the stage.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.WizDBTransaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static org.junit.Assert.assertEquals;

public class MageDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void row(WizDBTransaction tx, String id, String type, String... tags) throws IOException {
        tx.update("layouts", id, e -> {
            e.addString("id", id);
            e.addString("type", type);
            // Only l2 gets 48 pages; every other row gets 24.
            e.addLong("pages", id.equals("l2") ? 48L : 24L);
            // Each tag is added as its own value of the same column, so l3 gets none and l2 gets
            // two.
            for (String t : tags) {
                e.addString("tag", t);
            }
        });
    }

    @Test
    public void createsATableInsertsRowsAndQueriesThem() throws IOException {
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), Options.OptionsBuilder.createDefaultV1().create());
        Stage stage = wiz.openStage("db");
        UnionStage union = new UnionStage(stage, null);
        NamePath root = path("tables");

        WizDBTransaction tx = new WizDBTransaction(union, root);
        tx.createTable("layouts", Arrays.asList("id", "type", "tag", "pages"), 1);
        row(tx, "l1", "cover", "red");
        row(tx, "l2", "page", "red", "blue");
        row(tx, "l3", "cover");
        // The first transaction is closed before the second one opens on the same union stage.
        tx.close();

        // a new transaction reads the schema and the column index back from the stage
        WizDBTransaction tx2 = new WizDBTransaction(union, root);
        WizDBTransaction.Table layouts = tx2.select().from("layouts");
        List<String> covers = tx2.query(layouts.where("type").is("cover"), e -> e.getPrimaryKey());
        // Sorted, because the test does not rely on the order in which rows come back.
        Collections.sort(covers);
        assertEquals(Arrays.asList("l1", "l3"), covers);

        List<String> red = tx2.query(layouts.where("tag").is("red"), e -> e.getString("id") + ":" + e.getStrings("tag"));
        Collections.sort(red);
        // getStrings keeps the tags in the order they were added.
        assertEquals(Arrays.asList("l1:[red]", "l2:[red, blue]"), red);

        List<String> redCovers = tx2.query(layouts.where("tag").is("red").and("type").is("cover"), e -> e.getPrimaryKey());
        // and keeps only rows that match both conditions: l2 is red but a page, and l3 is a cover
        // without tags.
        assertEquals(Arrays.asList("l1"), redCovers);
        // a union keeps the condition of the statement it is called on
        assertEquals(Arrays.asList("l1"), tx2.query(layouts.where("type").is("cover").union(layouts.where("tag").is("red")), e -> e.getPrimaryKey()));
        assertEquals(3, tx2.query(layouts.all(), e -> e).size());
        // a long column is found with the encoding it is queried with
        assertEquals(2, tx2.query(layouts.where("pages").is(24L), e -> e).size());
        stage.destroy();
    }
}
