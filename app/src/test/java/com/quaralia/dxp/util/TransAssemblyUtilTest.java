/*
 * Assembles a table input, a database lookup and a table output into a transformation with
 * TransAssemblyUtil. It saves the result as a .ktr file, loads the file again and checks that
 * steps, hops and their main settings are kept.
 */
package com.quaralia.dxp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaralia.dxp.assembly.domain.ColumnLink;
import com.quaralia.dxp.assembly.domain.KeyLink;
import com.quaralia.dxp.assembly.domain.ReturnValueLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.databaselookup.DatabaseLookupMeta;
import org.pentaho.di.trans.steps.tableinput.TableInputMeta;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;

class TransAssemblyUtilTest
{
    @Test
    void transformationGetsItsStepsAndHopsAndKeepsThemInItsFile(@TempDir File dir) throws Exception {
        // The transformation is named "sync" and has a row set size of 5000.
        TransMeta trans = TransAssemblyUtil.createTransMeta("sync", 5000);
        // A MySQL connection built from name, type, access, host, database, port, user and
        // password. It is not opened here.
        DatabaseMeta db = new DatabaseMeta("src", "MYSQL", "Native", "127.0.0.1", "dxp", "3306", "dxp", "dxp");
        // The connection is added to the transformation, so its XML carries the connection the
        // steps refer to.
        trans.addDatabase(db);
        // Each step takes the plugin registry held by DxpDevelopmentCache, its name and settings,
        // and finally its canvas x and y.
        StepMeta input = TransAssemblyUtil.createTableInput(trans, DxpDevelopmentCache.plugin, "表输入", db,
                "select id, code from a", "", false, 100, 100);
        // The lookup matches the stream field code against column code with "=".
        KeyLink key = new KeyLink();
        key.setSourceField1("code");
        key.setTargetField("code");
        key.setComparator("=");
        // The lookup returns column name as a String field of the same name.
        ReturnValueLink value = new ReturnValueLink();
        value.setReturnValue("name");
        value.setReturnValueNewName("name");
        value.setReturnValueDefaultType("String");
        // The lookup reads table "b". One of its flags makes it fail on multiple results, as the
        // read-back check shows.
        StepMeta lookup = TransAssemblyUtil.createDatabaseLookup(trans, DxpDevelopmentCache.plugin, "查询", "", db, 0,
                false, false, "b", Collections.singletonList(key), Collections.singletonList(value), true, false, 200, 100);
        // The output writes stream field name into column name of table "c".
        ColumnLink link = new ColumnLink();
        link.setSourceField("name");
        link.setTargetField("name");
        StepMeta output = TransAssemblyUtil.createTableOutput(trans, DxpDevelopmentCache.plugin, "表输出", db, "", 1000,
                false, true, true, Arrays.asList(link), "c", false, "", 300, 100);
        // Two hops chain the input to the lookup, and the lookup to the output.
        TransAssemblyUtil.createTransHop(trans, input, lookup);
        TransAssemblyUtil.createTransHop(trans, lookup, output);

        // Writing and reloading through a real file proves the settings live in the XML.
        File ktr = new File(dir, "sync.ktr");
        Files.write(ktr.toPath(), trans.getXML().getBytes(StandardCharsets.UTF_8));
        TransMeta read = new TransMeta(ktr.getPath());
        // The row set size is checked on the built object, not the reloaded one.
        assertEquals(5000, trans.getSizeRowset());
        assertEquals(3, read.nrSteps());
        assertEquals(2, read.nrTransHops());
        assertEquals("select id, code from a", ((TableInputMeta) read.findStep("表输入").getStepMetaInterface()).getSQL());
        assertTrue(((DatabaseLookupMeta) read.findStep("查询").getStepMetaInterface()).isFailingOnMultipleResults());
        TableOutputMeta out = (TableOutputMeta) read.findStep("表输出").getStepMetaInterface();
        assertEquals("c", out.getTableName());
        // The output's database field list holds only the mapped column.
        assertArrayEquals(new String[] {"name" }, out.getFieldDatabase());
        // The lookup's next step is the output, so the second hop survived the round trip.
        assertEquals("表输出", read.findNextSteps(read.findStep("查询")).get(0).getName());
    }
}
