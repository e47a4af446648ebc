package com.quaralia.dxp.trans.step;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.variables.Variables;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Test host for the plug-in steps: a transformation of the given steps in a row (joined by hops) is saved as .ktr
 * XML, loaded back and run by Trans the way RunMain does; the rows go in on the first step's input hop and come out
 * of the last step's output hop.
 */
public final class StepRunner {
    public RowMetaInterface outputMeta;
    public final List<Object[]> rows = new ArrayList<>();
    public int errors;

    /** The value of a field in output row n. */
    public Object value(int n, String field) {
        return rows.get(n)[outputMeta.indexOfValue(field)];
    }

    /** Steps named "step1", "step2", ... with a hop between each pair. */
    public static TransMeta transformation(StepMetaInterface... metas) throws Exception {
        KettleEnvironment.init();
        TransMeta transMeta = new TransMeta();
        transMeta.setName("test");
        for (int i = 0; i < metas.length; i++) {
            String id = PluginRegistry.getInstance().getPluginId(StepPluginType.class, metas[i]);
            transMeta.addStep(new StepMeta(id, "step" + (i + 1), metas[i]));
            if (i > 0) {
                transMeta.addTransHop(new TransHopMeta(transMeta.getStep(i - 1), transMeta.getStep(i)));
            }
        }
        return transMeta;
    }

    public static StepRunner run(TransMeta built, RowMetaInterface inputMeta, Object[]... input) throws Exception {
        TransMeta transMeta = new TransMeta();
        transMeta.loadXML(XMLHandler.loadXMLString(built.getXML()).getDocumentElement(), null, null, null, true,
                new Variables(), null);
        Trans trans = new Trans(transMeta, null, transMeta.getName(), null, null);
        trans.prepareExecution(null);
        RowSet in = new RowSet(input.length + 1, "input", "step1");
        RowSet out = new RowSet(input.length + 1, "step" + transMeta.nrSteps(), "output");
        for (Object[] row : input) {
            in.putRowWait(inputMeta, row, 1, TimeUnit.SECONDS);
        }
        in.setDone();
        ((BaseStep) trans.getRunThread(0)).getInputRowSets().add(in);
        ((BaseStep) trans.getRunThread(transMeta.nrSteps() - 1)).getOutputRowSets().add(out);
        trans.startThreads();
        trans.waitUntilFinished();
        StepRunner result = new StepRunner();
        result.outputMeta = out.getRowMeta();
        for (Object[] row = out.getRowWait(0, TimeUnit.SECONDS); row != null; row = out.getRowWait(0, TimeUnit.SECONDS)) {
            result.rows.add(row);
        }
        result.errors = trans.getErrors();
        return result;
    }

    private static Properties settings() throws Exception {
        Properties p = new Properties();
        try (InputStream s = StepRunner.class.getResourceAsStream("/application.properties")) {
            p.load(s);
        }
        return p;
    }

    /** The platform database of the settings, as a Kettle connection named "dxp". */
    public static DatabaseMeta platformDatabase() throws Exception {
        Properties p = settings();
        URI uri = URI.create(p.getProperty("spring.datasource.url").substring("jdbc:".length()));
        return new DatabaseMeta("dxp", "MYSQL", "Native", uri.getHost(), uri.getPath().substring(1),
                String.valueOf(uri.getPort()), p.getProperty("spring.datasource.username"),
                p.getProperty("spring.datasource.password"));
    }

    public static Connection platformConnection() throws Exception {
        Properties p = settings();
        return DriverManager.getConnection(p.getProperty("spring.datasource.url"),
                p.getProperty("spring.datasource.username"), p.getProperty("spring.datasource.password"));
    }
}
