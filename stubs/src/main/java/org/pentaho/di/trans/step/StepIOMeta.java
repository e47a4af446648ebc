// Stand-in for the Kettle engine class StepIOMeta.
package org.pentaho.di.trans.step;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class StepIOMeta implements StepIOMetaInterface {
    private final List<StreamInterface> streams = new ArrayList<>();

    /**
     * All six flags are ignored in this stub, unlike Kettle's StepIOMeta, which stores them and
     * reports them through its getters, such as isInputAcceptor.
     */
    public StepIOMeta(boolean inputAcceptor, boolean outputProducer, boolean inputOptional, boolean sortedDataRequired,
            boolean inputDynamic, boolean outputDynamic) {
    }

    @Override
    public List<StreamInterface> getInfoStreams() {
        List<StreamInterface> list = new ArrayList<>();
        for (StreamInterface s : streams) {
            if (s.getStreamType() == StreamInterface.StreamType.INFO) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public List<StreamInterface> getTargetStreams() {
        List<StreamInterface> list = new ArrayList<>();
        for (StreamInterface s : streams) {
            if (s.getStreamType() == StreamInterface.StreamType.TARGET) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public void addStream(StreamInterface stream) {
        streams.add(stream);
    }
}
