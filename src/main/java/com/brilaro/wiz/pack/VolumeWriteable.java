package com.brilaro.wiz.pack;

import com.brilaro.wiz.NodeWriter;

/**
 * A place that trees and commits can be written into.
 */
public interface VolumeWriteable extends NodeWriter {
}
