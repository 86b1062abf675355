/*
 * Binds an engine, an area, a map, a number and a text. Calling it runs _lambda$null$7$PRE_Cewe on
 * that engine with the other four values in the same order and returns its result.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.HashMap;

import std.Callable;

final class PRE_Cewe$$Lambda$18 implements Callable {
    private final PRE_Cewe arg$1;
    private final Area arg$2;
    private final HashMap arg$3;
    private final int arg$4;
    private final String arg$5;

    PRE_Cewe$$Lambda$18(PRE_Cewe engine, Area area, HashMap map, int number, String text) {
        this.arg$1 = engine;
        this.arg$2 = area;
        this.arg$3 = map;
        this.arg$4 = number;
        this.arg$5 = text;
    }

    @Override
    public Object call() {
        return this.arg$1._lambda$null$7$PRE_Cewe(this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
