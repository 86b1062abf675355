/*
 * Starts a JavaFX window for a folder, taken from the first argument or else the current
 * directory. It opens that folder's repository with default options and the head "master". The
 * window shows the working delta and the head's commit history side by side, both filled once at
 * startup.
 */
package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.WorkingDirectory;
import com.brilaro.wiz.app.fx.task.explorer.CommitHolder;
import com.brilaro.wiz.app.fx.task.workingdir.ViewWorkingDelta;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;

/**
 * Desktop viewer of a working directory: its changes against the head "master" and the commits of
 * that head. The folder is the first command line argument.
 */
public class WizApp extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        List<String> args = getParameters().getRaw();
        // Made absolute so the window title shows the full path even for ".".
        File folder = new File(args.isEmpty() ? "." : args.get(0)).getAbsoluteFile();
        WorkingDirectory wd = WorkingDirectory.open(folder, Options.OptionsBuilder.createDefaultV1().create(), "master");

        ViewWorkingDelta delta = new ViewWorkingDelta(this, wd.getWiz());
        // Filled once; the view is not refreshed again from here.
        delta.refresh(wd);

        ListView<CommitHolder> commits = new ListView<>();
        Head head = wd.getWiz().getHead(wd.getHead());
        // A repository without the head yet shows an empty commit list.
        if (head != null) {
            for (NodeCommit c : wd.getWiz().getHistory(head.getCommit())) {
                // Commits are listed in the order getHistory returns them, each wrapped with its
                // own hash.
                commits.getItems().add(new CommitHolder(c.getHash(), c, null));
            }
        }

        stage.setTitle("wiz: " + folder);
        stage.setScene(new Scene(new SplitPane(delta, commits), 900, 600));
        stage.show();
    }
}
