// Stand-in for the Kettle engine class StepMeta: one step of a transformation (type id, name, location, settings).
package org.pentaho.di.trans.step;

import java.util.HashMap;
import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.gui.Point;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public class StepMeta implements Cloneable, Comparable<StepMeta> {
    private String stepid;
    private String name;
    private String description;
    private StepMetaInterface stepMetaInterface;
    private Point location = new Point(0, 0);
    private boolean drawn = true;
    private int copies = 1;
    private boolean distributes = true;
    private StepErrorMeta stepErrorMeta;
    private TransMeta parentTransMeta;
    private ObjectId objectId;

    public StepMeta() {
    }

    public StepMeta(String name, StepMetaInterface stepMetaInterface) {
        this(PluginRegistry.getInstance().getPluginId(StepPluginType.class, stepMetaInterface), name,
                stepMetaInterface);
    }

    public StepMeta(String stepid, String name, StepMetaInterface stepMetaInterface) {
        this.stepid = stepid;
        this.name = name;
        setStepMetaInterface(stepMetaInterface);
    }

    /** Reads a &lt;step&gt; element; the settings are read by the meta of the step's type. */
    public StepMeta(Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
        name = XMLHandler.getTagValue(stepnode, "name");
        stepid = XMLHandler.getTagValue(stepnode, "type");
        description = XMLHandler.getTagValue(stepnode, "description");
        distributes = !"N".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "distribute"));
        String c = XMLHandler.getTagValue(stepnode, "copies");
        copies = c == null ? 1 : Integer.parseInt(c.trim());
        Node gui = XMLHandler.getSubNode(stepnode, "GUI");
        String x = XMLHandler.getTagValue(gui, "xloc");
        String y = XMLHandler.getTagValue(gui, "yloc");
        location = new Point(x == null ? 0 : Integer.parseInt(x.trim()), y == null ? 0 : Integer.parseInt(y.trim()));
        drawn = !"N".equalsIgnoreCase(XMLHandler.getTagValue(gui, "draw"));
        PluginRegistry registry = PluginRegistry.getInstance();
        PluginInterface plugin = registry.findPluginWithId(StepPluginType.class, stepid);
        if (plugin == null) {
            throw new KettleXMLException("Unknown step type '" + stepid + "' of step " + name);
        }
        try {
            StepMetaInterface meta = registry.loadClass(plugin, StepMetaInterface.class);
            setStepMetaInterface(meta);
            if (meta instanceof BaseStepMeta) {
                ((BaseStepMeta) meta).loadXML(stepnode, databases, new HashMap<String, Counter>());
            }
            meta.loadXML(stepnode, databases, metaStore);
        } catch (KettleXMLException e) {
            throw e;
        } catch (KettleException e) {
            throw new KettleXMLException("Unable to load step " + name, e);
        }
    }

    /**
     * This stub writes only the name, type, description, distribute, copies, the step's own
     * settings and the GUI block. Kettle's StepMeta.getXML also writes partitioning, cluster
     * schema and remote step entries.
     */
    public String getXML() throws KettleException {
        StringBuilder b = new StringBuilder("  <step>").append(Const.CR);
        b.append("    ").append(XMLHandler.addTagValue("name", name));
        b.append("    ").append(XMLHandler.addTagValue("type", stepid));
        b.append("    ").append(XMLHandler.addTagValue("description", description));
        b.append("    ").append(XMLHandler.addTagValue("distribute", distributes));
        b.append("    ").append(XMLHandler.addTagValue("copies", copies));
        b.append(stepMetaInterface.getXML());
        b.append("    <GUI>").append(XMLHandler.addTagValue("xloc", String.valueOf(location.x), false))
                .append(XMLHandler.addTagValue("yloc", String.valueOf(location.y), false))
                .append(XMLHandler.addTagValue("draw", drawn ? "Y" : "N", false)).append("</GUI>").append(Const.CR);
        b.append("  </step>").append(Const.CR);
        return b.toString();
    }

    public static StepMeta findStep(List<StepMeta> steps, String name) {
        if (steps == null || name == null) {
            return null;
        }
        for (StepMeta s : steps) {
            if (name.equalsIgnoreCase(s.getName())) {
                return s;
            }
        }
        return null;
    }

    public String getStepID() {
        return stepid;
    }

    public void setStepID(String stepid) {
        this.stepid = stepid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public StepMetaInterface getStepMetaInterface() {
        return stepMetaInterface;
    }

    public void setStepMetaInterface(StepMetaInterface stepMetaInterface) {
        this.stepMetaInterface = stepMetaInterface;
        if (stepMetaInterface != null) {
            stepMetaInterface.setParentStepMeta(this);
        }
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public void setLocation(int x, int y) {
        this.location = new Point(x, y);
    }

    public boolean isDrawn() {
        return drawn;
    }

    public void setDraw(boolean draw) {
        this.drawn = draw;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public boolean isDistributes() {
        return distributes;
    }

    public void setDistributes(boolean distributes) {
        this.distributes = distributes;
    }

    public StepErrorMeta getStepErrorMeta() {
        return stepErrorMeta;
    }

    public void setStepErrorMeta(StepErrorMeta stepErrorMeta) {
        this.stepErrorMeta = stepErrorMeta;
    }

    public boolean isDoingErrorHandling() {
        return stepErrorMeta != null && stepErrorMeta.isEnabled() && stepMetaInterface != null
                && stepMetaInterface.supportsErrorHandling();
    }

    public TransMeta getParentTransMeta() {
        return parentTransMeta;
    }

    public void setParentTransMeta(TransMeta parentTransMeta) {
        this.parentTransMeta = parentTransMeta;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StepMeta && name != null && name.equalsIgnoreCase(((StepMeta) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    @Override
    public int compareTo(StepMeta o) {
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(o.name));
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
