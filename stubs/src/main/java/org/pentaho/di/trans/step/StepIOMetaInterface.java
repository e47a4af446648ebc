// Stand-in for the Kettle engine interface StepIOMetaInterface (a step's extra input streams).
package org.pentaho.di.trans.step;

import java.util.List;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public interface StepIOMetaInterface {
    List<StreamInterface> getInfoStreams();

    List<StreamInterface> getTargetStreams();

    void addStream(StreamInterface stream);
}
