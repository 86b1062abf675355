/*
 * Shows the working directory delta as a list of check boxes and keeps a running count of how many
 * entries are ticked. The refresh method rebuilds the list from the delta of a WorkingDirectory
 * and wraps each change in a WorkingEntry. It also attaches a listener to each entry that changes
 * the shared selected counter whenever that entry's check box flips. getItems returns null until
 * refresh has been called once.
 */
package com.brilaro.wiz.app.fx.task.workingdir;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.WorkingDirectory;
import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import std.Panic;

public class ViewWorkingDelta extends VBox {
    private final ListView<WorkingEntry> deltaEntries;
    /**
     * number of currently selected entries
     */
    private final SimpleIntegerProperty selected;
    private final Wiz wiz;
    private final WizApp app;
    /**
     * holds the current entries;
     */
    private List<WorkingEntry> items;

    public ViewWorkingDelta(WizApp app, Wiz wiz) {
        this.app = app;
        this.wiz = wiz;
        selected = new SimpleIntegerProperty();
        deltaEntries = new ListView<>();
        // Each cell's check box is bound both ways to the entry's selectedProperty. The cell label
        // is the action symbol for the entry's status, followed by the entry's path.
        deltaEntries.setCellFactory(CheckBoxListCell.forListView(
                entry -> entry.selectedProperty(),
                new StringConverter<WorkingEntry>() {
                    @Override
                    public String toString(WorkingEntry object) {

                        return Util.getActionSymbol(object.getEntry().get().getStatus()) + " " + object.getEntry().getValue().getPath().toString();
                    }

                    @Override
                    public WorkingEntry fromString(String string) {
                        return null;
                    }
                }));
        getChildren().add(deltaEntries);
        VBox.setVgrow(deltaEntries, Priority.ALWAYS);
    }

    public void refresh(WorkingDirectory wd) {
        try {
            // The counter restarts at zero because every new WorkingEntry starts unticked. For
            // example, ticking two entries and then unticking one leaves the counter at 1.
            selected.set(0);
            ObservableList<WorkingEntry> items = FXCollections.observableArrayList();
            Iterable<WorkingDirectory.FlatWorkingDirectoryEntry> delta = wd.getDelta();
            for (WorkingDirectory.FlatWorkingDirectoryEntry entry : delta) {
                WorkingEntry we = new WorkingEntry(entry);
                // A change listener runs only when the value actually changes, so each tick adds
                // one and each untick subtracts one. This keeps the counter equal to the number of
                // ticked entries in the current list.
                we.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        selected.set(selected.get() + 1);
                    } else {
                        selected.set(selected.get() - 1);
                    }
                });


                items.add(we);
            }
            deltaEntries.setItems(items);
            // The same observable list is stored here so that getItems returns exactly what the
            // ListView shows.
            this.items = items;
        } catch (IOException e) {
            // An IOException from reading the delta is rethrown as the unchecked Panic.
            throw new Panic(e);
        }
    }

    public IntegerProperty selectedProperty() {
        return selected;
    }

    public List<WorkingEntry> getItems() {
        return items;
    }

    /**
     * Observable wrapper around one delta entry. The entry itself is exposed read-only, while the
     * selected flag can be written so the check box cell can toggle it.
     */
    public static class WorkingEntry {

        private BooleanProperty selected = new SimpleBooleanProperty(false);
        private SimpleObjectProperty<WorkingDirectory.FlatWorkingDirectoryEntry> entry = new SimpleObjectProperty<>();

        public WorkingEntry(WorkingDirectory.FlatWorkingDirectoryEntry entry) {
            this.entry.set(entry);
        }

        public ReadOnlyObjectProperty<WorkingDirectory.FlatWorkingDirectoryEntry> getEntry() {
            return entry;
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }


        public boolean isSelected() {
            return selected.get();
        }

        public void setSelected(boolean sel) {
            selected.set(sel);
        }
    }
}
