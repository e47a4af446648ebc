// Stand-in for the Kettle step ScriptValuesScript: holds the settings the project sets and reads back.
package org.pentaho.di.trans.steps.scriptvalues_mod;

public class ScriptValuesScript {
}
