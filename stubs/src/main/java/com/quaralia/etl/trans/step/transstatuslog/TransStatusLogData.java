// Stand-in for the maker's Kettle step TransStatusLogData: holds the settings the project sets and reads back.
package com.quaralia.etl.trans.step.transstatuslog;

public class TransStatusLogData {
}
