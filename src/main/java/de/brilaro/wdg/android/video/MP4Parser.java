package de.brilaro.wdg.android.video;

public class MP4Parser {
}
