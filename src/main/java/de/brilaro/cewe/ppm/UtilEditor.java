package de.brilaro.cewe.ppm;

public final class UtilEditor {}
