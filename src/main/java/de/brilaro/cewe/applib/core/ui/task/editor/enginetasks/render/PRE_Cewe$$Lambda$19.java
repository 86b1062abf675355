/*
 * Binds an engine, a render element, an area, a number, a map and a text. Calling it runs
 * _lambda$null$8$PRE_Cewe on that engine with the other five values in that order and returns its
 * result.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.HashMap;

import std.Callable;

final class PRE_Cewe$$Lambda$19 implements Callable {
    private final PRE_Cewe arg$1;
    private final IRenderElement arg$2;
    private final Area arg$3;
    private final int arg$4;
    private final HashMap arg$5;
    private final String arg$6;

    /**
     * Stores each argument unchanged, with no null checks.
     */
    PRE_Cewe$$Lambda$19(PRE_Cewe engine, IRenderElement element, Area area, int number, HashMap map, String text) {
        this.arg$1 = engine;
        this.arg$2 = element;
        this.arg$3 = area;
        this.arg$4 = number;
        this.arg$5 = map;
        this.arg$6 = text;
    }

    @Override
    public Object call() {
        return this.arg$1._lambda$null$8$PRE_Cewe(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6);
    }
}
