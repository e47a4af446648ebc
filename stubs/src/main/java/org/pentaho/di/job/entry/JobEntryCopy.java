// Stand-in for the Kettle engine class JobEntryCopy: a job entry placed on the canvas.
package org.pentaho.di.job.entry;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.gui.Point;
import org.pentaho.di.core.plugins.JobEntryPluginType;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public class JobEntryCopy implements Cloneable {
    private JobEntryInterface entry;
    private int nr;
    private Point location = new Point(0, 0);
    private boolean drawn = true;
    private ObjectId objectId;

    public JobEntryCopy() {
    }

    public JobEntryCopy(JobEntryInterface entry) {
        this.entry = entry;
    }

    /** Reads an &lt;entry&gt; element; the class comes from the registry by its &lt;type&gt;. */
    public JobEntryCopy(Node entrynode, List<DatabaseMeta> databases, Repository rep, IMetaStore metaStore)
            throws KettleXMLException {
        String type = XMLHandler.getTagValue(entrynode, "type");
        PluginRegistry registry = PluginRegistry.getInstance();
        PluginInterface plugin = registry.findPluginWithId(JobEntryPluginType.class, type);
        if (plugin == null) {
            throw new KettleXMLException("Unknown job entry type '" + type + "'");
        }
        try {
            entry = registry.loadClass(plugin, JobEntryInterface.class);
        } catch (KettleException e) {
            throw new KettleXMLException("Unable to load job entry " + type, e);
        }
        entry.setPluginId(type);
        entry.setName(XMLHandler.getTagValue(entrynode, "name"));
        entry.setDescription(XMLHandler.getTagValue(entrynode, "description"));
        entry.loadXML(entrynode, databases, rep, metaStore);
        String n = XMLHandler.getTagValue(entrynode, "nr");
        // A number that does not parse throws NumberFormatException here; Kettle reads nr, xloc
        // and yloc with a default of 0 instead.
        nr = n == null ? 0 : Integer.parseInt(n.trim());
        String x = XMLHandler.getTagValue(entrynode, "xloc");
        String y = XMLHandler.getTagValue(entrynode, "yloc");
        location = new Point(x == null ? 0 : Integer.parseInt(x.trim()), y == null ? 0 : Integer.parseInt(y.trim()));
        // A missing draw tag counts as drawn; Kettle's reader treats only Y as drawn.
        drawn = !"N".equalsIgnoreCase(XMLHandler.getTagValue(entrynode, "draw"));
    }

    public String getXML() {
        StringBuilder b = new StringBuilder("    <entry>").append(Const.CR);
        b.append("      ").append(XMLHandler.addTagValue("name", entry.getName()));
        b.append("      ").append(XMLHandler.addTagValue("description", entry.getDescription()));
        b.append("      ").append(XMLHandler.addTagValue("type", entry.getPluginId()));
        b.append(entry.getXML());
        b.append("      ").append(XMLHandler.addTagValue("nr", nr));
        b.append("      ").append(XMLHandler.addTagValue("xloc", location.x));
        b.append("      ").append(XMLHandler.addTagValue("yloc", location.y));
        // No parallel tag is written or read, unlike Kettle's copy, which keeps whether the entry
        // starts its next entries in parallel.
        b.append("      ").append(XMLHandler.addTagValue("draw", drawn));
        b.append("    </entry>").append(Const.CR);
        return b.toString();
    }

    public JobEntryInterface getEntry() {
        return entry;
    }

    public void setEntry(JobEntryInterface entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry == null ? null : entry.getName();
    }

    public void setName(String name) {
        entry.setName(name);
    }

    public String getTypeDesc() {
        return entry == null ? null : entry.getPluginId();
    }

    public boolean isStart() {
        return entry != null && entry.isStart();
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(int x, int y) {
        location = new Point(x, y);
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }

    public void setDrawn() {
        this.drawn = true;
    }

    public ObjectId getObjectId() {
        return objectId;
    }

    public void setObjectId(ObjectId objectId) {
        this.objectId = objectId;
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
        return getName();
    }
}
