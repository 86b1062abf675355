package de.brilaro.android.multidex;

public final class R {

}
