package de.brilaro.cewe.cmp2;

import std.None;

/**
 * For calls whose success carries no payload: any body gives None.
 */
public final class NoneReponseFactory {
    private NoneReponseFactory() {
    }

    public static CMPResponseFactory<None> factory() {
        return body -> None.NIL;
    }
}
