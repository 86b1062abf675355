package de.brilaro.ds.mediastore;

final public class R {}
